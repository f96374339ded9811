// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap; the served 3.0.3 lacks IS_SANDBOX_MODE, Price.getValue()):
// what the app reports back for a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
