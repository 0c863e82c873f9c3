package app.render;

import android.graphics.ColorFilter;
import android.opengl.GLSurfaceView;
import app.engine.AssetCache;
import app.engine.ButtonDef;
import app.engine.ImageTexture;
import app.engine.LanguageSelector;
import app.engine.SpriteRenderer;
import app.engine.TextRenderer;

public final class GameRenderer implements GLSurfaceView.Renderer {
    // Animation tick; bit 2 makes the page arrows bob
    public static int counter2;
    public static LanguageSelector displayState = new LanguageSelector();
    public static AssetCache keyState = new AssetCache();
    public static SpriteRenderer canvas = new SpriteRenderer();

    // Resource manager ────────────────────────────────────────────────────────
    public static ResourceManager resources;
    public static Camera camera;
    public static PlayerState player;
    // Gameplay arrays
    public static Effect[] effects;
    public static int counter;

    public RenderContext context;
    public TextRenderer font;
    public TextRenderer iconTexture;
    public String statusText;
    // ── Screen state ────────────────────────────────────────────────────────
    public int scene;
    public boolean paused = false;
    public boolean soundOn = true;

    // Timing / state flags
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean locked = false;
    public int speed = 1;

    public ColorFilter[] colorFilters;
    public int scrollX;
    public int selected;
    public final int[] xOffsets2;
    public final int[] yOffsets;
    // ── Page / menu state ───────────────────────────────────────────────────
    public int selectedIndex;
    public int pageIndex;
    public int cursorX;
    public float fadeLevel;
    // Menu item table
    public int[] buttonIds;
    /** Scroll offset of the menu carousel. */
    public int buttonState;
    // Flags
    public boolean menuFlag;
    // Units that currently have a talk queued
    public Unit[] activeEntities;
    // Contents of /talks.dat, loaded on first use
    public byte[] saveBuffer;
    public boolean alarmTriggered;
    public final int[] colorBuffer;
    public int[] indexBuffer;
    public int flipIndex;
    public int cursorCol;
    public float zoomScale;
    public int selectedOption;

    public final void drawScreen2() {
        switch (selectedIndex) {
            case 100: // nothing drawn in this mode
                break;

            case 40:
            case 45: // book screens
            {
                resources.getClass();
                final ImageTexture imgBook =
                        ResourceManager.loadImage(45, true);
                canvas.drawImage(imgBook, 0, 0);

                // Button image depends on the state of slot 10
                final ImageTexture imgBtn;
                // Slot 10 of keyState picks between images 49 and 48 for the book button.
                if (keyState.isActive(10)) {
                    resources.getClass();
                    imgBtn = ResourceManager.loadImage(
                            49,
                            true
                    );
                } else {
                    resources.getClass();
                    imgBtn = ResourceManager.loadImage(
                            48,
                            true
                    );
                }

                // The button sits 95 pixels left of the jar overlay drawn at width minus 45 in the
                // full menu.
                final int tx = SpriteRenderer.screenWidth - 45 - 95;
                final int ty = SpriteRenderer.screenHeight - 64;

                canvas.drawImageRotated(
                        imgBtn,
                        tx,
                        ty,
                        fadeLevel,
                        fadeLevel
                );
                break;
            }

            default: // full menu: ribbon + icons + top/bottom UI
            {

                resources.getClass();
                final ImageTexture img_ribbon = ResourceManager.loadImage(44, true);
                canvas.drawImage(img_ribbon, 0, 0);

                resources.getClass();
                final ImageTexture img_top = ResourceManager.loadImage(183, true);
                canvas.drawImage(img_top, 0, 0);

                // === Draw repeating row of action buttons in the middle ===
                final int[] ids = buttonIds;
                final int total = ids.length;

                // Use first texture to get tile width
                final ResourceManager resources = GameRenderer.resources;
                final int firstIconId = ids[0];
                resources.getClass();
                final ImageTexture firstIcon = ResourceManager.loadImage(firstIconId, true);
                final int tileW;
                if (firstIcon != null) {
                    tileW = firstIcon.getWidth();
                    firstIcon.getHeight();
                } else {
                    tileW = 0;
                }

                // tileW is 0 when the first icon fails to load, so this division throws
                // ArithmeticException; ids must also be non-empty or ids[0] fails first.
                final int startIndex = buttonState / tileW;
                // Sub-tile scroll remainder: with tileW 64 and buttonState 150, startIndex is 2
                // and each tile is shifted left by 22 pixels.
                final int offset = buttonState % tileW;
                // Two extra tiles cover the partly visible tile on each edge once the row is
                // shifted by offset; at width 480 and tileW 64 that is 9 columns.
                final int visibleCount = SpriteRenderer.screenWidth / tileW + 2;

                int x = 0;
                for (int col = 0; col < visibleCount; col++) {
                    int idx = col + startIndex;
                    // Drawing stops at the end of the table, so the row does not wrap around; the
                    // modulo below can never change idx after this check.
                    if (idx >= ids.length) break;
                    idx %= total;
                    final int iconId = ids[idx];

                    final ImageTexture img = ResourceManager.loadImage(iconId, true);

                    canvas.drawImageClip(
                            img,
                            0, 0,
                            tileW, SpriteRenderer.screenHeight,
                            x - offset, 0
                    );
                    x += tileW;
                }

                // === Left / right page arrows ===
                resources.getClass();
                final ImageTexture arrowLeft =
                        ResourceManager.loadImage(42, true);
                // Bit 2 of counter2 gives 0 or 1, flipping every four ticks, so the arrows move
                // one pixel in and out.
                final int bob = (counter2 & 4) >> 2;

                // Left arrow
                if (pageIndex > 0) {
                    canvas.drawImage(
                            arrowLeft,
                            6 - bob,
                            (SpriteRenderer.screenHeight - arrowLeft.getHeight()) / 2
                    );
                }

                resources.getClass();
                final ImageTexture arrowRight =
                        ResourceManager.loadImage(43, true);

                // Right arrow
                if (pageIndex + 1 < cursorX) {
                    canvas.drawImage(
                            arrowRight,
                            ((SpriteRenderer.screenWidth) - arrowRight.getWidth()) - 6 + bob,
                            (SpriteRenderer.screenHeight - arrowRight.getHeight()) / 2
                    );
                }

                // === Bottom part: icon + page numbers ===
                resources.getClass();
                final ImageTexture img_bottom =
                        ResourceManager.loadImage(41, true);

                // Copies a 15x15 cell at x 150 of image 41 as the icon beside the page numbers.
                canvas.drawImageClip(
                        img_bottom,
                        150, 0,
                        15, 15,
                        25,
                        SpriteRenderer.screenHeight - 29
                );

                // current page / page count
                drawNumber(
                        31, SpriteRenderer.screenHeight - 31,
                        pageIndex + 1,
                        7, 2
                );

                drawNumber(
                        51, SpriteRenderer.screenHeight - 31,
                        cursorX,
                        7, 2
                );

                // === Overlay at bottom-right ===
                resources.getClass();
                final ImageTexture imgJar =
                        ResourceManager.loadImage(61, true);
                final int deltaX = SpriteRenderer.screenWidth - 45;
                final int deltaY = SpriteRenderer.screenHeight - 40;

                canvas.drawImageRotated(
                        imgJar,
                        deltaX,
                        deltaY,
                        fadeLevel,
                        fadeLevel
                );

                break;
            }
        }
    }

