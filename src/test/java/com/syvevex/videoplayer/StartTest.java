/*
 * Checks the startup the host performs. Robolectric creates MainApp from the manifest,
 * MoonApp.getInstance returns it, and the package's launch intent names BBKVideoLibrary. Launched
 * with that intent, the library becomes the current activity, starts with the purchased filter
 * checked and a grid for the titles, and once the startup downloads finish it lists only the free
 * colours title.
 */
package com.syvevex.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.RadioButton;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.MoonApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() {
        Host.backend();
    }

    @Test
    public void hostCreatesMainAppAndLaunchesTheLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApp);
        assertSame(app, MoonApp.getInstance());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BBKVideoLibrary.class.getName(), launch.getComponent().getClassName());
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class, launch).setup().get();
        assertSame(library, MoonApp.getCurrentActivity());
        assertTrue(((RadioButton) library.findViewById(R.id.purchasedFilterBtn)).isChecked());
        assertTrue(library.findViewById(R.id.collectionView) instanceof GridView);

        // Waits up to 30 simulated seconds for the catalogue and icons.
        assertTrue(Host.run(30, () -> Host.shown(library).equals("bbk_colors: not synced\n")));
    }
}
