package app.render;

import android.opengl.GLSurfaceView;
import android.util.Log;

import app.data.DownloadEntry;
import app.engine.AssetCache;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;
import app.network.NetworkManager;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public final class GameRenderer implements GLSurfaceView.Renderer
{
	public static int visibleMinX;
	public static int visibleMaxX;
	public static LanguageSelector languageSelector = new LanguageSelector();
	public static SoundManager soundManager = new SoundManager();
	public static AssetCache assetCache = new AssetCache();
	public static SpriteCache spriteCache;
	public static ScriptRunner scriptRunner;
	public static TileMap backLayer;
	public static TileMap midLayer;
	public static TileMap frontLayer;
	public static Controller controller;
	public static int[] titleAnim;
	public static int[] titleAnimSpeed;
	public static int mainStep;
	public static boolean ready;
	public static EffectLayer effectLayer;
	public static int actorCount;
	public static UnitData[] actors;
	public static GameState gameState;
	public static int stageIndex;
	public static int frameCount;
	public static long lastFrameTime;
	public SpExSangoSP activity;
	public int frontLayerCount;
	public int backLayerCount;
	public int midLayerCount;
	public Scene scene;
	public TextRenderer textRenderer;
	public int networkMode;
	public String versionText;
	public int viewWidth;
	public int viewHeight;
	public int cameraTargetX;
	public int cameraTargetY;
	public boolean firstFrameDone = false;
	public boolean unitsActive = true;
	public boolean suspended = false;
	public boolean autoSave = false;
	public boolean menuOpen = false;
	public boolean titleDone = false;
	public boolean initialized = false;
	public MessageHandler listener;
	public String messageText;
	public boolean messagePending;
	public byte language;
	public int downloadStep;
	public int downloadIndex;
	public int downloadTotal;
	public float[] projection;
	public final int[] touchX;
	public final int[] touchY;
	public int touchCount;
	public int touchState;
	public int keyCode;
	public int cursorX;
	public int cursorY;
	public int selectedIndex;
	public int scrollOffset;
	public boolean touchActive;
	public int menuItem;
	public boolean dialogOpen;
	public boolean resumed;
	public boolean victory;
	public boolean titleMode;
	public int turnCount;
	public PathNode[] pathNodes;
	public final int[] buttonStates;
	public int frameCounter;
	public int blinkTimer;
	public int waitTimer;
	public UnitData cameraFocus;
	public int cameraFocusMode;
	public int cameraX;
	public int cameraY;
	public int cameraStepX;
	public int cameraStepY;
	public int cameraMoveFrames;
	public int cameraMaxSpeed;
	public int shakeTimer;
	public UnitData[] units;
	public byte[] saveBuffer;
	public boolean ambientEvent;
	public int bgmId;
	public int networkStep;
	public int goldAmount;
	public int scoreValue;
	public int comboCount;
	public boolean gameOver;
	public boolean restartRequested;
	public boolean bossBattle;
	public int titleStep;
	public String stageName;
	public final int[] itemCounts;
	public boolean hintShown;
	public final int[] unlockFlags;
	public final int[] clearRanks;
	public float brightness;
	public int resumeState;
	public int defaultCameraSpeed;
	public int effectId;
	public int messageTimer;
	public final int[][] mapCells;
	public boolean mapLoaded;
	public int[] spawnQueue;
	public boolean stageCleared;
	public int effectTimer;
	public int[] skillIds;
	public int[] skillCosts;
	public float zoom;
	public int menuCursor;
	public int dialogPage;
	public int dialogLine;
	public int storyIndex;
	public int demoTimer;
	public int[] enemyWaves;
	public int[] waveTimers;
	public ParticleSystem particles;
	public int titleTimer;

	public final void updateFrame()
	{
		if(!this.initialized)
		{
			return;
		}
		int resumeState = this.resumeState;
		int index = 0;
		// Two-frame resume handshake: state 10 prepares the scene and moves to 20, and on the next
		// frame state 20 resets to state 0 and posts message 1. Splitting it keeps scene
		// preparation and the notification on separate frames.
		if(resumeState != 0)
		{
			if(resumeState != 10)
			{
				if(resumeState == 20)
				{
					setState(0);
					this.listener.sendEmptyMessage(1);
					this.resumeState = 0;
				}
			}
			else
			{
				this.scene.prepare();
				this.resumeState = 20;
			}
		}
		// Title mode owns the frame. Its switch always returns, so cameras, units, path nodes and
		// mainStep are frozen while titleMode is true.
		if(this.titleMode)
		{
			switch(this.titleStep)
			{
				// Slide-in setup: the title starts one screen width to the right with speed 64,
				// and the listed sprite sheets load once here, not every frame.
				case 0:
					this.titleStep = 1;
					GameRenderer.titleAnim[0] = SpriteRenderer.screenWidth;
					GameRenderer.titleAnimSpeed[0] = 64;
					GameRenderer.titleAnim[1] = 0;
					GameRenderer.titleAnim[2] = 0;
					SpriteCache.load(129);
					SpriteCache.load(130);
					SpriteCache.load(131);
					SpriteCache.load(132);
					SpriteCache.load(134);
					SpriteCache.load(135);
					SpriteCache.load(137);
					SpriteCache.load(165);
					SpriteCache.load(166);
					SpriteCache.load(167);
					break;
				case 1:
					// Accelerating slide: speed grows by 16 per frame, so offsets go 64, 80, 96…
					// For a 480-wide screen the title reaches 0 after 5 frames
					// (64+80+96+112+128=480).
					GameRenderer.titleAnim[0] = GameRenderer.titleAnim[0] - GameRenderer.titleAnimSpeed[0];
					GameRenderer.titleAnimSpeed[0] += 16;

					// Clamp before the equality test, because an overshoot would otherwise skip
					// the == 0 check and never leave step 1.
					if(GameRenderer.titleAnim[0] < 0)
					{
						GameRenderer.titleAnim[0] = 0;
					}

					if(GameRenderer.titleAnim[0] == 0)
					{
						this.titleStep = 2;
						GameRenderer.titleAnim[0] = 0;
						GameRenderer.titleAnim[1] = 1;
						GameRenderer.titleAnim[2] = 0;
					}
					break;
				case 2:
					// Steps 2 and 3 are fixed-length counters: step 2 runs until titleAnim[1]
					// passes 4, step 3 until titleAnim[2] passes 5, then the title waits in step
					// 20.
					if(++GameRenderer.titleAnim[1] > 4)
					{
						this.titleStep = 3;
						GameRenderer.titleAnim[2] = 1;
					}
					break;
				case 3:
					if(++GameRenderer.titleAnim[2] > 5)
					{
						this.titleStep = 20;
					}
					break;
				case 60:
					if(checkTitleInput())
					{
						// On a restart request, mainStep is set to 5 while titleMode stays on.
						// Step 5 only runs after title mode ends, because the title branch returns
						// first.
						if(this.restartRequested)
						{
							startScene(1, true);
							GameRenderer.mainStep = 5;
						}
						else
						{
							Scene scene = this.scene;
							if(scene.active)
							{
								new BackgroundTask(scene).start();
							}
							this.titleStep = 20;
							startNewGame();
							this.brightness = 1.0F;
						}
						this.titleTimer = 0;
					}
					break;
				case 85:
					updateLoading();
					if(GameRenderer.ready)
					{
						startScene(8, false);
					}
					break;
				case 100:
				{
					// Download list sub-machine: step 0 does all network work in one frame, step
					// 10 reports the result, and step 100 finishes by starting scene 8.
					int step = this.downloadStep;
					int finished;
					if(step == 0)
					{
						this.listener.sendEmptyMessage(8);
						NetworkManager.downloadStatus = 0;
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try
						{
							// The URL is relative and has no host, so opening it throws. The empty
							// catch leaves buffer as the zeroed 1024-byte array, which holds no
							// "%N" marker and gives zero entries.
							Log.d("SpExSangoSP", "Dwonload list:/download.txt");
							InputStream inputStream = ((HttpURLConnection) new URL("/download.txt")
									.openConnection()).getInputStream();
							while(true)
							{
								int read = inputStream.read(buffer);
								if(read == -1)
								{
									break;
								}
								stream.write(buffer, 0, read);
							}
							inputStream.close();
							buffer = null;
							buffer = stream.toByteArray();
							int length = buffer.length;
						}
						catch(Exception e)
						{
						}
						String listText = new String(buffer);
						String rest = new String(buffer);
						int position = 0;
						int entryCount = 0;
						// each entry of the list ends with "%N"
						while(position != -1)
						{
							position = rest.indexOf("%N");
							if(position < 0)
							{
								break;
							}
							entryCount++;
							rest = rest.substring(position + 2, rest.length());
						}
						NetworkManager.downloadEntries = new DownloadEntry[entryCount];
						for(int e = 0; e < NetworkManager.downloadEntries.length; e++)
						{
							NetworkManager.downloadEntries[e] = new DownloadEntry();
						}
						for(int e = 0; e < entryCount; e++)
						{
							// Each entry is parsed as a one-digit type five characters after
							// "type", then a separator, then the URL up to "%N". Malformed text
							// makes parseInt or substring throw out of the frame.
							String line = listText.substring(listText.indexOf("type") + 5, listText.length());
							int type = Integer.parseInt(line.substring(0, 1));
							int end = line.indexOf("%N");
							String url = line.substring(2, end);
							DownloadEntry entry = NetworkManager.downloadEntries[e];
							entry.type = type;
							entry.url = url;
							listText = line.substring(end + 2, line.length());
						}
						for(int e = 0; e < NetworkManager.downloadEntries.length; e++)
						{
							if(NetworkManager.downloadEntries[e].type == 1)
							{
								throw null;
							}
						}
						int entryIndex = 0;
						// Each entry's try block ends in a throw, so every path lands in the
						// catch. The catch is the only place the index advances, so the loop ends
						// after one attempt per entry.
						while(entryIndex < NetworkManager.downloadEntries.length)
						{
							String entryUrl = (String) NetworkManager.downloadEntries[entryIndex].url;
							ByteArrayOutputStream entryStream = new ByteArrayOutputStream();
							try
							{
								String address = "" + entryUrl;
								Log.d("SpExSangoSP", "download url:" + address);
								InputStream inputStream = ((HttpURLConnection) new URL(address)
										.openConnection()).getInputStream();
								byte[] chunk = new byte[1024];
								while(true)
								{
									int read = inputStream.read(chunk);
									if(read == -1)
									{
										break;
									}
									entryStream.write(chunk, 0, read);
								}
								inputStream.close();
								Log.d("SpExSangoSP",
										"download size:" + entryStream.toByteArray().length);
								throw null;
							}
							catch(Exception e)
							{
								entryIndex++;
							}
						}
						int checked = 0;
						DownloadEntry[] entries;
						while(true)
						{
							entries = NetworkManager.downloadEntries;
							if(checked >= entries.length)
							{
								break;
							}
							Serializable value = entries[checked].url;
							checked++;
						}
						// Status 1 means an empty list and -1 means a non-empty list. Step 10 maps
						// status 1 to message 12 and anything else to message 13.
						if(entries.length == 0)
						{
							NetworkManager.downloadStatus = 1;
						}
						else
						{
							NetworkManager.downloadStatus = -1;
						}
						this.listener.sendEmptyMessage(11);
						this.downloadStep = 10;
						finished = 0;
					}
					else if(step != 10)
					{
						if(step == 100)
						{
							finished = 1;
						}
						else
						{
							finished = 0;
						}
					}
					else
					{
						if(NetworkManager.downloadStatus == 1)
						{
							this.listener.sendEmptyMessage(12);
						}
						else
						{
							this.listener.sendEmptyMessage(13);
						}
						this.downloadStep = 100;
						finished = 0;
					}
					// Only step 100 ends the download flow. Every other step returns finished 0
					// and waits for the next frame.
					if(finished == 1)
					{
						startScene(8, false);
					}
					break;
				}
				case 9999:
					this.titleStep = 10000;
					break;
				case 10000:
					this.suspended = false;
					this.titleMode = false;
					break;
				case 80:
					resetView();
					GameRenderer.controller.begin(13);
					this.titleStep = 81;
					break;
				case 81:
					if(GameRenderer.controller.isDone())
					{
						this.titleStep = 82;
					}
					break;
				case 82:
					startScene(8, false);
					this.titleDone = true;
					loadState(true);
					GameRenderer.mainStep = 100;
					break;
				default:
					break;
			}
			return;
		}
		if(this.suspended)
		{
			return;
		}
		// Any unit with status bit 0x20000 sets ambientEvent only when asset 10 is available. The
		// flag is never cleared in this method.
		for(int u = 0; u < this.units.length; u++)
		{
			UnitData unit = this.units[u];
			if(unit != null && (unit.statusFlags & 0x20000) != 0 && GameRenderer.assetCache.check(10))
			{
				this.ambientEvent = true;
			}
		}
		if(this.unitsActive)
		{
			for(int u = 0; u < this.units.length; u++)
			{
				runScript2(this.units[u]);
			}
		}
		// A scripted camera move takes priority: while cameraMoveFrames counts down, the camera
		// moves by a fixed step and ignores the target and clamping.
		int moveFrames = this.cameraMoveFrames;
		if(moveFrames > 0)
		{
			this.cameraMoveFrames = moveFrames - 1;
			this.cameraX += this.cameraStepX;
			this.cameraY += this.cameraStepY;
		}
		else
		{
			int stepX = this.cameraStepX;
			int stepY = this.cameraStepY;
			UnitData focus = this.cameraFocus;
			if(focus != null)
			{
				updateCameraTarget(focus, this.cameraFocusMode);
				int maxSpeed = this.cameraMaxSpeed;
				// A non-positive cameraMaxSpeed falls back to defaultCameraSpeed.
				if(maxSpeed <= 0)
				{
					maxSpeed = this.defaultCameraSpeed;
				}
				// The step is raised to maxSpeed only when a quarter of the remaining distance is
				// at least maxSpeed. With speed 8 this needs a gap of 32 or more. The sign comes
				// from the previous step, not from the direction of the target.
				if(Math.abs(this.cameraX - this.cameraTargetX) >> 2 >= maxSpeed)
				{
					if(stepX < 0)
					{
						stepX = -maxSpeed;
					}
					else
					{
						stepX = maxSpeed;
					}
				}
				// Vertical speed is two less than horizontal, and focus flag 0x10000 disables the
				// vertical catch-up.
				maxSpeed -= 2;
				if(Math.abs(this.cameraY - this.cameraTargetY) >> 2 >= maxSpeed && (this.cameraFocus.flags & 0x10000) == 0)
				{
					if(stepY < 0)
					{
						stepY = -maxSpeed;
					}
					else
					{
						stepY = maxSpeed;
					}
				}
			}
			int newX = this.cameraX + stepX;
			this.cameraX = newX;
			// Clamping is chosen by the sign of the step, so a step pointing away from the target
			// snaps the camera straight onto the target. A step of 0 counts as positive.
			if(stepX < 0)
			{
				if(newX <= this.cameraTargetX)
				{
					this.cameraX = this.cameraTargetX;
				}
			}
			else
			{
				if(newX >= this.cameraTargetX)
				{
					this.cameraX = this.cameraTargetX;
				}
			}
			int newY = this.cameraY + stepY;
			this.cameraY = newY;
			if(stepY < 0)
			{
				if(newY <= this.cameraTargetY)
				{
					this.cameraY = this.cameraTargetY;
				}
			}
			else
			{
				if(newY >= this.cameraTargetY)
				{
					this.cameraY = this.cameraTargetY;
				}
			}
		}
		// Each tile layer follows the camera only while it has content. A layer with count 0 may
		// be unset and is not touched.
		if(this.backLayerCount > 0)
		{
			GameRenderer.backLayer.centerOn(this.cameraX, this.cameraY);
		}
		if(this.midLayerCount > 0)
		{
			GameRenderer.midLayer.centerOn(this.cameraX, this.cameraY);
		}
		if(this.frontLayerCount > 0)
		{
			GameRenderer.frontLayer.centerOn(this.cameraX, this.cameraY);
		}
		updateObjects();
		// Path node lifetimes tick down first, then a second pass frees every node at 0 or below.
		// A node created with lifetime 0 is removed on its first frame. The table holds a fixed
		// 128 slots.
		for(int n = 127; n >= 0; n--)
		{
			PathNode node = this.pathNodes[n];
			if(node != null)
			{
				if(node.lifetime > 0)
				{
					--node.lifetime;
				}
			}
		}
		for(int n = 0; n < 128; n++)
		{
			PathNode node = this.pathNodes[n];
			if(node != null && node.lifetime <= 0)
			{
				node.target = null;
				this.pathNodes[n] = null;
			}
		}

		// The main game state machine. Step 20 is normal play, and the skill, landing and menu
		// sequences all return to 20.
		switch(GameRenderer.mainStep)
		{
			case 0:
				updateLoadingScreen();
				if(GameRenderer.ready)
				{
					GameRenderer.mainStep = 5;
				}
				break;
			case 5:
				startScene(1, true);
				GameRenderer.soundManager.playMusic(0, true, false);
				GameRenderer.mainStep = 10;
				break;
			case 10:
				if(GameRenderer.controller.isDone() && !this.titleMode)
				{
					reset();
					GameRenderer.mainStep = 18;
				}
				break;
			case 18:
				if(prepareStage())
				{
					GameRenderer.mainStep = 20;
				}
				break;
			case 20:
				updateUnitState3();
				updateUnitState();
				updateState4();
				this.particles.update();
				break;
			case 30:
				if(GameRenderer.controller.isDone())
				{
					if(this.autoSave)
					{
						loadState(false);
						GameRenderer.mainStep = 100;
					}
					else
					{
						GameRenderer.mainStep = 31;
					}
				}
				break;
			case 31:
				resetView();
				loadStage(GameRenderer.stageIndex);
				reset();
				GameRenderer.mainStep = 18;
				break;
			case 50:
				updateState3();
				break;
			case 51:
				GameRenderer.mainStep = 55;
				break;
			case 55:
			{
				UnitData hero = GameRenderer.gameState.hero;
				Animation animation = hero.animation;
				// Frames 14 and 15 are the casting pose; the low bit of direction selects the
				// facing. The same pattern picks frames 52/53 and 0/1 below.
				animation.frame = (hero.direction & 1) + 14;
				ScriptRunner.runScript(animation, null);
				GameState state = GameRenderer.gameState;
				UnitData caster = state.hero;
				int casterX = caster.x;
				short offsetY = caster.animation.offsetY;
				if(caster.kind != 2)
				{
				}
				state.castCounter = 0;
				GameRenderer.mainStep = 56;
				GameRenderer.soundManager.playSound(40, false);
				break;
			}
			case 56:
			{
				ScriptRunner.runScript(GameRenderer.gameState.hero.animation, null);
				GameState state = GameRenderer.gameState;
				int counter = state.castCounter;
				// The cast counter slows down: +3 below 27, +2 below 35, then +1. From 0 it passes
				// 43 after about 15 frames.
				if(counter < 27)
				{
					state.castCounter = counter + 3;
				}
				else
				{
					if(counter < 35)
					{
						state.castCounter = counter + 2;
					}
					else
					{
						state.castCounter = counter + 1;
					}
				}
				if(state.castCounter > 43)
				{
					UnitData caster = state.hero;
					int spawnX = caster.x;
					int spawnY = caster.y - caster.animation.offsetY;
					int kind = caster.kind;
					// Spawn point relative to the caster. Kinds 2 and 5 spawn 48 higher and 10
					// pixels toward the facing side, all other kinds spawn 28 higher.
					if(kind != 2 && kind != 5)
					{
						spawnY -= 28;
					}
					else
					{
						if((caster.direction & 0x0001) == 0)
						{
							spawnX += 10;
						}
						else
						{
							spawnX -= 10;
						}
						spawnY -= 48;
					}
					spawnObject(caster, 181, 9, 2, spawnX, spawnY);
					GameRenderer.mainStep = 57;
					GameRenderer.soundManager.playSound(40, false);
					refreshStatus();
				}
				break;
			}
			case 57:
				ScriptRunner.runScript(GameRenderer.gameState.hero.animation, null);
				if(isEffectFinished(181, 9))
				{
					this.effectId = 99;
					this.effectTimer = 30;
					GameRenderer.mainStep = 58;
				}
				break;
			case 58:
				if(updateState3())
				{
					int[] costs = this.skillCosts;
					GameState state = GameRenderer.gameState;
					int skill = state.selectedSkill;
					// Energy is floored at 0 after paying the cost.
					int cost = costs[skill];
					if((state.energy -= cost) <= 0)
					{
						state.energy = 0;
					}
					state.skillActive = true;
					state.skillTimer = 15;
					state.castCounter = 0;
					state.skillStep = 0;
					state.skillPhase = 0;
					GameRenderer.mainStep = 59;
					// skillIds are 1-based: id 1 plays sound 41 and id 9 plays sound 49. Ids
					// outside 1..9 fall outside this table.
					int soundIndex = this.skillIds[skill] - 1;
					GameRenderer.soundManager.playSound(new int[]{ 41, 42, 43, 44, 45, 46, 47, 48, 49 }[soundIndex], false);
				}
				break;
			case 59:
			{
				ScriptRunner.runScript(GameRenderer.gameState.hero.animation, null);
				GameState state = GameRenderer.gameState;
				if(--state.skillTimer <= 0)
				{
					state.skillActive = false;
					refreshStatus();
					System.gc();
					for(int a = 0; a < GameRenderer.actorCount; ++a)
					{
						UnitData actor = GameRenderer.actors[a];
						int flags = actor.flags;
						// Only actors with flag 0x2 and none of 0x8200 are hit, and they must lie
						// in the visible band relative to midLayer scroll. Actors carrying any
						// 0x700 bit keep their current action.
						if((flags & 0x8200) == 0 && (flags & 0x0002) != 0)
						{
							int offset = actor.x - GameRenderer.midLayer.scrollX;
							if(offset >= GameRenderer.visibleMinX && offset <= GameRenderer.visibleMaxX && (flags & 0x810000) == 0)
							{
								if((flags & 0x700) == 0)
								{
									actor.action = 22;
								}
								GameState current = GameRenderer.gameState;
								// The bonus table holds three values per skill; the third is the
								// hit strength passed to moveActor.
								moveActor(current.hero, actor, GameData.bonuses[(this.skillIds[current.selectedSkill] - 1) * 3 + 2], false);
							}
						}
					}
					GameRenderer.mainStep = 20;
				}
				break;
			}
			case 60:
				updateUnitState3();
				if(isEventDone())
				{
					GameRenderer.mainStep = 20;
				}
				break;
			case 70:
			{
				UnitData hero = GameRenderer.gameState.hero;
				if((hero.motionFlags & 0x0010) != 0)
				{
					setRiding(hero, 0);
				}
				hero = GameRenderer.gameState.hero;
				hero.homeX = hero.x;
				hero.restY = hero.homeY = hero.y;
				hero.motionFlags &= ~0x0020;
				clearEffectsFor(hero, 84);
				hero = GameRenderer.gameState.hero;
				// Drop-in entry: the hero is lifted one screen height above home and marked
				// airborne through motion bit 1 and status 0x10000000. Step 71 lets the hero fall
				// back.
				hero.y -= SpriteRenderer.screenHeight;
				hero.fallSpeed = 0;
				hero.flags &= 0xfdffffff;
				hero.motionFlags |= 0x0001;
				hero.statusFlags |= 0x10000000;
				hero.animation.frame = (hero.direction & 0x0001) + 52;
				GameRenderer.mainStep = 71;
				break;
			}
			case 71:
			{
				UnitData hero = GameRenderer.gameState.hero;
				// Fall speed grows by 4 up to 32, plus a constant 16, so the hero moves 20, 24, …
				// up to 48 pixels per frame until reaching homeY.
				if((hero.fallSpeed += 4) >= 32)
				{
					hero.fallSpeed = 32;
				}
				hero.y = hero.fallSpeed + 16 + hero.y;
				ScriptRunner.runScript(hero.animation, null);
				GameState state = GameRenderer.gameState;
				UnitData landing = state.hero;
				int landingY = landing.y;
				int homeY = landing.homeY;
				if(landingY >= homeY)
				{
					landing.y = homeY;
					landing.statusFlags &= 0xefffffff;
					landing.fallSpeed = 0;
					landing.speed = landing.baseSpeed;
					state.landingDelay = 15;
					landing.motionFlags = landing.motionFlags & ~0x0001 | 0x0004;
					landing.action = 0;
					landing.actionTimer = 0;
					landing.flags &= 0xfd7effff;
					landing.animation.frame = (landing.direction & 0x0001) + 0;
					// index starts at 0 from the top of the method and is only used here and in
					// step 1000, so this loop starts at actor 0.
					for(; index < GameRenderer.actorCount; index++)
					{
						UnitData actor = GameRenderer.actors[index];
						int flags = actor.flags;
						if((flags & 0x8000) == 0 && (flags & 0x0002) != 0)
						{
							int offset = actor.x - GameRenderer.midLayer.scrollX;
							if(offset >= GameRenderer.visibleMinX && offset <= GameRenderer.visibleMaxX && (flags & 0x810200) == 0)
							{
								actor.action = 22;
								moveActor(GameRenderer.gameState.hero, actor, 1, true);
							}
						}
					}
					GameRenderer.mainStep = 20;
				}
				break;
			}
			case 100:
				updateTransition();
				break;
			case 120:
				if(this.restartRequested)
				{
					startScene(1, true);
					GameRenderer.mainStep = 5;
				}
				else
				{
					resetView();
					GameRenderer.mainStep = 20;
				}
				break;
			case 140:
				if(updateMenuState())
				{
					if(this.restartRequested)
					{
						startScene(1, true);
						GameRenderer.mainStep = 5;
					}
					else
					{
						resetView();
						GameRenderer.mainStep = 20;
					}
				}
				break;
			case 200:
				if(updateSubState())
				{
					if(this.autoSave)
					{
						saveGame(0);
					}
					this.stageCleared = true;
					// Column 11 of the stage's row decides whether a follow-up level (step 300)
					// runs, instead of the normal end transition through step 30.
					if(GameData.shortGrid[GameRenderer.stageIndex][11] > 0)
					{
						initLevel(-1, true);
						GameRenderer.mainStep = 300;
					}
					else
					{
						GameRenderer.controller.begin(13);
						GameRenderer.mainStep = 30;
					}
				}
				break;
			case 250:
			{
				GameState state = GameRenderer.gameState;
				if(state.castCounter > 43)
				{
					state.skillPhase = 10;
					GameRenderer.mainStep = 20;
				}
				break;
			}
			case 300:
				updateStage2();
				break;
			case 500:
				if(handleInput())
				{
					releaseResources(false);
					GameRenderer.effectLayer.reset();
					this.unitsActive = true;
					GameRenderer.mainStep = 20;
					this.resumed = true;
					resetView();
					UnitData hero = GameRenderer.gameState.hero;
					if((hero.motionFlags & 0x0010) == 0)
					{
						hero.animation.group = 3;
					}
					else
					{
						hero.animation.group = hero.kind - 1 + 43;
					}
					Animation animation = hero.animation;
					animation.frame = (animation.frame & 0x0001) + 0;
					ScriptRunner.runScript(animation, null);
					UnitData current = GameRenderer.gameState.hero;
					int statusFlags = current.statusFlags;
					// Cancels a drop-in interrupted by the menu by restoring the rest height saved
					// in step 70.
					if((statusFlags & 0x10000000) != 0)
					{
						current.statusFlags = statusFlags & 0xefffffff;
						current.y = current.restY;
					}
					current.flags &= ~0x20000;
					current.statusFlags &= 0xbfffffff;
				}
				break;
			case 1000:
			{
				int networkStep = this.networkStep;
				if(networkStep == 0)
				{
					this.networkMode = 2;
					this.networkStep = 10;
				}
				else if(networkStep == 10)
				{
					if(!checkConnection())
					{
						NetworkManager.startWait(5000);
						this.networkStep = 20;
					}
				}
				else if(networkStep == 20)
				{
					if(!NetworkManager.isWaiting())
					{
						this.networkStep = 100;
					}
				}
				else if(networkStep == 80)
				{
					this.networkStep = 100;
				}
				else if(networkStep == 100)
				{
					this.networkStep = 0;
					SpriteCache.unload(155);
					index = 1;
				}
				// index is 1 only when the network sequence reached step 100 this frame, which
				// ends network mode and goes to step 2000.
				if(index == 1)
				{
					resetTimers();
					GameRenderer.mainStep = 2000;
				}
				break;
			}
			case 2000:
				updateState2();
				break;
			case 9999:
				if(updateIntro())
				{
					GameRenderer.mainStep = 0;
				}
				break;
			default:
				break;
		}
	}
}
