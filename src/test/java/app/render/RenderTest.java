package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.GameDriver;
import app.engine.ImageTexture;
import app.engine.SpriteRenderer;
import render.Texture;
import standin.GlStandIn;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    /** Runs one animation stream (index 1, sub 0) on a new frame, on a thread of its own. */
    private static Sprite run(int... stream) throws InterruptedException {
        byte[] script = new byte[14 + stream.length];
        script[0] = 2;              // two indices; index 1's block starts right after the table
        script[12] = 2;             // sub 0's stream starts 2 bytes into the block
        for (int i = 0; i < stream.length; i++) {
            script[14 + i] = (byte) stream[i];
        }
        ScriptRunner.script = script;
        Sprite frame = new Sprite();
        frame.index = 1;
        Thread thread = new Thread(() -> ScriptRunner.execute(frame));
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        assertFalse("the script returns", thread.isAlive());
        return frame;
    }

    @Test
    public void animationScriptsSkipUnknownOpcodesKeepTheirDelayAndClearOnlyMaskBit0() throws Exception {
        // op 2 is unknown; op 3 sets image 9 at offset 10, 20 scaled by the default delay 150
        Sprite frame = run(2, 0, 3, 0, 9, 0, 10, 0, 20, 0, 119, 0);
        assertEquals(9, frame.imageId);
        assertEquals(15, frame.offsetX);
        // op 1 sets the delay to 200, which scales what op 3 reads
        frame = run(1, 0, 200, 0, 3, 0, 9, 0, 10, 0, 20, 0, 119, 0);
        assertEquals(20, frame.offsetX);
        assertEquals(40, frame.offsetY);
        // op 24 sets mask bit 0x1000, op 21 bit 0, op 20 clears bit 0 again
        frame = run(24, 0, 0, 0, 0, 0, 21, 0, 20, 0, 119, 0);
        assertEquals(0x1000, frame.mask);
    }

    @Test
    public void aVerticalMoveEndsOnlyWhenItsYEndIsReached() {
        LineMover mover = new LineMover();
        mover.configure(0, 0, 0, 100, 10, 0);
        for (int step = 1; step < 10; step++) {
            assertFalse("step " + step, mover.advance());
        }
        assertTrue(mover.advance());
        assertEquals(100, mover.posY);
    }

    @Test
    public void aGroupAtPositiveOffsetsMeasuresItsSpanAndDrawsMirroredInsideItsClip() {
        SpriteData sprite = new SpriteData();
        sprite.frames = new short[] {0, 0, 0, 0, 0, 0, 10, 20};
        sprite.groupIds = new short[][] {{1, 1}};
        sprite.groupX = new short[][] {{5, 15}};
        sprite.groupY = new short[][] {{2, 2}};
        sprite.widths = new short[1];
        sprite.heights = new short[1];
        sprite.texture = new ImageTexture();
        sprite.texture.texture = new Texture(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        ResourceManager.sprites[100] = sprite;
        int[] size = new int[2];
        ResourceManager.measureSprite(size, 100, 0);
        assertEquals(20, size[0]);
        assertEquals(20, size[1]);

        SpriteRenderer canvas = new SpriteRenderer();
        canvas.gl = GlStandIn.create();
        canvas.positionBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        canvas.uvBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ResourceManager.renderer = canvas;
        // the clip keeps the first item whole and cuts the second to 4 pixels; mirrored, the
        // second (drawn last) stands at -(15 + 4) and spans 4 pixels
        ResourceManager.drawSpriteClipped(100, 0, 200, 100, 14, 20, 1);
        assertEquals(181, canvas.positionBuffer.get(0), 0);
        assertEquals(185, canvas.positionBuffer.get(2), 0);
    }

    @Test
    public void anActorWhoseObjectImageIsMissingLeavesTheLoadedImagesBe() {
        GameDriver game = GameDriver.start();
        // 1.obj's table marks object image 5 missing (-1)
        byte[] objects = new byte[1024];
        ByteBuffer.wrap(objects).order(ByteOrder.LITTLE_ENDIAN).putInt(20, -1);
        ResourceManager.objData = objects;
        ImageTexture loaded = ResourceManager.loadImage(5, true);
        Sprite actor = new Sprite();
        actor.imageId = 768 + 5;
        game.renderer.drawActor(actor, 0, 0, 0);
        assertSame(loaded, ResourceManager.imageCache[5]);
    }
}
