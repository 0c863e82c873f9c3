/*
 * Runs the title's download flow against a local DownloadServer. Its address goes into the
 * download.server system property, which NetworkManager.address resolves each path against.
 * server.requests records the paths fetched, in order. The tests expect the list first and then
 * each listed file, and they check the dialog title for success or failure.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        // Clearing the property after each test means a later address() call throws instead of
        // reaching a closed server.
        System.clearProperty("download.server");
    }

    private void serve(Map<String, byte[]> files) throws Exception {
        server = new DownloadServer(0, 30, files);
        // The property must be set before the game starts the flow, since every download path is
        // resolved against it.
        System.setProperty("download.server", server.address());
    }

    /** Taps the waiting title's bottom-left button and plays frames until the flow's dialog shows. */
    private static void download(GameDriver game, String title) {
        assertTrue(game.title());
        // Taps the bottom-left title button, then allows up to ten frames for a dialog with the
        // expected title.
        game.tap(43, 277);
        assertTrue(title, game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10));
    }

    @Test
    public void emptyListCompletesAndReturnsToTheTitle() throws Exception {
        serve(new LinkedHashMap<>());
        GameDriver game = GameDriver.start();
        download(game, COMPLETE);
        assertEquals(List.of("/download.txt"), server.requests);
        // An empty list fetches nothing beyond /download.txt, and the game stays paused (runState
        // 0) while the completion dialog shows.
        assertEquals(0, game.renderer.runState);
        assertTrue(game.title());
    }

    @Test
    public void listedEntriesAreFetchedAndWithTheServerDownTheDownloadFails() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.bin", new byte[]{1, 2, 3});
        files.put("b.bin", new byte[]{4});
        serve(files);
        GameDriver game = GameDriver.start();
        download(game, COMPLETE);
        assertEquals(List.of("/download.txt", "/a.bin", "/b.bin"), server.requests);
        // After fetching, each entry's url field holds that file's bytes, in list order.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) NetworkManager.downloadEntries[0].url);
        assertArrayEquals(new byte[]{4}, (byte[]) NetworkManager.downloadEntries[1].url);
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // With the server closed, the second run fails. Cancelling its dialog and playing one
        // frame resumes the game at the title without finishing the Activity.
        server.close();
        download(game, FAILED);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        game.frames(1);
        assertEquals(2, game.renderer.runState);
        assertTrue(game.title());
        assertFalse(game.activity.isFinishing());
    }

    @Test
    public void anEntryTheServerLacksFails() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // A null body stands for a file the server lacks, so the flow fails at gone.bin and
        // requests nothing after it.
        files.put("gone.bin", null);
        serve(files);
        download(GameDriver.start(), FAILED);
        assertEquals(List.of("/download.txt", "/gone.bin"), server.requests);
    }
}
