package app;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.wagame.SpExSangoSPCN.SpExSangoSP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.engine.SpriteRenderer;
import app.render.GameRenderer;
import standin.GlStandIn;

/**
 * Starts the Activity under Robolectric and plays the GL thread's part: the surface callbacks,
 * then onDrawFrame once a frame, with the main looper idled after each frame so that Handler
 * messages and dialogs run. Taps are given in the 480x320 game space and reach the view as a
 * user's touches would, in device pixels.
 */
public final class GameDriver {
    /**
     * The surface size given to onSurfaceChanged, twice the 480x320 game space each way.
     */
    public static final int WIDTH = 960;
    public static final int HEIGHT = 640;

    public final ActivityController<SpExSangoSP> controller;
    public final SpExSangoSP activity;
    public final GameRenderer renderer;
    public final GL10 gl = GlStandIn.create();
    public int frame;

    private GameDriver() {
        // Every raw clip plays as a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The game's dice are seeded so that every run of a test plays the same fight.
        GameRenderer.random.setSeed(1);
        // Built only after the media provider and the seed are set, because setup() already runs
        // the Activity's start.
        controller = Robolectric.buildActivity(SpExSangoSP.class).setup();
        activity = controller.get();
        renderer = activity.renderer;
        // Called in the GL thread's order: created before changed, since only the second carries
        // the size.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
        // Runs what the start posted to the main looper, so the first frame sees it.
        ShadowLooper.idleMainLooper();
    }

    public static GameDriver start() {
        return new GameDriver();
    }

    /** Writes a private file of the app as an earlier run would have left it. */
    public static void saveFile(String name, byte... bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(bytes);
        }
    }

    public static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Plays frames until the title menu waits for input; false if it doesn't within 300 frames. */
    public boolean title() {
        return until(() -> GameRenderer.mainState == 10 && renderer.titleMenu && renderer.overlayStep == 20, 300);
    }

    /**
     * From the title menu: its new-game entry, then frames through the stage-start talk (closed
     * with the play buttons' confirm) until the first stage is in play.
     */
    public boolean newGame() {
        tap(380, 44);
        // The talk is closed only once it has opened; otherwise this returns false without any
        // tap.
        return until(this::talking, 300) && closeTalk();
    }

    /** The stage-start talk's message box is open. */
    public boolean talking() {
        return GameRenderer.mainState == 60 && renderer.messageStep == 10;
    }

    /** Taps the play buttons' confirm (12) through the talk's box until play goes on. */
    public boolean closeTalk() {
        // Two confirm taps, after which play must go on within 20 frames.
        tap(438, 220);
        tap(438, 220);
        return until(() -> GameRenderer.mainState == 20 && !renderer.overlayActive && !renderer.worldPaused, 20);
    }

    /** In play: the pause button at the top right, then frames until the pause menu waits. */
    public boolean pause() {
        tap(440, 25);
        return until(() -> renderer.overlayActive && !renderer.titleMenu && renderer.overlayStep == 20, 5);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(gl);
            frame++;
            // Idled after every frame, so the messages and dialogs a frame posts run before the
            // next frame.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Plays frames until the condition holds; false when maxFrames pass first. */
    public boolean until(BooleanSupplier condition, int maxFrames) {
        // Checked before each frame, so a condition that already holds costs no frame. At most
        // maxFrames frames are played, and 0 only checks once.
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frames(1);
        }
        return condition.getAsBoolean();
    }

    public void touch(int action, int gameX, int gameY) {
        // Game space to device pixels: divided by the renderer's scale, with the top inset added
        // to y.
        float x = gameX / SpriteRenderer.scaleX;
        float y = gameY / SpriteRenderer.scaleY + SpriteRenderer.topInset;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.glSurfaceView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down for a few frames, then up, as a user's tap arrives. */
    public void tap(int gameX, int gameY) {
        touch(MotionEvent.ACTION_DOWN, gameX, gameY);
        // Two frames with the finger down, so that at least one frame sees it held.
        frames(2);
        touch(MotionEvent.ACTION_UP, gameX, gameY);
        frames(2);
    }

    public void back() {
        activity.onBackPressed();
        frames(3);
    }
}
