package com.syvevex.bbkextra.utils;

import android.animation.ObjectAnimator;
import android.view.View;

// the game's wrong-tile shake: a short side to side movement
public class AnimateShake {
    private final View view;

    public AnimateShake(View view) {
        this.view = view;
    }

    public void start() {
        // Offsets are in pixels from the resting place. They shrink and end at 0, over 500 ms in
        // total.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX",
                0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        anim.setDuration(500);
        anim.start();
    }
}
