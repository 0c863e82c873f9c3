package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

/**
 * Holds both process-wide state (the static fields, shared by every instance) and per-screen state
 * (instance fields); the static ones survive a new instance and must be reset by hand.
 */
public final class GameConfig implements GLSurfaceView.Renderer {
	public static byte[] mapData;
	public static byte[] aiData;
	public static GameData gameData;
	public static LanguageSelector displayState = new LanguageSelector();
	public static SoundManager soundPlayer2 = new SoundManager();
	public static AssetCache keyState2 = new AssetCache();
	public static SpriteRenderer canvas = new SpriteRenderer();
	public static ResourceManager resources;
	public static Camera backLayer;
	public static Camera camera;
	public static Camera overlayLayer;
	public static int[] counters;
	public static int stateTimer;
	public static boolean dataLoaded;
	public static boolean configFlag;
	public static Gfx soundPlayer;
	public static int drawCount;
	public static Sprite[] drawQueue;
	public static PlayerState player;
	public static int bgOffset;
	public static int menuCursor;
	public static int frameCounter;
	public static int boardCols;
	public int stageIndex;
	public int playerObject;
	public int mainLayer;
	public Screen scene;
	public TextRenderer font;
	public TextRenderer smallFont;
	public String statusText;
	public boolean active = false;
	public boolean soundOn = true;
	public boolean dirty = false;
	public boolean paused = false;
	public boolean locked = false;
	public int speed = 1;
	public boolean overlayShown = false;
	public final int maxSprites;
	public ColorFilter[] colorFilters;
	public String iconText;
	public String subtitleText;
	public boolean configChanged;
	public byte melodyState;
	public int selection;
	public int scrollY;
	public boolean animating;
	public int selected;
	public int savedMusic;
	public float[] matrix;
	public final int[] xOffsets;
	public final int[] yOffsets;
	public int fadeTarget;
	public int fadeStep;
	public boolean cameraEvent;
	public boolean cameraLocked;
	public float fadeAlpha;
	public float fadeSpeed;
	public boolean menuVisible;
	public boolean menuReady;
	public boolean eventsTriggered;
	public boolean hasBonus;
	public int fxMode;
	public int menuState;
	public int gameState;
	public Rect choiceRect;
	public int renderMode;
	public int spawnCount;
	public int spawnIndex;
	public int accelY;
	public byte[] saveBuffer;
	public int score;
	public int timeLeft;
	public int level;
	public int lives;
	public int coins;
	public int bonus;
	public int comboCount;
	public int rank;
	public boolean confirmed;
	public boolean gameOver;
	public boolean fading;
	public int bonusMultiplier;
	public String choiceText;
	public final int[][] buttonRects;
	public boolean selectionShown;
	public final int[] colorBuffer;
	public int bonusIndex;
	public float highlightScale;
	public int pulseTimer;
	public int velocityX;
	public int cutsceneLevel;
	public int offsetY;
	public int carX;
	public boolean flashActive;
	public int[] spawnTable;
	public boolean bonusReady;
	public int scrollOffset;
	public int clipTop;
	public int levelIndex;
	public int targetLevel;
	public int[] unitTable;
	public int cursorX;
	public int[] angles;
	public float cameraZoom;
	public int flipState;
	public boolean dialogOpen;
	public boolean inputLocked;
	public int hintTimer;
	public int tremorX;
	public int tremorY;
	public int tremorTime;
	public float zoomScale;
	public int selectedOption;
	public int lineScore;
	public int cursorMode;

