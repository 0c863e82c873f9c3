/*
 * Runs three separate checks of engine code. A save file missing when opened is reported false but
 * created at 1024 bytes, then reported true. A 300-character line is laid out in full. A rotated
 * image adds the screen offset once and turns about its centre.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.GameDriver;
import render.Texture;
import standin.GlStandIn;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test
    public void aSaveFileCreatedAfterAnExistingOneIsReportedAsNew() throws Exception {
        // The application context is given to AssetCache before any file is opened.
        AssetCache.context = RuntimeEnvironment.getApplication();
        GameDriver.saveFile("cfg", new byte[1024]);
        assertTrue(AssetCache.openSaveFile("cfg"));
        // The false return marks a new file, yet the file already exists afterwards with the same
        // 1024-byte size as cfg.
        assertFalse(AssetCache.openSaveFile("save_75sp_0"));
        assertEquals(1024, GameDriver.file("save_75sp_0").length());
        assertTrue(AssetCache.openSaveFile("save_75sp_0"));
    }

    @Test
    public void aLineOfMoreThan255CharactersIsLaidOut() {
        TextRenderer text = new TextRenderer(16);
        // 300 characters, more than 255; every one must get a glyph index, and positions 0 and 298
        // are both 'a', so they share one.
        String line = "ab".repeat(150);
        text.layout(line);
        assertEquals(300, text.glyphIndexCount);
        assertEquals(text.glyphIndices[0], text.glyphIndices[298]);
    }

    @Test
    public void aRotatedImageTakesTheScreenOffsetOnceAndTurnsAboutItsCentre() {
        SpriteRenderer canvas = new SpriteRenderer();
        canvas.gl = GlStandIn.create();
        // 32 bytes hold eight floats, the x, y pairs of the quad's four corners.
        canvas.positionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        canvas.uvBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ImageTexture image = new ImageTexture();
        image.texture = new Texture(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        SpriteRenderer.offsetX = 30;
        SpriteRenderer.offsetY = 5;
        canvas.drawImageRotated(image, 100, 50, 2, 2);
        // The offset is added once: 100 + 30 = 130 and 50 + 5 = 55 for the first corner.
        assertEquals(130, canvas.positionBuffer.get(0), 0);
        assertEquals(55, canvas.positionBuffer.get(1), 0);
        // The pivot is the corner plus half the 20 by 10 bitmap: 130 + 10 = 140 and 55 + 5 = 60.
        assertEquals(140, canvas.pivotX, 0);
        assertEquals(60, canvas.pivotY, 0);
    }
}
