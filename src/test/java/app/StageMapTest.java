/*
 * Opens the base menu's stage list and checks several paths. Column 5 of each stage row is its
 * unlock flag, and row 4 is locked. The back sign returns to menu 10. Holding the down arrow
 * scrolls by 2. Taps on visible rows map to rows offset by that scroll. A locked row ignores the
 * tap, and an open one asks to confirm (70). Yes starts that stage.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.GameRenderer;

@RunWith(RobolectricTestRunner.class)
public class StageMapTest {
    @Test
    public void listsTheUnlockedStagesScrollsGoesBackAndStartsTheConfirmedStage() throws Exception {
        GameDriver game = BaseMenu.open(0, 1);
        GameRenderer r = game.renderer;
        BaseMenu.entry(game, 4);
        assertEquals(30, r.menuState);
        // listCount rows are read, one unlock value each from column 5.
        int[] unlocked = new int[r.listCount];
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = r.stageList[i][5];
        }
        assertArrayEquals("row 4's bit (220) is not set", new int[]{1, 1, 1, 1, 0, 1, 1}, unlocked);
        game.tap(40, 40);                       // back (16)
        game.frames(2);
        assertEquals(10, r.menuState);
        BaseMenu.entry(game, 4);
        // The arrow is held 10 frames; the scroll must stop at 2, not keep stepping per frame.
        game.touch(MotionEvent.ACTION_DOWN, 416, 305);   // hold the down arrow (15)
        game.frames(10);
        game.touch(MotionEvent.ACTION_UP, 416, 305);
        game.frames(2);
        assertEquals(2, r.listScroll);          // rows 2..6 show
        // Visible row 2 plus scroll 2 is row 4, which is locked, so menuState stays 30.
        game.tap(416, 160);                     // visible row 2 = stage row 4, locked
        assertEquals(30, r.menuState);
        // Visible row 4 plus scroll 2 is row 6, which is unlocked and opens the confirm state 70.
        game.tap(416, 256);                     // visible row 4 = stage row 6
        assertEquals(70, r.menuState);
        game.tap(174, 203);                     // yes
        // State 18 is waited for after yes, with stage 6 set by then.
        assertTrue(game.until(() -> GameRenderer.mainState == 18, 100));
        assertEquals(6, GameRenderer.currentStage);
    }
}
