// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap), not served in the form the app calls (BUILD-NOTES.md):
// the kinds of product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
