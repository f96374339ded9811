/*
 * Finds a store whose billing works, sets up its billing service and passes the service's events
 * on to registered listeners. The constructor starts a background thread that runs setup, which
 * checks each store in turn and starts setup on the first one with billing available. When that
 * setup succeeds, the service is given this helper and every SKU before the result is posted. The
 * result, or null, always reaches the setup listener on the main thread. The service then calls
 * the on*Updated and onPurchase methods, which log and notify the inventory, products or
 * purchase-finished listeners.
 */
package com.syvevex.bbkextra.purchasing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvevex.bbkextra.purchasing.amazon.AmazonAppstore;
import com.syvevex.bbkextra.purchasing.google.GooglePlayManager;
import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.SKU;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the app store whose billing is available, sets its billing service up and passes the
 * billing service's events on to the screens' listeners.
 */
public class BillingServiceHelper {
    /**
     * Used both as the log tag and as the name of the setup thread.
     */
    private static final String LOG_TAG = "BillingServiceHelper";

    /**
     * Only RESULT_OK makes IabResult.isSuccess true; IabResult's Throwable constructor sets
     * RESULT_THROW_ERROR.
     */
    public enum ResultStatus {
        RESULT_OK,
        RESULT_USER_CANCELLED,
        RESULT_ERROR,
        RESULT_NOT_SUPPORTED,
        RESULT_INVALID_SKU,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_INVALID_RECEIPT,
        RESULT_THROW_ERROR
    }

    // Told on the main thread which billing service is set up, or null when there is none.
    public interface OnSetupBillingServiceListener {
        void onSetupBillingService(BBKPurchasingManagerBase billingService);
    }

    /**
     * Told when purchases are updated and after each finished purchase.
     */
    private final List<OnInventoryListener> inventoryListeners = new ArrayList<>();
    private final List<OnProductsListener> productsListeners = new ArrayList<>();
    /**
     * Only one purchase listener is held: setting a new one replaces the old, and onDestroy sets
     * it to null.
     */
    private GooglePlayManager.OnIabPurchaseFinishedListener purchaseFinishedListener;
    /**
     * Setup runs on its own thread, and the store's setup callback may arrive on any thread, so
     * results are posted through this handler to reach the listener on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OnSetupBillingServiceListener setupListener;

    public BillingServiceHelper(final Context context, OnSetupBillingServiceListener listener) {
        setupListener = listener;
        // finding out whether a store's billing is there can take a while: not on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                setup(context);
            }
        }, LOG_TAG).start();
    }

    private void setup(Context context) {
        // Stores are checked in this order and the first one whose billing is available is used,
        // so the order sets priority.
        DefaultAppstore[] appstores = { new AmazonAppstore(context) };
        for (DefaultAppstore appstore : appstores) {
            if (appstore.isBillingAvailable(context.getPackageName())) {
                Log.d(LOG_TAG, "billing available from " + appstore.getAppstoreName());
                final BBKPurchasingManagerBase billingService = appstore.getInAppBillingService();
                billingService.startSetup(new BBKPurchasingManagerBase.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            // init runs before reportSetup, so the listener receives a service
                            // that already has this helper for callbacks and the full SKU list.
                            billingService.init(BillingServiceHelper.this, MoonApp.getInstance().getAllSkus());
                            reportSetup(billingService);
                        } else {
                            Log.e(LOG_TAG, "setup failed: " + result.getMessage());
                            reportSetup(null);
                        }
                    }
                });
                // Stops after the first available store and skips the reportSetup(null) below; the
                // result is reported later from the setup callback.
                return;
            }
        }
        Log.w(LOG_TAG, "no billing available");
        reportSetup(null);
    }

    private void reportSetup(final BBKPurchasingManagerBase billingService) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupListener.onSetupBillingService(billingService);
            }
        });
    }

    /**
     * If the store did not record an installer, getInstallerPackageName returns null and this
     * gives false; a null installer argument throws NullPointerException.
     */
    public static boolean isPackageInstaller(Context context, String installer) {
        String installedBy = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer.equals(installedBy);
    }

    public void addOnInventoryListener(OnInventoryListener listener) {
        inventoryListeners.add(listener);
    }

    public void addOnProductsListener(OnProductsListener listener) {
        productsListeners.add(listener);
    }

    public void removeOnInventoryListener(OnInventoryListener listener) {
        inventoryListeners.remove(listener);
    }

    public void removeOnProductsListener(OnProductsListener listener) {
        productsListeners.remove(listener);
    }

    public void setOnIabPurchaseFinishedListener(GooglePlayManager.OnIabPurchaseFinishedListener listener) {
        purchaseFinishedListener = listener;
    }

    public void productsUpdated() {
        for (OnProductsListener listener : productsListeners) {
            listener.onProductsChanged();
        }
    }

    private void inventoryUpdated() {
        for (OnInventoryListener listener : inventoryListeners) {
            listener.onInventoryChanged();
        }
    }

    /**
     * A null result is logged as "null" instead of throwing.
     */
    private static String message(IabResult result) {
        return result == null ? null : result.getMessage();
    }

    public void onUserUpdated(IabResult result) {
        Log.d(LOG_TAG, "user updated: " + message(result));
    }

    public void onProductsUpdated(IabResult result) {
        Log.d(LOG_TAG, "products updated: " + message(result));
        productsUpdated();
    }

    public void onPurchasesUpdated(IabResult result) {
        Log.d(LOG_TAG, "purchases updated: " + message(result));
        inventoryUpdated();
    }

    /**
     * The purchase listener gets whatever Inventory holds for sku at this moment. It is called
     * before the inventory listeners.
     */
    public void onPurchase(IabResult result, SKU sku) {
        Log.d(LOG_TAG, "purchase of " + sku + " finished: " + message(result));
        if (purchaseFinishedListener != null) {
            purchaseFinishedListener.onIabPurchaseFinished(result, Inventory.getInstance().getPurchase(sku));
        }
        inventoryUpdated();
    }

    public void alert(String message) {
        MoonApp.alert(message);
    }

    // the store screen's life cycle: the billing service keeps running across it
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    // the store screen is gone: nobody waits for its purchase to finish
    public void onDestroy() {
        purchaseFinishedListener = null;
    }
}
