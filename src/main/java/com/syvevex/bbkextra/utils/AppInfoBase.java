/*
 * Holds one title's definition from its parsed JSON, along with the zip that holds the title's
 * images and sounds. Fields are read with opt methods, so a missing key gives an empty string, 0,
 * false or, for the float fields, NaN. Topic asset paths are built from fromTopic and read from
 * the zip. Large images are handed to LargeBackground with appid/name as their name.
 */
package com.syvevex.bbkextra.utils;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// a loaded title: app_info.json and the images and sounds of its zip
public class AppInfoBase {
    private static final String LOG_TAG = "AppInfoBase";

    public String appid;
    public String access_key;
    public ArrayList<String> topics;
    public int num_buttons;
    public int tile_columns;
    public float tile_width;
    public float tile_height;
    public float tile_grid_x;
    public float tile_grid_y;
    public boolean draw_tiles;
    public boolean has_mirror;
    public int pre_purchase_num_topics;

    private ZipResourceFile zip;

    public AppInfoBase(JSONObject jo, ZipResourceFile zip) {
        this.zip = zip;
        appid = jo.optString("appid");
        // Missing key gives null, not the empty string optString would return.
        access_key = jo.has("access_key") ? jo.optString("access_key") : null;
        topics = new ArrayList<String>();
        // A missing or non-array topics entry leaves the list empty.
        JSONArray ta = jo.optJSONArray("topics");
        if (ta != null) {
            for (int i = 0; i < ta.length(); i++)
                topics.add(ta.optString(i));
        }
        num_buttons = jo.optInt("num_buttons");
        tile_columns = jo.optInt("tile_columns");
        // optDouble gives NaN for a missing key, and NaN survives the cast to float.
        tile_width = (float) jo.optDouble("tile_width");
        tile_height = (float) jo.optDouble("tile_height");
        tile_grid_x = (float) jo.optDouble("tile_grid_x");
        tile_grid_y = (float) jo.optDouble("tile_grid_y");
        draw_tiles = jo.optBoolean("draw_tiles");
        has_mirror = jo.optBoolean("has_mirror");
        pre_purchase_num_topics = jo.optInt("pre_purchase_num_topics");
    }

    // a topic's file-name form: "Red Apple" -> "red_apple"
    public static String fromTopic(String topic) {
        // Locale.US keeps lowercasing the same on every device. Each run of other characters
        // becomes one underscore: "Ice-Cream 2!" gives "ice_cream_2_".
        return topic.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
    }

    // kind is tile, large, scroll or game
    public BitmapDrawable getBitmapForTopic(String topic, String kind) {
        // Topic "Red Apple" with kind "tile" reads "topics/red_apple_tile.png".
        return getBitmap(String.format("topics/%s_%s.png", fromTopic(topic), kind));
    }

    public BitmapDrawable getBitmap(String name) {
        BitmapDrawable ret = null;
        InputStream istr = null;
        try {
            istr = zip.getInputStream(name);
            // A null stream is treated as an absent entry; the method then returns null.
            if (istr == null) {
                Log.e(LOG_TAG, "missing image " + name);
            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                // decodeStream gives null for data it cannot decode, so null covers missing,
                // unreadable and undecodable images alike.
                if (bitmap != null)
                    ret = new BitmapDrawable(MoonApp.getAppContext().getResources(), bitmap);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read image " + name, e);
        } finally {
            if (istr != null) {
                try { istr.close(); } catch (IOException e) { }
            }
        }
        return ret;
    }

    // letter is a, b, c (flashcard) or d, e (game question)
    public AssetFileDescriptor getAudioForTopic(String topic, String letter) {
        // Topic "Red Apple" with letter "a" reads "audio/red_apple_a.wav".
        return zip.getAssetFileDescriptor(String.format("audio/%s_%s.wav", fromTopic(topic), letter));
    }

    public void getLargeBitmap(Activity activity, String name, LargeBackground.OnSet listener) {
        InputStream istr = null;
        try {
            istr = zip.getInputStream(name);
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not read image " + name, e);
        }
        if (istr == null) {
            Log.e(LOG_TAG, "missing image " + name);
            // The listener is still called, with null, so the caller is not left waiting.
            if (listener != null)
                listener.onSet(null);
            return;
        }
        // The open stream and the listener pass to LargeBackground; appid is prefixed to the name
        // so that images with the same name in different titles get different names.
        LargeBackground.fromFilename(activity, istr, appid + "/" + name, listener);
    }

    // the topics in random order, for the game's questions
    public ArrayList<String> randomTopics() {
        // Shuffles a copy, so topics keeps its order.
        ArrayList<String> ret = new ArrayList<String>(topics);
        Collections.shuffle(ret);
        return ret;
    }
}
