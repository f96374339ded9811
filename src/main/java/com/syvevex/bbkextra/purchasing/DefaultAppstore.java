package com.syvevex.bbkextra.purchasing;

/**
 * An app store the app can buy through; BillingServiceHelper picks the one whose billing is available.
 */
public abstract class DefaultAppstore {

    public abstract boolean isPackageInstaller(String packageName);

    /**
     * BillingServiceHelper calls this off the main thread, so it may block.
     */
    public abstract boolean isBillingAvailable(String packageName);

    public abstract int getPackageVersion(String packageName);

    public abstract BBKPurchasingManagerBase getInAppBillingService();

    public abstract String getAppstoreName();
}
