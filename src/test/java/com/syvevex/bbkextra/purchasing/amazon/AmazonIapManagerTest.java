/*
 * Robolectric tests of the Amazon purchasing path. Each test declares store products through
 * PurchasingService test hooks, starts the library activity with store(), and buys through
 * AmazonIapManager, reading the message its purchase listener collected. Ownership is then checked
 * in the shared Inventory and in the receipts PurchaseDataSource keeps for the sandbox user,
 * including after a second start that rereads the store's receipts. The last tests exercise the
 * data source and ProductType numbering directly.
 */
package com.syvevex.bbkextra.purchasing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.syvevex.bbkextra.purchasing.BBKProductBase;
import com.syvevex.bbkextra.purchasing.IabResult;
import com.syvevex.bbkextra.purchasing.Inventory;
import com.syvevex.bbkextra.purchasing.amazon.AmazonPurchase.PurchaseStatus;
import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.SKU;
import com.syvevex.videoplayer.BBKVideoLibrary;
import com.syvevex.videoplayer.Host;
import com.syvevex.videoplayer.StoreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

// The in-app purchase rules: receipts through AmazonIapManager's listener, the purchases table, product types.
@RunWith(RobolectricTestRunner.class)
public class AmazonIapManagerTest {
    static final String ANIMALS = "bbk_animals", COLORS = "bbk_colors";
    /**
     * Inventory is one shared instance, so reset empties its product and purchase maps before
     * every test, along with the backend's state.
     */
    final Inventory inventory = Inventory.getInstance();
    final List<IabResult> results = new ArrayList<>();

    @Before
    public void reset() {
        Host.backend().reset();
        inventory.mSkuMap.clear();
        inventory.mPurchaseMap.clear();
    }

    @After
    public void clearStore() {
        // Clears the products, approvals and cancellations set on PurchasingService, which would
        // otherwise carry into the next test.
        PurchasingService.testReset();
    }

    // a start: the store set up and asked for the titles' products, its purchase results collected
    AmazonIapManager store() throws Exception {
        StoreTest.newStore();
        Robolectric.buildActivity(BBKVideoLibrary.class).setup();
        // Waits until the purchasing manager exists and products have reached the inventory.
        // Calling store again repeats the whole launch, which is how the tests model the next run.
        assertTrue(Host.run(30, () -> MoonApp.getPurchasingManager() != null && !inventory.mSkuMap.isEmpty()));
        // Registered again on every start, so results from both runs collect in the same list.
        MoonApp.getBillingServiceHelper().setOnIabPurchaseFinishedListener((result, purchase) -> results.add(result));
        return (AmazonIapManager) MoonApp.getPurchasingManager();
    }

    static void product(String sku, ProductType type) {
        PurchasingService.testSetProduct(sku, type, sku, sku, new BigDecimal("1.99"), Currency.getInstance("USD"));
    }

    static SKU sku(String appid) {
        return StoreTest.title(appid).getSKU();
    }

    // an approved purchase through the manager; the message it finished with
    String buy(AmazonIapManager manager, SKU sku) {
        // The approval is set before the purchase so the store answers it as approved.
        PurchasingService.testApprovePurchase(sku.getAmazon());
        manager.purchase(null, sku);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the newest result once the idled looper has delivered it; with no result at all
        // the index is -1 and get throws.
        return results.get(results.size() - 1).getMessage();
    }

    static List<AmazonPurchase> records() {
        PurchaseDataSource db = new PurchaseDataSource(MoonApp.getAppContext());
        db.open();
        // sandbox-user is the store user these purchases are recorded under.
        List<AmazonPurchase> records = db.getRecordsForUser("sandbox-user");
        db.close();
        return records;
    }

    @Test
    public void cancelledEntitlementAndSubscriptionRemoved_unknownSkuRefused() throws Exception {
        product(ANIMALS, ProductType.ENTITLED);
        product(COLORS, ProductType.SUBSCRIPTION);
        product("bbk_unknown", ProductType.ENTITLED);
        AmazonIapManager manager = store();
        assertEquals("ok", buy(manager, sku(ANIMALS)));
        assertEquals("ok", buy(manager, sku(COLORS)));
        // ENTITLED maps to NonConsumableProduct and SUBSCRIPTION to SubscriptionProduct, and only
        // the subscription is listed for the SubscriptionProduct type.
        assertEquals(BBKProductBase.ProductType.NonConsumableProduct, inventory.getPurchase(sku(ANIMALS)).getProductType());
        assertEquals(BBKProductBase.ProductType.SubscriptionProduct, inventory.getPurchase(sku(COLORS)).getProductType());
        assertEquals(List.of(sku(COLORS)), inventory.getAllOwnedSkus("SubscriptionProduct"));
        SKU unknown = new SKU() {
            public String getAmazon() { return "bbk_unknown"; }
            public String getGoogle() { return "bbk_unknown"; }
        };
        // bbk_unknown is offered by the store but the app does not recognise it, so the purchase
        // is refused with this message and the inventory stays at 2.
        assertEquals("Product not available.", buy(manager, unknown));
        assertEquals(2, inventory.getAllPurchases().size());

        PurchasingService.testCancel(ANIMALS);
        PurchasingService.testCancel(COLORS);
        // After the store cancels both receipts, the restart owns nothing but keeps both records,
        // each with a cancel date.
        store();    // the next start reads the store's receipts
        assertFalse(inventory.anyPurchased());
        assertEquals(2, records().size());
        for (AmazonPurchase record : records())
            assertNotNull(record.getCancelDate());
    }

