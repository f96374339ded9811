/*
 * Drives the library activity and checks what its grid lists, what the app knows of the catalogue,
 * the synced and purchased filters, the help dialog, and how observers are registered and removed.
 * The backend's state is reset before each test so that an account grant from one test does not
 * carry into the next. Each activity is built through Robolectric, and Host.run advances the main
 * looper and completes downloads until the expected listing appears.
 */
package com.syvevex.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKDownloadManager;
import com.syvevex.bbkextra.utils.MoonApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Observable;

// The library screen as the host starts it, against the backend stand-in
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @BeforeClass
    public static void server() {
        Host.backend();
    }

    @Before
    public void reset() {
        // Clears any account grants made by an earlier test.
        Host.backend().reset();
    }

    @Test
    public void startKnowsTheCatalogAndListsTheUsableTitles() {
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        File icons = new File(MoonApp.getInstance().getAssetsPath(), "icons");
        // At first only bbk_colors is listed. bbk_animals is in the catalogue and its icon
        // arrives, but it stays off the grid.
        assertTrue(Host.run(30, () -> new File(icons, "bbk_colors_icon.png").isFile()
                && new File(icons, "bbk_animals_icon.png").isFile()
                && Host.shown(library).equals("bbk_colors: not synced\n")));

        StringBuilder known = new StringBuilder();
        for (BBKApp app : MoonApp.getInstance().getAppsInOrder()) {
            known.append(app.appid).append(' ').append(app.app_order).append(' ').append(app.access_code).append('\n');
        }
        // Both titles come in catalogue order. bbk_animals has no access code, and only with one
        // does a title show without a login.
        assertEquals("bbk_colors 1 FREE-COLORS-7Q2\nbbk_animals 2 null\n", known.toString());
    }

    @Test
    public void filtersAndHelp() {
        Host.backend().grant("parent@example.com", "bbk_animals");
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        // Logs in with the account that holds the bbk_animals grant, after which both titles are
        // listed.
        MoonApp.getInstance().checkWithLogin(library, "parent@example.com", "bumblebee1");
        assertTrue(Host.run(30, () -> Host.shown(library).equals("bbk_colors: not synced\nbbk_animals: not synced\n")));

        // sync the free title: press its icon, confirm
        Host.sync(library, "bbk_colors");
        assertTrue(Host.run(60, () -> Host.shown(library).startsWith("bbk_colors: synced\n")));

        library.findViewById(R.id.syncedFilterBtn).performClick();
        // The synced filter keeps only synced titles, while the purchased filter lists every
        // usable title, synced or not.
        assertEquals("bbk_colors: synced\n", Host.shown(library));
        library.findViewById(R.id.purchasedFilterBtn).performClick();
        assertEquals("bbk_colors: synced\nbbk_animals: not synced\n", Host.shown(library));

        library.findViewById(R.id.infoBtn).performClick();
        assertTrue(Host.lastDialogText(), Host.lastDialogText().startsWith(
                "Access your library by logging in, then select videos from your library to sync to your device."));
    }

    // a library closed (on rotation or back) no longer observes the titles and downloads
    @Test
    public void closedLibraryStopsObserving() {
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        assertTrue(Host.run(30, () -> Host.shown(library).equals("bbk_colors: not synced\n")));
        MoonApp moon = MoonApp.getInstance();
        BBKDownloadManager dm = MoonApp.getBBKDownloadManager();
        Observable[] all = {moon.getAppIDsChangedObservable(), moon.getAppsChangedObservable(),
                dm.getProgressObservable(), dm.getDownloadCompleteObservable()};
        // Observer counts with the first library open. A second library that is built and then
        // destroyed must leave each count as it was, so it removed every observer it added.
        int[] before = Arrays.stream(all).mapToInt(Observable::countObservers).toArray();
        Robolectric.buildActivity(BBKVideoLibrary.class).setup().destroy();
        assertArrayEquals(before, Arrays.stream(all).mapToInt(Observable::countObservers).toArray());
    }
}
