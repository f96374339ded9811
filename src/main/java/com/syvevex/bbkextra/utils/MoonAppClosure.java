/*
 * Receives the result of billing setup, stores it in MoonApp's static purchasing manager field,
 * and shows an alert saying whether in-app purchases are available.
 */
package com.syvevex.bbkextra.utils;

import android.util.Log;

import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;

final class MoonAppClosure implements BillingServiceHelper.OnSetupBillingServiceListener {

	@Override
	public void onSetupBillingService(BBKPurchasingManagerBase billingService) {
		
    	// Stored before the null check, so getPurchasingManager returns null when setup found no
    	// service.
    	MoonApp.mPurchasingManager = billingService;
    	if (MoonApp.mPurchasingManager == null) {
			MoonApp.alert("In App Purchases are not available on this device.");
		} else {
			// Debug logging is turned on before the availability alert.
			MoonApp.mPurchasingManager.enableDebugLogging(true);
	        Log.d("MoonApp", "mPurchasingManager is set");
			MoonApp.alert("In App Purchase now available using " + MoonApp.mPurchasingManager.getName());
		}

	}
}
