package render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;

import app.engine.AssetCache;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SoundManager;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

public final class GameConfig implements GLSurfaceView.Renderer {
   public static int clipLeft;
   public static int clipMaxX;
   public static byte[] mapData;
   public static int frameCounter2;
   public static LanguageSelector displayState = new LanguageSelector();
   public static SoundManager soundPlayer2 = new SoundManager();
   public static SpriteRenderer canvas = new SpriteRenderer();
   public static ResourceManager resources;
   public static SpriteDrawer animator;
   public static Camera backLayer;
   public static Camera camera;
   public static Camera overlayLayer;
   public static Sprite menuItemC;
   public static int[] counters;
   public static Gfx soundPlayer;
   public static int spriteCount;
   public static Unit[] sprites;
   public static int drawCount;
   public static Sprite[] drawQueue;
   public static Sprite[] cellListB;
   public static PlayerState player;
   public static int effectCount;
   public static Effect[] effects;
   public static int frameCounter;
   public static int[][] cellIndexTable;
   public int alignMode;
   public SpExSangoSP game;
   public int stageIndex;
   public int startY;
   public int startZ;
   public Screen scene;
   public TextRenderer font;
   public TextRenderer iconTexture;
   public int selectedItem;
   public String statusText;
   public int cursorCol;
   public int hintIndex;
   public int targetX;
   public int targetY;
   public boolean started = false;
   public boolean soundOn = true;
   public boolean suspended = false;
   public boolean loading = false;
   public boolean surfaceReady = false;
   public int speed = 1;
   public boolean touchDown = false;
   public final int layoutMode;
   public ColorFilter[] colorFilters;
   public Listener listener;
   public String dataPath;
   public String savePath;
   public boolean dataLoaded;
   public byte mode;
   public int menuIndex;
   public int menuCount;
   public boolean menuOpen;
   public int cursorX;
   public int cursorY;
   public float[] transform;
   public final int[] colorTable;
   public int touchX;
   public int touchY;
   public int lastTouchX;
   public int lastTouchY;
   public int dragX;
   public int dragY;
   public int pressTime;
   public int releaseTime;
   public boolean dragging;
   public boolean longPress;
   public float zoom;
   public float fadeAlpha;
   public boolean pendingRedraw;
   public boolean sceneReady;
   public Frame[] frames;
   public final int[] colorBuffer;
   public final int[] stepTable;
   public int scrollX;
   public int scrollY;
   public Dialog dialog;
   public int dialogPage;
   public int dialogLine;
   public Unit currentSprite;
   public int stepCount;
   public int comboCount3;
   public int attackCooldown2;
   public int velocityX;
   public int velocityX2;
   public int velocityY;
   public int scrollStep;
   public int accelY;
   public Unit[] units;
   public boolean autoMode;
   public int comboCount;
   public int anchor;
   public int attackCooldown;
   public final int maxSprites;
   public int soundIndex;
   public int bonusScore;
   public int[] scoreTable;
   public final int[] slotX;
   public final int[] slotY;
   public final int[] slotState;
   public int bossHp;
   public int blockingCount;
   public int waveIndex;
   public int waveTimer;
   public boolean flashActive;
   public int[] stageFlags;
   public boolean bonusReady;
   public int[] unlocks;
   public int unlockCount;
   public int[] records;
   public boolean recordDirty;
   public int resultScore;
   public int resultTime;
   public int resultRank;
   public int[] rankTable;
   public int rankIndex;
   public int rankCount;
   public int[] cacheIndices;
   public boolean active;
   public int phase;
   public int anchorY;
   public Hud batch2;
   public int anchorY2;

   public final void reset() {
      this.checkNetwork();

      // Releases image slots 1 to 9; slot 0 and higher slots stay loaded.
      for (int n = 1; n < 10; ++n) {
         resources.getClass();
         ResourceManager.releaseImage(n);
      }

      this.accelY = 0;
      int[] values = counters;
      // counters[0] and counters[1] are overwritten; the array must have at least two elements.
      values[0] = SpriteRenderer.screenWidth;
      values[1] = 16;
      this.bonusReady = false;
   }

