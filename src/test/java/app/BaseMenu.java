package app;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.render.GameRenderer;

/** What the base-menu tests share: a save an earlier run left, and the way in from the title. */
final class BaseMenu {
    private BaseMenu() {
    }

    /** Where the main list's entry i (0 equip, 1 items, 2 options, 3 save, 4 stage map) is tapped. */
    static void entry(GameDriver game, int i) {
        // Entries are 54 apart from y = 48, so entry 3 (save) is at y = 210.
        game.tap(416, 48 + 54 * i);
        game.frames(2);
    }

    /**
     * Starts the game over a save that holds the given money and bag, chooses CONTINUE on the
     * title and plays until the base menu's main list waits for input.
     */
    static GameDriver open(int gold, int... items) throws IOException {
        // Written before start, so the game finds it at launch.
        GameDriver.saveFile("save_75sp_0", save(gold, items));
        GameDriver game = GameDriver.start();
        assertTrue(game.title());
        game.tap(371, 102);                     // CONTINUE
        assertTrue(game.until(() -> GameRenderer.mainState == 100 && game.renderer.menuState == 10, 100));
        return game;
    }

    /**
     * save_75sp_0 in the layout GameRenderer.saveSlot writes: hero type 3 at level 1 (health 300,
     * attack 15 = 10 + the sword's 5, defence 5, speed 6, charge 100, two shield and two armour
     * places),
     * the given money, and a bag of the given item ids with the first one (the sword) equipped.
     */
    static byte[] save(int gold, int... items) {
        // 1913 bytes, little-endian, with that length also stored as the first int.
        ByteBuffer b = ByteBuffer.allocate(1913).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 1913).put(8, (byte) 3).put(9, (byte) 1).put(10, (byte) 3).putInt(18, 100);
        b.putShort(41, (short) 300).putShort(43, (short) 300).putShort(45, (short) 15).putShort(47, (short) 5);
        b.put(49, (byte) 6).putShort(56, (short) 100);
        // Indexed by item id, so the ids must be 0 to 4.
        int[] kinds = {0, 1, 8, 2, 32};
        for (int i = 0; i < items.length; i++) {
            // Bag entries are 16 bytes from offset 64: id, then kind with 0x100000 on the first
            // (equipped), then 1.
            b.putInt(64 + 16 * i, items[i]).putInt(68 + 16 * i, kinds[items[i]] | (i == 0 ? 0x100000 : 0));
            b.putInt(72 + 16 * i, 1);
        }
        b.put(1648, (byte) items.length).putInt(1649, 0).putInt(1653, items[0]);
        // Ints from 1657 to 1805 are -1, except 1721 to 1733, which are 0.
        for (int p = 1657; p < 1809; p += 4) {
            b.putInt(p, p < 1721 || p >= 1737 ? -1 : 0);
        }
        return b.putInt(1886, gold).put(1890, (byte) 2).put(1891, (byte) 2).array();
    }
}