    public final void initScene() {
        zoomScale = 1.0f;
        selectedOption = 0;
        menuFlag = false;

        final ButtonDef def = new ButtonDef();

        // Existing slots are cleared first so repeated calls do not stack duplicate buttons; def
        // is reused, so each field is set again before every push.
        keyState.clearAll();
        def.reset();
        // Both buttons share the same flag word; only ids and x positions differ.
        def.flags = -2146435072;
        def.id = 7;
        def.x = 174;
        def.y = 203;
        def.width = 67;
        def.height = 63;
        keyState.pushSlot(def);

        def.flags = -2146435072;
        def.id = 8;
        def.x = 310;
        def.y = 203;
        def.width = 67;
        def.height = 63;
        keyState.pushSlot(def);
    }

    public final void addTalk(final Unit entity, final int idx) {
        // Bit 28 marks a unit whose talk is already queued
        if ((entity.flags & (1 << 28)) != 0) {
            return;
        }
        // talks.dat is read once and kept in saveBuffer for every later talk.
        if (saveBuffer == null) {
            saveBuffer = keyState.readAssetBytes("/talks.dat");
        }
        int i1 = 0;
        Unit npcState;
        // A talk id already queued by any unit is not queued again.
        while (i1 < activeEntities.length) {
            npcState = activeEntities[i1];
            if (npcState != null && npcState.talkId == idx) {
                return;
            }
            ++i1;
        }
        i1 = 0;
        // Finds the first free slot; when every slot is taken the talk is dropped without marking
        // the unit.
        while (i1 < activeEntities.length) {
            if (activeEntities[i1] == null) break;
            ++i1;
        }
        if (i1 >= activeEntities.length) {
            return;
        }
        alarmTriggered = false;
        activeEntities[i1] = entity;
        // The mark is set only after a slot is found, so a dropped unit can try again later.
        entity.flags |= (1 << 28);
        // talks.dat begins with a table of 16-bit offsets, two bytes per talk id, so id 5 reads
        // bytes 10 and 11.
        entity.talkOffset = AssetCache.readShort(idx * 2, saveBuffer);
        activeEntities[i1].talkCursor = 0;
        // The viewport is reset to the full camera size only while player.mode is 0.
        if (player.mode == 0) {
            setViewport(0, (camera.pixelWidth), (camera.pixelHeight));
        }
    }

}
