/*
 * Turns touches on a view into gesture callbacks: onTouch records the view and feeds each event to
 * a GestureDetector, whose listener calls onClick on a single tap and onSwipeRight or onSwipeLeft
 * on a fast, mostly horizontal fling. The callbacks do nothing unless overridden.
 */
package com.syvevex.videoplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// touch listener that turns horizontal flings into onSwipeLeft/onSwipeRight and taps into onClick
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels; the velocity limit below is in pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private View view;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft(View v) {
    }

    public void onSwipeRight(View v) {
    }

    public boolean onClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Recorded because the detector's callbacks receive only events, not the view.
        view = v;
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return onClick(view);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null)
                return false;
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Example: dx 150, dy -40 and velocityX 500 pass every check and call onSwipeRight,
            // while dx -80 is under the threshold and nothing is called.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (dx > 0)
                    onSwipeRight(view);
                else
                    onSwipeLeft(view);
                return true;
            }
            return false;
        }
    }
}