   public final void drawSprites(int x, int y, int layer) {
      if (layer == 1 && !this.active) {
         return;
      }

      // badge offsets by rank
      int[] rankOffsetX = new int[]{0, -21, -30, -49};
      int[] rankOffsetY = new int[]{0, -7, -10, -19};
      Camera view = camera;
      int originX = x - view.scrollX;
      int originY = y - view.scrollY;
      drawCount = 0;
      // once a tile lies past the threshold, the following ones count as behind as well
      boolean behind = false;
      if (this.startY > 0) {
         for (int n = 0; n < backLayer.visibleCount && this.blockingCount <= 0; ++n) {
            Sprite tile = backLayer.visibleTiles[n];
            boolean skip;
            if (this.active) {
               int threshold = this.phase == 2 ? this.anchorY + 40 : this.anchorY2;
               if (tile.posY > threshold) {
                  behind = true;
               }

               // Layer 0 takes tiles in front of the threshold and layer 1 takes the ones behind
               // it; without an active scene every tile goes to layer 0 only.
               skip = behind ? layer == 0 : layer == 1;
            } else {
               skip = layer == 1;
            }

            if (!skip) {
               drawQueue[drawCount] = tile;
               ++drawCount;
            }
         }
      }

      // Camera tiles are queued only when there is no back layer and the stage index is 0, so the
      // two tile passes never both fill the queue in one call.
      boolean noBackLayer = this.startY == 0 && this.stageIndex == 0;
      if (this.startZ > 0 && noBackLayer) {
         for (int n = 0; n < camera.visibleCount && this.blockingCount <= 0; ++n) {
            Sprite tile = camera.visibleTiles[n];
            boolean skip;
            if (this.active) {
               int threshold = this.phase == 2 ? this.anchorY + 40 : this.anchorY2;
               if (tile.posY > threshold) {
                  behind = true;
               }

               skip = behind ? layer == 0 : layer == 1;
            } else {
               skip = layer == 1;
            }

            if (!skip) {
               drawQueue[drawCount] = tile;
               ++drawCount;
            }
         }
      }

      for (int n = spriteCount; n > 0; --n) {
         // Walks sprites in index order from 0 up to spriteCount-1, counting n down.
         Unit unit = sprites[spriteCount - n];
         int unitFlags = unit.unitFlags;
         // Units with any of the 0xa000 bits set are never queued, whatever their layer.
         if ((0xa000 & unitFlags) == 0 && unit.layer == layer) {
            int posX = unit.posX;
            int offsetX = unit.offsetX;
            int screenX = originX + posX + offsetX;
            int posY = unit.posY;
            if (screenX >= clipLeft && screenX <= clipMaxX
                  && ((0x2000000 & unitFlags) == 0 || (unit.spriteFlags & 4) != 0 || (unit.sprite.lockFlags & 1) != 1)) {
               int blocking = this.blockingCount;
               // While blockingCount is positive, only units with bit 1 or 2 in unitFlags and
               // without spriteFlags bit 4 are queued.
               if (blocking <= 0 || (unitFlags & 3) != 0 && (4 & unit.spriteFlags) == 0) {
                  Sprite sprite = unit.sprite;
                  drawQueue[drawCount] = sprite;
                  sprite.posX = posX;
                  sprite.posY = posY;
                  sprite.offsetX = offsetX;
                  sprite.yBase = unit.yBase;
                  sprite.facing = unit.facing;
                  sprite.frameMode = unit.frameMode;
                  sprite.stateFlags = unit.stateFlags;
                  sprite.unitFlags = unitFlags;
                  int spriteFlags = unit.spriteFlags;
                  sprite.spriteFlags = spriteFlags;
                  sprite.baseFlags = spriteFlags;
                  sprite.hp = unit.hp;
                  sprite.maxHp = unit.maxHp;
                  sprite.kindCode = unit.kindCode;
                  sprite.rank = unit.rank;
                  // Bit 1 is cleared on the drawn copy while blocking or when 0x10000000 is set;
                  // baseFlags keeps the unmasked value for the badge logic.
                  if ((0x10000000 & spriteFlags) != 0 || blocking > 0) {
                     sprite.spriteFlags = spriteFlags & ~1;
                  }

                  if ((0x10000 & unitFlags) != 0 && unit.animTimer > 17) {
                     sprite.spriteFlags &= ~1;
                  }

                  // sorted far down, restored before drawing
                  if ((spriteFlags & 0x20) != 0) {
                     // Pushing posY to twice the screen height makes the depth sort place this
                     // sprite last; the real posY is kept in savedY and must be put back before
                     // screenY is computed in the draw loop.
                     sprite.savedY = posY;
                     sprite.posY = SpriteRenderer.screenHeight * 2;
                  }

                  ++drawCount;
               }
            }
         }
      }

      this.sortByDepth(drawQueue, drawCount);

      for (int n = drawCount; n > 0; --n) {
         Sprite sprite = drawQueue[drawCount - n];
         if (this.flashActive && (sprite.unitFlags & 3) == 0) {
            canvas.setColor(255, 150, 150, 150);
         }

         int spriteFlags = sprite.spriteFlags;
         if ((spriteFlags & 0x20) != 0) {
            // Restores the row hidden for sorting, so the position math below uses the true posY.
            sprite.posY = sprite.savedY;
         }

         int screenX = sprite.posX + originX + sprite.offsetX;
         int screenY = sprite.posY + originY;
         if ((spriteFlags & 0x200000) != 0) {
            sprite.imageId = 1012;
         }

         if ((sprite.unitFlags & 0x43) != 0) {
            int rank = sprite.rank;
            if (rank > 0) {
               // Ranks 1 to 3 index the offset tables; a rank above 3 would run past their four
               // entries.
               int badgeX = rankOffsetX[rank];
               int badgeY = rankOffsetY[rank];
               ResourceManager res = resources;
               // Badge images sit at 23 to 25 for ranks 1 to 3.
               rank += 22;
               res.getClass();
               ImageTexture badge = ResourceManager.loadImage(rank, true);
               SpriteRenderer renderer = canvas;
               if (!SpriteRenderer.scaleToFit) {
                  int baseFlags = sprite.baseFlags;
                  if ((baseFlags & 1) == 0) {
                     if ((baseFlags & 0x10000000) != 0) {
                        renderer.drawImage(badge, badgeX + screenX, sprite.yBase + originY + badgeY);
                     } else {
                        renderer.drawImage(badge, badgeX + screenX, badgeY + screenY);
                     }
                  }
               } else {
                  int baseFlags = sprite.baseFlags;
                  if ((0x10000000 & baseFlags) != 0) {
                     // Scale shrinks linearly with the distance of yBase from originY, capped at
                     // 60, so scale ranges from 1.0 down to 0.4.
                     float distance = Math.abs(sprite.yBase - originY);
                     if (distance > 60.0F) {
                        distance = 60.0F;
                     }

                     float scale = (100.0F - distance) / 100.0F;
                     if ((sprite.baseFlags & 1) != 0) {
                        this.drawObject(sprite, screenX, sprite.yBase + originY, scale, 1);
                     } else {
                        this.drawObject(sprite, screenX, sprite.yBase + originY, scale, 0);
                     }
                  } else if ((baseFlags & 1) != 0) {
                     this.drawObject(sprite, screenX, screenY, 1.0F, 1);
                  } else {
                     this.drawObject(sprite, screenX, screenY, 1.0F, 0);
                  }
               }
            }
         }

         if ((sprite.stateFlags & 0x20) != 0) {
            int extraX = sprite.extraX;
            if ((sprite.spriteFlags & 0x10000000) != 0) {
               this.drawSelector(sprite.labelX + screenX + extraX, sprite.labelY + screenY + sprite.extraY);
            } else if ((sprite.unitFlags & 0x10000) == 0) {
               this.drawSelector(sprite.labelX + screenX + extraX, sprite.labelY + screenY + sprite.extraY);
            }
         }

         int unitFlags = sprite.unitFlags;
         if ((unitFlags & 0xc3) != 0) {
            int flags = sprite.spriteFlags;
            if ((flags & 1) != 0) {
               if ((unitFlags & 0xc0) == 0 && (flags & 8) == 0 && (sprite.stateFlags & 0x10) == 0) {
                  if ((unitFlags & 0x2010000) != 0) {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 9, screenX, 0);
                  } else {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 5, screenX, 0);
                  }
               } else {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5 && (flags & 8) == 0) {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 9, screenX, 0);
                  } else {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 13, screenX, 0);
                  }
               }
            }
         }

         if ((sprite.spriteFlags & 0x4000000) != 0) {
            ResourceManager res = resources;
            int frame = frameCounter2 % 3 + 53;
            res.getClass();
            ResourceManager.drawSpriteFlipped(1, frame, screenX - 10, screenY, 0);
         }

         int flagsForAlpha = sprite.unitFlags;
         // Units with bit 1 in the shield state blink at quarter alpha on even shieldTimer ticks.
         if ((flagsForAlpha & 1) != 0 && (flagsForAlpha & 0x10000000) == 0 && (sprite.spriteFlags & 0x1000000) == 0
               && (sprite.stateFlags & 4) != 0 && sprite.frameIndex < 16 && (player.shieldTimer & 1) == 0) {
            canvas.setAlpha(64);
         }

         if ((sprite.spriteFlags & 0x40) != 0) {
            this.drawActor(sprite, screenX, screenY, sprite.frameMode);
         } else {
            this.drawActor(sprite, screenX, screenY, sprite.frameMode);
         }

         SpriteRenderer renderer = canvas;
         renderer.drawFlags = 0;
         int barFlags = sprite.unitFlags;
         // health bar
         if ((0x800000 & barFlags) != 0 && (sprite.spriteFlags & 6) == 0 && (barFlags & 0xd) == 0) {
            int barX = screenX - 24;
            int barY = screenY - 60;
            int hp = sprite.hp;
            int maxHp = sprite.maxHp;
            // Bar width grows 2 pixels per 100 max hp on top of 36; maxHp 500 gives 10+36 = 46
            // wide, inner fill 44.
            int width = (maxHp / 100 << 1) + 36;
            renderer.fillRectIfVisible(barX, barY - 10, width, 6, 16777215);
            int innerWidth = width - 2;
            int innerX = barX + 1;
            int innerY = barY + 1 - 10;
            renderer.fillRectIfVisible(innerX, innerY, innerWidth, 4, 0);
            // The +1 on both sides keeps the division defined when maxHp is 0 and gives a full bar
            // when hp equals maxHp; for example hp 49, maxHp 99, innerWidth 36 fills 50*36/100 =
            // 18 pixels.
            renderer.fillRectIfVisible(innerX, innerY, (hp + 1) * innerWidth / (maxHp + 1), 4, 16711680);
         }

         int overlayFlags = sprite.unitFlags;
         if ((overlayFlags & 0xc3) != 0) {
            int flags = sprite.spriteFlags;
            if ((flags & 1) != 0) {
               int heavy;
               // heavy is always 0 inside this branch, so the first inner case is never taken.
               if ((overlayFlags & 0xc0) == 0 && (heavy = flags & 8) == 0 && (sprite.stateFlags & 0x10) == 0) {
                  if (heavy != 0) {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 12, screenX, 0);
                  } else if ((overlayFlags & 0x2010000) != 0) {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 8, screenX, 0);
                  } else {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 4, screenX, 0);
                  }
               } else {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5 && (flags & 8) == 0) {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 8, screenX, 0);
                  } else {
                     Draw.applyOffsets(screenY, -12, resources, 54, (frameCounter2 & 2) + 12, screenX, 0);
                  }
               }
            }

            if ((sprite.spriteFlags & 0x40000) != 0) {
               ResourceManager res = resources;
               int frame = (frameCounter2 & 2) >> 1;
               int iconX = screenX - sprite.offsetX;
               res.getClass();
               ResourceManager.drawSpriteFlipped(7, frame, iconX, screenY + 20, 0);
            }

            if ((sprite.spriteFlags & 0x2000000) != 0) {
               int numberX = screenX + 15 - 20;
               PlayerState state = player;
               int numberY = state.popupOffset[0] + screenY - 12;
               this.drawNumberAligned(numberX, numberY, state.coinGain, 9, 2);
               this.drawCursor(numberX + 3, numberY);
            }

            if ((sprite.spriteFlags & 0x1000000) != 0) {
               int iconDx;
               int iconDy;
               if ((sprite.stateFlags & 0x10) != 0) {
                  int kind = sprite.kindCode;
                  if (kind != 2 && kind != 5) {
                     iconDx = 0;
                     iconDy = -20;
                  } else {
                     if (sprite.facing == 0) {
                        iconDx = 11;
                     } else {
                        iconDx = -11;
                     }

                     iconDy = -40;
                  }
               } else {
                  iconDx = 0;
                  iconDy = 0;
               }

               this.drawActor(menuItemC, screenX + iconDx, screenY + iconDy + 8, 0);
               screenX += 8;
               screenY -= 100;
               // shieldTimer/24 is shown; a timer of 60 shows 2.
               this.drawNumberAligned(screenX + iconDx, screenY + iconDy, player.shieldTimer / 24, 9, 2);
            }
         }

         // status icon above the head
         int status = sprite.stateFlags & 0xf0000;
         if (status != 0) {
            int iconY = sprite.posY + originY + sprite.labelY - sprite.heightOffset - 18;
            int statusKind = status >> 16;
            int baseX = sprite.posX + originX;
            int iconX = baseX - 22;
            int flip;
            // A unit facing the odd direction mirrors the icon to the other side, except for
            // status 2, which keeps its side and is never flipped.
            if ((sprite.facing & 1) == 1 && statusKind != 2) {
               iconX = baseX + 22;
               flip = 1;
            } else {
               flip = 0;
            }

            if (statusKind == 1) {
               ResourceManager res = resources;
               int frame = ((2 & frameCounter2) >> 1) + 6;
               res.getClass();
               ResourceManager.drawSpriteFlipped(6, frame, iconX, iconY, flip);
            } else if (statusKind == 2) {
               ResourceManager res = resources;
               int frame = ((frameCounter2 & 2) >> 1) + 4;
               res.getClass();
               ResourceManager.drawSpriteFlipped(6, frame, iconX, iconY, 0);
            } else if (statusKind == 3) {
               ResourceManager res = resources;
               // Status 3 cycles three frames, advancing every second tick.
               int frame = (frameCounter2 >> 1) % 3;
               res.getClass();
               ResourceManager.drawSpriteFlipped(6, frame, iconX, iconY, flip);
            } else if (statusKind == 4) {
               ResourceManager res = resources;
               int frame = ((frameCounter2 & 2) >> 1) + 8;
               res.getClass();
               ResourceManager.drawSpriteFlipped(6, frame, iconX, iconY, flip);
            } else if (statusKind == 5) {
               ResourceManager res = resources;
               int frame = ((frameCounter2 & 2) >> 1) + 10;
               res.getClass();
               ResourceManager.drawSpriteFlipped(6, frame, iconX, iconY, flip);
            }
         }

         if (this.flashActive && (sprite.unitFlags & 3) == 0) {
            renderer.drawFlags = 0;
         }

         // Clears the slot after drawing so the queue holds no stale sprite references between
         // frames; drawCount itself is reset at the start of the next call.
         drawQueue[drawCount - n] = null;
      }
   }

   public final void initScene(int alignMode, int anchor, int cooldown) {
      this.anchor = anchor;
      this.comboCount = 0;
      this.alignMode = alignMode;
      this.attackCooldown = cooldown;
      this.sceneReady = false;
      // Language 0 uses a frame step and delay of 1; every other language uses 2.
      if (LanguageSelector.languageId == 0) {
         Gfx gfx = soundPlayer;
         gfx.frameCounter = 1;
         gfx.frameDelay = 1;
      } else {
         Gfx gfx = soundPlayer;
         gfx.frameCounter = 2;
         gfx.frameDelay = 2;
      }

      this.soundOn = false;
      Gfx gfx = soundPlayer;
      TextRenderer textFont = this.font;
      gfx.getClass();
      Gfx.textPainter = textFont;
   }

   public final void drawSelector(int x, int y) {
      Unit hero = player.hero;
      // Without a hero there is nothing to point at, so the selector is skipped.
      if (hero == null) {
         return;
      }

      byte facing = hero.facing;
      Sprite cursor = cellListB[1];
      cursor.animId = 181;
      // Frame follows the hero's facing, offset by 2.
      cursor.frameIndex = facing + 2;
      animator.getClass();
      SpriteDrawer.runScript(cursor, null);
      if ((player.hero.spriteFlags & 0x10000) != 0) {
         cellListB[1].imageId = 356;
      }

      this.drawActor(cellListB[1], x, y - 23, 0);
   }

   public final void setScale(int scaleX, int scaleY, int factor) {
      this.currentSprite = null;
      this.scrollStep = 0;
      this.velocityY = factor;
      this.velocityX = scaleX;
      this.velocityX2 = scaleY;
      // Both targets are the product of the stored cooldown or combo value, the axis scale and the
      // factor; comboCount3 3, scaleX 2, factor 4 gives 24.
      this.targetX = this.cursorCol = this.comboCount3 * scaleX * factor;
      this.targetY = this.hintIndex = this.attackCooldown2 * scaleY * factor;
   }

   public final void runScript(int index) {
      byte[] record = new byte[18];
      // Each index owns a 4-byte slot in the table at the start of mapData; its first 3 bytes give
      // the offset of that index's entry list.
      int pos = AssetCache.readInt24(index * 4, mapData);

      while (true) {
         byte[] data = mapData;
         if (pos >= data.length) {
            return;
         }

         short tag = AssetCache.readShort(pos, data);
         pos += 2;
         // end of the entry list
         if (tag == 32767) {
            break;
         }

         // Indices above 120 decode their records in mode 1, all others in mode 0.
         if (index > 120) {
            // Each entry is a 2-byte tag followed by a 17-byte record copied into an 18-byte
            // buffer whose last byte stays 0; an entry cut short by the end of mapData makes
            // arraycopy throw.
            System.arraycopy(mapData, pos, record, 0, 17);
            this.decodeSprite(1, record);
         } else {
            System.arraycopy(mapData, pos, record, 0, 17);
            this.decodeSprite(0, record);
         }

         pos += 17;
      }
   }

   public final int processTrigger(Unit unit) {
      // Searches from the newest sprite back to the oldest, so the most recently added overlapping
      // pickup wins; -1 means none overlaps.
      int index = spriteCount - 1;

      while (true) {
         if (index < 0) {
            index = -1;
            break;
         }

         Unit other = sprites[index];
         if ((other.unitFlags & 8) != 0) {
            int posY = unit.posY;
            if (this.overlapsRow(unit.hitTop + posY, posY + unit.hitBottom, other) && this.overlaps(unit, other)) {
               break;
            }
         }

         --index;
      }

      if (index >= 0) {
         if ((unit.stateFlags & 0x10) == 0) {
            Sprite sprite = unit.sprite;
            sprite.frameIndex = (unit.facing & 1) + 12;
            unit.spriteFlags |= 0x40000000;
            animator.getClass();
            SpriteDrawer.runScript(sprite, unit);
         }

         short typeId = sprites[index].typeId;
         int[] entry = GameData.offsets[typeId];
         int effectId = entry[7];
         int kindFlags = entry[0];
         // A unit with stateFlags bit 0x10 cannot take kinds with bit 0x10; it returns 0 without
         // removing the pickup.
         if ((unit.stateFlags & 0x10) != 0 && (kindFlags & 0x10) != 0) {
            return 0;
         }

         // The pickup is removed before its effect applies, so index refers to a slot that has
         // already been released.
         this.removeActiveAt(index);
         short[] params = GameData.weights[effectId];
         short action = params[0];
         short amount = params[1];
         short extra = params[2];
         if ((kindFlags & 0x10) != 0) {
            PlayerState state = player;
            state.hero.spriteFlags |= 0x80000000;
            state.pendingItem = effectId;
            state.pendingAmount = extra;
            return index;
         }

         if ((kindFlags & 4) == 0) {
            PlayerState state = player;
            byte count = state.itemCount;
            // count is a byte, so this test always passes; items past the array length would
            // throw.
            if (count < 128) {
               state.items[count] = typeId;
               state.itemCount = (byte) (count + 1);
            }

            return index;
         }

         if (action == 0) {
            PlayerState state = player;
            // Lives are capped at 99.
            if (++state.lives >= 99) {
               state.lives = 99;
            }
         } else if (action == 1) {
            soundPlayer2.playSound(28, false);
            this.setWaitTimer(unit, amount);
            this.spawnObject(unit, 142, 0, 10, unit.posX, unit.posY);
         } else if (action == 2) {
            this.advanceTimer(unit, amount);
            // Raises capacity by extra and copies the new value into baseCapacity.
            unit.baseCapacity = unit.capacity += extra;
            this.spawnObject(unit, 144, 0, 10, unit.posX, unit.posY);
         } else if (action == 3) {
            PlayerState state = player;
            // Timers are extra*15, stored as short; extra 4 gives 60.
            state.attackTimer = (short) (extra * 15);
            byte bonus = state.attackBonus = (byte) amount;
            int flags = unit.stateFlags;
            // The bonus is added only the first time; while the flag stays set, a repeat pickup
            // refreshes the timer and bonus value without stacking stats.
            if ((flags & 8) == 0) {
               unit.attack += bonus;
            }

            unit.stateFlags = flags | 8;
         } else if (action == 4) {
            if ((unit.spriteFlags & 0x1000000) == 0) {
               player.shieldTimer = (short) (extra * 15);
               unit.stateFlags |= 4;
            }
         } else if (action == 5) {
            PlayerState state = player;
            state.defenseTimer = (short) (extra * 15);
            byte bonus = state.defenseBonus = (byte) amount;
            int flags = unit.stateFlags;
            if ((flags & 2) == 0) {
               unit.defense += bonus;
            }

            unit.stateFlags = flags | 2;
         } else if (action == 6) {
            PlayerState state = player;
            state.agilityTimer = (short) (extra * 15);
            byte bonus = state.agilityBonus = (byte) amount;
            int flags = unit.stateFlags;
            if ((flags & 0x100) == 0) {
               unit.agility += bonus;
            }

            unit.stateFlags = flags | 0x100;
         } else if (action == 7) {
            unit.defense += amount;
         } else if (action == 8) {
            unit.agility += amount;
         } else if (action == 9) {
            this.addCoins(amount);
            unit.spriteFlags |= 0x2000000;
            PlayerState state = player;
            state.popupTimer = 20;
            state.coinGain = amount;
            state.popupOffset[0] = 0;
         } else if (action == 10) {
            PlayerState state = player;
            state.tokenCount++;
            state.tokenTotal++;
            this.spawnObject(unit, 181, 5, 0, unit.posX, unit.posY);
            Effect[] list = effects;
            int count = effectCount;
            // Adjusts the effect just created by spawnObject, which is assumed to be at the end of
            // the effect list.
            list[count - 1].offsetX = -28;
            list[count - 1].offsetY = -62;
         } else if (action == 11) {
            this.setWaitTimer(unit, unit.maxHp);
            this.spawnObject(unit, 142, 0, 10, unit.posX, unit.posY);
         } else if (action == 12) {
            this.setWaitTimer(unit, amount);
            this.advanceTimer(unit, extra);
            this.spawnObject(unit, 142, 1, 10, unit.posX, unit.posY);
         } else if (action == 13) {
            unit.maxHp += amount;
         } else if (action == 14) {
            unit.luck += amount;
         }
      }

      return index;
   }

   public final void drawHud2() {
      // Nothing is drawn, and the image is not loaded, when the batch is empty.
      if (this.batch2.count <= 0) {
         return;
      }

      Camera view = camera;
      int offsetX = -view.scrollX;
      int offsetY = -view.scrollY;
      resources.getClass();
      ImageTexture image = ResourceManager.loadImage(26, true);

      int n = 0;
      while (true) {
         Hud hud = this.batch2;
         if (n >= hud.count) {
            return;
         }

         Hud.Particle particle = hud.particles[n];
         // Particles still waiting out their delay are skipped but stay in the batch.
         if (particle.delay <= 0) {
            // frame row 0..4 from the remaining lifetime
            int span = (particle.lifeMax << 10) / 5;
            // Clamps the divisor so a lifeMax of 0 does not divide by zero below; with span 1 the
            // frame row becomes 4 minus lifeLeft*1024.
            if (span < 1) {
               span = 1;
            }

            // Worked example: lifeMax 50 gives span 50*1024/5 = 10240; lifeLeft 50 gives
            // 51200/10240 = 5, so frame 4-5 = -1; lifeLeft 30 gives frame 4-3 = 1; lifeLeft 0
            // gives frame 4. A particle at full life therefore reads row -1, and the rows run from
            // high life to low as 0 to 4.
            int frame = 4 - (particle.lifeLeft << 10) / span;
            canvas.drawImageClip(image, 0, frame * 24, 24, 24, particle.posX + offsetX, particle.posY + offsetY);
         }

         ++n;
      }
   }
}
