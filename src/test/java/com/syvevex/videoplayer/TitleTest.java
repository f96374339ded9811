/*
 * Handles titles the way a user would: the files a sync writes, the startup splash, removal by
 * long press, and a synced title's tile, flashcard, game, info and video screens. Before each
 * test, Robolectric's media player treats every source as 200 ms long and records each player it
 * creates. Sources opened from a file descriptor are named after their file, so playing() can list
 * sounds by name. Animations advance only as Host.run moves the clock, which lets tests wait for a
 * sound to end or a tile to move. Most tests sync the first title, open its screen from the
 * library and follow its buttons.
 */
package com.syvevex.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.utils.AppInfoBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKAudioManager;
import com.syvevex.bbkextra.utils.BBKMirror;
import com.syvevex.bbkextra.utils.BBKVideoPlayer;
import com.syvevex.bbkextra.utils.MoonApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Titles as a user handles them: sync from the library, splash, remove, and a synced title's screens.
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    /**
     * The players created in the current test; cleared in start and read by playing().
     */
    static final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Maps a data source to its file name. It is filled when a sound is opened from a descriptor
     * and is never cleared, so names from earlier tests stay in it.
     */
    static final Map<DataSource, String> sounds = new HashMap<>();

    BBKVideoLibrary library;
    GridView grid;
    String assets;

    @BeforeClass
    public static void server() {
        Host.backend();
    }

    @Before
    public void start() throws Exception {
        // the host plays any sound; a sound read from a file descriptor is known by its file's name
        players.clear();
        ShadowChoreographer.setPaused(true); // animations move only with the clock that Host.run advances
        // Every source lasts 200 ms and prepares at once, so a sound ends after 200 ms of looper
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // The descriptor's integer is a private field of FileDescriptor, so it is read through
        // reflection.
        Field fdField = FileDescriptor.class.getDeclaredField("fd");
        fdField.setAccessible(true);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // On Linux, /proc/self/fd/N is a symbolic link to the open file, and its last path
                // element becomes the source's name.
                String name = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fdField.getInt(fd))).getFileName().toString();
                sounds.put(DataSource.toDataSource(name), name);
                return name;
            } catch (Exception e) {
                // Where the link can't be read, the descriptor's text is used instead, and sounds
                // gets no entry for it.
                return fd.toString();
            }
        });
        library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        grid = library.findViewById(R.id.collectionView);
        assets = MoonApp.getInstance().getAssetsPath();
        // The free title has to be listed before any test starts.
        assertTrue(Host.run(30, () -> Host.shown(library).equals("bbk_colors: not synced\n")));
    }

    // the alert with this title that is showing
    static AlertDialog alert(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    BBKApp sync() {
        // Always the first grid cell, which is bbk_colors at this point.
        BBKApp app = (BBKApp) grid.getItemAtPosition(0);
        Host.sync(library, app.appid);
        // appdef becomes set once the title's files are downloaded and loaded, which is given up
        // to 60 simulated seconds.
        assertTrue(Host.run(60, () -> app.appdef != null));
        return app;
    }

    // a synced title's screen, opened from the library (MainApp.showApp)
    BBKVideoTitle openTitle() {
        // The click passes the adapter's view for cell 0, as a real tap would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent intent = shadowOf(library).getNextStartedActivity();
        // The title screen learns which title to show from the "video" extra.
        assertEquals("bbk_colors", intent.getStringExtra("video"));
        return Robolectric.buildActivity(BBKVideoTitle.class, intent).setup().get();
    }

    // the screen that the button of `from` starts
    static <T extends Activity> T follow(Activity from, View button, Class<T> screen) {
        button.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // the views added to a screen's ScalableLayout with the tag key
    static List<View> tagged(Activity screen, int key) {
        ViewGroup layout = screen.findViewById(R.id.scalableView);
        List<View> ret = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // A child counts when it has any tag under the key, whatever its value.
            if (layout.getChildAt(i).getTag(key) != null) {
                ret.add(layout.getChildAt(i));
            }
        }
        return ret;
    }

    static View tile(Activity screen, String topic) {
        for (View v : tagged(screen, R.id.topic_key)) {
            if (topic.equals(v.getTag(R.id.topic_key))) {
                return v;
            }
        }
        return null;
    }

    static SplashView splashShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof SplashView && d.isShowing()) {
                return (SplashView) d;
            }
        }
        return null;
    }

    static String videoPath(Activity screen) {
        // The path last given to the screen's VideoView.
        return shadowOf((VideoView) screen.findViewById(R.id.videoView)).getVideoPath();
    }

    // the sounds playing now: a topic sound by its file name, a raw resource by its name
    static String playing() {
        // 20 ms of looper time first lets posted start and completion work run before the player
        // states are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        List<String> ret = new ArrayList<>();
        for (MediaPlayer mp : players) {
            ShadowMediaPlayer shadow = shadowOf(mp);
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                // A player opened from a raw resource is named by its resource entry, and any
                // other player by the file name recorded in sounds.
                ret.add(shadow.getSourceResId() != 0
                        ? MoonApp.getAppContext().getResources().getResourceEntryName(shadow.getSourceResId())
                        : sounds.get(shadow.getDataSource()));
            }
        }
        // The names are joined with commas in the order the players were created, and the result
        // is empty when nothing plays.
        return String.join(",", ret);
    }

    static void quiet() {
        // Waits up to 3 seconds for every sound to end, so the next check sees only what the next
        // action starts.
        assertTrue(Host.run(3, () -> playing().isEmpty()));
    }

    static void touch(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up events 20 ms apart at height 300. Equal fromX and toX make a tap, and
        // different values make a horizontal swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void syncDownloadsAndLoadsTheTitle() {
        BBKApp app = sync();
        assertEquals(Arrays.asList("Red Apple", "Blue Sky", "Green Leaf"), app.appdef.topics);
        for (String name : new String[] {"bbk_colors_Assets/bbk_colors_Assets.zip", "videos/bbk_colors/red_apple_1.mp4",
                "videos/bbk_colors/green_leaf_2.mp4", "videos/bbk_colors.mp4"}) {
            // The asset zip, two topic clips and the full video must each exist and be non-empty.
            assertTrue(name, new File(assets, name).length() > 0);
        }
        assertTrue(Host.run(5, () -> Host.shown(library).equals("bbk_colors: synced\n")));
    }

    @Test
    public void iconAndSplashArriveAndTheSplashShowsOnce() {
        File splash = new File(assets, "splashContent/splash0.png");
        assertTrue(Host.run(30, () -> splash.exists() && new File(assets, "icons/bbk_colors_icon.png").exists()));
        View cell = grid.getAdapter().getView(0, null, grid);
        // The cell's text label is hidden once its icon is present.
        assertTrue(Host.run(10, () -> cell.findViewById(R.id.textView).getVisibility() == View.GONE));

        // The splash file was not there when this library was built, so no splash was shown.
        assertNull(splashShown()); // it was not there at this start
        // A second start of the library finds the splash file and shows it.
        Robolectric.buildActivity(BBKVideoLibrary.class).setup();
        SplashView view = splashShown();
        assertEquals(View.VISIBLE, view.imageView.getVisibility());
        // A tap on the close view dismisses the splash and deletes its file, so the next start
        // shows nothing.
        touch(view.close, 10, 10);
        assertFalse(view.isShowing());
        assertFalse(splash.exists());

        Robolectric.buildActivity(BBKVideoLibrary.class).setup();
        assertNull(splashShown());
    }

    @Test
    public void longPressRemovesASyncedTitle() {
        BBKApp app = sync();
        // The long press calls the listener directly with no view, and the remove alert appears
        // for a synced title.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        alert("Remove from device").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.run(5, () -> app.appdef == null));
        // Removal deletes the unpacked asset folder, the title's clip folder and its full video.
        assertFalse(new File(assets, "bbk_colors_Assets").exists());
        assertFalse(new File(assets, "videos/bbk_colors").exists());
        assertFalse(new File(assets, "videos/bbk_colors.mp4").exists());
        assertEquals("bbk_colors: not synced\n", Host.shown(library));
    }

    @Test
    public void syncedTitleShowsTilesAndPlaysTheFullVideo() {
        BBKApp app = sync();
        BBKVideoTitle title = openTitle();
        List<Object> topics = new ArrayList<>();
        for (View v : tagged(title, R.id.topic_key)) {
            topics.add(v.getTag(R.id.topic_key));
        }
        // There is one tile per topic, in the order the title's definition gives.
        assertEquals(app.appdef.topics, topics);
        View full = title.findViewById(R.id.fullVideoButton);
        // The button is fully opaque while the title has an access code.
        assertEquals(1.0f, full.getAlpha(), 0);
        full.performClick();
        assertEquals(new File(assets, "videos/bbk_colors.mp4").getPath(), videoPath(title));
        title.findViewById(R.id.backButton).performClick();
        assertTrue(title.isFinishing());

        String code = app.access_code;
        app.setAccessCode(null); // the access lapses
        ActivityController<BBKVideoTitle> lapsed = Robolectric.buildActivity(BBKVideoTitle.class).setup();
        full = lapsed.get().findViewById(R.id.fullVideoButton);
        // A screen built while access has lapsed dims the full-video button to 0.3.
        assertEquals(0.3f, full.getAlpha(), 0);
        // once closed, the screen is no longer told of purchases
        lapsed.pause().stop().destroy();
        app.setAccessCode(code);
        // A purchase update with null triggers the notification, and the alpha staying at 0.3
        // shows the destroyed screen did not react.
        MoonApp.getBillingServiceHelper().onPurchasesUpdated(null);
        assertEquals(0.3f, full.getAlpha(), 0);
    }

    @Test
    public void flashcardsPlayAndChangeTopics() {
        BBKApp app = sync();
        BBKVideoTitle title = openTitle();
        BBKFlashcardPage page = follow(title, tile(title, "Blue Sky"), BBKFlashcardPage.class);
        TextView name = page.findViewById(R.id.topicText);
        assertEquals("Blue Sky", name.getText().toString());
        // Opening the page plays the topic's "a" sound.
        assertTrue(Host.run(2, () -> playing().equals("blue_sky_a.wav")));
        quiet();
        // Tapping the topic name replays the "a" sound, tapping the picture plays "b", and tapping
        // the speaker plays "c".
        name.performClick();
        assertEquals("blue_sky_a.wav", playing());
        View image = page.findViewById(R.id.largeImageButton);
        quiet();
        touch(image, 500, 500);
        assertEquals("blue_sky_b.wav", playing());
        quiet();
        page.findViewById(R.id.speakerButton).performClick();
        assertEquals("blue_sky_c.wav", playing());

        // A swipe from x 900 to 100 moves to the next topic: Blue Sky goes to Green Leaf, then
        // wraps from Green Leaf to Red Apple. The reverse swipe goes back to Green Leaf.
        touch(image, 900, 100);
        assertEquals("Green Leaf", name.getText().toString());
        touch(image, 900, 100);
        assertEquals("Red Apple", name.getText().toString());
        touch(image, 100, 900);
        assertEquals("Green Leaf", name.getText().toString());
        ListView list = page.findViewById(R.id.listView);
        // Choosing list row 1 jumps to Blue Sky, the topic at that index.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Blue Sky", name.getText().toString());

        List<View> buttons = tagged(page, R.id.button_key);
        // Each topic has two clip buttons, and the second plays the topic's second clip.
        assertEquals(2, buttons.size());
        buttons.get(1).performClick();
        assertEquals(new File(assets, "videos/bbk_colors/blue_sky_2.mp4").getPath(), videoPath(page));
        // The mirror button stays hidden while no front camera is reported.
        assertEquals(View.GONE, page.findViewById(R.id.mirrorButton).getVisibility());
        app.setAccessCode(null); // the access lapses
        buttons.get(0).performClick();
        // With access lapsed, a clip button shows the access alert instead of playing.
        assertNotNull(alert("Access Video Content"));

        // A camera feature and one front-facing camera make the mirror available on the next page.
        shadowOf(page.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        title.findViewById(R.id.flashcardButton).performClick();
        ActivityController<BBKFlashcardPage> c = Robolectric.buildActivity(BBKFlashcardPage.class,
                shadowOf(title).getNextStartedActivity()).setup();
        page = c.get();
        // Opened from the title's flashcard button, the page starts at the first topic.
        assertEquals("Red Apple", ((TextView) page.findViewById(R.id.topicText)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.mirrorButton).getVisibility());
        // left and come back to, the page shows the mirror in place of the old one
        c.pause().stop().restart().start().resume();
        page.findViewById(R.id.mirrorButton).performClick();
        // After a stop and restart, pressing the mirror button must leave exactly one mirror in
        // the base view, and that mirror must be shown.
        List<String> mirrors = new ArrayList<>();
        ViewGroup base = page.findViewById(R.id.baseView);
        for (int i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i) instanceof BBKMirror) {
                mirrors.add(base.getChildAt(i).getVisibility() == View.VISIBLE ? "shown" : "hidden");
            }
        }
        assertEquals(Arrays.asList("shown"), mirrors);
    }

    @Test
    public void gameAsksEachTopicOnceAndFinishes() {
        BBKApp app = sync();
        BBKVideoTitle title = openTitle();
        BBKGamePage game = follow(title, title.findViewById(R.id.gameButton), BBKGamePage.class);
        List<String> asked = new ArrayList<>();
        // Three rounds, one per topic, and no topic may be asked twice.
        for (int round = 0; round < 3; round++) {
            String[] question = new String[1];
            // The one-element array lets the lambda pass back the topic it found.
            assertTrue(Host.run(3, () -> (question[0] = question(app)) != null));
            assertFalse(asked.contains(question[0]));
            asked.add(question[0]);
            quiet();
            // The wrong tile is the topic after the asked one, wrapping with modulo 3: if the
            // third topic is asked, the first is pressed.
            View wrong = tile(game, app.appdef.topics.get((app.appdef.topics.indexOf(question[0]) + 1) % 3));
            wrong.performClick();
            assertEquals("wrong", playing());
            // A wrong tile shifts sideways, so its translationX leaves zero within a second.
            assertTrue(Host.run(1, () -> wrong.getTranslationX() != 0));
            quiet();
            ImageView right = (ImageView) tile(game, question[0]);
            right.performClick();
            assertEquals("correct", playing());
            // A right answer turns the tile into a star.
            assertTrue(Host.run(2, () -> shadowOf(right.getDrawable()).getCreatedFromResId() == R.drawable.star));
        }
        // The finished sound plays after the third right answer.
        assertTrue(Host.run(3, () -> playing().equals("finished")));
    }

    // the topic that the game asks for now (its sound d or e plays)
    static String question(BBKApp app) {
        String now = playing();
        for (String topic : app.appdef.topics) {
            // fromTopic gives the prefix of a topic's sound files, and the question is either its
            // "d" or its "e" sound.
            String f = AppInfoBase.fromTopic(topic);
            if (now.equals(f + "_d.wav") || now.equals(f + "_e.wav")) {
                return topic;
            }
        }
        // Returns null while no question sound plays, so Host.run keeps waiting.
        return null;
    }

    @Test
    public void infoPageLoadsTheTitlesInfoAndFallsBackOffline() {
        sync();
        BBKVideoTitle title = openTitle();
        BBKInfoPage info = follow(title, title.findViewById(R.id.infoButton), BBKInfoPage.class);
        WebView web = info.findViewById(R.id.webview);
        String url = "https://media.example/videos/info/bbk_colors/?embed";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP, after which the page falls back to the
        // bundled HTML asset.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals("file:///android_asset/infopage.html", shadowOf(web).getLastLoadedUrl());
        info.findViewById(R.id.backButton).performClick();
        assertTrue(info.isFinishing());
    }

    // each sound calls its own completion listener; an asset video goes to the view's player, ready or
    // not yet; a mirror without a camera lets its surface be created
    @Test
    public void soundsAssetVideoAndMirrorWithoutCamera() throws Exception {
        BBKAudioManager audio = new BBKAudioManager();
        audio.loadResource("correct", R.raw.correct);
        audio.loadResource("wrong", R.raw.wrong);
        int[] done = {0};
        // Only the first call passes a completion listener. After both sounds end the count is 1,
        // so the second sound did not call the first one's listener.
        audio.play("correct", mp -> done[0]++);
        audio.play("wrong");
        quiet();
        assertEquals(1, done[0]);

        VideoView view = new VideoView(library);
        BBKVideoPlayer video = new BBKVideoPlayer(view, library);
        File clip = File.createTempFile("clip", ".mp4");
        MediaPlayer ready = new MediaPlayer();
        // With EMULATE, a call made in the wrong state reports an error as a device would instead
        // of throwing.
        shadowOf(ready).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);    // as a device's player
        ready.setDataSource(clip.getPath());
        ready.prepare();
        // The first playAsset comes before the view's player is ready. The prepared callback then
        // hands over the prepared player, and the second playAsset goes straight to it.
        video.playAsset(new AssetFileDescriptor(ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0));
        shadowOf(view).getOnPreparedListener().onPrepared(ready);
        video.playAsset(new AssetFileDescriptor(ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0));
        // Through the descriptor transform, the ready player's source resolves to the clip's file
        // name.
        assertEquals(clip.getName(), sounds.get(shadowOf(ready).getDataSource()));

        BBKMirror mirror = new BBKMirror(library);
        // With no camera set up in this test, creating the surface leaves the mirror invalid
        // instead of failing.
        mirror.surfaceCreated(mirror.getHolder());
        assertFalse(mirror.valid());
    }
}