    @Test
    public void receiptsPerProductType() throws Exception {
        product(COLORS, ProductType.CONSUMABLE);
        product(ANIMALS, ProductType.SUBSCRIPTION);
        AmazonIapManager manager = store();
        assertEquals("ok", buy(manager, sku(COLORS)));
        assertFalse(inventory.hasPurchase(sku(COLORS)));    // a consumable is fulfilled, not owned
        // At this point the consumable's receipt is the only record, so index 0 is that receipt.
        assertEquals(PurchaseStatus.FULFILLED, records().get(0).getStatus());
        assertEquals("ok", buy(manager, sku(ANIMALS)));
        assertTrue(inventory.hasPurchase(sku(ANIMALS)));

        // the next start: the subscription is owned again, a cancelled consumable is left as it was
        inventory.mPurchaseMap.clear();
        PurchasingService.testCancel(COLORS);
        store();
        assertTrue(inventory.hasPurchase(sku(ANIMALS)));
        assertFalse(inventory.hasPurchase(sku(COLORS)));
        List<AmazonPurchase> records = records();
        assertEquals(2, records.size());
        for (AmazonPurchase record : records)
            assertNull(record.getCancelDate());
        // Both records stay without cancel dates even though the consumable was cancelled, and
        // only one record, the consumable's, is FULFILLED.
        assertEquals(1, records.stream().filter(r -> r.getStatus() == PurchaseStatus.FULFILLED).count());
    }

    @Test
    public void purchaseForAnotherStoreUserRefused() throws Exception {
        product(ANIMALS, ProductType.ENTITLED);
        AmazonIapManager manager = store();
        // With a different user id set on the manager, the approved receipt is refused: it is
        // neither owned nor recorded.
        manager.setAmazonUserId("other-user", "US");    // the device's store account changed
        assertEquals("userId doesn't match purchase.userId", buy(manager, sku(ANIMALS)));
        assertFalse(inventory.hasPurchase(sku(ANIMALS)));
        assertTrue(records().isEmpty());
    }

    @Test
    public void dataSourceStatusCancelAndRecordsPerUser() {
        PurchaseDataSource db = new PurchaseDataSource(MoonApp.getAppContext());
        db.open();
        db.createPurchase("r1", "u1", PurchaseStatus.PAID);
        // Status updates take effect only when the stored status equals the expected one. r1 is
        // PAID, so FULFILLED to UNAVAILABLE fails, PAID to FULFILLED succeeds, and repeating it
        // fails because r1 is now FULFILLED.
        assertFalse(db.updatePurchaseStatus("r1", PurchaseStatus.FULFILLED, PurchaseStatus.UNAVAILABLE));
        assertTrue(db.updatePurchaseStatus("r1", PurchaseStatus.PAID, PurchaseStatus.FULFILLED));
        assertFalse(db.updatePurchaseStatus("r1", PurchaseStatus.PAID, PurchaseStatus.FULFILLED));
        db.createPurchase("r1", "u1", PurchaseStatus.PAID);    // a receipt already there stays as it is
        assertEquals(PurchaseStatus.FULFILLED, db.getRecordByReceiptId("r1").getStatus());

        Date date = new Date(1000);
        // Three receipts for the same SKU and purchase date: r2 and r3 for u1, and r4 for u2.
        for (String[] r : new String[][] {{"r2", "u1"}, {"r3", "u1"}, {"r4", "u2"}})
            db.insertOrUpdateRecord(new AmazonPurchase(new Receipt(r[0], ANIMALS, ProductType.ENTITLED, date, null), null, r[1]));
        db.cancel("r3", date);
        assertEquals(date, db.getRecordByReceiptId("r3").getCancelDate());
        assertNull(db.getRecordByReceiptId("r2").getCancelDate());
        // With equal dates, the latest record for the SKU and u1 is expected to be r3, the later
        // insert. u1 then holds r1, r2 and r3.
        assertEquals("r3", db.getLatestRecordByStoreSkuUser(ANIMALS, "u1").getReceiptId());
        assertEquals(3, db.getRecordsForUser("u1").size());
        assertEquals("r4", db.getRecordsForUser("u2").get(0).getReceiptId());
        assertNull(db.getRecordByReceiptId("r9"));
        db.close();
    }

    @Test
    public void productTypeFromIntBounds() {
        // fromInt gives UnKnownProduct for -1 and 4, and it returns each constant from that
        // constant's own toInt.
        assertEquals(BBKProductBase.ProductType.UnKnownProduct, BBKProductBase.ProductType.fromInt(-1));
        for (BBKProductBase.ProductType type : BBKProductBase.ProductType.values())
            assertEquals(type, BBKProductBase.ProductType.fromInt(type.toInt()));
        assertEquals(BBKProductBase.ProductType.UnKnownProduct, BBKProductBase.ProductType.fromInt(4));
    }
}
