/*
 * Bridges the Amazon in-app purchasing service to the app's billing layer. init registers a
 * listener and fires product, user and purchase-update requests, and the inner listener's
 * callbacks turn each asynchronous response into an IabResult for the BillingServiceHelper.
 * Receipts from single purchases and from purchase updates both go through handleReceipt, which
 * either revokes a cancelled receipt or validates and grants it, recording grants in the shared
 * Inventory and the PurchaseDataSource store. The current Amazon user, held in userIapData, is set
 * from each successful user, purchase or update response, and switching to a new user loads that
 * user's stored, uncancelled purchases into the inventory. The data source must be open (restore)
 * while receipts are handled, and cache or dispose close it.
 */
package com.syvevex.bbkextra.purchasing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.syvevex.bbkextra.purchasing.BBKPurchase;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.IabResult;
import com.syvevex.bbkextra.purchasing.Inventory;
import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.SKU;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class AmazonIapManager implements BBKPurchasingManagerBase {
    private static final String LOG_TAG = "AmazonIapManager";
    private static final String TAG = "SampleIAPManager";

    private static final String CONSUMED = "CONSUMED";
    private static final String REMAINING = "REMAINING";

    /**
     * Created in init with a back-reference to this manager; its callbacks drive all the response
     * handling below.
     */
    private AmazonPurchasingListener purchasingListener;
    /**
     * Shared Inventory from getInstance; product data, loaded purchases, grants and revocations
     * are all written into it.
     */
    private final Inventory inventory = Inventory.getInstance();
    /**
     * Receives each callback's result plus productsUpdated notices and alerts; it is only set in
     * init, so no callback or purchase can be handled before init runs.
     */
    private BillingServiceHelper mBillingService;
    private Context appContext;
    private Set<SKU> allProducts;
    /**
     * Local store of purchase records, looked up by receipt id or by SKU and user; restore opens
     * it and cache closes it.
     */
    private PurchaseDataSource dataSource;
    /**
     * Current Amazon user and marketplace; null until a successful user, purchase or update
     * response arrives, and reset to null when user data fails. purchase refuses to start while it
     * is null.
     */
    private AmazonUserIapData userIapData;

    /**
     * Wires up the manager and starts the three asynchronous requests; each answer arrives later
     * on the listener, so the inventory and user are still empty right after this returns.
     */
    @Override
    public void init(BillingServiceHelper billingService, Set<SKU> products) {
        purchasingListener = new AmazonPurchasingListener(this);
        mBillingService = billingService;
        appContext = MoonApp.getAppContext();
        // The data source is created before restore is called below, so restore has something to
        // open.
        dataSource = new PurchaseDataSource(appContext);
        allProducts = products;

        final boolean isSandboxMode = PurchasingService.IS_SANDBOX_MODE;
        // The listener is registered before any request is sent so every response has a receiver.
        PurchasingService.registerListener(appContext, purchasingListener);
        Set<String> storeSKus = new HashSet<>();
        // Converts each app SKU to its Amazon SKU string for the product data request; SKUs that
        // map to the same string collapse into one entry in the set.
        for (SKU sku : products) {
            storeSKus.add(toStoreSku(sku));
        }
        // Opens the data store before any response can arrive, since user switches and receipt
        // handling read and write it.
        restore();
        PurchasingService.getProductData(storeSKus);

        Log.d(LOG_TAG, "onResume: call getUserData");
        PurchasingService.getUserData();

        Log.d(LOG_TAG, "onResume: getPurchaseUpdates");
        // Passing false asks for updates since the last checkpoint rather than the full history;
        // onPurchaseUpdatesResponse repeats this call while hasMore is true.
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * Maps an Amazon SKU string back to the app's SKU through MoonApp; used when saving purchases
     * and when revoking subscriptions.
     */
    public SKU fromStoreSku(String storeSku) {
        return MoonApp.getInstance().skuFromAmazon(storeSku);
    }

    public String toStoreSku(SKU globalSku) {
        return globalSku.getAmazon();
    }

    /**
     * Switches the current user. A null id clears userIapData and notifies productsUpdated only if
     * a user was set; a new or different id rebuilds userIapData and adds that user's stored
     * purchases to the inventory. A repeat call with the same id changes nothing, including the
     * marketplace.
     */
    public void setAmazonUserId(String newAmazonUserId, String newAmazonMarketplace) {
        Log.d(LOG_TAG, "setAmazonUserId called");

        if (newAmazonUserId == null) {
            if (userIapData != null) {
                userIapData = null;
                mBillingService.productsUpdated();
            }
        } else {
            if (userIapData == null || !newAmazonUserId.equals(userIapData.getAmazonUserId())) {
                Log.d(LOG_TAG, "setAmazonUserId updating inventory locally");

                userIapData = reloadUserData(newAmazonUserId, newAmazonMarketplace);

                // Only records with no cancel date or a cancel date still in the future are added;
                // a record cancelled an hour ago is skipped, while one cancelled for next month is
                // still granted until then.
                List<AmazonPurchase> records = dataSource.getRecordsForUser(newAmazonUserId);
                for (AmazonPurchase purchase : records) {
                    if (purchase.getCancelDate() == null ||
                            purchase.getCancelDate().after(new Date()))
                        this.inventory.addPurchase(purchase);
                }
                // Tells the billing layer the inventory changed after the reload.
                mBillingService.productsUpdated();
            }
        }
    }


    /**
     * Decides what one receipt means: a cancelled receipt is revoked by product type, a SKU with
     * no app mapping is reported to Amazon as UNAVAILABLE, and anything else is verified and
     * granted. Exceptions anywhere inside become RESULT_THROW_ERROR, so this method itself never
     * throws.
     */
    private IabResult handleReceipt(Receipt receipt, UserData userData) {
        IabResult ret;
        try {
            if (receipt.isCanceled()) {
                // Default for a cancelled receipt whose product type matches none of the cases
                // below.
                ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "revoked cancelled");
                switch (receipt.getProductType()) {
                    case CONSUMABLE:
                        ret = revokeConsumablePurchase(receipt, userData);
                        break;
                    case ENTITLED:
                        ret = revokeEntitlementPurchase(receipt, userData);
                        break;
                    case SUBSCRIPTION:
                        ret = revokeSubscriptionPurchase(receipt, userData);
                        break;
                }
            } else if (!validSku(receipt.getSku(), userIapData.getAmazonMarketplace())) {
                Log.w(LOG_TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
                // Reports the receipt to Amazon as UNAVAILABLE instead of FULFILLED, because no
                // app SKU maps to it.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "Product not available.");
            } else {
                // verify that the purchase is real using your service
                if (!verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                    ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_INVALID_RECEIPT, "Purchase cannot be verified, please retry later.");
                } else if (receipt.getProductType() == ProductType.CONSUMABLE) {
                    if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                        // A consumable already fulfilled is acknowledged to Amazon again without
                        // being granted a second time.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ITEM_ALREADY_OWNED, "");
                    } else {
                        ret = grantConsumablePurchase(receipt, userData);
                    }
                } else {
                    ret = grantPurchase(receipt, userData);
                }
            }
        } catch (Throwable t) {
            ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_THROW_ERROR, "Purchase cannot be completed, please retry");
        }
        return ret;
    }

    /**
     * Records an entitlement or subscription in the inventory and data store, then confirms
     * fulfillment to Amazon. Saving comes first, so Amazon is told FULFILLED only after the grant
     * is recorded; on any failure this logs and returns null, not an IabResult.
     */
    private IabResult grantPurchase(Receipt receipt, UserData userData) {
        IabResult ret = null;
        try {
            savePurchase(receipt, userData.getUserId());
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

            ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "ok");

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to grant entitlement purchase, with error " + t.getMessage());
        }

        return ret;
    }

    /**
     * Grants a consumable in two steps: a PAID record is created, then moved to FULFILLED. Only
     * the call that makes that change saves user data and notifies Amazon; if the data store
     * reports the status already changed, the receipt counts as handled and RESULT_OK is still
     * returned.
     */
    private IabResult grantConsumablePurchase(Receipt receipt, UserData userData) {
        IabResult ret;
        try {

            //save the receipt data with status PAID
            createPurchase(receipt.getReceiptId(), userData.getUserId());

            // The data store's answer decides the branch: true goes on to save and notify Amazon,
            // false is logged as a status that already changed.
            if (updatePurchaseStatus(receipt.getReceiptId(), AmazonPurchase.PurchaseStatus.PAID, AmazonPurchase.PurchaseStatus.FULFILLED)) {
                saveUserIapData();
                Log.i(TAG, "Successfuly update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId());
                //Only send Notify Fulfillment for Amazon when receipt is granted
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "ok");
            } else {
                Log.w(TAG, "Failed to update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId() + ", Status already changed.");
                ret = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "ok");
            }
        } catch (Throwable t) {
            // Any exception becomes a result built from the throwable, and no fulfillment is sent
            // to Amazon.
            ret = new IabResult(LOG_TAG, t);
            Log.e(TAG, "Failed to grant consumable purchase, with error " + t.getMessage());
        }
        return ret;
    }
    /**
     * Wraps the receipt with its app SKU and the user id, adds it to the inventory, then writes it
     * to the data store.
     */
    private void savePurchase(Receipt receipt, String userId) {
        AmazonPurchase p = new AmazonPurchase(receipt, fromStoreSku(receipt.getSku()), userId);
        inventory.addPurchase(p);
        dataSource.insertOrUpdateRecord(p);
    }

    /**
     * Revokes an entitlement. It finds the stored record by receipt id or, with no receipt id, the
     * latest record for the SKU and user, then sets its cancel date and removes the SKU from the
     * inventory. A missing record, an already cancelled one and a newly cancelled one all yield
     * RESULT_OK.
     */
    private IabResult revokeEntitlementPurchase(Receipt receipt, UserData userData) {
        String receiptId = receipt.getReceiptId();
        AmazonPurchase r;
        if (receiptId == null) {
            r = this.dataSource.getLatestRecordByStoreSkuUser(receipt.getSku(), userData.getUserId());
            receiptId = r.getReceiptId();
        } else {
            r = this.dataSource.getRecordByReceiptId(receiptId);
        }
        IabResult ret;
        if (r == null)
             ret = new IabResult(LOG_TAG, BillingServiceHelper.ResultStatus.RESULT_OK, "missing purchase record nothing to cancel");
        else if (r.getCancelDate() != null && r.getCancelDate().getTime() <= System.currentTimeMillis()) {
            ret = new IabResult(LOG_TAG, BillingServiceHelper.ResultStatus.RESULT_OK, "entitlement already cancelled");
        } else {
            // Uses Amazon's cancel date when the receipt has one, otherwise cancels as of now.
            Date cancelDate = receipt.getCancelDate() != null ? receipt.getCancelDate() : new Date();
            this.dataSource.cancel(receiptId, cancelDate);
            this.inventory.erasePurchase(r.getSku());
            ret = new IabResult(LOG_TAG, BillingServiceHelper.ResultStatus.RESULT_OK, "entitlement cancelled");
        }
        return ret;
    }

    /**
     * Revokes a subscription in every case: stores the receipt's cancel date and erases the app
     * SKU from the inventory, without looking up an existing record first.
     */
    private IabResult revokeSubscriptionPurchase(Receipt receipt, UserData userData) {
        String receiptId = receipt.getReceiptId();
        dataSource.cancel(receiptId, receipt.getCancelDate());
        SKU s = fromStoreSku(receipt.getSku());
        this.inventory.erasePurchase(s);
        return new IabResult(LOG_TAG, BillingServiceHelper.ResultStatus.RESULT_OK, "ok");
    }

    /**
     * Returns RESULT_OK so a cancelled consumable counts as handled.
     */
    private IabResult revokeConsumablePurchase(Receipt receipt, UserData userData) {
        // a consumable purchase was revoked. No client side cleanup is done
        // for consumable purchases.
        return new IabResult(LOG_TAG, BillingServiceHelper.ResultStatus.RESULT_OK, "ok");
    }

    public AmazonUserIapData getUserIapData() {
        return userIapData;
    }

    /**
     * Closes the data store; restore reopens it. Both do nothing if init has not yet created the
     * data source.
     */
    @Override
    public void cache() {
        if (this.dataSource != null) {
            dataSource.close();
        }
    }

    @Override
    public void restore() {
        if (this.dataSource != null) {
            this.dataSource.open();
        }
    }

    /**
     * Disposal only closes the data store; the listener registration and the inventory contents
     * stay as they are.
     */
    @Override
    public void dispose() {
        cache();
    }

    // Creates the user data object; nothing is read back from the preferences yet.
    private AmazonUserIapData reloadUserData(String amazonUserId, String amazonMarketplace) {
        AmazonUserIapData iapData = new AmazonUserIapData(amazonUserId, amazonMarketplace);

        SharedPreferences settings = appContext.getSharedPreferences(
                "ORANGES_" + amazonUserId, 0);

        return iapData;
    }

    // Opens the user's preferences for editing; no values are written yet.
    private void saveUserIapData() {
        // Returns early when no user is known, so no user-specific preferences are opened.
        if (userIapData == null || userIapData.getAmazonUserId() == null) return;

        try {
            SharedPreferences settings = appContext.getSharedPreferences(
                    "ORANGES_" + userIapData.getAmazonUserId(), 0);
            SharedPreferences.Editor editor = settings.edit();
        } catch (Throwable t) {
            Log.e(TAG, "failed to save user iap data:");
        }
    }

    // Server-side verification is not implemented; every receipt is accepted.
    private boolean verifyReceiptFromYourService(String receiptId, UserData userData) {
        return true;
    }

    /**
     * Consumable receipts could be processed more then once.
     * No receipt record is looked up yet, so this always reports false.
     */
    private boolean receiptAlreadyFulfilled(String receiptId, UserData userData) {

        AmazonPurchase receiptRecord = null;
        boolean isRecordStatusFulfilled = false;
        if (null != receiptRecord) {
            isRecordStatusFulfilled = AmazonPurchase.PurchaseStatus.FULFILLED == receiptRecord.getStatus() ||
                    AmazonPurchase.PurchaseStatus.UNAVAILABLE == receiptRecord.getStatus();
        }
        return isRecordStatusFulfilled;
    }

    /**
     * Passes the expected current status (cond) and the new status to the data store, which
     * reports whether the change was made.
     */
    private boolean updatePurchaseStatus(String receiptId, AmazonPurchase.PurchaseStatus cond, AmazonPurchase.PurchaseStatus status) {
        return this.dataSource.updatePurchaseStatus(receiptId, cond, status);
    }

    /**
     * Stores a new record for the receipt and user in the PAID state; grantConsumablePurchase then
     * moves it to FULFILLED.
     */
    private void createPurchase(String receiptId, String userId) {
        this.dataSource.createPurchase(receiptId, userId, AmazonPurchase.PurchaseStatus.PAID);
    }

    @Override
    public void enableDebugLogging(boolean enable) {

    }

    /**
     * Starts a purchase for the SKU's Amazon string; the outcome arrives later in
     * onPurchaseResponse. With no known user, the billing layer is alerted and no request is sent.
     */
    @Override
    public void purchase(Activity activity, SKU sku) {
        String storeSku = toStoreSku(sku);
        Log.d(LOG_TAG, "purchase storeSku " + storeSku);
        if (this.userIapData == null) {
            mBillingService.alert("No account available for the Amazon Store please. Setup your account first.");
        } else {
            PurchasingService.purchase(storeSku);
        }
    }

    /**
     * Reports subscription support for every call.
     */
    @Override
    public boolean subscriptionsSupported() {
        return true;
    }

    @Override
    public void consume(BBKPurchase itemInfo) {

    }

    /**
     * Always returns false, so no activity result is claimed by this store.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void startSetup(final BBKPurchasingManagerBase.OnIabSetupFinishedListener listener) {
        // No setup is needed for Amazon; success is returned immediately.
        IabResult result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "ok");
        listener.onIabSetupFinished(result);

    }

    /**
     * A SKU is valid when MoonApp maps the Amazon reply SKU to an app SKU; a null mapping means
     * invalid.
     */
    public boolean validSku(String sku) {
        SKU s = MoonApp.getInstance().skuFromAmazonReply(sku);
        return s != null;
    }

    /**
     * Used by handleReceipt; validity comes from the same MoonApp lookup as the one-argument form.
     */
    public boolean validSku(String sku, String market) {
        SKU s = MoonApp.getInstance().skuFromAmazonReply(sku);
        return s != null;
    }



    @Override
    public String getName() {
        return "Amazon";
    }

    /**
     * Receives Amazon's asynchronous responses and converts each into an IabResult. Each callback
     * ends with one billing-layer call, made after the try/catch, so the billing layer hears about
     * the response even after an exception.
     */
    private class AmazonPurchasingListener implements PurchasingListener {
        private static final String LOG_TAG = "AmazonPurchasingListener";
        /**
         * The outer manager, whose private fields and methods the callbacks use directly.
         */
        private final AmazonIapManager iapManager;

        public AmazonPurchasingListener(AmazonIapManager iapManager) {
            this.iapManager = iapManager;
        }

        /**
         * You will receive this callback when a getUserData event is fired.
         */
        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            IabResult result = null;
            try {
                final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
                Log.d(LOG_TAG, "onGetUserDataResponse: requestId ("
                        + userDataResponse.getRequestId()
                        + ") userIdRequestStatus: " + status
                        + ")");

                // Success sets the current user, which may load that user's stored purchases;
                // FAILED and NOT_SUPPORTED clear the user, which stops purchase from sending
                // requests.
                switch (status) {
                    case SUCCESSFUL:
                        final UserData newUserData = userDataResponse.getUserData();
                        Log.d(LOG_TAG, "onUserDataResponse: get user id ("
                                + newUserData.getUserId()
                                + ", marketplace ("
                                + newUserData.getMarketplace() + ") "
                        );
                        iapManager.setAmazonUserId(userDataResponse.getUserData().getUserId(),
                                userDataResponse.getUserData().getMarketplace());
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "user updated.");
                        break;
                    case FAILED:
                        Log.d(LOG_TAG, "onUserDataResponse failed, status code is " + status);
                        iapManager.setAmazonUserId(null, null);
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "failed could not access user.");
                        break;
                    case NOT_SUPPORTED:
                        Log.d(LOG_TAG, "onUserDataResponse failed, status code is " + status);
                        iapManager.setAmazonUserId(null, null);
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "unsupported, could not access user.");
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = new IabResult(LOG_TAG, t);
            }
            // Runs after the catch, so the billing layer is told about every user data response.
            iapManager.mBillingService.onUserUpdated(result);
        }

        /**
         * This is the callback for {@link PurchasingService#getProductData(Set)}. For each
         * requested SKU that was available for purchase in the Amazon Appstore, a {@link Product}
         * will be returned containing the SKU and its related metadata via productData.getProductData().
         * For each of the requested SKUs that was not available, the SKU will be included in
         * productData.getUnavailableSkus().
         * <p>
         * Do not call notifyFulfillment(RECEIPT_ID, FulfillmentStatus.FULFILLED) from this callback!
         */
        @Override
        public void onProductDataResponse(final ProductDataResponse productDataResponse) {
            IabResult result = null;
            // Products go into the shared inventory, each wrapped with its app SKU.
            final Inventory inv = iapManager.inventory;
            try {
                final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
                Log.d(LOG_TAG, "onProductDataResponse: RequestStatus (" + status + ")");
                switch (status) {
                    case SUCCESSFUL:
                        Log.d(LOG_TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                        // Unavailable SKUs are only counted in the log; nothing is removed from
                        // the inventory for them.
                        final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();
                        Log.d(LOG_TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

                        /* Get the Map of product data. */
                        final Map<String, Product> productMap = productDataResponse.getProductData();

                        /* Loop through map and get Information for each */
                        for (final String key : productMap.keySet()) {
                            final Product product = productMap.get(key);
                            // get amazon sku
                            final SKU globalSku = MoonApp.getInstance().skuFromAmazon(key);
                            AmazonProduct p = new AmazonProduct(product, globalSku);
                            inv.addProduct(p);

                        }

                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "products updated.");

                        break;
                    case FAILED:
                        Log.d(LOG_TAG, "onProductDataResponse: failed, should retry request");
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "could not update products.");
                        break;
                    case NOT_SUPPORTED:
                        Log.d(LOG_TAG, "onProductDataResponse: failed, should retry request");
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_NOT_SUPPORTED, "could not update products.");
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = new IabResult(LOG_TAG, t);
            }
            iapManager.mBillingService.onProductsUpdated(result);
        }

        @SuppressWarnings("unused")
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            IabResult result = null;
            try {
                Log.d(LOG_TAG, "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
                        + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus() + ")");
                final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
                switch (status) {
                    case SUCCESSFUL:
                        // The user in this response is set first because handleReceipt reads
                        // userIapData for the marketplace.
                        iapManager.setAmazonUserId(purchaseUpdatesResponse.getUserData().getUserId(),
                                purchaseUpdatesResponse.getUserData().getMarketplace());
                        final int len = purchaseUpdatesResponse.getReceipts().size();
                        Log.d(LOG_TAG, String.format("adding products %d", len));
                        //Process receipts
                        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            final IabResult r = iapManager.handleReceipt(receipt, purchaseUpdatesResponse.getUserData());
                        }

                        // A partial answer triggers another request; its receipts arrive in a
                        // further call of this callback, which notifies the billing layer again.
                        if (purchaseUpdatesResponse.hasMore()) {
                            PurchasingService.getPurchaseUpdates(false);
                        }

                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_OK, "Setup successful.");

                        break;
                    case FAILED:
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "could not update purchases");
                        break;
                    case NOT_SUPPORTED:
                        result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_NOT_SUPPORTED, "could not update purchases");
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = new IabResult(LOG_TAG, t);
            }
            iapManager.mBillingService.onPurchasesUpdated(result);
        }

        /**
         * You will receive this callback when a purchase event is fired.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            IabResult result = null;
            SKU sku = null;
            try {
                // The SKU is resolved first so it can be passed to onPurchase even when a later
                // step throws; it stays null if this lookup itself fails.
                sku = MoonApp.getInstance().skuFromAmazonReply(purchaseResponse.getReceipt().getSku());
                final String requestId = purchaseResponse.getRequestId().toString();
                final String userId = purchaseResponse.getUserData().getUserId();
                // Relies on userIapData being set, as purchase only sends a request once it is;
                // otherwise the exception is reported by the catch below.
                final String currentUserId = iapManager.userIapData.getAmazonUserId();
                final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
                Log.d(LOG_TAG, "onPurchaseResponse: requestId (" + requestId
                        + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");
                // A purchase made under a different Amazon user than the current one is refused
                // and not granted.
                if (currentUserId != null && !currentUserId.equals(userId)) {
                    Log.w(LOG_TAG, "onPurchaseResponse() userId: " + currentUserId
                            + ", purchase.userId: " + userId);
                    /**
                     * Since the userId does not match, we cannot grant the entitlement to
                     * the user, and depending on the design of your app, you may decide to
                     * disconnect the user or you may allow the user to continue with the
                     * one who's associated to this purchase.
                     */
                    result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "userId doesn't match purchase.userId");
                } else {
                    switch (status) {

                        case SUCCESSFUL:
                            final Receipt receipt = purchaseResponse.getReceipt();
                            // Sets the user before handleReceipt, which reads userIapData.
                            iapManager.setAmazonUserId(purchaseResponse.getUserData().getUserId(),
                                    purchaseResponse.getUserData().getMarketplace());
                            result = iapManager.handleReceipt(receipt, purchaseResponse.getUserData());
                            break;

                        case ALREADY_PURCHASED:
                            result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ITEM_ALREADY_OWNED, "Already owned");
                            break;

                        case INVALID_SKU:
                            result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_INVALID_SKU, "Invalid sku");
                            Log.d(LOG_TAG, "onPurchaseResponse: invalid sku "
                                    + purchaseResponse.getReceipt().getSku());
                            break;

                        // FAILED is reported to the app as a user cancellation.
                        case FAILED:
                            result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_USER_CANCELLED, "user cancelled.");
                            Log.d(LOG_TAG, "onPurchaseResponse: failed purchase");
                            break;

                        case NOT_SUPPORTED:
                            result = new IabResult(BillingServiceHelper.ResultStatus.RESULT_ERROR, "not supported ");
                            Log.d(LOG_TAG, "onPurchaseResponse: not supported purchase");
                            break;
                    }

                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = new IabResult(LOG_TAG, t);
            }
            // Reports with the SKU resolved at the start, which is null if that lookup did not
            // succeed.
            iapManager.mBillingService.onPurchase(result, sku);
        }
    }

}
