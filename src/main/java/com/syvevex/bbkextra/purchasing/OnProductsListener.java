package com.syvevex.bbkextra.purchasing;

/**
 * Implemented by callers that need to react once product listings arrive from the store.
 */
public interface OnProductsListener {
    /**
     * When products have been queried from the app store. Draw your product list accordingly.
     */
    public void onProductsChanged();
}
