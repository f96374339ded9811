package com.syvevex.bbkextra.purchasing.google;

import com.syvevex.bbkextra.purchasing.BBKPurchase;
import com.syvevex.bbkextra.purchasing.IabResult;

public class GooglePlayManager {

    // Callback for when a purchase is finished
    public interface OnIabPurchaseFinishedListener {
        /**
         * BillingServiceHelper passes the purchase Inventory holds for the SKU as info.
         */
        void onIabPurchaseFinished(IabResult result, BBKPurchase info);
    }
}
