// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap), not served in the form the app calls (BUILD-NOTES.md):
// what the app reports back for a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
