package com.syvevex.videoplayer;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: plays the host's launcher. Robolectric creates MainApp from the manifest, the launcher
// activity BBKVideoLibrary is launched, the main looper runs for a while, and the screen is printed.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Host.backend();
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        // Runs for the "seconds" property, 5 by default; the predicate is never true, so the full
        // time runs.
        Host.run(Double.parseDouble(System.getProperty("seconds", "5")), () -> false);
        System.out.println("Library (Purchased):\n" + Host.shown(library));
        // Copied to an array before printing each dialog's text.
        for (Object d : ShadowDialog.getShownDialogs().toArray()) {
            System.out.println("Dialog: " + Host.dialogText((Dialog) d));
        }
        System.out.println("Toast: " + Host.lastToast());
    }
}
