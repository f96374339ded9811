/*
 * Keeps a set of app video files in the local assets folder by fetching their URLs from a server,
 * handing missing ones to the platform DownloadManager and moving finished files into place. A
 * GetUrlsTask or getPackages fetch feeds downloadList, which records items in mDownloads keyed by
 * destination, sizes the job, asks the user when space looks short and fills mQueue. next then
 * enqueues each queued item unless it is already on disk or already known to DownloadManager.
 * Files download into a tmp folder under the external files directory with a trailing '~', and the
 * onComplete receiver matches the broadcast id against item.enqueue to move the file into the
 * assets path, re-enqueue failures and notify DownloadCompleteObservable observers. pollProgressX
 * runs a background thread that turns totalSize, existingSize and DownloadManager byte counts into
 * a percentage, and stop tears down the shared instance, its receiver and that thread.
 */
package com.syvevex.bbkextra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One shared instance is normally reached through getInstance; the public constructor also builds
 * a separate instance that starts a URL fetch straight away.
 */
public class BBKDownloadManager {
    private static final String LOG_TAG = "BBKDownloadManager";

    /**
     * Relative server path appended to the BBKNetwork base URL when reloadX asks for a fresh URL
     * list.
     */
    private static final String path = "videos/urls";
    /**
     * Built lazily by getInstance and reset to null by stop, so the next getInstance call after
     * stop builds a fresh manager and registers a new receiver.
     */
    private static BBKDownloadManager instance = null;
    /**
     * Notified from onComplete with the finished DownloadItem once its file is in the assets path.
     */
    DownloadCompleteObservable downloadCompleteObservable;
    ProgressObservable progressObservable;
    private DownloadManager dm;
    /**
     * Set by pollProgressX; stop interrupts it so a thread sleeping between polls wakes at once
     * and sees stopThread.
     */
    private Thread progressThread;
    /**
     * Volatile because it is written by stop on the calling thread and read by the polling
     * thread's loop condition.
     */
    private volatile boolean stopThread = false;
    /**
     * Percentage written by the polling thread and read by getProgress; it reaches 100 when the
     * thread ends without being stopped.
     */
    private volatile int progress;
    private volatile boolean downloading;
    /**
     * Keyed by destination path, so a later item with the same destination replaces the earlier
     * one; onComplete and the polling thread search its values by enqueue id.
     */
    private ConcurrentHashMap<String, DownloadItem> mDownloads;
    /**
     * Items waiting for next to hand them to DownloadManager; next drains it completely on each
     * call.
     */
    private ArrayDeque<DownloadItem> mQueue;
    /**
     * Wall-clock milliseconds of the last next call, used by recheck to throttle.
     */
    private long lastCheck = 0;
    /**
     * Sum of item sizes over all of mDownloads, floored to 1 by downloadList so the progress
     * division never divides by zero.
     */
    private long totalSize;
    /**
     * Bytes already in place: grown by isDownloaded for each kept file and by onComplete for each
     * moved file, and added to live byte counts when computing progress.
     */
    private long existingSize;
    /**
     * The item whose name is videos/<appid>, picked out in GetUrlsTask.onPostExecute.
     */
    private DownloadItem longVideo;

    /**
     * Needs MoonApp's application context to exist, since the DownloadManager service and the
     * completion receiver are both bound to it here.
     */
    protected BBKDownloadManager() {
        Context appContext = MoonApp.getAppContext();
        mDownloads = new ConcurrentHashMap<>();
        mQueue = new ArrayDeque<>();
        dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registering here means every completed download broadcast reaches onComplete from
        // construction until stop unregisters it.
        appContext.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        progressObservable = new ProgressObservable();
        downloadCompleteObservable = new DownloadCompleteObservable();
    }

    /**
     * Same setup as the protected constructor, then starts an asynchronous URL fetch whose
     * callback, if given, receives null on success or an error string.
     */
    public BBKDownloadManager(URI uri, OnCompleted onCompleted) {
        this();
        loadDownloadsX(uri, onCompleted);
    }

    public ProgressObservable getProgressObservable() {
        return progressObservable;
    }

