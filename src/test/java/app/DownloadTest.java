package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.network.NetworkManager;
import standin.DownloadServer;

/** The title's download flow (button 29, titleStep 100) against the stand-in download server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String COMPLETE = "\u4e0b\u8f09\u5b8c\u7562";
    private static final String FAILED = "\u4e0b\u8f09\u5931\u6557";

    private DownloadServer server;

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
        System.clearProperty("download.server");
    }

    private void serve(Map<String, byte[]> files) throws Exception {
        server = new DownloadServer(0, 30, files);
        System.setProperty("download.server", server.address());
    }

    /** From the start to the waiting title, a tap on its bottom-left button, then the flow's dialog. */
    private static GameDriver download(String title) {
        GameDriver game = GameDriver.start();
        assertTrue("title", game.until(() -> game.renderer.confirmed && game.renderer.bonusMultiplier == 20, 600));
        game.tap(43, 277);
        assertTrue("dialog", game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10));
        return game;
    }

    @Test
    public void emptyListCompletesAndLeavesTheTitle() throws Exception {
        serve(new LinkedHashMap<>());
        GameDriver game = download(COMPLETE);
        assertEquals(List.of("/download.txt"), server.requests);
        assertEquals(0, game.renderer.speed);
        game.frames(3);
        assertTrue(!game.renderer.confirmed);
    }

    @Test
    public void listedEntriesAreFetchedAndKept() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.bin", new byte[]{1, 2, 3});
        files.put("b.bin", new byte[]{4});
        serve(files);
        download(COMPLETE);
        assertEquals(List.of("/download.txt", "/a.bin", "/b.bin"), server.requests);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) NetworkManager.downloadEntries[0].url);
        assertArrayEquals(new byte[]{4}, (byte[]) NetworkManager.downloadEntries[1].url);
    }

    @Test
    public void serverDownFailsAndTheGameGoesOn() throws Exception {
        serve(new LinkedHashMap<>());
        server.close();
        GameDriver game = download(FAILED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.cancel();
        game.frames(30);
        assertEquals(2, game.renderer.speed);
        assertTrue(!game.activity.isFinishing());
    }

    @Test
    public void anEntryTheServerLacksFails() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("gone.bin", null);
        serve(files);
        download(FAILED);
        assertEquals(List.of("/download.txt", "/gone.bin"), server.requests);
    }
}
