/*
 * Flips a tile in two 250 ms halves: it turns from 0 to 90 degrees to edge-on, and the first
 * half's end listener swaps in imageRes and turns the tile from -90 back to 0, 500 ms in all. The
 * image changes only while the tile is edge-on.
 */
package com.syvevex.bbkextra.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.widget.ImageView;

// the game's right-tile flip: turns the tile edge-on, swaps in imageRes, turns it back
public class Flip3D {
    private static final long HALF_DURATION = 250;

    private final ImageView view;
    private final int imageRes;

    public Flip3D(ImageView view, int imageRes) {
        this.view = view;
        this.imageRes = imageRes;
    }

    public void start() {
        ObjectAnimator firstHalf = ObjectAnimator.ofFloat(view, "rotationY", 0, 90);
        firstHalf.setDuration(HALF_DURATION);
        firstHalf.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setImageResource(imageRes);
                // Starting the second half at -90 rather than 90 keeps the turn going the same
                // way.
                ObjectAnimator secondHalf = ObjectAnimator.ofFloat(view, "rotationY", -90, 0);
                secondHalf.setDuration(HALF_DURATION);
                secondHalf.start();
            }
        });
        firstHalf.start();
    }
}
