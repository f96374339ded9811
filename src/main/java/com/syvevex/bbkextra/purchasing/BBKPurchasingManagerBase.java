/*
 * Declares what a billing backend provides: setup that reports through OnIabSetupFinishedListener,
 * purchases started from an Activity for a SKU, and consuming, restoring and caching of bought
 * items. Activity results are passed back in through handleActivityResult.
 */
package com.syvevex.bbkextra.purchasing;

import android.app.Activity;
import android.content.Intent;

import com.syvevex.bbkextra.utils.SKU;

import java.util.List;
import java.util.Set;

public interface BBKPurchasingManagerBase {

	// Fired when initialization is finished.
	interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	// Callback for when a consumption is complete
	interface OnConsumeFinishedListener {
		void onConsumeFinished(BBKPurchase purchase, IabResult result);
	}

	// Callback for when a multi-item consumption is complete
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<BBKPurchase> purchases,
				List<IabResult> results);
	}

	void startSetup(OnIabSetupFinishedListener listener);

	void dispose();

	void purchase(Activity act, SKU sku);

	/**
	 * Takes the SKUs as a Set, so duplicates are already collapsed before the backend sees them.
	 */
	public void init(BillingServiceHelper sHelper, Set<SKU> skus);

	void consume(BBKPurchase itemInfo);

	void restore();

	void cache();

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	String getName();

	boolean subscriptionsSupported();

	void enableDebugLogging(boolean enable);
}
