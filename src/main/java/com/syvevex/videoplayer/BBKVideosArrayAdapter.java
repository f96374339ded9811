/*
 * Fills a list of BBKApp entries with rows that show each app's icon and a state badge. Icons come
 * from a cache of 320 x 320 PNGs in the icons folder under the app cache directory. On a cache
 * miss, a background thread decodes the asset icon, scales it, writes the cache and posts the
 * drawable back to the row on the UI thread. The constructor empties that cache, so each new
 * adapter rebuilds an icon the first time its row is shown. The badge and progress bar follow each
 * entry's appdef, download and purchase state, and isEnabled makes rows unclickable while they
 * download.
 */
package com.syvevex.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.MoonApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class BBKVideosArrayAdapter extends ArrayAdapter<BBKApp> {
    private final String LOG_TAG="BBKVideosArrayAdapter";
    private final Activity activity;
    private final List<BBKApp> values;


    public BBKVideosArrayAdapter(Activity activity, List<BBKApp> values) {
        super(activity, R.layout.video_list_layout, values);
        this.activity = activity;
        this.values = values;

        File cache_dir = new File(MoonApp.getInstance().getCacheDir(), "icons");
        // Deleting the icons folder here makes this adapter load fresh icons from the assets.
        MoonApp.recursiveDelete(cache_dir);
    }
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used. The background thread
        // below therefore writes only into views owned by this row.
        final View rowView = inflater.inflate(R.layout.video_list_layout, parent, false);
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        final TextView textView   = (TextView) rowView.findViewById(R.id.textView);
        ImageView stateView       = (ImageView) rowView.findViewById(R.id.stateView);
        ProgressBar pb            = (ProgressBar) rowView.findViewById(R.id.progressBar);
        final BBKApp appvalue     = values.get(position);

        File cachefile  = cacheFilename(String.format("icons/%s_icon.png", appvalue.appid));
        Drawable cachebitmap = null;
        // A cache decode that runs out of memory leaves cachebitmap null, so the code falls
        // through to the background load.
        if(cachefile.exists()) {
            try {
                cachebitmap = BitmapDrawable.createFromPath(cachefile.toString());
            } catch (OutOfMemoryError e) {
            }

        }

        if(cachebitmap != null) {
            Log.d(LOG_TAG, "using cachefile " + cachefile.toString());
            // When an icon is present, the appid text is hidden. On a cache miss, the text shows
            // until the background load finishes.
            textView.setVisibility(View.GONE);
            imageView.setImageDrawable(cachebitmap);
        } else {
            textView.setText(appvalue.appid);
            // Load, scale and cache the icon in the background
            new Thread(new Runnable() {
                public void run() {
                    MoonApp app = MoonApp.getInstance();
                    String filename = String.format("icons/%s_icon.png", appvalue.appid);

                    String fullpath = app.getAssetsPath();
                    File f = new File(fullpath, filename);

                    BitmapDrawable bitmap = null;

                    if(f.exists()) {
                        try {
                            Bitmap bitmap_raw = BitmapFactory.decodeFile(f.toString());
                            if (bitmap_raw != null) {
                                // Both sides are forced to 320 px, so non-square icons are
                                // stretched.
                                Bitmap scaled = Bitmap.createScaledBitmap(
                                    bitmap_raw, 320, 320, true
                                );
                                File cachefile = cacheFilename(filename);
                                // The scaled bitmap is written to the cache before it is shown, so
                                // the next getView for this app finds it there.
                                cacheBitmap(cachefile, scaled);
                                Resources res = MoonApp.getInstance().getResources();
                                bitmap = new BitmapDrawable(res, scaled);
                            }
                        } catch (OutOfMemoryError e) {
                        }
                    } else {
                        Log.i(LOG_TAG, String.format("getview icon not found %s", f.toString()));
                    }

                    final BitmapDrawable bitmapf = bitmap;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This block runs on the UI thread because views may only be changed
                            // there. A missing or undecodable icon keeps the appid text visible.
                            if (bitmapf != null) {
                                textView.setVisibility(View.GONE);
                                imageView.setImageDrawable(bitmapf);
                            } else {
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }).start();
        }

        // There are three states. An app with appdef set shows no badge when purchased and the buy
        // badge when not. An app that is downloading shows only the progress bar. Any other app
        // shows the sync badge when purchased and the buy badge when not.
        if(appvalue.appdef != null) {
            if (appvalue.isPurchased()) {
                stateView.setVisibility(View.GONE);
            } else {
                stateView.setImageDrawable(activity.getResources().getDrawable(R.drawable.buy));
                stateView.setVisibility(View.VISIBLE);
            }
            pb.setVisibility(View.GONE);
        } else if(appvalue.download) {
            pb.setVisibility(View.VISIBLE);
            stateView.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.GONE);
            if (appvalue.isPurchased()) {
                stateView.setImageDrawable(activity.getResources().getDrawable(R.drawable.sync));
                stateView.setVisibility(View.VISIBLE);
            } else {
                stateView.setImageDrawable(activity.getResources().getDrawable(R.drawable.buy));
                stateView.setVisibility(View.VISIBLE);
            }
        }
        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        BBKApp appvalue = values.get(position);
        // Only a download in progress without an appdef disables the row. For example, appdef null
        // with download true gives false, and every other combination gives true.
        if(appvalue.appdef != null || appvalue.download == false) {
            return true;
        }
        return false;
    }

    /**
     * Maps a relative name such as "icons/abc_icon.png" to that path under the cache directory,
     * creating the parent folders if they are missing.
     */
    File cacheFilename(String name) {
        MoonApp app = MoonApp.getInstance();
        File cache_fn = new File(app.getCacheDir(), name);
        if (!cache_fn.getParentFile().exists()) {
            cache_fn.getParentFile().mkdirs();
        }
        return cache_fn;
    }


    void cacheBitmap(File fn, Bitmap bitmap) {
        Log.d(LOG_TAG, "Caching bitmap " + fn.toString());
        // written aside and renamed, so getView never reads a half-written cache file
        File tmp = new File(fn.getPath() + "." + Thread.currentThread().getId());
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(tmp);
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                written = false;
                e.printStackTrace();
            }
        }
        // The temporary file is renamed into place only when compress reported success and the
        // stream closed cleanly. Otherwise the partial file is deleted.
        if (written) {
            tmp.renameTo(fn);
        } else {
            tmp.delete();
        }
    }

}
