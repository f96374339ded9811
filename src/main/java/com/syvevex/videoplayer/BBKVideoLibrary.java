/*
 * Shows the user's video titles in a grid, filtered by synced or purchased state. Taps route to
 * play, download or purchase, and long presses offer removal from the device. onCreate builds the
 * views, registers four observers on the download manager and the MoonApp singleton, fills the
 * list through refresh, and may show a splash from the assets folder. refresh copies MoonApp's
 * ordered apps into allApps, then updateFiltered rebuilds filteredApps, the same list object the
 * adapter holds. Observer callbacks can arrive off the main thread, so three of them move their
 * work to the UI thread. onDestroy removes the same observer instances that onCreate added.
 */
package com.syvevex.videoplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.syvevex.bbkextra.BBKLayoutBuilder;
import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.BBKDownloadManager;
import com.syvevex.bbkextra.utils.MoonApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BBKVideoLibrary extends ActivityWHelper {
    View baseView;
    GridView collectionView;
    Button loginBtn;
    Button infoBtn;
    ImageView headerView;

    RadioButton syncedFilterBtn;
    RadioButton purchasedFilterBtn;
    RadioButton notPurchasedFilterBtn;

    /**
     * The grid's filter modes. FilterNotPurchased is reached only through the default branch of
     * updateFiltered, and its button is hidden in onCreate.
     */
    enum FilterOption {
        FilterSynced,
        FilterPurchased,
        FilterNotPurchased
    }

    /**
     * The current filter, read on every updateFiltered call. onCreate sets it to FilterPurchased
     * before any view exists.
     */
    FilterOption filterOption;
    /**
     * A full copy of MoonApp's apps in MoonApp's order, replaced in place by refresh.
     */
    ArrayList<BBKApp> allApps;
    /**
     * The adapter is built over this exact list object, so it is cleared and refilled in place.
     * Assigning a new list would leave the grid showing the old one.
     */
    ArrayList<BBKApp> filteredApps;
    BBKVideosArrayAdapter adapter;

    SplashView splashView;

    /**
     * Observers are kept in fields so that onDestroy can pass the same instances to
     * deleteObserver. Observable matches observers with equals, which for these classes is
     * identity, so a fresh instance would not be removed.
     */
    Observer progressChanged = new ObserveProgressChanged();
    Observer downloadComplete = new ObserveDownloadComplete();
    Observer appidsChanged = new ObserveAppidsChanged();
    Observer appsChanged = new ObserveAppsChanged();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filterOption = FilterOption.FilterPurchased;

        allApps = new ArrayList<BBKApp>();
        filteredApps = new ArrayList<BBKApp>();

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.bbkvideo_library);

        baseView = findViewById(R.id.baseView);
        collectionView = (GridView) findViewById(R.id.collectionView);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        infoBtn = (Button) findViewById(R.id.infoBtn);
        headerView = (ImageView) findViewById(R.id.headerView);

        syncedFilterBtn = (RadioButton) findViewById(R.id.syncedFilterBtn);
        purchasedFilterBtn = (RadioButton) findViewById(R.id.purchasedFilterBtn);
        notPurchasedFilterBtn = (RadioButton) findViewById(R.id.notPurchasedFilterBtn);

        // On displays narrower than 400 pixels the header is hidden. arrangeView instead uses a
        // 433 threshold on baseView's width.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        if (width < 400)
            headerView.setVisibility(View.GONE);

        // The adapter reads filteredApps directly, so updateFiltered only needs to notify it.
        adapter = new BBKVideosArrayAdapter(this, filteredApps);
        collectionView.setAdapter(adapter);

        // Returning false leaves touches unconsumed, so the grid still scrolls and fires item
        // clicks.
        collectionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // A non-null appdef is what this screen treats as content present on the device, so only
        // those items get the remove dialog. Returning true consumes the long press, so no item
        // click follows it.
        collectionView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BBKApp app = (BBKApp) parent.getItemAtPosition(position);
                if (app.appdef!=null) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(BBKVideoLibrary.this);
                    bld.setTitle("Remove from device");
                    bld.setMessage("Do you wish to remove this content? You can resync later.");
                    bld.setNegativeButton("Cancel", null);
                    bld.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.removeApp();
                        }
                    });
                    AlertDialog dialog = bld.create();
                    dialog.show();
                } else {
                    MoonApp.alert("long click");
                }
                    return true;
            }
        });
        // Four outcomes for a tap. A purchased item with appdef opens via showApp. A purchased
        // item without appdef and with download false asks to download. A purchased item with
        // download true but no appdef does nothing. An unpurchased item asks to purchase.
        collectionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BBKApp app = (BBKApp) parent.getItemAtPosition(position);
                if (app.isPurchased()) {
                    if (app.appdef!=null) {
                        MoonApp.getInstance().showApp(BBKVideoLibrary.this, app);
                    } else if (!app.download) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(BBKVideoLibrary.this);
                        bld.setTitle("Download");
                        bld.setMessage("Do you wish to download this title? Please ensure you're connected to Wi-Fi. Downloading this title over a cellular connection can incur charges from your mobile carrier. Please confirm you wish to download using your current data connection.");
                        bld.setNegativeButton("Cancel", null);
                        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                app.downloadApp();
                            }
                        });
                        AlertDialog dialog = bld.create();
                        dialog.show();
                    }
                } else {
                    AlertDialog.Builder bld = new AlertDialog.Builder(BBKVideoLibrary.this);
                    bld.setTitle("purchase");
                    bld.setMessage("purchase content");
                    bld.setNegativeButton("Cancel", null);
                    bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The purchase step silently does nothing when there is no purchasing
                            // manager, and alerts instead of purchasing when the app has no SKU.
                            BBKPurchasingManagerBase mPurchasingManager = MoonApp.getPurchasingManager();
                            if (mPurchasingManager != null) {
                                if (app.getSKU() == null) {
                                    MoonApp.alert("No sku for app");
                                } else {
                                    mPurchasingManager.purchase(BBKVideoLibrary.this, app.getSKU());
                                }
                            }
                        }
                    });
                    AlertDialog dialog = bld.create();
                    dialog.show();
                }
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoonApp.getInstance().requestLogin(BBKVideoLibrary.this, null);
            }
        });

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoonApp.alert(
                        "Access your library by logging in, then select videos from your library to sync to your device.\n" +
                        "To play a video and its interactive content, press its icon.  (You can only play a video that’s been " +
                        "synced to your device). If you see an orange sync button in the lower right hand corner of the icon, " +
                        "that video is not currently synced to the device. Pressing an icon with a sync button syncs the video" +
                        " to your device. The green shopping cart button displayed on an icon allows you to purchase that video." +
                        "\n" +
                        "To free space, you can remove a synced video by pressing and holding its icon. This does NOT remove the " +
                        "video from your library, just from your device, you can resync it later. Since video files are usually " +
                        "large, you may want to limit the number of videos synced to your device at a time. " +
                        "Playing a video that is synced to your device doesn’t use an Internet connection. " +
                        "Syncing a video to your device DOES use an Internet connection and should be done over Wi-Fi if possible rather than over a cellular connection."
                );
            }
        });

        // The radio buttons are checked by hand so that only one is on. Each click then rebuilds
        // the filtered list.
        syncedFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterOption = FilterOption.FilterSynced;
                syncedFilterBtn.setChecked(true);
                purchasedFilterBtn.setChecked(false);
                notPurchasedFilterBtn.setChecked(false);
                updateFiltered();
            }
        });
        purchasedFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterOption = FilterOption.FilterPurchased;
                syncedFilterBtn.setChecked(false);
                purchasedFilterBtn.setChecked(true);
                notPurchasedFilterBtn.setChecked(false);
                updateFiltered();
            }
        });
        // With this button hidden, users can reach only the synced and purchased filters.
        notPurchasedFilterBtn.setVisibility(View.GONE);

        // Every addObserver here has a matching deleteObserver in onDestroy. If an observer is
        // added in one place without the other, it outlives the activity.
        BBKDownloadManager mDownloadManager = MoonApp.getBBKDownloadManager();
        mDownloadManager.getProgressObservable().addObserver(progressChanged);
        mDownloadManager.getDownloadCompleteObservable().addObserver(downloadComplete);
        MoonApp app = MoonApp.getInstance();
        app.getAppIDsChangedObservable().addObserver(appidsChanged);
        app.getAppsChangedObservable().addObserver(appsChanged);

        // Fills the grid once at startup. Later refreshes come from the apps-changed and
        // download-complete observers.
        refresh();

        MoonApp.getPurchasingManager();

        // show the first splash found, preferring a video over an image at each index
        final String basepath = MoonApp.getInstance().getAssetsPath();
        File file;
        // Checks indexes 0 to 4 and shows only the first file found. Within an index the mp4 is
        // checked before the png. For example, if only splash2.png and splash3.mp4 exist,
        // splash2.png is shown, because its index comes first.
        for (int i=0; i<5;i++) {
            file = new File(String.format("%s/splashContent/splash%d.%s", basepath, i, "mp4"));
            if (file.exists()) {
                // The boolean marks the file as video (true) or image (false).
                splashView = new SplashView(this, true, file);
                splashView.show();
                break;
            }
            file = new File(String.format("%s/splashContent/splash%d.%s", basepath, i, "png"));
            if (file.exists()) {
                splashView = new SplashView(this, false, file);
                splashView.show();
                break;
            }
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no callback reaches this activity after
        // destruction through these observables.
        BBKDownloadManager mDownloadManager = MoonApp.getBBKDownloadManager();
        mDownloadManager.getProgressObservable().deleteObserver(progressChanged);
        mDownloadManager.getDownloadCompleteObservable().deleteObserver(downloadComplete);
        MoonApp app = MoonApp.getInstance();
        app.getAppIDsChangedObservable().deleteObserver(appidsChanged);
        app.getAppsChangedObservable().deleteObserver(appsChanged);
        super.onDestroy();
    }

    /**
     * Picks one of three layouts from baseView's width: under 433, under 848, or wider. Button
     * sizes come from their current measured widths, so this gives correct positions only after
     * layout has happened.
     */
    protected void arrangeView() {
        int x, y;
        float h;
        int width = baseView.getWidth();
        if (width < 433) {
        // on phone in portrait
            h = (width - 128) * 107.0F / 816.0F;
            BBKLayoutBuilder.setRect(headerView, 0, 55 - h, width - 128, h);

            // Centres the two visible buttons with an 8-pixel gap. For width 400 and two 100-pixel
            // buttons, x = (400 − 208) / 2 = 96, and the second button starts at 204.
            x = ( width - (syncedFilterBtn.getWidth() + 8 + purchasedFilterBtn.getWidth())) /2;
            int buttonY = 76;
            BBKLayoutBuilder.setRect(syncedFilterBtn, x, buttonY, syncedFilterBtn.getWidth(), syncedFilterBtn.getHeight());
            x += syncedFilterBtn.getWidth() + 8;
            BBKLayoutBuilder.setRect(purchasedFilterBtn, x, buttonY, purchasedFilterBtn.getWidth(), purchasedFilterBtn.getHeight());

            // The hidden button still gets its own centred row at 114, and the grid starts below
            // it at 152.
            x = ( width - notPurchasedFilterBtn.getWidth()) /2;
            BBKLayoutBuilder.setRect(notPurchasedFilterBtn, x, 114, notPurchasedFilterBtn.getWidth(), notPurchasedFilterBtn.getHeight());

            y = 152;
            // Only the grid's y changes. Its x, width and height are kept.
            BBKLayoutBuilder.setRect(collectionView, collectionView.getX(), y, collectionView.getWidth(), collectionView.getHeight());
        } else if (width < 848) {
        // on phone in landscape
            BBKLayoutBuilder.setRect(headerView, 0, 15, 305, 40);

            // Centres a fixed 421-pixel span. For width 640, x = (640 − 421) / 2 = 109 after
            // integer division.
            x = (width - 421)/2;
            int y1 = 76;
            BBKLayoutBuilder.setRect(syncedFilterBtn, x, y1, syncedFilterBtn.getWidth(), syncedFilterBtn.getHeight());
            x += syncedFilterBtn.getWidth() + 8;
            BBKLayoutBuilder.setRect(purchasedFilterBtn, x, y1, purchasedFilterBtn.getWidth(), purchasedFilterBtn.getHeight());
            x += purchasedFilterBtn.getWidth() + 8;
            BBKLayoutBuilder.setRect(notPurchasedFilterBtn, x, y1, notPurchasedFilterBtn.getWidth(), notPurchasedFilterBtn.getHeight());

            y = 124;
            BBKLayoutBuilder.setRect(collectionView, collectionView.getX(), y, collectionView.getWidth(), collectionView.getHeight());
        } else {
        // on tablet
            BBKLayoutBuilder.setRect(headerView, 0, 15, 305, 40);

            // Simplifies to (width − 229) / 2. For width 1024, x = 795 / 2 = 397, since integer
            // division truncates.
            x = (width + 305 - 122 - 412)/2;
            y = 24;
            BBKLayoutBuilder.setRect(syncedFilterBtn, x, y, syncedFilterBtn.getWidth(), syncedFilterBtn.getHeight());
            x += syncedFilterBtn.getWidth() + 8;
            BBKLayoutBuilder.setRect(purchasedFilterBtn, x, y, purchasedFilterBtn.getWidth(), purchasedFilterBtn.getHeight());
            x += purchasedFilterBtn.getWidth() + 8;
            BBKLayoutBuilder.setRect(notPurchasedFilterBtn, x, y, notPurchasedFilterBtn.getWidth(), notPurchasedFilterBtn.getHeight());

            y = 76;
            BBKLayoutBuilder.setRect(collectionView, collectionView.getX(), y, collectionView.getWidth(), collectionView.getHeight());

        }
    }

    /**
     * Starts the purchasing manager with the billing helper and every SKU MoonApp reports. If no
     * manager exists, nothing happens. It runs whenever app IDs change.
     */
    void requestProducts() {
        BBKPurchasingManagerBase mPurchasingManager = MoonApp.getPurchasingManager();
        if (mPurchasingManager != null)
            mPurchasingManager.init(MoonApp.getBillingServiceHelper(), MoonApp.getInstance().getAllSkus());
    }
    /**
     * Replaces allApps in place with MoonApp's current ordering, then refilters, so the filter in
     * effect is kept across refreshes.
     */
    void refresh() {
        ArrayList<BBKApp> apps = MoonApp.getInstance().getAppsInOrder();
        allApps.clear();
        allApps.addAll(apps);
        updateFiltered();
    }
    /**
     * Synced needs download true and a non-null appdef. Purchased needs access_code or access_key.
     * The default branch needs neither, so purchased and not-purchased split allApps exactly.
     * Synced ignores the access fields.
     */
    void updateFiltered() {
        filteredApps.clear();
        for(BBKApp app : allApps) {
            switch (filterOption ){
            case FilterSynced:
                if (app.download && app.appdef!=null)
                    filteredApps.add(app);
                break;
            case FilterPurchased:
                if (app.access_code!=null || app.access_key!=null)
                    filteredApps.add(app);
                break;
            default:
                if (app.access_code==null && app.access_key==null)
                    filteredApps.add(app);
            }
        }

        // notifyDataSetChanged must run on the UI thread. The filter buttons and the three
        // marshalling observers all reach here on that thread.
        adapter.notifyDataSetChanged();

    }
    void restore() {
    }

    /**
     * Runs requestProducts directly when already on the main thread. Otherwise it posts the call
     * with runOnUiThread, so the purchasing manager is always initialised from the UI thread.
     */
    class ObserveAppidsChanged implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                requestProducts();
            else
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        requestProducts();
                    }
                });

        }
    }
    /**
     * Any change to MoonApp's app set rebuilds both lists. It moves to the UI thread first,
     * because the adapter's list is modified.
     */
    class ObserveAppsChanged implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                refresh();
            else
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });

        }
    }
    /**
     * A finished download can give an app its appdef, which changes what the synced filter shows,
     * so the lists are rebuilt on the UI thread.
     */
    class ObserveDownloadComplete implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                refresh();
            else
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
        }
    }
    class ObserveProgressChanged implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            MoonApp.getInstance().getMoonWorker().getDownloading();
            MoonApp.getInstance().getMoonWorker().getProgress();
        }
    }

    class ObserveProductsList implements Observer {
        @Override
        public void update(Observable observable, Object o) {
            adapter.notifyDataSetChanged();
        }
    }
}