    public DownloadCompleteObservable getDownloadCompleteObservable() {
        return downloadCompleteObservable;
    }

    /**
     * Returns the URL held right now: when longVideo is unset it returns null, and when its expiry
     * (seconds since the epoch, hence the division by 1000) has passed it still returns the old
     * URL while reloadX fetches a new one in the background. Callers get the refreshed URL only on
     * a later call, after the task has set longVideo again. Also nudges the queue through recheck.
     */
    public Uri getLongVideoX() {
        Uri uri = null;
        if (null != longVideo) {
            recheck();

            if (longVideo.url_expires < (System.currentTimeMillis() / 1000L)) {
                reloadX();
            }

            uri = Uri.parse(longVideo.url);

        } else {
            reloadX();
        }
        return uri;
    }

    /**
     * Requests the URL list with the app's access_key and runs GetUrlsTask without a callback, so
     * its result only updates longVideo and the download list.
     */
    private void reloadX() {
        AppInfoBase appInfo = MoonApp.getAppInfo();
        Uri.Builder builder = BBKNetwork.getBuilder();
        builder.appendEncodedPath(path)
                .appendQueryParameter("access_key", appInfo.access_key);
        try {
            URI uri = new URI(builder.build().toString());
            Log.d(LOG_TAG, "reload getUrls");
            new GetUrlsTask(uri).execute(new Void[0]);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "Uri error " + builder.build().toString(), e);
        }

    }

    /**
     * The callback is attached before execute so onPostExecute can call it when the fetch ends.
     */
    private void loadDownloadsX(URI uri, OnCompleted onCompleted) {
        GetUrlsTask task = new GetUrlsTask(uri);
        if (null != onCompleted) {
            task.setOnCompleted(onCompleted);
        }
        task.execute(new Void[0]);
    }

    public int getProgress() {
        return progress;
    }

    public boolean getDownloading() {
        return downloading;
    }

    /**
     * Creates the manager on first call and returns the same one until stop clears it.
     */
    public static BBKDownloadManager getInstance() {

        if (null == instance) {
            instance = new BBKDownloadManager();
        }
        return instance;
    }

    /**
     * Order matters: stopThread is set before the interrupt so the woken polling thread exits its
     * loop and skips the completion notice, and instance is cleared last so nothing after stop
     * reuses the torn-down object.
     */
    public static void stop() {
        Log.i(LOG_TAG, "calling stop thread");
        if (instance != null) {
            instance.stopThread = true;
            MoonApp.getInstance().unregisterReceiver(instance.onComplete);
            if (null != instance.progressThread) {
                instance.progressThread.interrupt();
            }
            instance.progressThread = null;
            instance = null;
        }
    }

    /**
     * StatFs is created on the assets path but restat points it at the data directory, so the
     * figure is free space on the data partition. The cast to long before multiplying keeps large
     * partitions from overflowing int: for example 4096-byte blocks times 1,000,000 free blocks
     * gives 4,096,000,000 bytes.
     */
    public static long remainingLocalStorage() {
        StatFs stat = new StatFs(MoonApp.getInstance().getAssetsPath());
        stat.restat(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable;
    }

    /**
     * Merges the new items into mDownloads, then recomputes totals over every known item, not only
     * the new ones. isDownloaded here has side effects: a file whose size differs from item.size
     * is deleted, and a kept one adds its size to existingSize.
     */
    public void downloadList(List<DownloadItem> downloads) {
        for (DownloadItem item : downloads) {
            mDownloads.put(item.destination, item);
        }

        // remaining_size counts only items whose files are not already correct on disk, and drives
        // the space check below.
        totalSize = 0;
        long remaining_size = 0;
        for (DownloadItem item : mDownloads.values()) {
            totalSize += item.size;
            if (isDownloaded(item)) {
                item.status = DownloadManager.STATUS_SUCCESSFUL;
            } else {
                remaining_size += item.size;
            }
        }
        if (totalSize <= 0) {
            totalSize = 1;
        }
        // Discards what the sizing loop just added through isDownloaded; the queueing pass calls
        // isDownloaded again and counts kept files afresh, so a file is not counted twice.
        existingSize = 0;

        Activity activity = MoonApp.getCurrentActivity();
        // Applies a 5% margin: with 200,000,000 bytes left to fetch the check needs 210,000,000
        // free, so 150,000,000 free shows the dialog. With no current activity the dialog is
        // skipped and downloads are queued regardless.
        if (activity != null && remaining_size * 1.05 > remainingLocalStorage()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
            bld.setTitle("Insufficient Space");
            bld
                    .setMessage(
                            "There is insufficient space on your device for this content? " +
                                    "You should try to free space before continuing.");
            // Cancel queues nothing, so no download starts for this list.
            bld.setNegativeButton("Cancel", null);
            // Continue queues exactly what the no-dialog branch below queues.
            bld.setNeutralButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    for (DownloadItem item : mDownloads.values()) {
                        if (!isDownloaded(item)) {
                            mQueue.add(item);
                        }
                    }
                    next();
                }
            });

            bld.create().show();
        } else {
            for (DownloadItem item : mDownloads.values()) {
                if (!isDownloaded(item)) {
                    mQueue.add(item);
                }
            }
            next();
        }
    }

    /**
     * Queues the item and starts it at once; the item is not recorded in mDownloads, which
     * onComplete and the polling thread search by enqueue id.
     */
    public void add(DownloadItem item) {
        mQueue.add(item);
        next();
    }

    /**
     * Throttles next to at most once every 120000 ms, two minutes, measured from the last next
     * call.
     */
    public void recheck() {
        if (System.currentTimeMillis() - lastCheck > 120000) {
            next();
        }
    }

    /**
     * Returns destination to DownloadManager id for entries still pending, running or paused whose
     * description is set; addQueue sets the description to item.destination, so keys match
     * mDownloads keys. Finished, failed and description-less entries go to otherQueue, which only
     * feeds the log line.
     */
    private HashMap<String, Long> queryDownloads() {

        // items known to the download manager that are finished, failed or not ours
        HashMap<String, Long> otherQueue = new HashMap<>();
        HashMap<String, Long> inQueue = new HashMap<>();
        DownloadManager.Query q = new DownloadManager.Query();
        Cursor cursor = dm.query(q);

        int failed = 0;
        int complete = 0;
        int paused = 0;
        int running = 0;
        int pending = 0;
        int i = 0;

        while (cursor.moveToNext()) {
            i++;
            long queueId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    paused++;
                    break;
                case DownloadManager.STATUS_RUNNING:
                    running++;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    complete++;
                    break;
                case DownloadManager.STATUS_FAILED:
                    failed++;
                    break;
                case DownloadManager.STATUS_PENDING:
                    pending++;
            }
            String name = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            // Entries with no description were not made by addQueue, so they are set aside under
            // their source URI.
            if (name == null || name.equals("")) {
                String fpath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                otherQueue.put(fpath, queueId);
            } else {
                if (status == DownloadManager.STATUS_SUCCESSFUL
                        || status == DownloadManager.STATUS_FAILED) {
                    otherQueue.put(name, queueId);
                } else {
                    inQueue.put(name, queueId);
                }
            }
        }

        Log.e(LOG_TAG, String.format("found in que other %d inque %d (%d:-%d:%d) (%d:%d:%d)",
                otherQueue.size(), inQueue.size(), complete, failed, i, running, paused, pending));

        // The cursor is closed only after all rows are read.
        cursor.close();
        return inQueue;
    }

    /**
     * Drains mQueue: files already correct on disk are marked successful, items DownloadManager
     * already holds adopt its existing id, and the rest are enqueued fresh.
     */
    private void next() {
        Log.i(LOG_TAG, "next");

        HashMap<String, Long> inQueue = queryDownloads();

        // Recorded before the drain so recheck measures its two-minute window from this call.
        lastCheck = System.currentTimeMillis();
        // hand every pending item to the download manager unless it is done or already queued
        while (!mQueue.isEmpty()) {
            DownloadItem item = mQueue.pop();
            if (item == null) break;

            // Called with createDir true so the item's assets subdirectory exists before the
            // download lands.
            File f = getDestFile(item.destination, true);

            if (isDownloaded(item)) {
                item.status = DownloadManager.STATUS_SUCCESSFUL;
                item.downloading = false;
            } else {
                // Looks up by destination because queryDownloads keys entries by the description
                // addQueue sets.
                Long queue_ID = inQueue.get(item.destination);
                if (queue_ID != null) {
                    item.enqueue = queue_ID.intValue();
                    Log.i(LOG_TAG, String.format("already queued %d %s ", item.enqueue,
                            f.getAbsolutePath()));
                } else {
                    addQueue(item);
                    // Records the new id so a duplicate of this item later in the same drain is
                    // treated as already queued and not enqueued twice.
                    inQueue.put(item.destination, item.enqueue);
                }
            }
        }
    }

    /**
     * The request writes to tmp/<destination>~ under the external files directory, so a partial
     * file never sits at the final assets path. When downloadDest returns null (storage not
     * mounted, no external dir, or a path leaving tmp) the error is tracked and the item keeps its
     * previous enqueue value.
     */
    public void addQueue(DownloadItem item) {
        Context appContext = MoonApp.getAppContext();

        File tmpFile = downloadDest(item.destination + "~", true);
        if (null == tmpFile) {
            MoonApp.getInstance().track_action("error", LOG_TAG, String.format("f3 is null"));
            Log.e(LOG_TAG, String.format("f3 is null"));
            return;
        }
        Log.e(LOG_TAG, "download uri " + tmpFile.toURI());

        // create the request
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));

        // Set the local destination for the download file to a path within the application's external files directory
        if (tmpFile != null && tmpFile.exists()) {
            // Clears a leftover temporary file from an earlier attempt before the new request
            // writes to the same path.
            tmpFile.delete();
        }
        request.setDestinationInExternalFilesDir(appContext, null, "tmp/" + item.destination + "~");

        // The description doubles as the lookup key that queryDownloads and next use to find this
        // download again.
        request.setDescription(item.destination);

        request.setTitle("Baby Bumblebee Files");

        request.setVisibleInDownloadsUi(true);

        // enqueue this request
        item.enqueue = -1;
        try {
            item.enqueue = dm.enqueue(request);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "exception within enqueue", e);
        }
    }

    /**
     * True only when the assets file exists with exactly item.size bytes. A kept file adds its
     * size to existingSize; a file of another size is deleted and reported as not downloaded, so
     * it is fetched again: with item.size 5,000,000 and a 4,000,000-byte file, the file is removed
     * and the result is false.
     */
    public boolean isDownloaded(DownloadItem item) {
        boolean result = true;
        File f = getDestFile(item.destination, true);
        if (f == null || !f.exists()) {
            result = false;
        } else {
            if (f.length() == item.size) {
                Log.i(LOG_TAG, String.format("keeping existing %s ", f.getAbsolutePath()));
                existingSize += item.size;
            } else {
                f.delete();
                Log.i(LOG_TAG, String.format("replacing %s, actual size %d != %d", f.getAbsolutePath(), f.length(),
                        item.size));
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs on every completed download broadcast; ids that match no item in mDownloads are
     * ignored.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // 0 is the fallback when the broadcast carries no id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadItem item = null;
            for (DownloadItem candidate : mDownloads.values()) {
                if (candidate.enqueue == id) {
                    item = candidate;
                    break;
                }
            }

            if (item != null) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor cursor = dm.query(query);

                // it shouldn't be empty, but just in case
                if (cursor.moveToFirst()) {
                    final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    item.status = status;

                    String saveName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // f is the expected temporary path; it is not created here, only compared
                        // and moved.
                        File f = downloadDest(item.destination + "~");
                        boolean moved = true;
                        if (f == null) {
                            Log.e(LOG_TAG, "missing f");
                        } else if (saveName == null) {
                            Log.e(LOG_TAG, "missing savename");
                            File fout = getDestFile(item.destination);
                            // With no reported filename the temporary file is renamed straight to
                            // the assets path, skipping the size check.
                            moved = f.renameTo(fout);
                        } else if (!saveName.equals(f.getAbsolutePath())) {
                            Log.i(LOG_TAG, String.format("saved name not %s same as requested %s rename anyways",
                                    saveName, f.getAbsolutePath()));
                            File fout = getDestFile(item.destination);
                            moved = f.renameTo(fout);
                        } else if (!f.exists()) {
                            Log.i(LOG_TAG, String.format("downloaded file is missing  %s", saveName));
                        } else if (f.length() != item.size) {
                            Log.i(LOG_TAG, String.format("downloaded file is wrong size  %s %d ", saveName, f.length()));
                        } else {
                            // place it into the assets dir
                            File fout = getDestFile(item.destination, true);
                            // The copy goes into the assets directory with createDir true, and the
                            // temporary file is deleted only after the copy succeeds.
                            try {
                                copyFile(f, fout);
                                Log.i(LOG_TAG, String.format("downloaded file success, saved to %s", fout.toString()));
                                // then delete the tmp file
                                f.delete();
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "could not move downloaded file " + fout.toString());
                                // A partial copy is removed so isDownloaded will not later find a
                                // file of the wrong size at the final path.
                                fout.delete();
                                moved = false;
                            }
                        }
                        // moved is false only when a rename returns false or the copy throws; the
                        // DownloadManager entry is then left in place.
                        if (moved) {    // else keep the download, it is not complete
                            dm.remove(item.enqueue);
                            // Counted here so the polling thread's percentage includes files
                            // finished since downloadList.
                            existingSize += item.size;
                            downloadCompleteObservable.changed(item);
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        // The failed entry is removed and a new request is made; addQueue stores
                        // the new id in item.enqueue so the retry's broadcast still matches this
                        // item.
                        dm.remove(item.enqueue);
                        // clear the download and enqueue it again
                        addQueue(item);
                        // Falls back from local URI to local filename to the destination so the
                        // logged message always names a file.
                        String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (path == null) path = saveName;
                        if (path == null) path = "File:" + item.destination;

                        String[] reasons = new String[]{
                                "ERROR_UNKNOWN", "ERROR_FILE_ERROR",
                                "ERROR_UNHANDLED_HTTP_CODE", "", "ERROR_HTTP_DATA_ERROR",
                                "ERROR_TOO_MANY_REDIRECTS", "ERROR_INSUFFICIENT_SPACE",
                                "ERROR_DEVICE_NOT_FOUND", "ERROR_CANNOT_RESUME",
                                "ERROR_FILE_ALREADY_EXISTS"
                        };

                        String reason_string = "";
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        // The table index is reason minus ERROR_UNKNOWN: reason ERROR_UNKNOWN + 6
                        // picks "ERROR_INSUFFICIENT_SPACE". A reason below ERROR_UNKNOWN or past
                        // the table's end leaves reason_string empty.
                        if (reason >= DownloadManager.ERROR_UNKNOWN && reason < reasons.length + DownloadManager.ERROR_UNKNOWN) {
                            reason_string = reasons[reason - DownloadManager.ERROR_UNKNOWN];
                        }
                        String message = String.format("failed download file  %s reason=%d %s", path, reason, reason_string);
                        Log.e(LOG_TAG, message);
                        MoonApp.getInstance().track_action("error", LOG_TAG, message);
                    }
                }
                cursor.close();
                // Called only for its log line of queue counts; the returned map is not used here.
                queryDownloads();
            }
        }
    };

    public File getDestFile(String name) {
        return getDestFile(name, false);
    }

    /**
     * name must contain a '/': "videos/app/a_1.mp4" splits into directory "videos/app" and file
     * "a_1.mp4", while a name with no '/' makes substring(0, -1) throw. Returns null when the
     * assets base is missing or the resolved file would lie outside it, for example through "..".
     */
    public File getDestFile(String name, Boolean createDir) {
        MoonApp appContext = MoonApp.getInstance();
        int idx = name.lastIndexOf("/");
        String pathpart = name.substring(0, idx);
        String filepart = name.substring(idx + 1);

        File base = new File(appContext.getAssetsPath());
        File fdir = null;
        File file = null;
        if (!base.exists()) {
            Log.i(LOG_TAG, String.format("asset path does not exist"));
        } else {
            fdir = new File(base, pathpart);
            file = new File(fdir, filepart);
            if (!isWithin(base, file)) {
                Log.e(LOG_TAG, "destination outside asset path " + name);
                file = null;
            } else if (createDir) {
                // The directory is made only on request, so lookups with createDir false leave the
                // file system unchanged.
                if (base != null && !fdir.exists()) {
                    fdir.mkdirs();
                }
            }
        }
        return file;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended to
     * the directory so a sibling sharing its prefix fails: for dir /data/assets, /data/assets2/x
     * does not start with "/data/assets/". Any IOException counts as outside.
     */
    private static boolean isWithin(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public File downloadDest(String name) {
        return downloadDest(name, false);
    }

    /**
     * Mirrors getDestFile but under tmp/ in the external files directory, and requires the same
     * '/' in name. Both mounted and read-only storage are accepted. Returns null when storage is
     * unavailable, there is no external directory, or the path leaves tmp.
     */
    public File downloadDest(String name, Boolean createDir) {
        File file = null;
        MoonApp appContext = MoonApp.getInstance();
        int idx = name.lastIndexOf("/");
        String pathpart = name.substring(0, idx);
        String filepart = name.substring(idx + 1);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File externalDir = appContext.getExternalFilesDir(null);
            if (externalDir == null) {
                Log.i(LOG_TAG, String.format("external dir is null "));
            } else {
                File fdir = new File(externalDir, "tmp/" + pathpart);
                File candidate = new File(fdir, filepart);
                if (!isWithin(new File(externalDir, "tmp"), candidate)) {
                    Log.e(LOG_TAG, "destination outside download dir " + name);
                } else {
                    boolean dirExists = fdir.exists();
                    if (createDir && !dirExists) {
                        Log.e(LOG_TAG, "creating directory " + fdir.toString());
                        fdir.mkdirs();
                    }
                    file = candidate;
                }
            }
        } else {
            Log.i(LOG_TAG, String.format("external not mounted "));
        }
        return file;
    }

    /**
     * Requests the package list with the given parameters and passes every parsed item to
     * downloadList with no topic filtering. A network error, a missing "packages" array or a JSON
     * error leaves the download list as it was.
     */
    public void getPackages(Context ctx, HashMap<String, String> request) {
        BBKNetwork network = new BBKNetwork(BBKNetwork.Method.GET, "reading/get_packages/", request);
        network.fetchObject(new BBKNetwork.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject, String maybeError) {
                if (maybeError == null && jsonObject != null) {
                    JSONArray packages = jsonObject.optJSONArray("packages");
                    if (packages != null) {
                        try {
                            ArrayList<DownloadItem> result = DownloadItem.parse(packages);
                            Log.d(LOG_TAG, "got download list");
                            downloadList(result);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "get_packages list error " + e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches by item name, not destination, and returns a file URI for the first match whose
     * assets file exists; a matching item whose file is missing or unresolvable ends the search
     * with null.
     */
    public Uri getDownloadDestUri(String name) {
        Uri uri = null;
        for (DownloadItem item : mDownloads.values()) {
            if (item.name.equals(name)) {
                File f = getDestFile(item.destination);
                if (f == null) {
                    Log.i(LOG_TAG, "file is null");
                    break;
                } else if (f.exists()) {
                    uri = Uri.fromFile(f);
                    break;
                } else if (f.isFile()) {
                    Log.i(LOG_TAG, String.format("file does not exist %s", f.getAbsoluteFile()));
                } else if (f.isDirectory()) {
                    // a directory here is not the file, keep looking
                } else {
                    Log.i(LOG_TAG, String.format("file does not exist %s", f.getAbsoluteFile()));
                    break;
                }
            }
        }
        return uri;
    }

    /**
     * Each call starts a new polling thread and stores it in progressThread, so stop interrupts
     * only the most recent one.
     */
    public void pollProgressX() {

        Context appContext = MoonApp.getAppContext();
        final DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Every 3 seconds the thread sums the bytes of DownloadManager entries that match an
        // item's enqueue id and derives progress from them; it keeps looping while any matched
        // entry is neither successful nor failed.
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {

                boolean downloadingHere = true;
                Cursor cursor;

                long bytes_downloaded = 0;
                long finishedSize = 0;
                while (downloadingHere && !stopThread) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    cursor = manager.query(q);
                    bytes_downloaded = 0;
                    int nfiles = 0;
                    // Reset each pass, so the loop ends after the first poll in which no matched
                    // download is still active.
                    downloadingHere = false;
                    while (cursor.moveToNext()) {
                        nfiles++;
                        for (DownloadItem item : mDownloads.values()) {
                            // Each DownloadManager row is matched against at most one item; the
                            // break below stops the search after the first match.
                            if (item.enqueue == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID))) {

                                final int bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                bytes_downloaded += bytes;

                                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                String name = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    finishedSize += item.size;
                                } else if (status != DownloadManager.STATUS_FAILED) {
                                    downloadingHere = true;
                                }
                                break;
                            }
                        }
                    }
                    if (totalSize == 0) {
                        progress = 0;
                    } else {
                        // Adds files already in place to bytes still in flight: with totalSize
                        // 1,000,000, existingSize 200,000 and 300,000 bytes downloaded this gives
                        // 50. The 100 multiplier is applied to the long sum before dividing.
                        progress = (int) (100 * (existingSize + bytes_downloaded) / (totalSize));
                    }

                    cursor.close();
                    try {
                        // An interrupt from stop ends the sleep early, and the loop condition then
                        // sees stopThread.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                Log.i(LOG_TAG, String.format("ending progress thread %d %d %b", progress, bytes_downloaded, stopThread));
                // Only a natural end publishes the final state and shows the completion notice; a
                // stopped thread leaves downloading and progress untouched.
                if (!stopThread) {
                    downloading = downloadingHere;
                    if (downloading == false) {
                        progress = 100;
                    }
                    Log.d(LOG_TAG, "download is complete!");
                    BBKNotify.notify("Vocab Builder download complete");
                }
            }
        });
        progressThread.start();
    }

    /**
     * Copies the whole source file in one channel transfer. A null argument is only logged and
     * returns without throwing. If the output cannot be opened, the input stream is closed and the
     * exception rethrown; both channels are closed in the finally block, which also closes their
     * streams.
     */
    public static void copyFile(File src, File dst) throws IOException {

        if ((src == null) || (dst == null)) {
            Log.e(LOG_TAG, "Could not copy file");
        } else {

            FileInputStream in = new FileInputStream(src);
            if (null == in) {
                Log.e(LOG_TAG, "Could not copy file failed creating input stream " + src.toString());
            } else {
                FileOutputStream out;
                try {
                    out = new FileOutputStream(dst);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                if (null == out) {
                    Log.e(LOG_TAG, "Could not copy file failed creating output stream " + dst.toString());
                } else {
                    FileChannel inChannel = in.getChannel();
                    FileChannel outChannel = out.getChannel();
                    try {
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    } finally {
                        if (inChannel != null)
                            inChannel.close();
                        if (outChannel != null)
                            outChannel.close();
                    }
                }
            }
        }
    }

    /**
     * setChanged must precede notifyObservers, because Observable notifies nobody unless its
     * changed flag is set.
     */
    public class ProgressObservable extends Observable {
        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Same pattern as ProgressObservable, passing the finished item to each observer.
     */
    public class DownloadCompleteObservable extends Observable {
        void changed(DownloadItem item) {
            setChanged();
            notifyObservers(item);
        }
    }

    /**
     * destination is the relative path below the assets or tmp root and must contain a '/';
     * enqueue holds the DownloadManager id, -1 until queued.
     */
    public static class DownloadItem {
        public String url;
        public long url_expires;
        public long size;
        public String name;
        public long enqueue = -1;
        public int status;
        public boolean downloading;
        public String destination;
        public int modified;

        public DownloadItem() {
        }

        /**
         * url, expiration, size and name are required and throw JSONException when absent;
         * expiration is compared as seconds since the epoch, and destination falls back to name.
         */
        public DownloadItem(JSONObject json) throws JSONException {
            url = json.getString("url");
            url_expires = json.getLong("expiration");
            size = json.getLong("size");
            modified = 0;
            name = json.getString("name");

            if (json.has("destination")) {
                destination = json.getString("destination");
            } else {
                destination = name;
            }
        }

        /**
         * One malformed element throws and discards the whole list.
         */
        static ArrayList<DownloadItem> parse(JSONArray video_urls) throws JSONException {
            ArrayList<DownloadItem> result = new ArrayList<>();

            for (int idx = 0; idx < video_urls.length(); idx++) {
                JSONObject video_url = video_urls.getJSONObject(idx);
                DownloadItem item = new DownloadItem(video_url);
                result.add(item);
            }

            return result;
        }

    }

    /**
     * BasicResponseHandler throws for error HTTP status codes, which reach GetUrlsTask as
     * ClientProtocolException. A body that is not the expected JSON makes this return null after
     * notifying the user.
     */
    private class JSONResponseHandler implements ResponseHandler<List<DownloadItem>> {
        @Override
        public List<DownloadItem> handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            List<DownloadItem> result = null;
            String JSONResponse = new BasicResponseHandler().handleResponse(response);

            try {
                JSONObject jsonObject = (JSONObject) new JSONTokener(JSONResponse).nextValue();
                JSONArray video_urls = jsonObject.getJSONArray("video_urls");
                result = DownloadItem.parse(video_urls);
                BBKNotify.notify("got download list");
            } catch (JSONException e) {
                e.printStackTrace();
                BBKNotify.notify("Unable to get video list to download");
            }

            return result;
        }
    }

    /**
     * One-shot task: each instance owns its own HTTP client, sent with an empty user agent, and
     * performs a single fetch.
     */
    public class GetUrlsTask extends AsyncTask<Void, Void, List<DownloadItem>> {
        private static final String TAG = "GetUrlsTask";
        private static final String USER_AGENT = "";
        AndroidHttpClient mClient = AndroidHttpClient.newInstance(USER_AGENT);
        OnCompleted onCompleted;
        private URI uri;

        public GetUrlsTask(URI _uri) {
            uri = _uri;
        }

        public void setOnCompleted(OnCompleted _onCompleted) {
            onCompleted = _onCompleted;
        }

        @Override
        protected List<DownloadItem> doInBackground(Void... params) {
            List<DownloadItem> ret = null;
            HttpGet request = new HttpGet(uri);
            JSONResponseHandler responseHandler = new JSONResponseHandler();

            try {
                ret = mClient.execute(request, responseHandler);
            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, "GetUrlsTask ClientProtocolException", e);
                BBKNotify.notify("Not able to contact server, check connection");
            } catch (IOException e) {
                Log.e(LOG_TAG, "GetUrlsTask IOException ", e);
                BBKNotify.notify("Not able to contact server");
            } finally {
                // The client is closed and cleared here so the check in onPostExecute does not
                // close it a second time.
                if (mClient != null) {
                    mClient.close();
                    mClient = null;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<DownloadItem> result) {
            if (mClient != null) {
                mClient.close();
            }

            String error = null;
            if (null != result) {
                AppInfoBase appInfo = MoonApp.getAppInfo();
                ArrayList<DownloadItem> filtered = new ArrayList<>();
                for (DownloadItem item : result) {
                    Boolean found = false;
                    // The item named videos/<appid> becomes longVideo; it reaches the download
                    // list only if its destination also matches a topic pattern below.
                    if (item.name.equals(String.format("videos/%s", appInfo.appid))) {
                        longVideo = item;
                    }
                    if (!found) {
                        // see if this item is used in one of the topic maps
                        for (String topic : appInfo.topics) {
                            for (int i = 0; i < appInfo.num_buttons; i++) {
                                if (item.destination.equals(String.format("videos/%s/%s_%d.mp4",
                                        appInfo.appid, AppInfoBase.fromTopic(topic), i + 1))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                    if (found) {
                        filtered.add(item);
                    } else {
                        Log.i(LOG_TAG, "video not in topics " + item.destination);
                    }
                }
                // Filtered items are merged into mDownloads; items from earlier lists that are
                // absent here stay known.
                downloadList(filtered);
            } else {
                error = "Unable to get video list to download";
            }
            if (null != onCompleted) {
                onCompleted.onCompleted(error);
            }
        }
    }
}
