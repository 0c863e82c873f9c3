package app.render;

import app.engine.SpriteRenderer;

/**
 * Screen transition: start(13) or start(15) closes the screen to black in bandCount bands,
 * start(14) opens it again. update() runs once per frame after the scene is drawn; isDone() is true
 * when no transition is running.
 */
public final class SceneTable {
    public static SpriteRenderer graphics;
    public static ResourceManager images;
    public int bandCount;
    public int effectId;
    public int step;

    public SceneTable() {
    }

    public final void start(int id) {
        effectId = id;
        step = 0;
    }

    public final boolean isDone() {
        return effectId == 0;
    }

    public final void update() {
        if (effectId == 0) {
            return;
        }
        draw();
        // Draws steps 0 to bandCount, so there are bandCount + 1 frames and the last frame of a
        // close is fully covered.
        if (++step > bandCount) {
            effectId = 0;
        }
    }

    /**
     * Draws the current step: each band is covered by step/bandCount of its height (the reverse
     * for the opening effect 14).
     */
    public final void draw() {
        if (effectId == 0) {
            return;
        }
        // bandCount must be positive. The +1 makes the bands reach the bottom: height 320 with 8
        // bands gives bands of 41.
        int band = SpriteRenderer.screenHeight / bandCount + 1;
        int shown = effectId == 14 ? bandCount - step : step;
        // With band 41, 8 bands and step 4, each band is covered for 20 rows.
        int cover = band * shown / bandCount;
        for (int y = 0; y < SpriteRenderer.screenHeight; y += band) {
            graphics.fillRect(0, y, SpriteRenderer.screenWidth, y + cover, 0);
        }
    }
}
