package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import engine.Surface;
import overlay.Overlay;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static LanguageSelector languageSelector = new LanguageSelector();
	public static SoundManager soundManager = new SoundManager();
	public static AssetCache assetCache = new AssetCache();
	public static Palette palette;
	public static ScriptVM scriptVm;
	public static TileMap tileMap;
	public static TileMap backLayer;
	public static SoundEffects soundEffects;
	public static int[] counters;
	public static int stateTimer;
	public static final int[] bitMasks;
	public static byte[] flagBits;
	public static int timeLimit;
	public static SaveData saveData;
	public static int unitCount;
	public static UnitData[] units;
	public static StageState stage;
	public static int frameTotal;
	public static int currentLevel;
	public static int selectedIndex;
	public static int[][] levelTables;
	public int displayMode;
	public int screenState;
	public Controller controller;
	public Surface surface;
	public Surface backSurface;
	public int inputState;
	public String message;
	public int pendingMode;
	public int retryCount;
	public boolean initialized = false;
	public boolean visible = true;
	public boolean paused = false;
	public boolean endingShown = false;
	public boolean restarting = false;
	public boolean endingUnlocked = false;
	public final int baseSize;
	public ColorFilter[] colorFilters;
	public String title;
	public boolean soundOn;
	public byte difficulty;
	public int screenWidth;
	public int screenHeight;
	public boolean touchActive;
	public int viewWidth;
	public int viewHeight;
	public float[] matrix;
	public final int[] viewport;
	public int touchX;
	public int touchY;
	public float scale;
	public boolean loading;
	public boolean inputEnabled;
	public boolean reverseScroll;
	public int weatherFlags;
	public final int[] buttonStates;
	public int gamePhase;
	public int menuIndex;
	public int menuCount;
	public int cursorX;
	public int cursorY;
	public int dragX;
	public int dragY;
	public UnitData[] unitPool;
	public byte[] scriptData;
	public boolean skipping;
	public int offsetX;
	public int offsetY;
	public int lives;
	public final int maxLives;
	public int elapsedFrames;
	public int hudX;
	public int hudY;
	public int hudWidth;
	public int hudHeight;
	public int hudAlpha;
	public int randomSeed;
	public int randomState;
	public int[] soundQueue;
	public boolean musicEnabled;
	public boolean gameCompleted;
	public final int[] keyStates;
	public final int[] keyPressed;
	public final int[] keyReleased;
	public int frameCount;
	public int tileWidth;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;
	public final int[][] particleTableX;
	public final int[][] particleTableY;
	public int[] particleX;
	public int[] particleY;
	public int scrollX;
	public int scrollY;
	public int[] scoreTable;
	public int fadeAlpha;
	public int[] itemCounts;
	public int comboCount;
	public int waitState;

	/**
	 * Runs the script of the given unit from its current position. Each opcode is a short followed
	 * by its arguments; an opcode either advances and goes on, or ends the run for this frame.
	 * Waiting opcodes rewrite themselves (adding 8000) so that the next frame resumes them.
	 */
	public final void runScript(UnitData unit) {
		if (unit == null || scriptData == null) {
			return;
		}
		// The read position is scriptStart plus scriptOffset; every advance must bump both i and
		// unit.scriptOffset by the same amount, or the next frame resumes at the wrong byte.
		int i = unit.scriptStart + unit.scriptOffset;
		// Opcodes that "continue" run in the same frame; any opcode that returns ends this frame's
		// run. A script with no returning or waiting opcode loops here until it reaches 32767 or
		// an unknown opcode.
		while (true) {
			short op = AssetCache.gshort(i, scriptData);
			switch (op) {
				case 1: // unconditional jump
					i += 2;
					i = AssetCache.readInt24(i, scriptData);
					unit.scriptStart = i;
					unit.scriptOffset = 0;
					continue;
				case 2: // jump if flag set
					if (isBitSet(AssetCache.cint(scriptData[i + 2]))) {
						i += 3;
						i = AssetCache.readInt24(i, scriptData);
						unit.scriptStart = i;
						unit.scriptOffset = 0;
						continue;
					}
					i += 7;
					unit.scriptOffset += 7;
					continue;
				case 3: // jump if flag clear
					if (!isBitSet(AssetCache.cint(scriptData[i + 2]))) {
						i += 3;
						i = AssetCache.readInt24(i, scriptData);
						unit.scriptStart = i;
						unit.scriptOffset = 0;
						continue;
					}
					i += 7;
					unit.scriptOffset += 7;
					continue;
				case 4: // set flag
					setBit(AssetCache.cint(scriptData[i + 2]));
					i += 3;
					unit.scriptOffset += 3;
					continue;
				case 5: { // clear flag
					int flag = AssetCache.cint(scriptData[i + 2]);
					byte[] bits = flagBits;
					int index = flag >> 3;
					byte value = bits[index];
					// 255 minus the mask gives the inverted bit within the byte. For example, with
					// flag 10, the byte is index 1 and the mask is bitMasks[2].
					bits[index] = (byte) (255 - bitMasks[flag & 7] & value);
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 10: {
					// When skipping, display and wait opcodes are stepped over within the same
					// frame so a skipped scene runs straight through.
					if (skipping) {
						i += 5;
						unit.scriptOffset += 5;
						continue;
					}
					if ((stage.player.statusFlags & 0x20000) == 0) {
						stopPlayer();
					}
					int mode = 3;
					int flags;
					if (scriptData[i + 2] == 1) {
						flags = 512;
					} else {
						flags = 0;
					}
					byte style = scriptData[i + 4];
					if (style > 0 && style < 2) {
						flags |= 0x20;
					} else if (style == 2) {
						flags |= 0x5000;
						mode = 0;
					} else if (style == 3) {
						flags |= 0x20000;
						mode = 1;
					} else {
						mode = 0;
					}
					showMessage(mode, AssetCache.cint(scriptData[i + 3]), flags);
					stateTimer = 60;
					i += 5;
					unit.scriptOffset += 5;
					return;
				}
				case 11:
					if (skipping) {
						i += 2;
						unit.scriptOffset += 2;
						continue;
					}
					// This waits in place every frame until saveData has 0x1000000 set.
					if ((saveData.flags & 0x1000000) != 0) {
						i += 2;
						unit.scriptOffset += 2;
					}
					return;
				case 12:
				case 8012:
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					// This is a two-state wait. The first visit stores 8012 over the opcode and
					// returns without advancing. Later visits come back as 8012 and restore 12 and
					// advance only once the overlay has closed, so the script stays reusable.
					if (op < 8000) {
						Overlay.show(AssetCache.gshort(i + 2, scriptData));
						AssetCache.putShort((short) 8012, scriptData, i);
					} else if (!Overlay.isShowing()) {
						AssetCache.putShort((short) 12, scriptData, i);
						i += 4;
						unit.scriptOffset += 4;
					}
					return;
				case 23:
					// The weather byte is stored every time. Bit 8 also scatters twelve particles
					// from one of three random tables: six on the upper band and six offset by 144
					// px right and 120 rows lower.
					if (((weatherFlags = scriptData[i + 2]) & 8) != 0) {
						int table = random(3);
						for (int k = 0; k < 6; k++) {
							int[] xs = this.particleX;
							int[] tableX = particleTableX[table];
							xs[k] = tableX[k] * 4 - 16;
							int[] ys = this.particleY;
							int[] tableY = particleTableY[table];
							ys[k] = (tableY[k] - 16) * 150 / 100;
							int second = k + 6;
							xs[second] = tableX[k] * 4 + 128;
							ys[second] = (tableY[k] + 104) * 150 / 100;
						}
					}
					i += 3;
					unit.scriptOffset += 3;
					return;
				case 24:
					if (skipping) {
						i += 3;
						unit.scriptOffset += 3;
						continue;
					}
					reverseScroll = false;
					if (scriptData[i + 2] == 1) {
						reverseScroll = true;
					}
					i += 3;
					unit.scriptOffset += 3;
					return;
				case 25: {
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (scriptData[i + 3] == 1) {
						setTarget(target, 1);
					} else {
						setTarget(target, 0);
					}
					i += 4;
					unit.scriptOffset += 4;
					return;
				}
				case 26: {
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					int x = AssetCache.cint(scriptData[i + 2]) * this.tileWidth;
					int row = AssetCache.cint(scriptData[i + 3]);
					int height = this.tileHeight;
					moveCamera(x, row * height, height, 0);
					i += 4;
					unit.scriptOffset += 4;
					return;
				}
				case 27:
				case 8027:
					if (skipping) {
						i += 5;
						unit.scriptOffset += 5;
						continue;
					}
					if (op < 8000) {
						startQuake(scriptData[i + 2] * 150 / 100, scriptData[i + 3] * 150 / 100, scriptData[i + 4]);
						AssetCache.putShort((short) 8027, scriptData, i);
						return;
					}
					if (!isCameraBusy()) {
						AssetCache.putShort((short) 27, scriptData, i);
						i += 5;
						unit.scriptOffset += 5;
					}
					return;
				case 28:
					if (skipping) {
						i += 5;
						unit.scriptOffset += 5;
						continue;
					}
					moveCamera(AssetCache.cint(scriptData[i + 2]) * this.tileWidth,
							AssetCache.cint(scriptData[i + 3]) * this.tileHeight,
							scriptData[i + 4] * 150 / 100, 1);
					i += 5;
					unit.scriptOffset += 5;
					return;
				case 29:
					if (skipping) {
						i += 2;
						unit.scriptOffset += 2;
						continue;
					}
					if (!isCameraBusy()) {
						i += 2;
						unit.scriptOffset += 2;
					}
					return;
				case 30:
					if (scriptData[i + 3] < 0) {
						soundManager.playMusic(scriptData[i + 2], true);
					} else {
						soundManager.playMusic(scriptData[i + 2], false);
					}
					i += 4;
					unit.scriptOffset += 4;
					return;
				case 31: {
					int level = currentLevel = AssetCache.cint(scriptData[i + 2]);
					if (scriptData[i + 3] == 1) {
						gamePhase = 2;
						inputEnabled = false;
						resetStage();
						soundManager.playLoop(3, false, false);
						elapsedFrames = 0;
						counters[0] = 0;
						showHud(false);
						stateTimer = 200;
					} else if (LevelTable.levels[level][11] > 0) {
						gameCompleted = false;
						loadLevel(-1, true);
						stateTimer = 300;
					} else {
						soundEffects.play(13);
						stateTimer = 30;
					}
					i += 4;
					unit.scriptOffset += 4;
					return;
				}
				case 32:
					// waitState goes 0 to 1 here. Some other code must raise it to 2 before the
					// level loads.
					if (waitState == 0) {
						waitState = 1;
					}
					if (waitState < 2) {
						return;
					}
					loadLevel(-1, true);
					stateTimer = 300;
					i += 2;
					unit.scriptOffset += 2;
					return;
				case 33:
					endingShown = true;
					gameCompleted = true;
					endingUnlocked = true;
					changeScreen(0);
					if (scriptData[i + 2] == 1) {
						gamePhase = 2;
						inputEnabled = false;
						resetStage();
						soundManager.playLoop(3, false, false);
						elapsedFrames = 0;
						counters[0] = 0;
						showHud(false);
						stateTimer = 200;
					} else {
						soundEffects.play(13);
						stateTimer = 30;
					}
					i += 3;
					unit.scriptOffset += 3;
					return;
				case 39:
					endGame();
					// A large timer keeps the end state from timing out.
					stateTimer = 9999;
					i += 2;
					unit.scriptOffset += 2;
					return;
				case 41:
					if (scriptData[i + 3] < 0) {
						soundManager.playSound(scriptData[i + 2], true);
					} else {
						soundManager.playSound(scriptData[i + 2], false);
					}
					i += 4;
					unit.scriptOffset += 4;
					return;
				case 42:
					soundManager.stopMusic();
					i += 2;
					unit.scriptOffset += 2;
					return;
				case 51: {
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target == null) {
						i += 4;
						unit.scriptOffset += 4;
					} else {
						AnimFrame animation = target.animation;
						if (animation != null) {
							animation.sheet = AssetCache.cint(scriptData[i + 3]);
							ScriptVM.execute(target.animation);
						}
						i += 4;
						unit.scriptOffset += 4;
					}
					return;
				}
				case 52: {
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target == null) {
						i += 4;
						unit.scriptOffset += 4;
					} else {
						AnimFrame animation = target.animation;
						if (animation != null) {
							animation.frame = -1;
							animation.sequence = AssetCache.cint(scriptData[i + 3]);
						}
						i += 4;
						unit.scriptOffset += 4;
					}
					return;
				}
				case 55:
				case 8055: {
					if (skipping) {
						i += 3;
						unit.scriptOffset += 3;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target == null) {
						i += 3;
						unit.scriptOffset += 3;
						return;
					}
					AnimFrame animation = target.animation;
					if (animation == null) {
						i += 3;
						unit.scriptOffset += 3;
						return;
					}
					if (op < 8000) {
						AssetCache.putShort((short) 8055, scriptData, i);
						return;
					}
					ScriptVM.execute(animation);
					AnimFrame current = target.animation;
					int state = current.state;
					if ((state & 1) != 0) {
						current.state = state & AssetCache.invert(1);
						AssetCache.putShort((short) 55, scriptData, i);
						i += 3;
						unit.scriptOffset += 3;
					}
					return;
				}
				case 56: {
					if (skipping) {
						i += 13;
						unit.scriptOffset += 13;
						continue;
					}
					Emitter emitter = new Emitter();
					(emitter.animation = new AnimFrame()).sheet = AssetCache.cint(scriptData[i + 2]);
					emitter.animation.sequence = AssetCache.cint(scriptData[i + 3]);
					emitter.x = AssetCache.gshort(i + 4, scriptData) * 150 / 100;
					emitter.y = AssetCache.gshort(i + 6, scriptData) * 150 / 100;
					// Speeds are stored in eighths: the byte is shifted by 3 and then scaled by
					// 150/100.
					emitter.speedX = (scriptData[i + 8] << 3) * 150 / 100;
					emitter.speedY = (scriptData[i + 9] << 3) * 150 / 100;
					emitter.type = AssetCache.gshort(i + 10, scriptData);
					emitter.age = 0;
					byte emitterFlag = scriptData[i + 12];
					addEmitter(emitter);
					i += 13;
					unit.scriptOffset += 13;
					return;
				}
				case 57:
				case 8057:
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					if (op < 8000) {
						AssetCache.putShort((short) 8057, scriptData, i);
						return;
					}
					if (isPlayerAt(AssetCache.cint(scriptData[i + 2]), AssetCache.cint(scriptData[i + 3]))) {
						AssetCache.putShort((short) 57, scriptData, i);
						i += 4;
						unit.scriptOffset += 4;
					}
					return;
				case 58:
					if (skipping) {
						i += 7;
						unit.scriptOffset += 7;
						continue;
					}
					i += 7;
					unit.scriptOffset += 7;
					continue;
				case 59:
				case 8059: {
					if (skipping) {
						i += 2;
						unit.scriptOffset += 2;
						continue;
					}
					if (op < 8000) {
						AssetCache.putShort((short) 8059, scriptData, i);
						return;
					}
					StageState fade = stage;
					int fadeState = fade.fadeState;
					if (fadeState == 0) {
						stateTimer = 250;
						fade.fadeState = 5;
						return;
					}
					// The fade value climbs by 3 below 27, by 2 below 35, then by 1. Some other
					// code must set fadeState to 10 for this op to finish.
					if (fadeState == 5) {
						Palette.apply(stage.fadeLevel + 2048 + 35);
						StageState current = stage;
						int level = current.fadeLevel;
						if (level < 27) {
							level += 3;
							current.fadeLevel = level;
							return;
						}
						if (level < 35) {
							level += 2;
							current.fadeLevel = level;
							return;
						}
						level++;
						current.fadeLevel = level;
						return;
					}
					if (fadeState == 10) {
						AssetCache.putShort((short) 59, scriptData, i);
						i += 2;
						unit.scriptOffset += 2;
					}
					return;
				}
				case 60: {
					if (skipping) {
						i += 5;
						unit.scriptOffset += 5;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						byte column = scriptData[i + 3];
						int width = this.tileWidth;
						target.targetX = width / 2 + column * width;
						byte row = scriptData[i + 4];
						int height = this.tileHeight;
						target.targetY = height / 2 + row * height;
					}
					i += 5;
					unit.scriptOffset += 5;
					continue;
				}
				case 61: {
					if (skipping) {
						i += 6;
						unit.scriptOffset += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						target.targetX = -1;
						target.targetY = -1;
						target.velocityX = scriptData[i + 3] * 150 / 100;
						target.velocityY = scriptData[i + 4] * 150 / 100;
						target.moveSteps = scriptData[i + 5];
						target.stateFlags |= 0x80000;
					}
					i += 6;
					unit.scriptOffset += 6;
					continue;
				}
				case 62: {
					if (skipping) {
						i += 6;
						unit.scriptOffset += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						int step = scriptData[i + 5] * 150 / 100;
						int column = AssetCache.cint(scriptData[i + 3]);
						int width = this.tileWidth;
						// The target is stored truncated to a short and points at the centre of
						// the tile. For example, with tileWidth 16 and column 3, it is 8 + 48 =
						// 56.
						short targetX = (short) (target.targetX = (short) (width / 2 + column * width));
						int row = AssetCache.cint(scriptData[i + 4]);
						int height = this.tileHeight;
						short targetY = (short) (target.targetY = (short) (height / 2 + row * height));
						// step is the scaled speed byte. A byte value of 0 makes step 0 and the
						// division throws. The step count is the larger of the two axes, plus one.
						int stepsX = Math.abs((targetX - target.posX) / step);
						int stepsY = Math.abs((targetY - target.posY) / step);
						target.moveSteps = stepsX;
						if (stepsY > stepsX) {
							target.moveSteps = stepsY;
						}
						target.moveSteps++;
						target.velocityX = 0;
						target.velocityY = 0;
						target.stateFlags |= 0x80000000;
					}
					i += 6;
					unit.scriptOffset += 6;
					continue;
				}
				case 63: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						target.stateFlags |= 0x4000;
						inputEnabled = false;
					}
					setControlMode(8);
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 64: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						target.stateFlags &= AssetCache.invert(16384);
						inputEnabled = true;
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 65:
				case 8065:
					if (skipping) {
						i += 2;
						unit.scriptOffset += 2;
						continue;
					}
					if (op < 8000) {
						AssetCache.putShort((short) 8065, scriptData, i);
						return;
					}
					// advance every unit that is on a scripted move; the op ends once a unit arrives
					for (int k = unitCount - 1; k >= 0; k--) {
						UnitData mover = units[k];
						int flags = mover.stateFlags;
						if ((flags & 0x80000000) != 0 || (mover.statusFlags & 0x10000000) != 0) {
							int steps = mover.moveSteps - 1;
							mover.moveSteps = steps;
							if (steps > 0) {
								if ((mover.statusFlags & 0x10000000) != 0) {
									int velocityX = mover.velocityX += mover.accelX;
									int velocityY = mover.velocityY += mover.accelY;
									// Velocities in this branch are in eighths of a pixel, so the
									// shift by 3 turns them into whole pixels. For example, 24
									// moves 3 pixels.
									mover.posX += velocityX >> 3;
									mover.posY += velocityY >> 3;
								} else {
									int targetX = mover.targetX;
									if (targetX >= 0) {
										int targetY = mover.targetY;
										if (targetY >= 0) {
											// The velocity is the remaining distance spread over
											// the remaining steps, scaled by 150/100 and truncated
											// to a byte. For example, 40 pixels over 4 steps gives
											// 10, then 15.
											mover.velocityX = (byte) ((targetX - mover.posX) * 1000 / steps / 1000 * 150 / 100);
											mover.velocityY = (byte) ((targetY - mover.posY) * 1000 / steps / 1000 * 150 / 100);
										}
									}
									int velocityX = mover.velocityX;
									if (velocityX < 0) {
										mover.facing = 0;
									} else {
										mover.facing = 1;
									}
									moveEntityWithCollision(mover, velocityX, mover.velocityY);
									mover.stateFlags |= 0x80000000;
									mover.animation.sequence = (mover.facing & 1) + 2;
									if ((mover.extraFlags & 0x10) != 0) {
										playStepSound(mover.stepSound);
									}
								}
								ScriptVM.execute(mover.animation);
							} else {
								// On the last step the unit snaps exactly to the target, so
								// rounding in the per-step velocity never leaves it short. For a
								// unit moved by opcode 61, this writes -1 into both coordinates.
								mover.posX = mover.targetX;
								mover.posY = mover.targetY;
								mover.stateFlags = flags & AssetCache.invert(Integer.MIN_VALUE);
								mover.statusFlags &= AssetCache.invert(268435456);
								AssetCache.putShort((short) 65, scriptData, i);
								i += 2;
								unit.scriptOffset += 2;
							}
						}
					}
					return;
				case 66: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						target.stateFlags &= AssetCache.invert(32768);
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 67: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						target.stateFlags |= 0x8000;
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 68: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						AnimFrame animation = target.animation;
						animation.sequence = animation.sequence / 2 * 2 + (target.facing & 1);
						ScriptVM.execute(animation);
					}
					i += 4;
					unit.scriptOffset += 4;
					continue;
				}
				case 69: {
					if (skipping) {
						i += 6;
						unit.scriptOffset += 6;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						int step = scriptData[i + 5] * 150 / 100;
						int column = AssetCache.cint(scriptData[i + 3]);
						int width = this.tileWidth;
						int targetX = width / 2 + column * width;
						target.targetX = targetX;
						int row = AssetCache.cint(scriptData[i + 4]);
						int height = this.tileHeight;
						int targetY = target.targetY = height / 2 + row * height;
						int startX = target.posX;
						target.startY = target.posY;
						// The number of steps comes from the horizontal distance only, plus one so
						// it is never zero. half is steps/2, which is 0 when steps is 1, so that
						// case would divide by zero.
						int stepsX = Math.abs((targetX - startX) / step);
						int stepY = (targetY - target.posY) / step;
						int steps = stepsX + 1;
						target.moveSteps = steps;
						target.velocityX = (targetX - target.posX) / steps << 3;
						// This starts an upward arc of -120 eighths per step, with extra lift when
						// the target is higher. accelY is chosen so the arc turns over near half
						// the steps.
						target.velocityY = -120;
						if (stepY < 0) {
							target.velocityY = (stepY << 3) - 120;
						}
						target.accelX = 0;
						int half = steps / 2;
						target.accelY = (short) (120 / half + (stepY / half << 3));
						target.statusFlags |= 0x10000000;
					}
					i += 6;
					unit.scriptOffset += 6;
					continue;
				}
				case 70: {
					if (skipping) {
						i += 4;
						unit.scriptOffset += 4;
						continue;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						int index = i + 3;
						if (scriptData[index] == 0) {
							target.extraFlags &= AssetCache.invert(983040);
						} else {
							target.extraFlags = target.extraFlags & AssetCache.invert(983040)
									| scriptData[index] << 16 & 0xf0000;
						}
					}
					i += 4;
					unit.scriptOffset += 4;
					continue;
				}
				case 71:
					setScrollLimits(scriptData[i + 2], scriptData[i + 3]);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 72:
					placeMarker(null, scriptData[i + 2], scriptData[i + 3]);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 75: {
					int x = AssetCache.cint(scriptData[i + 2]) * backLayer.tileSize;
					int row = AssetCache.cint(scriptData[i + 3]);
					TileMap layer = backLayer;
					scrollTo(x, row * layer.tileSize, layer.depth);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				}
				case 76:
					setViewOffset(scriptData[i + 2], scriptData[i + 3]);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 81:
					stage.limitX = AssetCache.cint(scriptData[i + 2]);
					stage.limitY = AssetCache.cint(scriptData[i + 3]);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 82:
					timeLimit = AssetCache.gshort(i + 2, scriptData);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 83:
					stage.scrollTarget = AssetCache.gshort(i + 2, scriptData);
					stage.scrollSpeed = AssetCache.cint(scriptData[i + 4]);
					i += 5;
					unit.scriptOffset += 5;
					continue;
				case 84:
					stage.anchorX = AssetCache.cint(scriptData[i + 2]);
					stage.anchorY = AssetCache.cint(scriptData[i + 3]);
					i += 4;
					unit.scriptOffset += 4;
					continue;
				case 91: { // fill a horizontal run of tiles
					short startX = AssetCache.gshort(i + 2, scriptData);
					short y = AssetCache.gshort(i + 3, scriptData);
					short length = AssetCache.gshort(i + 4, scriptData);
					// The tile arguments at offsets 2, 3 and 4 are read as overlapping shorts, so
					// y and length share bytes with their neighbours.
					for (int x = startX; x < startX + length; x++) {
						tileMap.setTile(x, y, scriptData[i + 5]);
					}
					i += 6;
					unit.scriptOffset += 6;
					continue;
				}
				case 92: { // fill a vertical run of tiles
					short x = AssetCache.gshort(i + 2, scriptData);
					short startY = AssetCache.gshort(i + 3, scriptData);
					short length = AssetCache.gshort(i + 4, scriptData);
					for (int y = startY; y < startY + length; y++) {
						tileMap.setTile(x, y, scriptData[i + 5]);
					}
					i += 6;
					unit.scriptOffset += 6;
					continue;
				}
				case 95:
				case 8095: {
					// The first visit (95) only loads the shift region and rewrites itself to
					// 8095, then continues straight into the first shift step in the same frame.
					if (op > 8000) {
						StageState shift = stage;
						// shiftSteps counts down. A stored value of n gives n+1 shifted frames,
						// since the test is ">= 0" after the decrement. It is zeroed on exit.
						if (--shift.shiftSteps >= 0) {
							int left = shift.shiftX;
							int top = shift.shiftY;
							int right = shift.shiftWidth + left;
							int bottom = shift.shiftHeight + top;
							for (int k = unitCount; k > 0; k--) {
								UnitData other = units[unitCount - k];
								int flags = other.stateFlags;
								// Units with any bit of 0xa000 set are skipped, and so are units
								// whose low flags 0x5f are all clear.
								if ((0xa000 & flags) == 0 && (flags & 0x5f) != 0) {
									int x = other.posX;
									if (x >= left) {
										int y = other.posY;
										if (y >= top && x <= right && y <= bottom) {
											StageState current = stage;
											other.posX = x + current.shiftDx;
											other.posY = y + current.shiftDy;
										}
									}
								}
							}
							StageState current = stage;
							current.shiftX += current.shiftDx;
							current.shiftY += current.shiftDy;
							return;
						}
						shift.shiftSteps = 0;
						AssetCache.putShort((short) 95, scriptData, i);
						// This opcode is 9 bytes long: the opcode plus seven single-byte
						// arguments, reading offsets 2 through 8.
						i += 9;
						unit.scriptOffset += 9;
						return;
					}
					stage.shiftX = AssetCache.cint(scriptData[i + 2]) * this.tileWidth;
					stage.shiftY = AssetCache.cint(scriptData[i + 3]) * this.tileHeight;
					stage.shiftWidth = AssetCache.cint(scriptData[i + 4]) * this.tileWidth;
					stage.shiftHeight = AssetCache.cint(scriptData[i + 5]) * this.tileHeight;
					StageState shift = stage;
					shift.shiftDx = scriptData[i + 6] * 150 / 100;
					shift.shiftDy = scriptData[i + 7] * 150 / 100;
					shift.shiftSteps = scriptData[i + 8];
					AssetCache.putShort((short) 8095, scriptData, i);
					continue;
				}
				case 111: {
					int index = spawnUnit(unit, AssetCache.cint(scriptData[i + 2]), unit.posX, unit.posY);
					UnitData spawned = units[index];
					int velocityX = randomSigned(5);
					spawned.velocityX = velocityX;
					if (velocityX == 0) {
						velocityX++;
						spawned.velocityX = velocityX;
					}
					// The random sign is never zero, is doubled, then clamped to ±8 horizontally
					// and ±6 vertically.
					int doubledX = spawned.velocityX * 2;
					spawned.velocityX = doubledX;
					if (doubledX < 0) {
						if (doubledX < -8) {
							spawned.velocityX = -8;
						}
					} else if (doubledX > 8) {
						spawned.velocityX = 8;
					}
					int velocityY = randomSigned(5);
					spawned.velocityY = velocityY;
					if (velocityY == 0) {
						velocityY++;
						spawned.velocityY = velocityY;
					}
					int doubledY = spawned.velocityY * 2;
					spawned.velocityY = doubledY;
					if (doubledY < 0) {
						if (doubledY < -6) {
							spawned.velocityY = -6;
						}
					} else if (doubledY > 6) {
						spawned.velocityY = 6;
					}
					// Spawned units move for 5 to 9 steps, given that random(5) returns 0 to 4.
					// Opcode 112 drains them.
					spawned.moveSteps = random(5) + 5;
					spawned.stateFlags |= 0x80000000;
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 112: {
					int moving = 0;
					for (int k = unitCount - 1; k >= 0; k--) {
						UnitData mover = units[k];
						int flags = mover.stateFlags;
						// Bit 31 marks a unit on a scripted move. The op waits until no unit still
						// has steps left.
						if ((flags & 0x80000000) != 0) {
							if (--mover.moveSteps > 0) {
								moving++;
								moveEntityWithCollision(mover, mover.velocityX, mover.velocityY);
							} else {
								mover.stateFlags = flags & AssetCache.invert(Integer.MIN_VALUE);
							}
						}
					}
					if (moving == 0) {
						i += 2;
						unit.scriptOffset += 2;
					}
					return;
				}
				case 120: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						if (scriptData[i + 3] == 0) {
							target.extraFlags &= ~0x200;
						} else {
							target.extraFlags |= 0x200;
						}
					}
					i += 4;
					unit.scriptOffset += 4;
					continue;
				}
				case 121: {
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target != null) {
						if (scriptData[i + 3] == 0) {
							target.statusFlags &= ~1;
						} else {
							target.statusFlags |= 1;
						}
					}
					i += 4;
					unit.scriptOffset += 4;
					continue;
				}
				case 130:
					if (scriptData[i + 2] == 0) {
						setControlMode(8);
						if ((unit.statusFlags & 0x20000) != 0) {
							assetCache.reset();
						}
					} else {
						setControlMode(1);
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				case 131: {
					stage.focusUnit = null;
					int index = i + 2;
					if (scriptData[index] != 0) {
						for (int k = 0; k < unitCount; k++) {
							UnitData candidate = units[k];
							if ((candidate.statusFlags & 2) != 0) {
								stage.focusUnit = candidate;
								break;
							}
						}
						stage.focusMode = scriptData[index];
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				}
				case 132:
					if (scriptData[i + 2] == 0) {
						stage.player.statusFlags &= ~0x20;
					} else {
						stage.player.statusFlags |= 0x20;
					}
					i += 3;
					unit.scriptOffset += 3;
					continue;
				case 135:
					stage.player.statusFlags |= 0x20000;
					freezePlayer();
					i += 2;
					unit.scriptOffset += 2;
					continue;
				case 140:
				case 8140: {
					// Each waiting frame adds velocityY to the stored velocityX and moves posY
					// down by velocityY. The op ends once velocityX is no longer positive.
					if (op > 8000) {
						// There is no null check on the waiting path, unlike the first visit. The
						// unit must still exist while 8140 is pending.
						UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
						AnimFrame animation = target.animation;
						ScriptVM.runScript(animation, target);
						int velocityX = target.velocityX;
						if (velocityX > 0) {
							int velocityY = target.velocityY;
							// With the start values 200, -16 and no further change, velocityX
							// falls by 16 per frame, so rising is set once it drops below 160.
							int sum = target.velocityX = velocityX + velocityY;
							target.posY += velocityY;
							if (sum < 160) {
								target.rising = 1;
							}
							return;
						}
						target.rising = 0;
						AssetCache.putShort((short) 140, scriptData, i);
						i += 3;
						unit.scriptOffset += 3;
						return;
					}
					UnitData target = findUnitById((short) AssetCache.cint(scriptData[i + 2]));
					if (target == null) {
						i += 3;
						unit.scriptOffset += 3;
						return;
					}
					AnimFrame animation = target.animation;
					animation.sequence = (1 & target.facing) + 20;
					ScriptVM.runScript(animation, target);
					spawnEffect(target, 91, 0, 12, target.posX, target.posY);
					target.statusFlags |= 0x10000000;
					target.startY = target.posY;
					target.velocityX = 200;
					target.velocityY = -16;
					target.accelY = 2;
					AssetCache.putShort((short) 8140, scriptData, i);
					continue;
				}
				case 32767: // end of script
					// Resetting the offset restarts the script from scriptStart the next time it
					// runs. The player's control and camera target are returned to it.
					unit.scriptOffset = 0;
					unit.stateFlags &= AssetCache.invert(268435456);
					stage.player.stateFlags &= AssetCache.invert(268435456);
					setTarget(stage.player, 1);
					setControlMode(1);
					if (stage.mapType == 0) {
						tileMap.refresh();
					}
					onScriptFinished(unit.id);
					return;
				default:
					// Unknown opcodes skip only their 2-byte header. If an opcode has arguments,
					// the following bytes are then read as opcodes.
					i += 2;
					unit.scriptOffset += 2;
					return;
			}
		}
	}
}
