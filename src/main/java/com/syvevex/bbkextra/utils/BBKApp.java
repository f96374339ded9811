/*
 * Holds one title's access and download state and saves it as apps/<appid>.json in the app's files
 * dir. The public constructors save at once. loadFromCache rebuilds titles through the JSON
 * constructor, which does not save. Each setter changes fields, saves, then calls
 * MoonApp.appChanged. appdef and the SKU are never saved: appdef comes from loadAppDef, and the
 * SKU is rebuilt from appid. Video lookups resolve paths under the assets path and return null for
 * absent files.
 */
package com.syvevex.bbkextra.utils;

import android.text.TextUtils;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

// one title: its access, its download state and, once its zip is loaded, its definition
public class BBKApp {
    private static final String LOG_TAG = "BBKApp";

    public String appid;
    public AppInfoBase appdef = null;     // null until the title's zip is loaded
    public String access_code = null;
    public String access_key = null;
    public boolean free_app = false;
    public boolean download = false;
    /**
     * Primary sort key of ComparatorByAppOrder.
     */
    public int app_order = 0;

    private final AppSKU sku;

    public BBKApp(String appid) {
        this(appid, null);
    }

    public BBKApp(String appid, String access_code) {
        this.appid = appid;
        this.access_code = access_code;
        sku = new AppSKU(appid);
        // Overwrites any saved file for this appid with the new object's values: no key, not free,
        // not downloaded, order 0.
        save();
    }

    private BBKApp(JSONObject jo) {
        appid = jo.optString("appid");
        // A null field is left out of the saved JSON, because JSONObject.put with a null value
        // removes the key, so has() is the null test on load.
        access_code = jo.has("access_code") ? jo.optString("access_code") : null;
        access_key = jo.has("access_key") ? jo.optString("access_key") : null;
        free_app = jo.optBoolean("free_app");
        download = jo.optBoolean("download");
        app_order = jo.optInt("app_order");
        sku = new AppSKU(appid);
    }

    // the saved titles live as apps/<appid>.json in the app's files dir
    private static File cacheDir() {
        return new File(MoonApp.getAppContext().getFilesDir(), "apps");
    }

    public static ArrayList<BBKApp> loadFromCache() {
        ArrayList<BBKApp> ret = new ArrayList<BBKApp>();
        // listFiles gives null when the folder does not exist yet, which gives an empty list.
        File[] files = cacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".json"))
                    continue;
                try {
                    JSONObject jo = new ParseJSON(new FileInputStream(f)).asJSONObject();
                    // Files that do not parse to an object with an appid are logged and skipped.
                    if (jo != null && jo.has("appid"))
                        ret.add(new BBKApp(jo));
                    else
                        Log.e(LOG_TAG, "could not read cached app " + f);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "could not read cached app " + f, e);
                }
            }
        }
        return ret;
    }

    void save() {
        File dir = cacheDir();
        if (!dir.exists())
            dir.mkdirs();
        FileOutputStream out = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("appid", appid);
            jo.put("access_code", access_code);
            jo.put("access_key", access_key);
            jo.put("free_app", free_app);
            jo.put("download", download);
            jo.put("app_order", app_order);
            // The file name comes from appid, so a second title with the same appid overwrites the
            // first.
            out = new FileOutputStream(new File(dir, appid + ".json"));
            out.write(jo.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            Log.e(LOG_TAG, "could not save app " + appid, e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not save app " + appid, e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (IOException e) { }
            }
        }
    }

    public SKU getSKU() {
        return sku;
    }

    // an access code (account or free title) or an access key (store purchase) is held
    public boolean isPurchased() {
        // Only null counts as not held, so an empty access code still counts as purchased.
        return access_code != null || access_key != null;
    }

    public void setAccessCode(String code) {
        // Keeps the current free flag.
        setAccessCode(code, free_app);
    }

    public void setAccessCode(String code, boolean free) {
        access_code = code;
        free_app = free;
        save();
        MoonApp.getInstance().appChanged(this);
    }

    // from a verified store purchase; an empty key (failed verification) is no key
    public void setPurchased(String key) {
        access_key = TextUtils.isEmpty(key) ? null : key;
        // Saved before appChanged, so the file already matches when others are told.
        save();
        MoonApp.getInstance().appChanged(this);
    }

    public void downloadApp() {
        download = true;
        save();
        MoonApp.getInstance().appChanged(this);
        // The flag is saved and observers told before the worker is asked to download.
        MoonApp.getInstance().getMoonWorker().downloadApp(this);
    }

    // removes the downloaded content from the device; the title stays in the library
    public void removeApp() {
        String assets = MoonApp.getInstance().getAssetsPath();
        // Deletes the asset folder, the per-topic video folder and the long video in turn.
        MoonApp.recursiveDelete(new File(assets, appid + "_Assets"));
        MoonApp.recursiveDelete(new File(assets, "videos/" + appid));
        MoonApp.recursiveDelete(new File(assets, "videos/" + appid + ".mp4"));
        // Dropping appdef means the definition must be loaded again with loadAppDef before its
        // assets can be read.
        appdef = null;
        download = false;
        save();
        MoonApp.getInstance().appChanged(this);
    }

    public void loadAppDef(JSONObject jo, ZipResourceFile zip) {
        // Replaces any earlier definition.
        appdef = new AppInfoBase(jo, zip);
    }

    private String existingPath(String name) {
        File f = new File(MoonApp.getInstance().getAssetsPath(), name);
        // Null when the file is absent, which checkVideo relies on.
        return f.exists() ? f.getAbsolutePath() : null;
    }

    public String getLongVideo() {
        return existingPath(String.format("videos/%s.mp4", appid));
    }

    public String loadVideo(String topic, int n) {
        // appid "abc", topic "Red Apple" and n 2 give "videos/abc/red_apple_2.mp4".
        return existingPath(String.format("videos/%s/%s_%d.mp4", appid, AppInfoBase.fromTopic(topic), n));
    }

    public boolean checkVideo(String topic, int n) {
        return loadVideo(topic, n) != null;
    }

    // the title's one SKU: the same id on every store
    public static class AppSKU implements SKU {
        private final String id;

        AppSKU(String id) {
            this.id = id;
        }

        @Override
        public String getAmazon() {
            return id;
        }

        @Override
        public String getGoogle() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class ComparatorByAppOrder implements Comparator<BBKApp> {
        @Override
        public int compare(BBKApp a, BBKApp b) {
            // Integer.compare gives no overflow, unlike subtraction; equal orders fall back to
            // appid, so "a" sorts before "b".
            int c = Integer.compare(a.app_order, b.app_order);
            return c != 0 ? c : a.appid.compareTo(b.appid);
        }
    }
}
