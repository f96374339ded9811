/*
 * Runs a full-screen page that shows one topic at a time from the app's topic list: its large
 * image, three sounds, and a column of numbered video buttons with download indicators. All topic
 * changes go through setTopic, whether from the intent extra, a list tap, or a swipe left or
 * right. setTopic stops playback, reloads the image and sounds, refreshes the indicators and
 * schedules soundA half a second later. topic_index tracks the topic's position so next and prev
 * can wrap around. A background thread polls the download manager and posts progress to the UI
 * through mHandler. Lifecycle methods stop media on pause, release the player, mirror and image on
 * stop, and rebuild them on resume.
 */
package com.syvevex.videoplayer;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.ScalableLayout;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.OnInventoryListener;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKAudioManager;
import com.syvevex.bbkextra.utils.BBKDownloadManager;
import com.syvevex.bbkextra.utils.BBKMirror;
import com.syvevex.bbkextra.utils.BBKVideoPlayer;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full-screen flashcard page: shows the large image of a topic, plays its
 * sounds and videos, and lets the user swipe between topics.
 */
public class BBKFlashcardPage extends ActivityWHelper {
    private static final boolean AUTO_HIDE = true;

    /**
     * Delay used by {@link #mDelayHideTouchListener}.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final String LOG_TAG = "BBKFlashcardPage";

    /**
     * Shared audio singleton; setTopic registers the current topic's clips under the names soundA,
     * soundB and soundC, and back, pause and stop clear them.
     */
    private BBKAudioManager audioManager;
    /**
     * Parallel to videoButtons: the bar at index i belongs to the button tagged i + 1.
     */
    private ArrayList<ProgressBar> progressBars;

    private ArrayList<ImageButton> videoButtons;
    private ImageButton largeImageButton;
    private String topic;
    /**
     * Position of topic within appInfo.topics; next and prev move it with wraparound before
     * calling setTopic.
     */
    private int topic_index;
    private TextView topicText;
    private BBKMirror mirror;
    BillingServiceHelper helper;
    WeakReference<BBKApp> app_ref;

    private BBKVideoPlayer videoPlayer;
    private VideoView videoView;

    /**
     * Created on the main thread so the progress thread can post UI updates through it; onDestroy
     * sets it to null.
     */
    private Handler mHandler = new Handler();

    private Thread progressThread;
    /**
     * Written by the progress thread and read later by the runnables it posts, so each runnable
     * shows the value current when it runs, not when it was posted.
     */
    private int mProgressStatus = 0;

