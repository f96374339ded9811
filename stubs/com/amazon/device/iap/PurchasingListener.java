// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap; the served 3.0.3 lacks IS_SANDBOX_MODE, Price.getValue()):
// the listener that receives the billing service's answers, on the main thread.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse userDataResponse);

    void onProductDataResponse(ProductDataResponse productDataResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
