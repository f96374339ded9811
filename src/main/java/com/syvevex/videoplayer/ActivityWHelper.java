package com.syvevex.videoplayer;

import android.app.Activity;

import com.syvevex.bbkextra.utils.MoonApp;

// base of every screen: keeps MoonApp's current activity, which alerts need
public class ActivityWHelper extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume and cleared before super.onPause, so MoonApp holds this screen
        // only while it is resumed.
        MoonApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        MoonApp.removeCurrentActivity(this);
        super.onPause();
    }
}