    /**
     * Touch listener that reschedules {@link #mHideRunnable} on interaction.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            // Returning false leaves the touch unconsumed, so the view's own click and touch
            // handling still run.
            return false;
        }
    };

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Posted by playTopic 500 ms after each topic change, so the first sound of the new topic
     * plays once the page has switched.
     */
    Runnable delayPlayTopic = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "delayPlayTopic");
            audioManager.play("soundA");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app_ref = new WeakReference<BBKApp>(MoonApp.getInstance().getApp());
        final AppInfoBase appInfo = app_ref.get().appdef;

        assert appInfo != null;

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        audioManager = BBKAudioManager.getInstance();

        // Each failure to inflate the layout is reported with its kind and then rethrown, so
        // activity creation still fails as it would without the tracking.
        try {
            setContentView(R.layout.activity_bbkflashcard_page);
        } catch (OutOfMemoryError e) {
            MoonApp.getInstance().track_action("error", "BBKFlashcardPage",
                    "out of memory could not load view");
            throw e;
        } catch (RuntimeException e) {
            MoonApp.getInstance().track_action("error", "BBKFlashcardPage",
                    "runtime error could not load view");
            throw e;
        } catch (Throwable e) {
            MoonApp.getInstance().track_action("error", "BBKFlashcardPage",
                    "unknown error could not load view" + e.toString());
            throw e;
        }

        final ImageView background = (ImageView) findViewById(R.id.background);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoPlayer = new BBKVideoPlayer(videoView, this);

        final float scWidth;
        final float scHeight;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        {
            // The layout uses a fixed design height of 1536 units, and the width follows the
            // screen's aspect ratio: a 1920x1080 screen gives 1536 / 1080 * 1920 ≈ 2730.7 units.
            scHeight = 1536;
            scWidth = (scHeight / size.y * size.x);
        }

        final ScalableLayout scalableView = (ScalableLayout) findViewById(R.id.scalableView);
        scalableView.setScaleWidth(scWidth);
        scalableView.setScaleHeight(scHeight);
        scalableView
                .getChildLayoutParams(background);

        final View goback = findViewById(R.id.backButton);
        final RelativeLayout baseView = (RelativeLayout) findViewById(R.id.baseView);

        final View mirrorButton = findViewById(R.id.mirrorButton);
        final View speakerButton = findViewById(R.id.speakerButton);

        largeImageButton = (ImageButton) findViewById(R.id.largeImageButton);

        // The mirror view is created hidden and stretched over baseView; mirrorButton later shows
        // it.
        mirror = new BBKMirror(this);

        mirror.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseView.addView(mirror, layoutParams);

        topicText = (TextView) findViewById(R.id.topicText);

        // Purchased apps play the tapped button's video by its 1-based tag; otherwise the purchase
        // dialog opens instead.
        final View.OnClickListener buttonHandler = new View.OnClickListener() {
            public void onClick(View view) {
                MoonApp mp = MoonApp.getInstance();
                BBKApp bbkapp = mp.getApp();

                if (bbkapp.isPurchased()) {
                    Integer button = (Integer) view.getTag(R.id.button_key);
                    playButton(button);
                } else {
                    MoonApp.getInstance().purchaseDialog(BBKFlashcardPage.this);
                }
            }
        };

        videoButtons = new ArrayList<ImageButton>();
        progressBars = new ArrayList<ProgressBar>();

        // Lays out a column at design x 1796, starting at y 256 with a pitch of 242. Each 40x40
        // bar sits at the centre of its 200x200 button: for i = 2 the button is at y 740 and the
        // bar at x 1876, y 820.
        for (int i = 0; i < appInfo.num_buttons; i++) {
            ImageButton button = new ImageButton(this);
            ProgressBar progressBar = new ProgressBar(this);

            // The tag is 1-based to match the video numbering used by checkVideo and loadVideo and
            // the Button_N.png image names.
            button.setTag(R.id.button_key, Integer.valueOf(i + 1));
            button.setOnClickListener(buttonHandler);

            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setAdjustViewBounds(true);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(0, 0, 0, 0);
            button.setImageDrawable(appInfo.getBitmap(String.format("Button_%d.png", i + 1)));

            scalableView.addView(button, 1796, 256 + i * 242, 200, 200);

            scalableView.addView(progressBar, 1876, 256 + i * 242 + 80, 40, 40);

            videoButtons.add(button);
            progressBars.add(progressBar);
        }

        final List<String> availTopics = appInfo.topics;

        //
        // Read intent extras
        //
        Bundle extras = getIntent().getExtras();
        // An intent topic is used only if it is in the list; its position is stored first so that
        // swiping continues from it.
        if (extras != null) {
            String initial_topic = extras.getString("topic");

            if (initial_topic != null) {
                if (appInfo.topics.contains(initial_topic)) {
                    topic_index = appInfo.topics.indexOf(initial_topic);
                    setTopic(initial_topic);
                }
            }
        }

        // Falls back to the first topic when no usable extra was given; appInfo.topics must not be
        // empty, since get(0) would throw.
        if (topic == null) {
            topic_index = 0;
            setTopic(appInfo.topics.get(topic_index));
        }

        updateVideoButtons();

        // show the mirror button only when mirrors are available
        if (appInfo.has_mirror) {
            // The mirror button is shown only when the app definition enables mirrors and the
            // mirror itself reports valid; otherwise its visibility is left as is.
            if (mirror.valid()) {
                mirrorButton.setVisibility(View.VISIBLE);
            }
        }

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioManager.clearAll();
                BBKFlashcardPage.this.finish();
            }
        });

        mirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mirror.show();
            }
        });

        topicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioManager.play("soundA");
            }
        });

        // On the large image, a swipe left moves to the next topic, a swipe right to the previous
        // one, and a tap plays the topic's second sound.
        largeImageButton.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft(View v) {
                next();
            }

            @Override
            public void onSwipeRight(View v) {
                prev();
            }

            @Override
            public boolean onClick(View v) {
                Log.i(LOG_TAG, "play soundB");
                audioManager.play("soundB");
                return true;
            }
        });

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioManager.play("soundC");
            }
        });

        final ListView listview = (ListView) findViewById(R.id.listView);

        BBKTopicsArrayAdapter adapter = new BBKTopicsArrayAdapter(this, availTopics);

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String tpc = (String) parent.getItemAtPosition(position);
                // The index is updated before setTopic so that later swipes continue from the
                // topic picked in the list.
                setTopicIndex(tpc);
                setTopic(tpc);
            }
        });

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Polls the download progress every 200 ms and adds 1 to it. A reported 100 thus becomes
        // 101, which updates the bar once more and ends the loop, after which the bar is hidden.
        // An interrupt during the sleep, as onDestroy sends, returns at once without hiding
        // anything.
        progressThread = new Thread(new Runnable() {
            public void run() {
                BBKDownloadManager dm = BBKDownloadManager.getInstance();

                mProgressStatus = 0;
                while (mProgressStatus <= 100) {
                    mProgressStatus = dm.getProgress();

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }

                    mProgressStatus = mProgressStatus + 1;

                    // Update the progress bar
                    Handler handler = mHandler;
                    // Reads mHandler into a local first, because onDestroy may null the field on
                    // the main thread while this loop runs.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(mProgressStatus);
                            }
                        });
                    }
                }

                // Hide the progress bar once the download is complete
                Handler handler = mHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        progressThread.start();

        helper = MoonApp.getBillingServiceHelper();
    }

    /**
     * Refreshes the download indicators whenever the purchase inventory reports a change.
     */
    private OnInventoryListener onInventoryChanged = new OnInventoryListener() {
        public void onInventoryChanged() {
            updateVideoButtons();
        }
    };

    /**
     * For each progress bar, asks checkVideo whether video number index + 1 of the current topic
     * is present. It hides the bar when it is and shows it, logging the expected name from
     * loadVideo, when it is not.
     */
    public void updateVideoButtons() {
        AppInfoBase appInfo = MoonApp.getAppInfo();

        Log.w(LOG_TAG,
                String.format("updateVideoButtons %d %d", topic_index,
                        appInfo.pre_purchase_num_topics));

        MoonApp mp = MoonApp.getInstance();
        BBKApp app = mp.getApp();

        int button_idx = 0;

        for (ImageButton button : videoButtons) {
            if (app.checkVideo(topic, button_idx + 1)) {
            }

            button_idx++;
        }

        button_idx = 0;

        for (ProgressBar progressBar : progressBars) {
            if (app.checkVideo(topic, button_idx + 1)) {
                progressBar.setVisibility(View.GONE);
            } else {
                Log.e(LOG_TAG, "missing video " + app.loadVideo(topic, button_idx + 1));
                progressBar.setVisibility(View.VISIBLE);
            }

            button_idx++;
        }
    }

    /**
     * Maps the 1-based button number to the current topic's video name through loadVideo and hands
     * it to the player.
     */
    public void playButton(Integer button) {
        BBKApp app = MoonApp.getInstance().getApp();

        String name = app.loadVideo(topic, button);

        videoPlayer.play(name);
    }

    /**
     * Keeps topic_index in step with a topic chosen by name, so that next and prev move relative
     * to it.
     */
    public void setTopicIndex(String pTopic) {
        final AppInfoBase appInfo = MoonApp.getAppInfo();

        if (appInfo.topics.contains(pTopic)) {
            topic_index = appInfo.topics.indexOf(pTopic);
        } else {
            topic_index = 10;
        }
    }

    /**
     * Video and all sounds are stopped before the new clips are loaded, so nothing from the
     * previous topic keeps playing. The loads must come before playTopic, whose delayed task plays
     * soundA.
     */
    public void setTopic(String pTopic) {
        final AppInfoBase appInfo = MoonApp.getAppInfo();

        topic = pTopic;
        topicText.setText(topic);

        videoPlayer.stop();
        audioManager.stopAll();

        BitmapDrawable img = appInfo.getBitmapForTopic(topic, "large");

        largeImageButton.setImageDrawable(img);

        audioManager.load("soundA", appInfo.getAudioForTopic(topic, "a"));
        audioManager.load("soundB", appInfo.getAudioForTopic(topic, "b"));
        audioManager.load("soundC", appInfo.getAudioForTopic(topic, "c"));

        updateVideoButtons();

        playTopic();
    }

    /**
     * The background image is fetched through a callback; a null drawable leaves the current image
     * in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        delayedHide(100);

        final ImageView background = (ImageView) findViewById(R.id.background);

        if (background != null) {
            BBKApp app = MoonApp.getInstance().getApp();

            if (app != null && app.appdef != null) {
                app.appdef.getLargeBitmap(BBKFlashcardPage.this,
                        "backgrounds/AndroidVideoTitlePageLandscape.png",
                        new LargeBackground.OnSet() {
                            @Override
                            public void onSet(BitmapDrawable draw) {
                                if (draw != null) {
                                    background.setImageDrawable(draw);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Schedules mHideRunnable in [delayMillis] milliseconds, canceling any previously scheduled
     * call.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Any pending delayPlayTopic is cancelled first, so a burst of swipes plays soundA only once,
     * 500 ms after the last change.
     */
    private void playTopic() {
        Log.i(LOG_TAG, "playTopic");
        mHideHandler.removeCallbacks(delayPlayTopic);
        mHideHandler.postDelayed(delayPlayTopic, 500);
    }

    public void onBackPressed() {
        videoPlayer.stop();
        audioManager.clearAll();

        super.onBackPressed();
    }

    /**
     * Playback is stopped and the loaded sounds cleared whenever the page leaves the foreground;
     * the mirror is paused with it.
     */
    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "---------------------------onPause");

        videoPlayer.stop();
        audioManager.clearAll();

        if (mirror != null) {
            mirror.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "---------------------------onResume");

        // After onStop the mirror is null, so a new hidden one is created and attached. Otherwise
        // the existing one is just resumed.
        if (mirror != null) {
            mirror.onResume();
        } else {
            mirror = new BBKMirror(BBKFlashcardPage.this);
            mirror.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.baseView)).addView(mirror, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        final AppInfoBase appInfo = MoonApp.getAppInfo();
        // Reloads the large image that onStop cleared.
        BitmapDrawable img = appInfo.getBitmapForTopic(topic, "large");

        largeImageButton.setImageDrawable(img);

        // onStop nulls the player, so it is rebuilt on the same VideoView here.
        if (videoPlayer == null) {
            videoPlayer = new BBKVideoPlayer(videoView, this);
        }

        super.onResume();
    }

    /**
     * Releases the player, the mirror and the large bitmap while the page is hidden; onResume
     * recreates them.
     */
    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "---------------------------onStop");

        videoPlayer.close();
        videoPlayer = null;

        audioManager.clearAll();

        ((RelativeLayout) findViewById(R.id.baseView)).removeView(mirror);
        mirror = null;

        largeImageButton.setImageDrawable(null);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.e(LOG_TAG, "---------------------------onDestroy");

        RelativeLayout baseView = (RelativeLayout) findViewById(R.id.baseView);

        baseView.removeView(mirror);

        ImageView background = (ImageView) findViewById(R.id.background);
        background.setImageDrawable(null);

        ScalableLayout scalableView = (ScalableLayout) findViewById(R.id.scalableView);

        for (ImageButton button : videoButtons) {
            button.setImageDrawable(null);
            scalableView.removeView(button);
        }

        ListView listview = (ListView) findViewById(R.id.listView);
        listview.setAdapter(null);

        videoButtons.clear();

        videoButtons = null;
        videoPlayer = null;
        videoView = null;
        mirror = null;
        helper = null;
        // Interrupting the progress thread breaks its sleep, so it returns.
        progressThread.interrupt();
        progressThread = null;
        audioManager = null;
        topic = null;
        topicText = null;
        mHandler = null;
        largeImageButton = null;
        mDelayHideTouchListener = null;
        // The pending delayPlayTopic is removed before the handler and runnable are nulled, so it
        // cannot fire after destroy.
        mHideHandler.removeCallbacks(delayPlayTopic);
        mHideHandler = null;
        onInventoryChanged = null;
        mHideRunnable = null;
        delayPlayTopic = null;

        super.onDestroy();
    }

    /**
     * Wraps forward: with 5 topics, index 4 becomes 5 % 5 = 0.
     */
    private void next() {
        Log.i(LOG_TAG, "next");

        topic_index += 1;
        topic_index %= MoonApp.getAppInfo().topics.size();
        setTopic(MoonApp.getAppInfo().topics.get(topic_index));
    }

    private void prev() {
        Log.i(LOG_TAG, "prev");

        // Wraps backward: with 5 topics, index 0 becomes -1, then -1 + 5 = 4.
        topic_index -= 1;

        if (topic_index < 0) {
            topic_index += MoonApp.getAppInfo().topics.size();
        }

        setTopic(MoonApp.getAppInfo().topics.get(topic_index));
    }

    /**
     * Logs when the garbage collector finalizes this activity; errors from the superclass are
     * logged, not propagated.
     */
    public void finalize() {
        Log.e(LOG_TAG, "finalize");

        try {
            super.finalize();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "error", e);
        }
    }
}
