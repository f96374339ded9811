/*
 * Exercises in-app purchase from end to end. The purchase dialog's Buy opens the store screen,
 * which lists the products each test defines through the Amazon purchasing library's test hooks. A
 * purchase made there is recorded in the Inventory and in the PurchaseDataSource database, and
 * after the server confirms the receipt the title gets its access key. Before each test the
 * backend, the Inventory's maps and MoonApp's purchasing statics are cleared so the store is set
 * up afresh; after each test the purchasing service's products and approvals are reset.
 */
package com.syvevex.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.syvevex.bbkextra.R;
import com.syvevex.bbkextra.purchasing.Inventory;
import com.syvevex.bbkextra.purchasing.amazon.AmazonPurchase;
import com.syvevex.bbkextra.purchasing.amazon.PurchaseDataSource;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.MoonApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Currency;

// The store and in-app purchase, through the library, MainApp.purchaseDialog and BBKStore.
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static final String ANIMALS = "bbk_animals";

    @Before
    public void reset() throws Exception {
        Host.backend().reset();
        // Inventory is a process-wide singleton, so SKUs and purchases from an earlier test would
        // otherwise remain.
        Inventory.getInstance().mSkuMap.clear();
        Inventory.getInstance().mPurchaseMap.clear();
        newStore();
    }

    // the store account outlives the app: a later test's start would restore its purchases
    @After
    public void clearStore() {
        PurchasingService.testReset();
    }

    // The helper and purchasing manager are MoonApp statics: wait out a setup still running (from an
    // earlier test), then drop them, so the next MoonApp.getPurchasingManager() sets the store up afresh.
    public static void newStore() throws Exception {
        // Waits at most 30 simulated seconds for the setup thread to end, and the result is not
        // checked.
        Host.run(30, () -> !setupRunning());
        // Runs any callbacks that the finished setup posted before its objects are dropped.
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[] {"pBillingServiceHelper", "mPurchasingManager"}) {
            Field f = MoonApp.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static boolean setupRunning() {
        // A running setup is recognised only by a live thread named BillingServiceHelper.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("BillingServiceHelper"));
    }

    public static BBKApp title(String appid) {
        // Throws NoSuchElementException when the catalogue has no title with that appid.
        return MoonApp.getInstance().getAppsInOrder().stream().filter(a -> a.appid.equals(appid)).findFirst().get();
    }

    static void press(int button) {
        // Clicks a button on the newest alert dialog, then runs the main looper so the work posted
        // by the click is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the library with the free title bbk_colors synced and opened, so MoonApp.getAppInfo() is set
    static BBKVideoLibrary openColors() throws Exception {
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        assertTrue(Host.run(30, () -> Host.shown(library).contains("bbk_colors: not synced")));
        Host.sync(library, "bbk_colors");
        assertTrue(Host.run(30, () -> Host.shown(library).contains("bbk_colors: synced")));
        Host.tap(library, "bbk_colors");
        assertNotNull(MoonApp.getAppInfo());
        // Takes the title screen's start intent off the queue, so the next started activity that
        // buy() reads is the store.
        shadowOf(library).getNextStartedActivity();    // BBKVideoTitle
        return library;
    }

    // purchaseDialog's Buy opens the store
    static BBKStore buy(BBKVideoLibrary library) {
        ((MainApp) MoonApp.getInstance()).purchaseDialog(library);
        // Buy is the purchase dialog's neutral button.
        press(AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(BBKStore.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BBKStore.class, intent).setup().get();
    }

    static View row(BBKStore store, String title) {
        ListView list = store.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no recycled view, so it shows the adapter's current
            // data.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.firstLine)).getText().toString().equals(title))
                return row;
        }
        throw new AssertionError(title + " not in the store");
    }

    static void product(String sku, ProductType type, String title, String price) {
        // The description is the title followed by " videos", priced in US dollars, so a row
        // shows, for example, "$ 2.99 Animals videos".
        PurchasingService.testSetProduct(sku, type, title, title + " videos", new BigDecimal(price), Currency.getInstance("USD"));
    }

    // set up on the UI thread, the helper's wait for the store's answer (which comes on the main looper)
    // would block that looper until it gives up, and report no store
    @Test
    public void setupOffUiThreadReportsAmazon() throws Exception {
        // Only the library is built here. The purchasing manager appears once setup finishes off
        // the UI thread.
        Robolectric.buildActivity(BBKVideoLibrary.class).setup();
        assertTrue(Host.run(30, () -> MoonApp.getPurchasingManager() != null));
        assertEquals("Amazon", MoonApp.getPurchasingManager().getName());
        // Setup reports success with a dialog that names the store.
        assertEquals("In App Purchase now available using Amazon", Host.lastDialogText());
    }

    // a first start: the store is set up before the titles arrive, and is asked for their products then
    @Test
    public void storeListsProducts() throws Exception {
        product(ANIMALS, ProductType.ENTITLED, "Animals", "2.99");
        product("bbk_colors", ProductType.SUBSCRIPTION, "Colors", "0.99");
        BBKStore store = buy(openColors());
        // Both products are listed after the store asks for the titles that arrived after it was
        // set up.
        assertTrue(Host.run(5, () -> ((ListView) store.findViewById(R.id.listView)).getAdapter().getCount() == 2));
        View animals = row(store, "Animals");
        assertEquals("$ 2.99 Animals videos", ((TextView) animals.findViewById(R.id.secondLine)).getText().toString());
        ImageButton button = animals.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A one-time product shows the buy drawable and the Buy label, while the subscription
        // below shows the subscribe drawable and label.
        assertEquals(R.drawable.buy, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("Buy", ((TextView) animals.findViewById(R.id.buyLabel)).getText().toString());
        View colors = row(store, "Colors");
        button = colors.findViewById(R.id.icon);
        assertEquals(R.drawable.subscribe_app_purchase, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("Subscribe", ((TextView) colors.findViewById(R.id.buyLabel)).getText().toString());
    }

    @Test
    public void buyMakesTitlePurchased() throws Exception {
        product(ANIMALS, ProductType.ENTITLED, "Animals", "2.99");
        BBKVideoLibrary library = openColors();
        BBKStore store = buy(library);
        BBKApp animals = title(ANIMALS);

        // With no approval given, the purchase comes back unpaid: nothing is recorded and the
        // store stays open.
        row(store, "Animals").findViewById(R.id.icon).performClick();    // the stand-in answers unpaid
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Inventory.getInstance().hasPurchase(animals.getSKU()));
        assertFalse(animals.isPurchased());
        assertFalse(store.isFinishing());

        // Approves the next purchase of this SKU, then presses Buy again.
        PurchasingService.testApprovePurchase(ANIMALS);
        row(store, "Animals").findViewById(R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AmazonPurchase purchase = (AmazonPurchase) Inventory.getInstance().getPurchase(animals.getSKU());
        assertNotNull(purchase);
        // A recorded purchase closes the store.
        assertTrue(store.isFinishing());
        PurchaseDataSource db = new PurchaseDataSource(store);
        db.open();
        // The receipt is stored locally under the purchased SKU.
        assertEquals(ANIMALS, db.getRecordByReceiptId(purchase.getReceiptId()).getSku().toString());
        db.close();
        // verifyReceiptAndroid gives the key only for the title's appid and prodId
        assertTrue(Host.run(30, animals::isPurchased));
        assertEquals("ANIMALS-K93X", animals.access_key);
        // The title is purchased but not downloaded yet.
        assertTrue(Host.shown(library).contains("bbk_animals: not synced"));
    }

    // the receipt check can't reach the server: the title stays unpurchased, and the app goes on
    @Test
    public void unreachableReceiptCheckLeavesTitleUnpurchased() throws Exception {
        product(ANIMALS, ProductType.ENTITLED, "Animals", "2.99");
        BBKStore store = buy(openColors());
        BBKApp animals = title(ANIMALS);
        // Port 1 on the loopback address refuses connections, so every server call fails.
        System.setProperty("bbk.server", "http://127.0.0.1:1");
        try {
            PurchasingService.testApprovePurchase(ANIMALS);
            row(store, "Animals").findViewById(R.id.icon).performClick();
            // Two simulated seconds pass without the title becoming purchased.
            assertFalse(Host.run(2, animals::isPurchased));
        } finally {
            // Host.backend points the property back at the backend's URL for the tests that
            // follow.
            Host.backend();
        }
    }

    @Test
    public void libraryTapOnUnpurchasedTitleOffersPurchase() throws Exception {
        // The grant makes the title usable so that it can be synced.
        Host.backend().grant("parent@example.com", ANIMALS);
        product(ANIMALS, ProductType.ENTITLED, "Animals", "2.99");
        BBKVideoLibrary library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        MoonApp.getInstance().checkWithLogin(library, "parent@example.com", "bumblebee1");
        assertTrue(Host.run(30, () -> Host.shown(library).contains("bbk_animals: not synced")));
        Host.sync(library, ANIMALS);
        assertTrue(Host.run(30, () -> Host.shown(library).contains("bbk_animals: synced")));
        // the account no longer owns it: it stays synced but is locked
        Host.backend().reset();
        MoonApp.getInstance().checkWithLogin(library, "parent@example.com", "bumblebee1");
        BBKApp animals = title(ANIMALS);
        assertTrue(Host.run(30, () -> !animals.isPurchased()));
        // The synced filter keeps the now-locked title in the grid so it can be tapped.
        library.findViewById(R.id.syncedFilterBtn).performClick();

        Host.tap(library, ANIMALS);
        // Tapping a synced but unpurchased title opens the purchase dialog instead of the title.
        assertEquals("purchase content", Host.lastDialogText());
        PurchasingService.testApprovePurchase(ANIMALS);
        // The neutral button buys, and with approval given the receipt check then marks the title
        // purchased.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Host.run(30, animals::isPurchased));
        assertTrue(Inventory.getInstance().hasPurchase(animals.getSKU()));
    }
}