	/**
	 * Only acts when gameState is 3; any other state leaves the loaded data and the player's slot
	 * tables untouched.
	 */
	public final void loadAssets() {
		if (gameState == 3) {
			validateWeaponData();
			endMusicSession(true);
			destroyCameraTiles();
			// -1 marks an empty slot; every slot index and both slot tables are cleared so no
			// selection survives a reload.
			player.selectedSlot = -1;
			player.hoverSlot = -1;
			player.dragSlot = -1;
			player.lockedSlot = -1;
			for (int i = 0; i < player.slotUnits.length; i++) {
				player.slotUnits[i] = -1;
				player.slotOwners[i] = -1;
			}
			for (int i = 0; i < player.bonusSlots.length; i++) {
				player.bonusSlots[i] = -1;
				player.bonusSlotsById[i] = -1;
			}
			aiData = null;
			// Each buffer is set to null before the read so the old array can be collected during
			// the read instead of being held alongside the new one.
			aiData = keyState2.readAssetBytes("AI.dat");
			mapData = null;
			mapData = keyState2.readAssetBytes("/maps.dat");
			choiceRect = null;
			// Set last, so dataLoaded is true only once both data files have been read.
			dataLoaded = true;
		}
	}

	public final void drawTextBanner(int x, int y, String text) {
		int nPaste;
		if (text == null) {
			return;
		}
		// lineScore acts as a per-call budget; once it drops below zero no further banners are
		// drawn until it is refilled.
		if (--lineScore < 0) {
			return;
		}
		int textWidth = this.font.measureString(text);
		// The banner is the text width plus 30, built from a 26-pixel left cap, 77-pixel middle
		// slices and a 26-pixel right cap taken from image 370.
		int banner_width = this.font.measureString(text) + 30;
		ImageTexture resImg = ResourceManager.loadImage(370, true);
		canvas.drawClipImage(resImg, 0, 0, 26, resImg.getHeight(), x, y);
		nPaste = 26;
		// The two caps are removed before tiling, e.g. text width 120 gives 150 - 52 = 98, so one
		// full 77 slice and a 21-pixel remainder.
		banner_width -= 52;
		for (int i = banner_width / 77; i > 0; i--) {
			canvas.drawClipImage(resImg, 16, 0, 77, resImg.getHeight(), x + nPaste, y);
			nPaste += 77;
		}
		// A remainder of 0 draws a zero-width clip, so the right cap then follows the last full
		// slice directly.
		banner_width %= 77;
		canvas.drawClipImage(resImg, 16, 0, banner_width, resImg.getHeight(),
				x + nPaste, y);
		nPaste += banner_width;
		canvas.drawClipImage(resImg, 100, 0, 26, resImg.getHeight(), x + nPaste, y);

		// Text is centred over the whole banner (nPaste + 26) and vertically on the image height,
		// raised 4 pixels; 16777215 is white.
		this.font.drawString(text,
				(nPaste + 26 - textWidth) / 2 + x,
				(resImg.getHeight() - this.font.fontSize) / 2 + (y - 4),
				16777215, 0);
	}

	/**
	 * eventId 8 only resets the menu layout counters and marks bonusMultiplier 9999, skipping
	 * every event, music and save step.
	 */
	public final void startScene(int eventId, boolean isMenu) {
		this.selectionShown = false;
		this.menuState = 2;
		this.menuReady = true;
		this.confirmed = isMenu;
		menuCursor = 0;
		boardCols = 10;
		frameCounter = 10;
		if (eventId == 8) {
			this.bonusMultiplier = 9999;
			return;
		}
		triggerEvent(301);
		triggerEvent(302);
		triggerEvent(208);
		this.eventsTriggered = true;
		if (this.confirmed) {
			endMusicSession(false);
			// The three counters are cleared before the options menu is built so it starts from
			// zero.
			counters[2] = 0;
			counters[1] = 0;
			counters[0] = 0;
			buildOptionsMenu();
			soundPlayer2.startMusic(0, true, false);
			player.resumeUnit = null;
			this.bonusMultiplier = 0;
			menuCursor = 0;
			this.fading = false;
			// When a save exists the cursor starts on entry 1 instead of 0.
			if (loadSave() > 0) {
				this.fading = true;
				menuCursor = 1;
			}
			this.highlightScale = 1.0F;
			bgOffset = 7;
			this.gameOver = false;
			return;
		}
		if (this.scene.ready) {
			// The loader only starts when the scene reports ready; otherwise the HUD is built
			// without it.
			new LoaderThread(this.scene).start();
		}
		buildHudSprites();
		this.highlightScale = 1.0F;
		this.dirty = true;
		this.menuReady = false;
		this.bonusMultiplier = 20;
		this.bonusIndex = soundPlayer2.currentMusicId;
		// A locked state shows 4 entries and plays no sound; otherwise 5 entries and sound 34.
		if (this.locked) {
			bgOffset = 4;
		} else {
			soundPlayer2.playSound(34, false);
			bgOffset = 5;
		}
	}

