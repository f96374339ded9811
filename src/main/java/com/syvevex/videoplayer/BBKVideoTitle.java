/*
 * Runs a full-screen title page for the current video app: it sizes a ScalableLayout to a fixed
 * virtual height of 1536 units, lays out one image tile per topic from the app info in a grid, and
 * wires buttons that play the long video or open the flashcard, game and info pages. A background
 * thread reads the download manager every 200 ms into a progress bar until it reports 100.
 * Playback position is saved in onPause and restored in onResume. An inventory listener, added in
 * onCreate and removed in onDestroy, dims or brightens the full-video button as purchases change.
 */
package com.syvevex.videoplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.ScalableLayout;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.OnInventoryListener;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKDownloadManager;
import com.syvevex.bbkextra.utils.BBKNotify;
import com.syvevex.bbkextra.utils.BBKVideoPlayer;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

import java.util.ArrayList;

public class BBKVideoTitle extends ActivityWHelper {

    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    private static final String LOG_TAG = "BBKVideoTitle";
    /**
     * Last percentage read from the download manager. Only the polling thread writes it, and that
     * thread stops once the value reaches 100.
     */
    private int mProgressStatus = 0;

    /**
     * Polling thread started near the end of onCreate. onDestroy interrupts it, which ends it at
     * its sleep.
     */
    private Thread progressThread;
    private VideoView videoView;
    private BBKVideoPlayer videoPlayer;
    private ImageButton fullVideoButton;
    private ArrayList<ImageButton> tiles;
    /**
     * Playback position in milliseconds, saved by onPause when the video was playing, or -1 when
     * there is nothing to resume.
     */
    private int stopPosition = -1;

