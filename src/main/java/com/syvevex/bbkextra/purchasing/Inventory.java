package com.syvevex.bbkextra.purchasing;

import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.MoonWorker;
import com.syvevex.bbkextra.utils.SKU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds store listings and owned purchases, each keyed by SKU. Adding an entry for a SKU that is
 * already present replaces the earlier one.
 */
public class Inventory {
    private static Inventory instance = null;
    public Map<SKU, BBKProductBase> mSkuMap = new HashMap<>();
    public Map<SKU, BBKPurchase> mPurchaseMap = new HashMap<>();
    /**
     * Set by every add, and by an erase that removes something. Nothing in this class clears them.
     */
    public boolean productsChanged = false;
    public boolean purchasesChanged = false;

    private Inventory() {
    }

    /**
     * Returns the listing details for an in-app product.
     *
     * @param sku The SKU of the item.
     * @return The listing details for the product.
     */
    public BBKProductBase getProduct(SKU sku) {
        return mSkuMap.get(sku);
    }
    public BBKPurchase getPurchase(SKU sku) {
        return mPurchaseMap.get(sku);
    }
    public boolean hasPurchase(SKU sku) {
        return mPurchaseMap.containsKey(sku);
    }
    public boolean hasProduct(SKU sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Removes a purchase, allowing purchases to be expired.
     */
    public void erasePurchase(SKU sku) {
        // The flag is set only when the SKU was actually owned. Erasing an unknown SKU leaves
        // purchasesChanged unchanged.
        if(mPurchaseMap.containsKey(sku)) {
            purchasesChanged = true;
            mPurchaseMap.remove(sku);
        }
        MoonApp.getAppInfo();       // update retained app info
    }

    /**
     * Returns a list of all owned product skus.
     */
    public List<SKU> getAllOwnedSkus() {
        // Returns a copy, so callers can keep or alter the list without touching the map.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /**
     * Returns a list of all owned product skus of a given type.
     */
    public List<SKU> getAllOwnedSkus(String itemType) {
        List<SKU> result = new ArrayList<>();
        for (BBKPurchase p : mPurchaseMap.values()) {
            // The type name must match the enum constant's name exactly, including case.
            if (p.getProductType().name().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    /**
     * Returns a list of all purchases.
     */
    public List<BBKPurchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addProduct(BBKProductBase product) {
        productsChanged = true;
        mSkuMap.put(product.getSku(), product);
    }

    /**
     * The purchase is stored locally before it is forwarded to the worker.
     */
    public void addPurchase(BBKPurchase purchase) {
        purchasesChanged = true;
        mPurchaseMap.put(purchase.getSku(), purchase);
        // send the purchase up to bbk cloud
        MoonApp.getAppInfo();           // update retained app info
        purchase.getBBKApp();
        MoonApp app2 = MoonApp.getInstance();
        MoonWorker moonWorker = app2.getMoonWorker();
        moonWorker.sendBBKPurchase(purchase);
    }

    /**
     * Created on the first call and shared by every later caller.
     */
    public static Inventory getInstance() {
        if(instance == null)
           instance = new Inventory();
        return instance;
    }

    public boolean anyPurchased() {
        // at least one purchase outstanding
        return mPurchaseMap.size() > 0;
    }
}
