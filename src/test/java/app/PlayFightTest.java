package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameData;
import app.render.GameRenderer;
import app.render.UnitData;

/**
 * Job 2: the stick walks the hero, 12 swings at a foe until it falls, then picks up its drop; 54
 * opens the equip menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayFightTest {
    @Test
    public void theHeroWalksBeatsAFoeAndPicksUpWhatItDrops() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        UnitData hero = GameRenderer.player.activeUnit;
        UnitData foe = GameRenderer.sprites[1];
        int startX = hero.posX;
        game.touch(MotionEvent.ACTION_DOWN, 120, 253);
        assertTrue(game.until(() -> foe.posX - hero.posX < 40, 100));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        assertTrue(hero.posX > startX + 100);
        assertEquals(1, hero.facing & 1);

        for (int i = 0; i < 20 && foe.health > 0; i++) {
            game.tap(438, 220);
            game.frames(4);
        }
        assertTrue(foe.health <= 0);
        assertTrue(game.until(() -> !Arrays.asList(GameRenderer.sprites).subList(0, GameRenderer.spriteCount)
                .contains(foe), 40));
        UnitData item = GameRenderer.sprites[GameRenderer.spriteCount - 1];
        assertEquals(80, item.kind);
        assertEquals(2, item.variant);

        game.touch(MotionEvent.ACTION_DOWN, item.posX > hero.posX ? 120 : 16, 253);
        assertTrue(game.until(() -> Math.abs(item.posX - hero.posX) < 8, 60));
        game.touch(MotionEvent.ACTION_UP, 120, 253);
        game.tap(438, 220);
        assertEquals(1, GameRenderer.player.droppedCount);
        assertEquals(2, GameRenderer.player.droppedItems[0]);
        assertEquals(2, GameRenderer.spriteCount);

        // 54 opens the equip menu (state 500); its close (12) goes back to play.
        game.tap(370, 25);
        assertEquals(500, GameRenderer.mainState);
        game.frames(2);
        game.tap(35, 287);
        assertTrue(game.until(() -> GameRenderer.mainState == 20, 5));
    }

    /**
     * An item with type bit 4 takes effect when picked up, by the same effect rows that equipment
     * uses: 8 raises defence, and 5 raises attack for its turns * 15 frames, then takes it back.
     */
    @Test
    public void aPickupRaisesTheStatItsEffectNamesAndATimedOneGivesItBack() {
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        assertTrue(game.newGame());
        UnitData hero = GameRenderer.player.activeUnit;
        int attack = hero.attack;
        int defense = hero.defense;
        int speed = hero.moveSpeed;
        GameData.items[2][0] |= 4;
        game.renderer.createSpriteRecord(hero, 2, hero.posX, hero.posY);
        game.tap(438, 220);
        assertEquals(defense + 3, hero.defense);
        assertEquals(attack, hero.attack);

        // the pickup pose runs to its end, and the hero stands again, before the next press
        assertTrue(game.until(() -> (hero.extraFlags & 0x40000000) == 0, 30));
        game.frames(10);
        GameData.itemEffects[2] = new short[] {5, 4, 1};
        game.renderer.createSpriteRecord(hero, 2, hero.posX, hero.posY);
        game.tap(438, 220);
        assertEquals(attack + 4, hero.attack);
        assertEquals(defense + 3, hero.defense);
        game.frames(20);
        assertEquals(attack, hero.attack);
        assertEquals(defense + 3, hero.defense);
        assertEquals(speed, hero.moveSpeed);
    }
}