    /**
     * Converts the default display's pixel size to dp by dividing by the density and shows the
     * result as a notification. For example, 1920 x 1080 px at density 2.0 gives 960 x 540 dp.
     */
    private void showDP() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        BBKNotify.notify("screen %f x %f dp %f", dpWidth, dpHeight, density);
    }

    private void getMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem and threshold are in bytes, and dividing by 1048576 (1024 x 1024) gives whole
        // megabytes, truncated. For example, 1,610,612,736 bytes logs as 1536MB.
        long availableMegs = mi.availMem / 1048576L;
        Log.e(LOG_TAG, String.format("memory is %dMB %dMB", availableMegs,
                mi.threshold / 1048576L));
    }
 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getMemory();
        doCheck();
        BBKDownloadManager.getInstance();

        AppInfoBase appInfo = MoonApp.getAppInfo();

        // Window features must be requested before setContentView below. Android throws if a
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each failure is reported through MoonApp.notify and then rethrown. Inflation errors
        // therefore still abort onCreate instead of leaving a page with no views.
        try {
            setContentView(R.layout.activity_bbkvideo_title);
        } catch (OutOfMemoryError e) {
            MoonApp.notify("out of memory could not load view");
            throw e;
        } catch (RuntimeException e) {
            MoonApp.notify("runtime error could not load view");
            throw e;
        } catch (Throwable e) {
            MoonApp.notify("unknown error could not load view" + e.toString());
            throw e;
        }

        final ImageView background = (ImageView) findViewById(R.id.background);
        videoView = (VideoView) findViewById(R.id.videoView);
        // videoPlayer wraps the layout's VideoView and receives the overlay set next. Every play
        // and stop on this page goes through it.
        videoPlayer = new BBKVideoPlayer(videoView, this);

        final ImageView video_overlay = (ImageView) findViewById(R.id.video_overlay);
        videoPlayer.setOverlay(video_overlay);


        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Fixed virtual height; width follows the screen's aspect ratio
        float dstHeight = 1536;
        // For a 1920 x 1080 screen this is 1536 / 1080 x 1920, about 2730.7 virtual units, so the
        // virtual canvas keeps the screen's proportions.
        float dstWidth = (dstHeight/size.y) * size.x;



        ScalableLayout scalableView = (ScalableLayout) findViewById(R.id.scalableView);
        scalableView.setScaleWidth(dstWidth);
        scalableView.setScaleHeight(dstHeight);

        scalableView.getChildLayoutParams(background);

        fullVideoButton   = (ImageButton) findViewById(R.id.fullVideoButton);
        final View flashcardButton = findViewById(R.id.flashcardButton);
        final View gameButton = findViewById(R.id.gameButton);
        final View infoButton = findViewById(R.id.infoButton);
        final View backButton = findViewById(R.id.backButton);
        // Must run after fullVideoButton is assigned above, because it sets that button's alpha.
        updateVideoButtons();

        fullVideoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                MoonApp app = MoonApp.getInstance();
                BBKApp bbk = app.getApp();
                // Plays only when the current app reports a long video filename. A null filename
                // makes the click do nothing.
                String filename = bbk.getLongVideo();
                if(filename != null) {
                    videoPlayer.play(filename);
                }
            }
        });

        flashcardButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(BBKVideoTitle.this, BBKFlashcardPage.class);
                startActivity(myIntent);
            }
        });

        gameButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(BBKVideoTitle.this, BBKGamePage.class);
                startActivity(myIntent);
            }
        });

        infoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(BBKVideoTitle.this, BBKInfoPage.class);
                startActivity(myIntent);
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // One handler is shared by all topic tiles. It reads the topic string stored under
        // R.id.topic_key and passes it to the flashcard page as the "topic" extra, whereas
        // flashcardButton starts that page without it.
        View.OnClickListener tileHandler = new View.OnClickListener() {
            public void onClick(View view) {
                String topic = (String) view.getTag(R.id.topic_key);
                Intent myIntent = new Intent(BBKVideoTitle.this, BBKFlashcardPage.class);
                myIntent.putExtra("topic", topic);
                startActivity(myIntent);
            }
        };

        int topic_index = 0;
        tiles = new ArrayList<ImageButton>();
        // With no app info, no tiles are built and tiles stays empty.
        if (appInfo != null) {
            for (String topic : appInfo.topics) {
                ImageButton b = new ImageButton(this);
                b.setTag(R.id.topic_key, topic);
                b.setTag(R.id.topic_index, topic_index);
                // Tiles fill each row left to right, with a 55-unit horizontal gap and a 41-unit
                // vertical gap in the scaled coordinate space. For example, with 3 columns,
                // tile_width 200 and tile_grid_x 100, topic 4 sits in column 4 % 3 = 1, at x = 1 x
                // 255 + 100 = 355.
                float tx = ((topic_index % appInfo.tile_columns) * (appInfo.tile_width + 55) + appInfo.tile_grid_x ) ;
                float ty = ((topic_index / appInfo.tile_columns) * (appInfo.tile_height + 41) + appInfo.tile_grid_y);
                BitmapDrawable  img = appInfo.getBitmapForTopic(topic, "tile");
                b.setImageDrawable(img);
                tiles.add(b);

                // When draw_tiles is set, each tile gets a white backing; otherwise only the image
                // shows.
                if(appInfo.draw_tiles) {
                    b.setBackgroundColor(Color.WHITE);
                } else {
                    b.setBackgroundColor(Color.TRANSPARENT);
                }
                b.setScaleType(ImageView.ScaleType.FIT_CENTER);
                b.setAdjustViewBounds(true);
                b.setPadding(0,0,0,0);

                // Position and size are in the ScalableLayout's virtual units set above, not in
                // pixels.
                scalableView.addView(b, tx, ty, appInfo.tile_width, appInfo.tile_height);

                b.setOnClickListener(tileHandler);
                topic_index++;
            }

        }

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

        progressThread = new Thread(new Runnable() {
            public void run() {
                BBKDownloadManager dm = BBKDownloadManager.getInstance();
                mProgressStatus = 0;

                // Polls every 200 ms until the manager reports 100 or more. An interrupt during
                // the sleep ends the thread early.
                while(mProgressStatus < 100) {
                    mProgressStatus = dm.getProgress();
                    progressBar.setProgress(mProgressStatus);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        progressThread.start();

        videoView.setOnClickListener( new OnClickListener() {
             public void onClick(View v) {
                 // Tapping the video area stops playback.
                 videoPlayer.stop();
             }
        });

        // The listener is added only when a billing helper exists. onDestroy removes this same
        // field instance.
        BillingServiceHelper shelper = MoonApp.getBillingServiceHelper();
        if(shelper != null) {
            shelper.addOnInventoryListener(onInventoryChanged);
        }

    }

    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };

    private void displayResult(final String result) {
        BBKNotify.notify(result);
    }

    private void displayDialog(final boolean showRetry) {

    }

    private void doCheck() {
        return;
    }

    // Loads the large background image into the background view
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final ImageView background = (ImageView) findViewById(R.id.background);
        if(background != null) {
            final MoonApp moon = MoonApp.getInstance();
            BBKApp bbk         = moon.getApp();
            if(bbk != null && bbk.appdef != null) {
                // The bitmap arrives through the OnSet callback. A null result leaves whatever
                // drawable the layout already gave the view.
                bbk.appdef.getLargeBitmap(this, "backgrounds/AndroidVideoTitlePageLandscape.png", new LargeBackground.OnSet() {
                    @Override
                    public void onSet(BitmapDrawable bg) {
                        if(bg != null) {
                            background.setImageDrawable(bg);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a positive saved position is restored, and it is cleared right away so a later
        // resume without a fresh save does not seek again. start() then runs whether or not a
        // position was restored.
        if(stopPosition > 0) {
            videoView.seekTo(stopPosition);
            stopPosition = -1;
        }
        videoView.start();


        MoonApp.getBillingServiceHelper();

        final View baseView       = findViewById(R.id.baseView);

        ViewTreeObserver vto      = baseView.getViewTreeObserver();
        if (vto.isAlive()) {
            // The listener removes itself on the first layout pass, so each registration fires at
            // most once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    baseView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }});
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "---------------------------onPause");
        // Saves the position only while the video is actually playing. Otherwise -1 keeps onResume
        // from seeking.
        if(videoView.isPlaying()) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        } else {
            stopPosition = -1;
        }
    }
 
    @Override
    protected void onStart() {
        super.onStart();
    }
 
    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "---------------------------onStop");
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Interrupting the poller ends it at its next sleep, so it stops updating the progress bar
        // once the page is destroyed.
        progressThread.interrupt();
        BillingServiceHelper shelper = MoonApp.getBillingServiceHelper();
        if(shelper != null) {
            shelper.removeOnInventoryListener(onInventoryChanged);
        }
        super.onDestroy();
    }

    /**
     * Shows the full-video button at 30% opacity until the current app is purchased, then at full
     * opacity. With no current app, the alpha is left unchanged. It runs from onCreate and on
     * every inventory change.
     */
    public void updateVideoButtons() {
        MoonApp app     = MoonApp.getInstance();
        BBKApp bbk      = app.getApp();
        if(bbk != null) {
            float alpha     = 0.3f;
            if(bbk.isPurchased()) {
                alpha	= 1.0f;
            }
            fullVideoButton.setAlpha(alpha);
        }
    }

    /**
     * Each method returns early once the activity is finishing and otherwise reports the license
     * result through displayResult using a string resource. applicationError also formats the
     * error code into its message.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback { 
        public void allow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            displayResult(getString(R.string.allow));
        }
 
        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            displayResult(getString(R.string.dont_allow));
            // 291 is the "retry" policy reason
            displayDialog(policyReason == 291);

        }
 
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            String result = String.format(getString(R.string.application_error), errorCode);
            displayResult(result);
        }
    }

    /**
     * Created with the activity instance, so it is already non-null when onCreate registers it.
     */
    private OnInventoryListener onInventoryChanged  = new OnInventoryListener() {
        @Override
        public void onInventoryChanged() {
            updateVideoButtons();

        }
    };

}
