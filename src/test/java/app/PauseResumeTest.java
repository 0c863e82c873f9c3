/*
 * Drives the Activity through Android's pause and resume. On pause the renderer's runState must
 * drop to 0 and music player 0 must stop. Ten frames played while paused must change neither the
 * main state nor the overlay step. After resume, one frame brings runState to 2 and the music
 * back. Finally the Activity is destroyed, and its single timer thread must end within two
 * seconds.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    @Test
    public void androidPauseStopsTheGameAndItsMusicAndResumeRestartsThem() throws InterruptedException {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        MediaPlayer music = GameRenderer.soundManager.mediaPlayers[0];
        assertTrue(music.isPlaying());

        game.controller.pause();
        assertEquals(0, game.renderer.runState);
        assertFalse(GameRenderer.soundManager.mediaPlayers[0].isPlaying());
        int state = GameRenderer.mainState;
        int step = game.renderer.overlayStep;
        game.frames(10);
        assertEquals(state, GameRenderer.mainState);
        assertEquals(step, game.renderer.overlayStep);

        game.controller.resume();
        game.frames(1);
        assertEquals(2, game.renderer.runState);
        assertTrue(GameRenderer.soundManager.mediaPlayers[0].isPlaying());

        // Destroyed, the Activity stops the thread that requests its frames.
        Set<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
        assertEquals(1, timers.size());
        game.controller.pause().stop().destroy();
        for (Thread timer : timers) {
            // join waits at most two seconds for each thread.
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }
}