	/**
	 * bonusMultiplier selects the screen: 9999, 60, 90 and 65 are special screens, and 0..20 draws
	 * the growing main menu box.
	 */
	public final void drawMenu() {
		if (bonusMultiplier == 9999) {
			if (this.confirmed) {
				return;
			}
		} else if (bonusMultiplier == 60) {
			if (this.confirmed) {
				drawMenuIcons();
			}
			drawHud();
			return;
		} else if (bonusMultiplier == 90) {
			drawChoiceDialog(153);
			return;
		} else if (bonusMultiplier == 65) {
			if (this.confirmed) {
				drawMenuIcons();
			}
			// Box width in 18-pixel tiles: the text width in tiles plus 7 of padding, e.g.
			// 180-pixel text gives 10 + 7 = 17 tiles.
			int input_width = font.measureString(this.choiceText) / 18 + 2 + 5;
			int nPaste = (SpriteRenderer.screenWidth - input_width * 18) / 2;
			int nPaste2 = (SpriteRenderer.screenHeight
					- 9 * 18) / 2;
			Gfx.drawBoxTiles(
					nPaste,
					nPaste2, input_width, 9, 0, 16);
			font.drawString(this.choiceText,
					(SpriteRenderer.screenWidth - font.measureString(this.choiceText)) / 2,
					nPaste2 + 18, 16777215, 0);
			// The two buttons span 204 pixels; the second sits 165 pixels right of the first and 2
			// lower.
			nPaste = (SpriteRenderer.screenWidth - 204) / 2;
			nPaste2 = nPaste2 + 110;
			ImageTexture menuImg = ResourceManager.loadImage(364, true);
			// The selected button is drawn at zoomScale about its centre; the other is tinted;
			// drawFlags is reset so the effect does not leak into later draws.
			if (this.selectedOption == 0) {
				canvas.setScaleAndPivot(this.zoomScale,
						this.zoomScale, nPaste + 15, nPaste2 + 15);
				canvas.drawImage(menuImg, nPaste, nPaste2);
				canvas.drawFlags = 0;
			} else {
				canvas.setColor(255, 150, 150,
						150);
				canvas.drawImage(menuImg, nPaste, nPaste2);
				canvas.drawFlags = 0;
			}
			menuImg = ResourceManager.loadImage(366, true);
			nPaste += 165;
			nPaste2 += 2;
			if (this.selectedOption == 1) {
				canvas.setScaleAndPivot(this.zoomScale,
						this.zoomScale, nPaste + 15, nPaste2 + 15);
				canvas.drawImage(menuImg, nPaste, nPaste2);
				canvas.drawFlags = 0;
			} else {
				canvas.setColor(255, 150, 150,
						150);
				canvas.drawImage(menuImg, nPaste, nPaste2);
				canvas.drawFlags = 0;
			}
			return;
		} else if (bonusMultiplier != 50 && bonusMultiplier != 70
				&& (bonusMultiplier < 80 || bonusMultiplier >= 90)
				&& bonusMultiplier >= 0 && bonusMultiplier <= 20) {
			if (this.confirmed) {
				canvas.fillRectIfVisible(0, 0,
						SpriteRenderer.padX,
						SpriteRenderer.padY, 0);
				drawMenuIcons();
			} else {
				int[] dx = { 0, 1, 3, 4, 7 };
				int[] dy = { 0, 3, 26, 7, 0 };
				// grow the menu box towards its full size of 27 x 15 tiles
				int x0 = frameCounter + 2;
				if (x0 >= 27) {
					frameCounter = 27;
				} else if (x0 < 27) {
					frameCounter = x0;
				}
				int y0 = boardCols + 2;
				if (y0 >= 15) {
					boardCols = 15;
				} else if (y0 < 15) {
					boardCols = y0;
				}
				int width = frameCounter;
				// Entries are drawn only once both axes reach full size.
				if (width >= 27 && boardCols >= 15) {
					this.menuReady = true;
				}
				int nPaste = SpriteRenderer.screenWidth - width * 18 >> 1;
				int height = boardCols;
				int top = SpriteRenderer.screenHeight - height * 18 >> 1;
				int nx = (SpriteRenderer.screenWidth - 486) / 18;
				int ny = (SpriteRenderer.screenHeight - 270) / 18;
				// Entries are 45 pixels apart and centred in the 270-pixel inner height, e.g. 5
				// entries start (270 - 225) / 2 = 22 below the box top.
				int nPaste4 = (270 - bgOffset * 45 >> 1) + top;
				Gfx.drawBoxTiles(nPaste,
						top, width, height, 0, 15);
				if (this.menuReady) {
					if (this.locked) {
						// The locked state uses the second frame table; both tables have 5
						// entries, matching the largest bgOffset set in startScene.
						dx = dy;
					}
					for (int i = 0; i < bgOffset; i++) {
						int selEff = !this.locked && this.selectionShown && menuCursor == i ? 1 : 0;
						int res_id = dx[i];
						int nPaste3 = (486 - ResourceManager.frameWidth(5, res_id)) / 2 + nPaste - 160;
						if (this.selectionShown && menuCursor == i) {
							res_id += 30;
							canvas.setScaleAndPivot(this.highlightScale,
									this.highlightScale, nPaste3 + 40, nPaste4 + 14);
						}
						Painter.drawFrame(selEff, nPaste4, resources, 5, res_id, nPaste3, 0);
						if (this.selectionShown && menuCursor == i) {
							canvas.drawFlags = 0;
						}
						nPaste4 += 45;
					}
				}
			}
		}
		// Reached on every path but the early returns, so menuReady must be set again by the
		// growing box on each frame.
		this.menuReady = false;
	}

