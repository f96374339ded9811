package com.syvevex.bbkextra.purchasing;

/**
 * Implemented by callers that need to react after a billing event changes owned purchases.
 */
public interface OnInventoryListener {
    /**
     * When a billing event has occurred. perhaps re-draw your purchases.
     */
    public void onInventoryChanged();
}
