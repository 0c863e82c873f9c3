package app;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;
import app.render.UnitData;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void run() throws Exception {
        GameDriver game = GameDriver.start();
        GameRenderer r = game.renderer;
        assertTrue(game.title());
        assertTrue(game.newGame());
        assertTrue(game.closeTalk());
        UnitData hero = GameRenderer.player.activeUnit;
        for (int k = 0; k < 2; k++) {
            UnitData foe = GameRenderer.sprites[1];
            game.touch(MotionEvent.ACTION_DOWN, 120, 253);
            game.until(() -> Math.abs(foe.posX - hero.posX) < 40, 200);
            game.touch(MotionEvent.ACTION_UP, 120, 253);
            for (int i = 0; i < 20 && foe.health > 0; i++) { game.tap(438, 220); game.frames(4); }
            game.frames(40);
        }
        assertTrue(game.until(() -> r.alpha == 31, 200));
        game.frames(30);
        game.tap(440, 300);
        assertTrue(game.until(() -> GameRenderer.stateTimer == 60 && r.comboCount == 10, 300));
        System.out.println("f" + game.frame + " stage " + GameRenderer.stageIndex2 + " sprites " + GameRenderer.spriteCount + " countZ " + GameRenderer.player.countZ + " level " + GameRenderer.player.flagF);
        assertTrue(game.closeTalk());
        UnitData hero2 = GameRenderer.player.activeUnit;
        UnitData s1 = GameRenderer.sprites[1];
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        game.until(() -> Math.abs(s1.posX - hero2.posX) < 30, 200);
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        for (int i = 0; i < 30 && GameRenderer.stateTimer == 20; i++) { game.tap(438, 220); game.frames(4);
            System.out.println("f" + game.frame + " kills " + GameRenderer.player.battleScore + " combo " + GameRenderer.player.countB + " hero " + hero2.health + " sprites " + GameRenderer.spriteCount); }
        for (int i = 0; i < 12; i++) { game.frames(10); System.out.println("f" + game.frame + " state " + GameRenderer.stateTimer + " alpha " + r.alpha + " gold " + GameRenderer.player.gold + " c " + GameRenderer.counters[7] + "," + GameRenderer.counters[8] + " rank " + GameRenderer.counters[2]); }
    }
}
