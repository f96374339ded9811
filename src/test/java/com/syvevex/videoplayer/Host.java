package com.syvevex.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.BBKApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Backend;

// The host's part that Robolectric leaves out, for the start and the tests: the backend stand-in on
// 127.0.0.1, free disk space, and DownloadManager transfers (Robolectric's DownloadManager only queues).
public class Host {
    static Backend backend;

    // starts the stand-in once and points the app's BBKNetwork at it; call before MainApp is created
    public static Backend backend() {
        if (backend == null) {
            // Port 0 lets a free port be chosen.
            backend = Backend.start(0);
        }
        System.setProperty("bbk.server", backend.url());
        return backend;
    }

    // runs the main looper (and with it the clock) up to seconds, doing the transfers, until done holds
    public static boolean run(double seconds, BooleanSupplier done) {
        // Storage is reported mounted, with 1 << 20 (1,048,576) blocks registered for the data
        // directory, so the app finds room to download into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // seconds * 20 rounds of 50 ms each; 30 seconds gives 600 rounds.
        for (int i = 0; i < seconds * 20; i++) {
            // Advances the looper's clock by 50 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            completeDownloads();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A real sleep gives the backend and the app's own threads time to progress.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the final round.
        return done.getAsBoolean();
    }

    // fetches each queued download into the destination it asked for, then reports it complete
    static void completeDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // Ids can have gaps, so the loop stops once it has seen as many requests as the shadow
        // holds, with 100000 as an upper bound.
        for (long id = 0, seen = 0; seen < shadow.getRequestCount() && id < 100000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            // Finished requests are skipped, so a later round neither fetches nor reports them
            // again; a failed request is fetched again.
            if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File dest = new File(r.getDestination().getPath());
            dest.getParentFile().mkdirs();
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                // Overwrites whatever is already at the destination.
                Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                // Any error marks the request failed; the completion broadcast is sent either way.
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    // the text of the dialog shown last (an alert's message or the login dialog's message), or null
    public static String lastDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog gives null, even though it was the latest one.
        return d == null || !d.isShowing() ? null : dialogText(d);
    }

    static String dialogText(Dialog d) {
        if (d instanceof AlertDialog) {
            return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        TextView message = d.findViewById(R.id.message);
        // When there is no message view, the dialog's class name is returned so a failing
        // assertion still shows which dialog it was.
        return message != null ? String.valueOf(message.getText()) : d.getClass().getSimpleName();
    }

    // taps the title in the library's grid
    public static void tap(BBKVideoLibrary library, String appid) {
        GridView grid = library.findViewById(R.id.collectionView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((BBKApp) grid.getAdapter().getItem(i)).appid.equals(appid)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // The error lists what the grid shows, so a failure shows why the title was not found.
        throw new AssertionError(appid + " not listed:\n" + Host.shown(library));
    }

    // taps the title and confirms the "Download" dialog that the library offers for a usable, unsynced title
    public static void sync(BBKVideoLibrary library, String appid) {
        tap(library, appid);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download", String.valueOf(shadowOf(confirm).getTitle()));
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // what the library's grid lists: each title id with its state
    public static String shown(BBKVideoLibrary library) {
        GridView grid = library.findViewById(R.id.collectionView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            BBKApp app = (BBKApp) grid.getAdapter().getItem(i);
            // Checked in this order: loaded, then downloading, then purchased, else for sale.
            String state = app.appdef != null ? "synced" : app.download ? "syncing" : app.isPurchased() ? "not synced" : "for sale";
            sb.append(app.appid).append(": ").append(state).append('\n');
        }
        return sb.toString();
    }
}
