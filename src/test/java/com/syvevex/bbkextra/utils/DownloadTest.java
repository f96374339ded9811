/*
 * Checks how the worker's download manager decides what to fetch, where it may write, and how it
 * handles finished or failed transfers, using the shadowed Android DownloadManager. Each test
 * first waits through Host.run for the app's own startup downloads, the colour icon and the first
 * splash image, and records the icon's size so that an entry listing that size matches the file
 * exactly. Tests pass DownloadItem entries built by item() to downloadList and inspect the
 * shadow's queue through queued(), or send ACTION_DOWNLOAD_COMPLETE broadcasts and let the main
 * looper deliver them.
 */
package com.syvevex.bbkextra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvevex.videoplayer.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// The rules that the title downloads rest on, on the worker's BBKDownloadManager and Android's DownloadManager.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    MoonApp app;
    BBKDownloadManager manager;
    ShadowDownloadManager dm;
    File icon;
    long iconSize;

    @BeforeClass
    public static void server() {
        // The backend's URL must be in the system property before the application's startup
        // downloads run.
        Host.backend();
    }

    @Before
    public void start() {
        app = MoonApp.getInstance();
        manager = app.getMoonWorker().downloadManager;
        dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // the start's own downloads (icons, splash) are done first
        icon = new File(app.getAssetsPath(), "icons/bbk_colors_icon.png");
        // Waits at most 30 simulated seconds, which is 600 steps of 50 ms, and fails the setup if
        // either file is still missing.
        assertTrue(Host.run(30, () -> icon.exists() && new File(app.getAssetsPath(), "splashContent/splash0.png").exists()));
        // Taken from the file the app fetched itself, so an entry listing this size matches the
        // file on disk.
        iconSize = icon.length();
    }

    // a download entry as the backend lists it, for a file the backend serves
    static BBKDownloadManager.DownloadItem item(String destination, long size) throws Exception {
        // The URL is the backend's /files/ path followed by the destination, so a completed
        // transfer writes the file the backend serves for that path; the name equals the
        // destination and the expiration is 0.
        return new BBKDownloadManager.DownloadItem(new JSONObject()
                .put("url", Host.backend().url() + "/files/" + destination)
                .put("expiration", 0).put("size", size).put("name", destination).put("destination", destination));
    }

    // the id of the DownloadManager request for this destination, -1 if none is queued
    long queued(String destination) {
        // Only request ids 0 to 999 are scanned, so a request with a higher id reports -1. A
        // request matches when its description equals the destination.
        for (long id = 0; id < 1000; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            if (r != null && destination.contentEquals(shadowOf(r).getDescription())) {
                return id;
            }
        }
        return -1;
    }

    @Test
    public void aFileOfTheListedSizeIsKeptAnotherIsDeletedAndFetchedAgain() throws Exception {
        BBKDownloadManager.DownloadItem item = item("icons/bbk_colors_icon.png", iconSize);
        manager.downloadList(Collections.singletonList(item));
        // An existing file whose length equals the listed size queues nothing.
        assertEquals(-1, queued(item.destination));
        assertTrue(icon.exists());

        // Three bytes replace the real icon, so its length no longer matches the listed size.
        Files.write(icon.toPath(), new byte[] {1, 2, 3});
        manager.downloadList(Collections.singletonList(item));
        // The mismatched file is deleted at once, before any transfer runs, and a fresh request is
        // queued for it.
        assertFalse(icon.exists());
        assertNotEquals(-1, queued(item.destination));
        assertTrue(Host.run(10, () -> icon.length() == iconSize));
    }

    @Test
    public void destinationsOutsideTheAssetsPathAreRefused() throws Exception {
        assertEquals(new File(app.getAssetsPath(), "icons/x.png"), manager.getDestFile("icons/x.png"));
        // A path that climbs above the assets folder gets null instead of a File, whether the ".."
        // comes first or follows a real folder.
        assertNull(manager.getDestFile("../x.png"));
        assertNull(manager.getDestFile("icons/../../x.png"));

        // An entry with such a destination never reaches the DownloadManager queue.
        manager.downloadList(Collections.singletonList(item("icons/../../x.png", 3)));
        assertEquals(-1, queued("icons/../../x.png"));
    }

    @Test
    public void aFailedDownloadIsQueuedAgain() throws Exception {
        // Deleting the icon makes the entry need a download, so a request is queued.
        icon.delete();
        manager.downloadList(Collections.singletonList(item("icons/bbk_colors_icon.png", iconSize)));
        long first = queued("icons/bbk_colors_icon.png");
        // The request is marked failed before any transfer runs, and the completion broadcast for
        // its id is sent by hand.
        shadowOf(dm.getRequest(first)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        // Delivers the broadcast to the manager's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The failed request is removed and a new one for the same destination is queued; the
        // following Host.run completes it.
        assertNull(dm.getRequest(first));
        assertNotEquals(-1, queued("icons/bbk_colors_icon.png"));
        assertTrue(Host.run(10, () -> icon.length() == iconSize));
    }

    // the move into the assets folder fails (a folder is in the file's place): the download is kept, not reported done
    @Test
    public void aFailedMoveKeepsTheDownload() throws Exception {
        List<Object> done = new ArrayList<>();
        manager.getDownloadCompleteObservable().addObserver((o, arg) -> done.add(arg));
        icon.delete();
        manager.downloadList(Collections.singletonList(item("icons/bbk_colors_icon.png", iconSize)));
        // A directory now sits at the icon's path, so the move into place fails once the transfer
        // lands.
        icon.mkdir();
        // One simulated second with a condition that never holds, only to let the transfer and its
        // completion run.
        Host.run(1, () -> false);
        assertEquals(0, done.size());
        // The downloaded bytes stay at the destination name with a trailing tilde, at the full
        // listed size.
        assertEquals(iconSize, manager.downloadDest("icons/bbk_colors_icon.png~").length());
    }

    // a finished icon tells the library that the titles changed; other files do not (zips: the sync in TitleTest)
    @Test
    public void aFinishedIconChangesTheTitles() throws Exception {
        List<Object> changes = new ArrayList<>();
        app.getAppsChangedObservable().addObserver((o, arg) -> changes.add(o));
        // Neither a splash entry nor a null item may notify the apps-changed observers; only the
        // icon entry notifies them, once.
        app.getMoonWorker().fileDownloaded(item("splashContent/splash0.png", 1));
        app.getMoonWorker().fileDownloaded(null);
        assertEquals(0, changes.size());
        app.getMoonWorker().fileDownloaded(item("icons/bbk_colors_icon.png", iconSize));
        assertEquals(1, changes.size());
    }
}
