/*
 * Loads large images for activity backgrounds, scales them down to fit the screen height, and
 * caches the results in static maps keyed by resource id or by name. The first call of either
 * loader records the display size and resources from its activity, which all later scaling uses.
 * On a cache hit the callback runs at once on the calling thread; on a miss the bitmap is decoded
 * on a new thread and the callback is posted to the activity's main looper.
 */
package com.syvevex.bbkextra.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;

import java.io.InputStream;
import java.util.HashMap;

/**
 * LargeBackground holds routines to display large
 * images as an activity background
 * Performs scaling and operates in a thread
 *
 */
public class LargeBackground {
    /**
     * Screen size in pixels from the first activity seen; only its height drives scaling.
     */
    private static Point size;
    private static Resources resources;
    /**
     * Only successful results are stored in either cache, so a failed decode is tried again on the
     * next call.
     */
    private static SparseArray<BitmapDrawable> drawables = new SparseArray<BitmapDrawable>();
    private static HashMap<String,BitmapDrawable> drawablesByName = new HashMap<String, BitmapDrawable>();

    public interface OnSet {
        public void onSet(BitmapDrawable result);
    }

    // the image scaled down to the screen's height if it is taller, null if there is none
    private static BitmapDrawable fitToScreen(Bitmap largeIcon) {
        if (largeIcon == null) {
            return null;
        }
        Bitmap bmap;
        // Images no taller than the screen are used unchanged; nothing is ever scaled up.
        if (size.y >= largeIcon.getHeight()) {
            bmap = largeIcon;
        } else {
            // Width keeps the aspect ratio: a 3000x4000 image on a 1920-pixel-high screen becomes
            // 3000*1920/4000 = 1440 wide.
            int newWidth = largeIcon.getWidth() * size.y / largeIcon.getHeight();
            bmap = Bitmap.createScaledBitmap(largeIcon, newWidth, size.y, true);
        }
        return new BitmapDrawable(resources, bmap);
    }

    /**
     * Drops cached drawables so later calls decode again; the recorded screen size and resources
     * are kept.
     */
    public static void clearAll() {
        drawables.clear();
        drawablesByName.clear();
    }

    public static void fromFilename(final Activity act, final InputStream istr, final String name, final OnSet listener) {
        // Size is recorded only on the first call, so later changes in display size aren't picked
        // up.
        if (size == null) {
            Display display = act.getWindowManager().getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            resources = act.getResources();
        }
        // The cache is keyed by name, not by the stream, so a second call with the same name never
        // reads its stream.
        if (drawablesByName.containsKey(name)) {
            // already done
            if (listener != null) {
                listener.onSet(drawablesByName.get(name));
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = null;
                    try {
                        // The stream is read on the worker thread after this method has returned,
                        // so the caller must keep it open until then.
                        drawable = fitToScreen(BitmapFactory.decodeStream(istr));
                    }
                    catch (OutOfMemoryError e) {
                        // not enough memory to do this
                    }
                    finally {
                        if (drawable != null) {
                            drawablesByName.put(name, drawable);
                        }
                    }
                    if (listener!= null) {
                        final BitmapDrawable fdrawable = drawable;
                        // Posting to the main looper lets the listener update views, which must
                        // happen on the main thread.
                        final Handler mainHandler = new Handler(act.getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSet(fdrawable);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public static void fromResource(final Activity act, final int resid, final OnSet listener) {
        if (size == null) {
            Display display = act.getWindowManager().getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            resources = act.getResources();
        }
        // indexOfKey returns -1 when the id isn't cached.
        if (drawables.indexOfKey(resid) != -1) {
            // already done
            if (listener != null) {
                listener.onSet(drawables.get(resid));
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = null;
                    try {
                        drawable = fitToScreen(BitmapFactory.decodeResource(resources, resid));
                    }
                    catch (OutOfMemoryError e) {
                        // not enough memory to do this
                    }
                    finally {
                        if (drawable != null) {
                            drawables.put(resid, drawable);
                        }
                    }
                    if (listener!= null) {
                        final BitmapDrawable fdrawable = drawable;
                        Handler mainHandler = new Handler(act.getMainLooper());

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSet(fdrawable);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
