package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest {
    @Test
    public void androidPauseStopsTheGameAndItsMusicAndResumeRestartsThem() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        MediaPlayer music = GameRenderer.soundPlayer2.musicPlayers[0];
        assertTrue(music.isPlaying());

        game.controller.pause();
        assertEquals(0, game.renderer.speed);
        assertFalse(GameRenderer.soundPlayer2.musicPlayers[0].isPlaying());
        int state = GameRenderer.stateTimer;
        int step = game.renderer.bonusMultiplier;
        game.frames(10);
        assertEquals(state, GameRenderer.stateTimer);
        assertEquals(step, game.renderer.bonusMultiplier);

        game.controller.resume();
        game.frames(1);
        assertEquals(2, game.renderer.speed);
        assertTrue(GameRenderer.soundPlayer2.musicPlayers[0].isPlaying());
    }
}
