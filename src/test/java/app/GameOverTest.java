package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.UnitData;

/** Job 2: the last life lost, the game-over screen, then continue, retry or back to the title. */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {
    private GameDriver game;

    @Test
    public void theLastLifeLostLeadsToTheContinueMenuAndEachEntryWhereTheCodeImplies() throws Exception {
        // Written before the start, so the title's CONTINUE loads this save.
        GameDriver.saveFile("save_75sp_0", weakHero(0));
        game = GameDriver.start();
        assertTrue(game.title());
        game.tap(371, 102);                     // CONTINUE: a hero of 10 health that one hit beats
        assertTrue(game.until(() -> game.renderer.menuState == 10, 100));
        playStage1();
        gameOver();
        game.tap(240, 114);                     // continue: refused with less than 5000
        game.frames(5);
        assertEquals(2000, GameRenderer.mainState);

        game.tap(240, 181);                     // retry: the stage again with full health
        assertEquals(18, GameRenderer.mainState);
        assertEquals(2, GameRenderer.player.lives);
        assertEquals(10, GameRenderer.player.activeUnit.health);
        assertTrue(game.until(game::talking, 100));
        assertTrue(game.closeTalk());
        walk();
        gameOver();                             // three more lives lost
        game.tap(240, 248);                     // back to the title
        assertTrue(game.title());

        // Written while the game runs; the next CONTINUE reads this save, with 6000 gold.
        GameDriver.saveFile("save_75sp_0", weakHero(6000));
        game.tap(371, 102);
        assertTrue(game.until(() -> game.renderer.menuState == 10, 100));
        playStage1();
        gameOver();
        game.tap(240, 114);                     // continue with 6000: full health and charge
        assertEquals(18, GameRenderer.mainState);
        UnitData hero = GameRenderer.player.activeUnit;
        assertEquals(10, hero.health);
        assertEquals(100, hero.charge);
    }

    private static byte[] weakHero(int gold) {
        byte[] save = BaseMenu.save(gold, 1);
        // Two little-endian shorts, at offsets 41 and 43, are set to 10 over BaseMenu's save, so
        // the hero has 10 health.
        ByteBuffer.wrap(save).order(ByteOrder.LITTLE_ENDIAN).putShort(41, (short) 10).putShort(43, (short) 10);
        return save;
    }

    /** From the base menu: the stage map, stage 1, its talk, then toward its foes. */
    private void playStage1() {
        BaseMenu.entry(game, 4);
        game.tap(416, 112);
        game.tap(174, 203);
        assertTrue(game.until(game::talking, 100));
        assertTrue(game.closeTalk());
        walk();
    }

    private void walk() {
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        game.frames(20);
        game.touch(MotionEvent.ACTION_UP, 120, 253);
    }

    /** Plays until the game-over screen, waits out its 5 s, then the continue menu. */
    private void gameOver() {
        // Up to 1500 frames for the foes to take the last life.
        assertTrue(game.until(() -> GameRenderer.mainState == 1000, 1500));
        game.frames(3);
        assertEquals("the game-over picture's wait", 20, game.renderer.networkStep);
        // Under Robolectric this moves the clock on by 5 seconds without waiting, which ends the
        // picture's timed wait.
        SystemClock.sleep(5000);
        assertTrue(game.until(() -> GameRenderer.mainState == 2000, 5));
        // Two frames, so the continue menu is drawn before it is tapped.
        game.frames(2);
    }
}
