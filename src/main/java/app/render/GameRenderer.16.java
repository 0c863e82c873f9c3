package app.render;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.wagame.SpExSangoSPCN.SpExSangoSP;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Timer;

import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.Element;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements GLSurfaceView.Renderer {

   public static LanguageSelector displayState = new LanguageSelector();
   public static AssetCache keyState2 = new AssetCache();
   public static SpriteRenderer canvas = new SpriteRenderer();
   public static byte[] mapData;
   public static int stageIndex2;
   public static Camera backLayer;
   public static Camera camera;
   public static int frameCounter;
   public static Unit[] sprites;
   public static int spriteCount;
   public static PlayerState player;
   public Screen scene;
   public SpExSangoSP game;
   public Callback listener;
   public int startZ;
   public String levelPath;
   public String label;
   public int startY;
   public int bonusCount2;
   public float zoomScale2;
   public int colorIndex;
   public boolean visible;
   public boolean animating;
   public int lastTick;
   public boolean paused = false;
   public ColorFilter[] colorFilters;
   public boolean dirty3 = false;
   public boolean menuActive;
   public int targetY;
   public int targetX;
   public boolean soundOn = true;
   public int speed = 1;
   public boolean dirty = false;
   public int hintIndex;
   public int frameCount;
   public int selectedOption;
   public int[] hitY;
   public boolean locked = false;
   public int offsetY;
   public int[] cellIds;
   public int selected;
   public byte mode;
   public int maxStrikes;
   public int actionState;
   public int frameY;
   public int scrollY;
   public int bossHp;
   public int ammo;
   public boolean dirty2 = false;
   public int[] slotFlags;
   public int countdown;
   public int animStep2;
   public int[] cellLevels;
   public final int[] animIndex;
   public boolean canRedo;
   public boolean flashActive;
   public int cursorY;
   public int cursorX;
   public int pageIndex;
   public int hitCount;
   public int scrollX;
   public float[] matrix;
   public int itemSpacing;
   public int[] spawnTable;
   public int bannerScroll;
   public final int[] yOffsets;
   public int selectedIndex;
   public final int[] colorTable;
   public int[] cellValues;
   public int maxStrikes2;
   public int animFrame2;
   public final int[][] menuOffsetsA;
   public String statusText;
   public String dataName;
   public final int[] xOffsets2;
   public int[] cacheIndices;
   public int cellWidth;
   public final int[][] bitmapRows;
   public int cellHeight;
   public int startX2;
   public final int maxSprites;
   public Element primaryElement;
   public Element secondaryElement;
   public boolean redrawPending;
   public int stepCount;

   public final void applyScroll(int deltaX, int deltaY) {
      PlayerState state = player;
      Unit leader = state.unitK0;
      // A nonzero countP0 means a scroll started by an earlier call is still in progress; it is
      // advanced here once per call.
      if (state.countP0 != 0) {
         // wait until no active unit is still moving
         boolean settled = true;
         for(int index = 0; index < spriteCount; ++index) {
            Unit unit = sprites[index];
            // Only units with statA2 of at least 200 and bit 2 of valE set hold the scroll back.
            if (unit.statA2 >= 200 && (unit.valE & 2) != 0) {
               settled = false;
               break;
            }
         }

         if (settled) {
            PlayerState current = player;
            int direction = current.countQ0;
            boolean done;
            if (direction == 1) {
               current.flagR0 = 1;
               // Each settled call widens the scroll by 48 pixels; at screen width 480 the scroll
               // ends once the step passes 240, that is after five calls (48, 96, ..., 288? no:
               // 48*5=240 is not greater, so six calls).
               int step = bonusCount2 + 48;
               bonusCount2 = step;
               if (step > SpriteRenderer.screenWidth / 2) {
                  this.frameY = camera.pixelWidth;
                  done = true;
               } else {
                  done = false;
               }

               Camera cam = camera;
               this.clampScroll(cam.scrollX, this.frameY + step, cam.pixelHeight);
            } else if (direction == 0) {
               current.flagR0 = 0;
               // Same 48-pixel step as direction 1, but the visible range is taken leftward from
               // frameY.
               if ((bonusCount2 += 48) > SpriteRenderer.screenWidth / 2) {
                  this.frameY = 0;
                  done = true;
               } else {
                  done = false;
               }

               int start = this.frameY - bonusCount2;
               Camera cam = camera;
               this.clampScroll(start, cam.scrollX + SpriteRenderer.screenWidth, cam.pixelHeight);
            } else {
               // Any direction other than 0 or 1 finishes at once with flagR0 -1.
               current.flagR0 = -1;
               done = true;
            }

            // Clearing countP0 and countQ0 ends the scroll so later calls skip the settle check;
            // flagS0 is set to 20.
            if (done) {
               PlayerState reset = player;
               reset.countP0 = 0;
               reset.countQ0 = 0;
               reset.flagS0 = 20;
            }
         }
      }

      if (deltaX != 0) {
         // Script ids are offset by 120, so deltaX of -3 or 3 both run script 123.
         this.runScript(Math.abs(deltaX) + 120);
         Camera cam = camera;
         int column = leader.valS;
         // The tile under the leader is cleared in both buffers only when its column lies inside
         // the camera width; tiles are 24 pixels wide.
         if (column >= 0) {
            if (column < cam.pixelWidth) {
               byte[] tilesA = cam.bufferA;
               int cell = column / 24;
               byte cleared = tilesA[cell] = (byte)0;
               cam.bufferB[cell] = cleared;
            }
         }

         // A new scroll sets its first range only when none is running; deltaY 1 looks 643 pixels
         // right, 0 looks 483 pixels left, and other values set no range.
         if (player.countP0 == 0) {
            if (deltaY == 1) {
               Camera right = camera;
               int scroll = right.scrollX;
               this.frameY = scroll + 643;
               this.clampScroll(scroll, scroll + 643, right.pixelHeight);
               this.bonusCount2 = 0;
            } else if (deltaY == 0) {
               Camera left = camera;
               int scroll = left.scrollX;
               this.frameY = scroll - 483;
               this.clampScroll(scroll - 483, scroll + 483, left.pixelHeight);
               this.bonusCount2 = 0;
            }
         }

         // Storing deltaX and deltaY here is what starts the stepped scroll on later calls.
         PlayerState target = player;
         target.countP0 = deltaX;
         target.countQ0 = deltaY;
      }

   }

   public final void buildHudButtons() {
      ButtonDef button = new ButtonDef();
      this.menuActive = false;
      AssetCache slots = keyState2;
      slots.clearAll();
      button.clear();
      button.kind = -2146435072;
      button.id = 12;
      button.x = 35;
      button.y = 32;
      button.width = 32;
      button.height = 24;
      // The same ButtonDef is reused for every slot, so pushSlot must keep its own copy of the
      // values.
      slots.pushSlot(button);

      // Eight 24x24 buttons with ids 29..36 in a 4x2 grid, 50 pixels apart across and 51 down;
      // index 5 lands at x 321, y 142.
      for(int index = 0; index < 8; ++index) {
         button.kind = -2146435072;
         button.id = index + 29;
         button.x = index % 4 * 50 + 271;
         button.y = index / 4 * 51 + 91;
         button.width = 24;
         button.height = 24;
         keyState2.pushSlot(button);
      }

      button.kind = -2146435072;
      button.id = 52;
      button.x = 453;
      button.y = 33;
      button.width = 30;
      button.height = 18;
      AssetCache slots2 = keyState2;
      slots2.pushSlot(button);
      button.kind = -2146435072;
      button.id = 53;
      button.x = 453;
      button.y = 194;
      button.width = 30;
      button.height = 18;
      slots2.pushSlot(button);
   }

   public final void buildMenuButtons() {
      this.menuActive = true;
      this.countdown = 2;
      ButtonDef button = new ButtonDef();
      AssetCache slots = keyState2;
      slots.clearAll();
      slots.selectedSlot = 0;
      slots.resetSelection();
      button.clear();
      button.kind = -2129657856;
      button.id = 0;
      button.x = 68;
      // With baseHeight 320 this places the button at y 253.
      button.y = Draw.sumFour(SpriteRenderer.baseHeight, -100, 15, 18);
      button.width = 130;
      button.height = 70;
      slots.pushSlot(button);
      button.kind = -2146435072;
      button.id = 12;
      button.x = SpriteRenderer.baseWidth - 51 + 9;
      button.y = Draw.sumFour(SpriteRenderer.baseHeight, -143, 15, 28);
      button.width = 37;
      button.height = 67;
      slots.pushSlot(button);
      button.kind = -2146435072;
      button.id = 14;
      button.x = SpriteRenderer.baseWidth - 146 + 31;
      button.y = SpriteRenderer.baseHeight - 68 + 15 + 16;
      button.width = 37;
      button.height = 63;
      slots.pushSlot(button);
      button.kind = -2146435072;
      button.id = 7;
      button.x = SpriteRenderer.baseWidth - 260 + 65;
      button.y = SpriteRenderer.baseHeight - 68 + 15 + 16;
      button.width = 37;
      button.height = 63;
      slots.pushSlot(button);
      button.kind = -2146435072;
      button.id = 17;
      button.x = SpriteRenderer.baseWidth - 40;
      button.y = 25;
      button.width = 30;
      button.height = 60;
      slots.pushSlot(button);
      // Id 10 reuses the exact rectangle and kind of id 17, so both ids cover the same area.
      button.id = 10;
      slots.pushSlot(button);
      button.kind = -2146435072;
      button.id = 54;
      button.x = SpriteRenderer.baseWidth - 40 - 70;
      button.y = 25;
      button.width = 40;
      button.height = 60;
      slots.pushSlot(button);
   }

   public final int collectHits(int typeMask) {
      this.selectedOption = 0;

      // Fills cellIds, slotFlags, cellLevels and hitY from index 0 with matching rows; these
      // arrays need at least player.flagB entries.
      for(int entry = 0; entry < player.flagB; ++entry) {
         int[] row = player.tableA[entry];
         if ((row[1] & typeMask) != 0) {
            int slot = this.selectedOption;
            this.cellIds[slot] = entry;
            this.slotFlags[slot] = 0;
            this.cellLevels[slot] = row[0];
            this.hitY[slot] = row[3];
            // Matching rows that also have any bit of this mask in the type word get flag 2.
            if ((row[1] & 24117248) != 0) {
               this.slotFlags[slot] |= 2;
            }

            ++slot;
            this.selectedOption = slot;
         }
      }

      return this.selectedOption;
   }

   public final int lookupMapCell(int worldX, int worldY) {
      int attr = 0;
      // The back layer is checked first and wins when it returns a positive value; the front
      // camera is consulted only when startZ is positive.
      if (this.startY > 0) {
         attr = backLayer.getCellAttr(worldX, worldY);
         if (attr > 0) {
            return attr;
         }
      }

      if (this.startZ > 0) {
         attr = camera.getCellAttr(worldX, worldY);
      }

      return attr;
   }

   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
      Log.d("SpExSangoSP_CN", "onsurface changed:" + width + "," + height);
      SpriteRenderer renderer = canvas;
      // The viewport is set once before and once after the size fields change, so the second call
      // sees the new width and height.
      SpriteRenderer.setupViewport(gl, width, height, 480, 320);
      SpExSangoSP activity = this.game;
      activity.x = width;
      activity.y = height;
      SpriteRenderer.gameWidth = width;
      SpriteRenderer.viewHeight = height;
      SpriteRenderer.gameHeight = height;
      SpriteRenderer.setupViewport(gl, width, height, 480, 320);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.screenWidth = 480;
      SpriteRenderer.screenHeight = 320;
      // Scale maps device pixels to the fixed 480x320 game space; a 960-wide surface gives scaleX
      // 0.5.
      SpriteRenderer.scaleX = (float)480 / SpriteRenderer.gameWidth;
      SpriteRenderer.scaleY = (float)320 / SpriteRenderer.viewHeight;
      try {
         if (this.scene != null) {
            renderer.resize(0);
            Screen current = this.scene;
            boolean active;
            // Only a scene that is running, started, ready and past phase 0 keeps its resize tick;
            // phase 3 and above advances instead and resizes with 0.
            if (current.running && current.started && current.phase != 0 && current.ready) {
               active = true;
            } else {
               active = false;
            }

            if (active) {
               if (current.phase >= 3) {
                  current.advance();
                  renderer.resize(0);
               } else {
                  renderer.resize(this.lastTick);
               }
            } else {
               renderer.resize(0);
            }
         }
      } catch (Exception ignored) {
      }
   }

   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
      SpriteRenderer renderer = canvas;
      SpExSangoSP activity = this.game;
      int width = activity.x;
      int height = activity.y;
      renderer.gl = gl;
      SpriteRenderer.fillPaint = null;
      SpriteRenderer.fillPaint = new Paint();
      SpriteRenderer.fillPaint.setTextSize(20);
      SpriteRenderer.fillPaint.setAntiAlias(true);
      SpriteRenderer.fillPaint.setTextAlign(Paint.Align.LEFT);
      SpriteRenderer.fillPaint.setStyle(Paint.Style.FILL);
      renderer.textBounds = null;
      renderer.textBounds = new Rect();
      new Rect();
      new RectF();
      SpriteRenderer.strokePaint = null;
      SpriteRenderer.strokePaint = new Paint();
      SpriteRenderer.strokePaint.setARGB(255, 255, 255, 255);
      SpriteRenderer.strokePaint.setAntiAlias(true);
      SpriteRenderer.strokePaint.setFilterBitmap(true);
      SpriteRenderer.defaultColor = -16777216;
      SpriteRenderer.fillPaint.getTextBounds("A", 0, 1, renderer.textBounds);
      // Measuring one Latin and one CJK glyph leaves textBounds holding the CJK glyph's box.
      SpriteRenderer.fillPaint.getTextBounds("測", 0, 1, renderer.textBounds);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.topInset = 0;
      SpriteRenderer.dirty = false;
      SpriteRenderer.gameWidth = width;
      SpriteRenderer.viewHeight = height;
      SpriteRenderer.gameHeight = height;
      Log.d("", "480,320real wh:" + SpriteRenderer.gameWidth + "," + SpriteRenderer.viewHeight);
      SpriteRenderer.baseWidth = 480;
      SpriteRenderer.baseHeight = 320;
      SpriteRenderer.scaleToFit = true;
      SpriteRenderer.additiveBlend = true;
      SpriteRenderer.filterEnabled = true;
      renderer.gl.glHint(3152, 4353);
      renderer.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
      renderer.gl.glShadeModel(7425);
      renderer.gl.glDisable(2929);
      renderer.gl.glDisable(3024);
      renderer.gl.glDisable(2896);
      renderer.gl.glEnable(3553);
      renderer.gl.glDisable(3042);
      renderer.gl.glClear(16384);
      renderer.gl.glBlendFunc(770, 771);
      renderer.gl.glEnableClientState(32884);
      renderer.gl.glEnableClientState(32888);
      Log.d("", "Support:" + renderer.gl.glGetString(7938));
      String extensions = renderer.gl.glGetString(7939);
      if (extensions.contains("GL_OES_vertex_buffer_object")) {
         Log.d("", "SupportVBO");
      }

      Log.d("", "Support2:" + extensions);
      // Vertex and UV data need direct buffers in native byte order for GL to read them; four
      // bytes per float.
      renderer.byteBuffer = ByteBuffer.allocateDirect(renderer.positionData.length * 4);
      renderer.byteBuffer.order(ByteOrder.nativeOrder());
      renderer.positionBuffer = renderer.byteBuffer.asFloatBuffer();
      renderer.byteBuffer = ByteBuffer.allocateDirect(renderer.uvData.length * 4);
      renderer.byteBuffer.order(ByteOrder.nativeOrder());
      FloatBuffer uvs = renderer.uvBuffer = renderer.byteBuffer.asFloatBuffer();
      renderer.quadVertices = renderer.positionBuffer;
      renderer.quadUvs = uvs;
      // After logging the real size, the game space is forced to 480x320 until onSurfaceChanged
      // supplies the device size.
      SpriteRenderer.gameWidth = 480;
      SpriteRenderer.viewHeight = 320;
      SpriteRenderer.gameHeight = 320;
      SpriteRenderer.setupViewport(renderer.gl, 480, 320, 480, 320);
      SpriteRenderer.offsetX = 0;
      SpriteRenderer.offsetY = 0;
      SpriteRenderer.screenWidth = 480;
      SpriteRenderer.screenHeight = 320;
      SpriteRenderer.scaleX = (float)480 / SpriteRenderer.gameWidth;
      SpriteRenderer.scaleY = (float)320 / SpriteRenderer.viewHeight;
      if (this.speed == 1) {
         this.setState(2);
         // The visible flag keeps a second surface creation from starting another timer; the task
         // runs every 42 ms, about 24 per second.
         if (!this.visible) {
            this.visible = true;
            new Timer().schedule(new RenderRefreshTask(this), 0L, 42L);
         }
      }

   }

   public final void spawnUnitFromTemplate(int templateId, int param, int worldX, int worldY, int direction) {
      byte[] record = new byte[18];
      // The start offset is a 16-bit table entry read from mapData at twice the stage's column-5
      // value, converted to unsigned so offsets above 32767 still work.
      int offset = AssetCache.toUnsigned(AssetCache.readShort(GameData.stageData[stageIndex2][5] * 2, mapData));
      // entries are a 2-byte marker followed by a 15-byte unit template; 32767 ends the list
      while(true) {
         byte[] data = mapData;
         if (offset >= data.length) {
            break;
         }

         short marker = AssetCache.readShort(offset, data);
         offset += 2;
         if (marker == 32767) {
            break;
         }

         byte[] source = mapData;
         // Adding 256 and masking with 0xff reads the signed byte as 0..255, so template ids above
         // 127 can match; a later match in the list overwrites an earlier one.
         if (templateId == (source[offset] + 256 & 0xff)) {
            System.arraycopy(source, offset, record, 0, 15);
         }

         offset += 15;
      }

      // Position bytes are cell coordinates, not pixels; with cellWidth 24, worldX 100 becomes
      // cell 4. Values past 127 wrap when narrowed to byte.
      record[2] = (byte)(worldX / this.cellWidth);
      record[3] = (byte)(worldY / this.cellHeight);
      record[4] = (byte)direction;
      // A zero or negative param keeps the template's own byte 9.
      if (param > 0) {
         record[9] = (byte)param;
      }

      // If no template matched, the record stays all zero apart from position, direction and
      // param, and is still passed to createUnit.
      this.createUnit(0, record);
   }

   public final void prepareLabel(int index) {
      this.dataName = "";
      this.statusText = "";
      String text = GameData.descriptions[index];
      // Text before "%N" becomes dataName and text after it becomes statusText; without the marker
      // statusText stays empty.
      int split = text.indexOf("%N");
      String[] parts = new String[]{"", ""};
      if (split >= 0) {
         parts[0] = text.substring(0, split);
         split += 2;
         parts[1] = text.substring(split, text.length());
      } else {
         parts[0] = text;
      }

      this.dataName = parts[0];
      this.statusText = parts[1];
      if (this.statusText.length() > 0) {
         String second = this.statusText;
         int colorMark = second.indexOf("%C");
         // Only the part from "%C" onward is measured, so any prefix before the color mark does
         // not count toward the width.
         String measured = colorMark >= 0 ? second.substring(colorMark, second.length()) : second;
         this.animFrame2 = (int)SpriteRenderer.fillPaint.measureText(measured);
      } else {
         String first = this.dataName;
         int colorMark = first.indexOf("%C");
         String measured = colorMark >= 0 ? first.substring(colorMark, first.length()) : first;
         this.animFrame2 = (int)SpriteRenderer.fillPaint.measureText(measured);
      }

      // Twelve pixels of padding are added to the measured text width.
      this.animFrame2 += 12;
      this.bossHp = 12;
      this.maxStrikes = 15;
   }

   public final void resetPhase() {
      this.colorIndex = 2;
   }

   public final void shiftSprites(int unitId, int scriptId) {
      int script = Math.abs(scriptId);
      // Units appended from this index onward are those the script creates.
      int first = spriteCount;
      Unit anchor = this.findUnitById((short)unitId);
      // An unknown unit id runs no script.
      if (anchor == null) {
         return;
      }

      script += 120;
      this.runScript(script);

      // move every unit created by the script relative to the anchor unit
      for(int index = first; index < spriteCount; ++index) {
         Unit unit = sprites[index];
         // Each new unit keeps its offset from the leader's column but is moved to the same offset
         // from the anchor; valT sits one screen height above the new top.
         int relative = unit.valQ - player.unitK0.valS;
         unit.valQ = unit.valS = anchor.valS + relative;
         int top = anchor.valT + unit.valR;
         unit.valR = top;
         unit.valY0 = top;
         unit.valT = top - SpriteRenderer.screenHeight;
         unit.statU0 = 0;
         unit.statV0 = 24;
         unit.statW0 = (short)0;
         unit.statX0 = (short)4;
         unit.valF = unit.valF | 524288 | 268435456;
      }
   }
}
