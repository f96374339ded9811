/*
 * Runs a full-screen quiz: every topic gets a tappable tile in a grid, and topics are asked one at
 * a time from a stack filled from appInfo.randomTopics(). nextTopic pops the next topic, loads its
 * two spoken questions and plays one of them at random. Tapping the matching tile flips it to a
 * star, plays "correct" and asks the next question a second later, while a wrong tile shakes and
 * plays "wrong". Once the stack is empty, current_topic stays null and "finished" plays.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.ScalableLayout;
import com.syvevex.bbkextra.utils.AnimateShake;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKAudioManager;
import com.syvevex.bbkextra.utils.Flip3D;
import com.syvevex.bbkextra.utils.LargeBackground;
import com.syvevex.bbkextra.utils.MoonApp;

import java.util.Random;
import java.util.Stack;

/**
 * Full-screen tile game: asks for a topic and the user taps the matching tile.
 */
public class BBKGamePage extends ActivityWHelper {
    private static final boolean AUTO_HIDE = true;

    /**
     * Delay used by {@link #mDelayHideTouchListener}.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final String LOG_TAG = "BBKGamePage";

    /**
     * Runs the delayed advance after a correct answer; onDestroy clears it so no advance fires
     * after the page is gone.
     */
    Handler handler;
    /**
     * Null after the last question, so no tile matches then, since equals(null) is false.
     */
    private String current_topic;
    /**
     * Popped from the top, so the last topic added by addAll is asked first.
     */
    private Stack<String> topics;
    private BBKAudioManager audioManager;
    private Random randomNum;

    /**
     * Touch listener that reschedules {@link #mHideRunnable} on interaction.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            return false;
        }
    };

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppInfoBase appInfo = MoonApp.getAppInfo();

        handler = new Handler();

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        audioManager = BBKAudioManager.getInstance();

        // Each failure to inflate the layout is reported with its kind and then rethrown, so
        // creation still fails.
        try {
            setContentView(R.layout.activity_bbkgame_page);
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

        topics = new Stack<String>();
        topics.addAll(appInfo.randomTopics());
        randomNum = new Random();

        final float scWidth;
        final float scHeight;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        {
            // Fixed design height of 1536 units; the width follows the screen's aspect ratio, as
            // on the flashcard page.
            scHeight = 1536;
            scWidth = (scHeight / size.y * size.x);
        }

        final ScalableLayout scalableView = (ScalableLayout) findViewById(R.id.scalableView);
        scalableView.setScaleWidth(scWidth);
        scalableView.setScaleHeight(scHeight);
        scalableView.getChildLayoutParams(background);

        final View goback = findViewById(R.id.backButton);
        final View questionButton = findViewById(R.id.questionButton);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BBKGamePage.this.finish();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Plays the current topic's "d" question, which nextTopic loads under this name.
                audioManager.play("questionD");
            }
        });

        final View.OnClickListener tileHandler = new View.OnClickListener() {
            public void onClick(View view) {
                String topic = (String) view.getTag(R.id.topic_key);

                Log.i(LOG_TAG, "current_topic " + current_topic + " " + topic);

                if (topic.equals(current_topic)) {
                    tileRotate((ImageView) view, R.drawable.star);

                    audioManager.play("correct");
                    // Any pending advance is cancelled before a new one is posted. Two correct
                    // taps within a second therefore still advance only once, one second after the
                    // latest tap.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextTopic();
                        }
                    }, 1000);
                } else {
                    AnimateShake anim = new AnimateShake(view);
                    anim.start();

                    audioManager.play("wrong");
                }
            }
        };

        int i = 0;
        for (String topic : appInfo.topics) {
            ImageButton button = new ImageButton(this);

            button.setTag(R.id.topic_key, topic);

            // Places tile i in row-major order with 55-unit horizontal and 41-unit vertical gaps.
            // With 4 columns and a tile width of 300, i = 5 lands in column 1, row 1, at x = 355 +
            // tile_grid_x and y = tile_height + 41 + tile_grid_y.
            float x = (i % appInfo.tile_columns) * (appInfo.tile_width + 55) + appInfo.tile_grid_x;
            float y = (i / appInfo.tile_columns) * (appInfo.tile_height + 41) + appInfo.tile_grid_y;

            button.setImageDrawable(appInfo.getBitmapForTopic(topic, "game"));

            if (appInfo.draw_tiles) {
            }

            button.setBackgroundColor(Color.TRANSPARENT);

            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setAdjustViewBounds(true);
            button.setPadding(0, 0, 0, 0);

            scalableView.addView(button, x, y, appInfo.tile_width, appInfo.tile_height);
            button.setOnClickListener(tileHandler);

            i += 1;
        }

        // Feedback sounds are loaded once from app resources and reused for every answer.
        audioManager.loadResource("correct", R.raw.correct);
        audioManager.loadResource("wrong", R.raw.wrong);
        audioManager.loadResource("finished", R.raw.finished);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        delayedHide(100);

        // The first question is asked here, after the layout and tiles exist.
        nextTopic();

        final ImageView background = (ImageView) findViewById(R.id.background);

        if (background != null) {
            BBKApp app = MoonApp.getInstance().getApp();

            if (app != null && app.appdef != null) {
                app.appdef.getLargeBitmap(BBKGamePage.this,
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

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Schedules mHideRunnable in [delayMillis] milliseconds, canceling any previously scheduled
     * call.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void nextTopic() {
        AppInfoBase appInfo = MoonApp.getAppInfo();

        current_topic = null;
        // An empty stack leaves current_topic null, which selects the finished sound below.
        if (!topics.empty()) {
            current_topic = topics.pop();
        }

        Log.i(LOG_TAG, "current_topic " + current_topic);

        if (current_topic == null) {
            audioManager.play("finished");
        } else {
            // Both question variants are loaded before one is chosen, so the question button can
            // replay "questionD" later.
            audioManager.load("questionD", appInfo.getAudioForTopic(current_topic, "d"));
            audioManager.load("questionE", appInfo.getAudioForTopic(current_topic, "e"));

            // nextFloat returns a value in [0, 1); values above 0.5 play the "d" question, all
            // others the "e" one, so each is picked about half the time.
            if (randomNum.nextFloat() > 0.5) {
                audioManager.play("questionD");
            } else {
                audioManager.play("questionE");
            }
        }
    }

    /**
     * Starts a Flip3D animation on the tile with the given image resource, used for a correct
     * answer with the star drawable.
     */
    void tileRotate(ImageView view, int imageRes) {
        Flip3D flip = new Flip3D(view, imageRes);
        flip.start();
    }
}