	/**
	 * Draws nothing unless bonusReady; accelY values 0 and 30 and stateTimer below 18 clear the
	 * screen to black instead.
	 */
	public final void drawWorld() {
		if (!this.bonusReady) {
			return;
		}
		if (this.accelY != 0 && this.accelY != 30) {
			if (stateTimer == 30) {
				player.effectTimer = 0;
			} else if (stateTimer >= 18) {
				int jitterX;
				int jitterY;
				if (this.hasBonus) {
					// Shake offset 0..4 on each axis while hasBonus is set, applied to every layer
					// so they move together.
					jitterX = nextRandom(5) + 0;
					jitterY = nextRandom(5) + 0;
				} else {
					jitterX = 0;
					jitterY = 0;
				}
				// While velocityX counts down the cutscene frame is drawn instead of the normal
				// world.
				if (this.velocityX > 0) {
					this.velocityX = this.velocityX - 1;
					canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
							SpriteRenderer.rgb(0, 0, 0));
					if (this.cutsceneLevel > 0) {
						ImageTexture imgMech = ResourceManager.loadImage(297, true);
						canvas.drawImage(imgMech, (SpriteRenderer.screenWidth - imgMech.getWidth()) / 2,
								(SpriteRenderer.screenHeight - imgMech.getHeight()) / 2);
					}
					if (this.cutsceneLevel > 0) {
						// Number of 137-pixel strips to cover the screen plus 10 extra, rounded
						// up, e.g. width 480 gives 1850 / 137 = 13 with remainder, so 14.
						int contentLeft = (SpriteRenderer.screenWidth + 1370) / 137;
						if ((SpriteRenderer.screenWidth + 1370) % 137 > 0) {
							++contentLeft;
						}
						ImageTexture imgBarrent = ResourceManager.loadImage(298, false);
						int nPaste4 = ((SpriteRenderer.screenHeight - 12) / 2) - 20;
						for (int i = 0; i < contentLeft; i++) {
							// offsetY modulo 137 shifts the strips, and starting one strip left
							// keeps the left edge covered while they scroll.
							canvas.drawImage(imgBarrent, i * 137 + (this.offsetY % 137) - 137,
									nPaste4);
							canvas.drawImage(imgBarrent, i * 137 + (this.offsetY % 137) - 137,
									nPaste4 + 18);
							canvas.drawImage(imgBarrent, i * 137 + (this.offsetY % 137) - 137,
									nPaste4 + 36);
							canvas.drawImage(imgBarrent, i * 137 + (this.offsetY % 137) - 137,
									nPaste4 + 54);
							canvas.drawClipImage(imgBarrent, 0, 0, 137, 2, i * 137 + (this.offsetY % 137)
									- 137, nPaste4 + 72);
						}
						ImageTexture imgCar = ResourceManager.loadImage(299, true);
						canvas.drawImage(imgCar, this.carX, nPaste4);
						canvas.fillRectIfVisible(0, nPaste4, SpriteRenderer.screenWidth, 3,
								SpriteRenderer.rgb(87, 8, 1));
						canvas.fillRectIfVisible(0, nPaste4 + 1, SpriteRenderer.screenWidth, 1,
								SpriteRenderer.rgb(248, 248, 168));
						canvas.fillRectIfVisible(0, nPaste4 + 72, SpriteRenderer.screenWidth, 3,
								SpriteRenderer.rgb(87, 8, 1));
						canvas.fillRectIfVisible(0, nPaste4 + 72 + 1, SpriteRenderer.screenWidth, 1,
								SpriteRenderer.rgb(248, 184, 72));
					}
					drawSprites(jitterX, jitterY, 0);
					drawPath();
					drawSprites(jitterX, jitterY, 1);
					drawEffects();
					drawForeground(jitterX, jitterY);
					if (this.cutsceneLevel > 0) {
						AssetCache assets = ResourceManager.assetCache;
						ImageTexture pso = ResourceManager.loadImage(player.portraitId + 2048, true);
						Unit leader = player.leader;
						int headX = leader.screenX - camera.scrollX;
						int headY = leader.screenY - camera.scrollY - 45;
						canvas.setScaleAndPivot(2.0F, 2.0F, headX, headY);
						canvas.drawFlags |= 0x20;
						canvas.drawImage(pso, headX - pso.getWidth() / 2,
								headY - pso.getHeight() / 2);
						canvas.drawFlags = 0;
					}
					drawScene();
					return;
				}
				short background = GameData.shortGrid[this.levelIndex][5];
				if (background >= 0) {
					canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
							GameData.rowCounts[0]);
					int frameHeight = 0;
					int frameWidth = 0;
					// two parallax layers, the far one first
					for (int layer = 1; layer >= 0; layer--) {
						int set = GameData.intRows[background][layer];
						if (set >= 0) {
							int[] rates = GameData.pairs[set];
							// Parallax rates are scaled by 1.5; a rate of 0 or less pins the
							// layer.
							int rateX = rates[0] * 150 / 100;
							int rateY = rates[1] * 150 / 100;
							if (rateX <= 0) {
								this.scrollOffset = 0;
							} else {
								this.scrollOffset = camera.scrollX / rateX + jitterX;
							}
							int frameCount = 0;
							// A layer uses at most 10 frames; a 0 entry ends the list.
							for (int f = 0; f < 10 && GameData.intGrid[set][f] != 0; f++) {
								frameCount++;
							}
							ImageTexture firstFrame = ResourceManager.loadImage(
									GameData.intGrid[set][0], false);
							if (firstFrame != null) {
								frameWidth = firstFrame.getWidth();
								frameHeight = firstFrame.getHeight();
							}
							int width_cur;
							if (rateY <= 0) {
								width_cur = frameHeight - SpriteRenderer.screenHeight
										- (camera.mapHeight - SpriteRenderer.screenHeight - camera.scrollY);
							} else {
								width_cur = frameHeight - SpriteRenderer.screenHeight
										- (camera.mapHeight - SpriteRenderer.screenHeight - camera.scrollY) / rateY;
							}
							if (width_cur <= 0) {
								this.clipTop = 0;
							} else {
								this.clipTop = width_cur;
							}
							// frameWidth keeps the value from an earlier layer if this layer's
							// first frame fails to load; it must be non-zero here.
							int startFrame = this.scrollOffset / frameWidth;
							int shift = this.scrollOffset % frameWidth;
							// Two extra columns cover the partial tiles at both edges after the
							// shift.
							int columns = SpriteRenderer.screenWidth / frameWidth + 2;
							int tileX = 0;
							for (int column = 0; column < columns; column++) {
								ImageTexture resImg = ResourceManager.loadImage(
										GameData.intGrid[set][(column + startFrame) % frameCount], false);
								canvas.drawClipImage(resImg, 0, this.clipTop,
										frameWidth, SpriteRenderer.screenHeight, tileX - shift, 0);
								tileX += frameWidth;
							}
						}
					}
				}
				if (this.mainLayer > 0) {
					if ((this.fxMode & 0x10) != 0) {
						camera.draw(jitterX, jitterY, true);
					} else {
						camera.draw(jitterX, jitterY, false);
					}
				}
				if (this.playerObject > 0 || this.stageIndex > 0) {
					int originX = jitterX - camera.scrollX;
					int originY = jitterY - camera.scrollY;
					drawCount = 0;
					if (this.mainLayer > 0) {
						// Tiles are only queued while velocityX is 0 or less.
						for (int i = 0; i < camera.visibleCount && this.velocityX <= 0; i++) {
							drawQueue[drawCount++] = camera.visibleTiles[i];
						}
					}
					// Sorting by depth before drawing makes nearer sprites paint over farther
					// ones.
					sortByDepth(drawQueue, drawCount);
					for (int i = drawCount; i > 0; i--) {
						Sprite sprite = drawQueue[drawCount - i];
						drawActor(sprite, sprite.x + originX, sprite.y + originY, sprite.frame);
					}
				}
				if (this.playerObject > 0) {
					backLayer.draw(jitterX, jitterY, false);
				}
				int[] darkAreas = { 1, 1, 1, 0, 1, 1, 0, 1, 1 };
				this.flashActive = false;
				if (player.darkened
						&& darkAreas[this.angles[player.areaIndex] - 1] > 0) {
					canvas.setAlpha(128);
					canvas.fillRect(0, 0,
							SpriteRenderer.screenWidth,
							SpriteRenderer.screenHeight, SpriteRenderer.rgb(0, 0, 0));
					canvas.drawFlags = 0;
					this.flashActive = true;
				}

				drawSprites(jitterX, jitterY, 0);
				drawPath();
				drawSprites(jitterX, jitterY, 1);
				drawEffects();
				drawForeground(jitterX, jitterY);
				if (this.stageIndex > 0) {
					overlayLayer.draw(jitterX, jitterY, false);
				}
				drawScene();
			}
			return;
		}
		canvas.fillRect(0, 0, SpriteRenderer.screenWidth, SpriteRenderer.screenHeight,
				SpriteRenderer.rgb(0, 0, 0));
	}

	public final void resetScale() {
		this.selectionShown = false;
		this.matrix[0] = this.matrix[1] = 1.0F;
		this.scrollY = 0;
		this.savedMusic = soundPlayer2.currentMusicId;
		// Stores the current sound and language settings so cancelling the options screen can
		// restore them.
		this.animating = configFlag;
		this.selected = LanguageSelector.languageId;
	}

	public final void showMenu(int eventId2) {
		if (eventId2 == 8) {
			this.menuVisible = false;
			this.flipState = 80;
		} else {
			this.menuVisible = true;
			this.dialogOpen = true;
			this.flipState = 0;
		}
	}

	/**
	 * Options screen state machine driven by scrollY; returns true only once, when it finishes at
	 * state 100.
	 */
	public final boolean updateSceneState() {
		switch (this.scrollY) {
		case 0: {
			this.scrollY = 10;
			this.menuVisible = false;
			ButtonDef b = new ButtonDef();
			keyState2.clearAll();
			b.reset();
			// One ButtonDef is reused; each field is set again before every pushSlot.
			b.flags = -2146435072;
			b.id = 8;
			b.x = 70;
			b.y = 273;
			b.width = 40;
			b.height = 25;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 10;
			b.x = 412;
			b.y = 273;
			b.width = 40;
			b.height = 25;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 12;
			b.x = 239;
			b.y = 107;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 13;
			b.x = 364;
			b.y = 107;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 14;
			b.x = 239;
			b.y = 161;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 15;
			b.x = 364;
			b.y = 161;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 29;
			b.x = 240;
			b.y = 214;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			b.flags = -2146435072;
			b.id = 30;
			b.x = 364;
			b.y = 214;
			b.width = 60;
			b.height = 24;
			keyState2.pushSlot(b);
			soundPlayer2.startMusic(2, true,
					false);
			break;
		}
		case 10: {
			this.matrix[0] = 1.0F;
			if (keyState2.isActive(8)) {
				this.matrix[0] = 1.1F;
			}
			// Confirm grows button 8 to 1.5 in state 90, then applies strings and frees the image
			// chunks.
			if (keyState2.hasHighState(8)) {
				this.matrix[0] = 1.1F;
				sendConfig();
				this.scrollY = 90;
				soundPlayer2.playSound(31, false);
				break;
			}
			this.matrix[1] = 1.0F;
			if (keyState2.isActive(10)) {
				this.matrix[1] = 1.1F;
			}
			// Cancel restores the saved sound and language in state 80.
			if (keyState2.hasHighState(10)) {
				this.matrix[1] = 1.1F;
				soundPlayer2.playSound(31, false);
				this.scrollY = 80;
				break;
			}
			if (keyState2.isSingleState(12)) {
				soundPlayer2.playSound(30, false);
				displayState.setLanguage(1);
			}
			if (keyState2.isSingleState(13)) {
				soundPlayer2.playSound(30, false);
				displayState.setLanguage(2);
			}
			if (keyState2.isSingleState(14)) {
				soundPlayer2.playSound(30, false);
				displayState.setLanguage(0);
			}
			if (keyState2.isSingleState(15)) {
				soundPlayer2.playSound(30, false);
				displayState.setLanguage(4);
			}
			if (keyState2.isSingleState(29) || keyState2.isSingleState(30)) {
				soundPlayer2.playSound(30, false);
				if (keyState2.isSingleState(29)) {
					configFlag = true;
				}
				if (keyState2.isSingleState(30)) {
					configFlag = false;
				}
				// Turning sound off stops all playback and disables the player before leaving the
				// case.
				if (!configFlag) {
					soundPlayer2.stopAll();
					soundPlayer2.enabled = false;
					break;
				}
				soundPlayer2.enabled = true;
				soundPlayer2.startMusic(2, true, false);
			}
			break;
		}
		case 80: {
			this.scrollY = 95;
			if (!(configFlag = this.animating)) {
				soundPlayer2.stopAll();
				soundPlayer2.enabled = false;
			} else {
				soundPlayer2.enabled = true;
			}
			displayState.setLanguage(this.selected);
			break;
		}
		case 90: {
			// The button scales by 0.2 a frame, so it passes 1.5 after 3 frames from 1.1.
			if ((this.matrix[0] += 0.2F) > 1.5F) {
				this.scrollY = 100;
				GameData.loadStrings(soundPlayer);
				endMusicSession(false);
				int i;
				for (i = 0; i < 8; ++i) {
					ResourceManager.imageChunks[i] = null;
				}
				for (i = 0; i < 20; ++i) {
					ResourceManager.bgChunks[i] = null;
				}
				return false;
			}
			break;
		}
		case 95: {
			if ((this.matrix[1] += 0.2F) > 1.5F) {
				this.scrollY = 100;
			}
			break;
		}
		case 100: {
			soundPlayer2.startMusic(this.savedMusic, true,
					false);
			this.cursorMode = 0;
			return true;
		}
		}
		return false;
	}
}
