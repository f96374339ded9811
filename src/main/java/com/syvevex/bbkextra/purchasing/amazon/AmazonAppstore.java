package com.syvevex.bbkextra.purchasing.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.syvevex.bbkextra.purchasing.BBKPurchasingManagerBase;
import com.syvevex.bbkextra.purchasing.BillingServiceHelper;
import com.syvevex.bbkextra.purchasing.DefaultAppstore;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of amazon appstore.
 *
 */
public class AmazonAppstore extends DefaultAppstore {
    private static final String LOG_TAG = "AmazonAppstore";
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private final Context context;
    private BBKPurchasingManagerBase mBillingService;

     /**
      * A null context is rejected at once because every check below goes through it.
      */
     public AmazonAppstore(Context context) {
        if (context == null)
            throw new NullPointerException();
        this.context = context;
    }

    @Override
    public boolean isPackageInstaller(final String packageName) {
        // The packageName argument is not consulted. The check is always against the Amazon
        // installer.
        final boolean result = BillingServiceHelper.isPackageInstaller(context,AMAZON_INSTALLER);
        if (!result) {
            Log.w(LOG_TAG, "package not installed by amazon.");
        }
        return result;
    }

    /**
     * Check that amazon classes are present in this app.
     */
    public static boolean hasAmazonClasses() {
        synchronized (AmazonAppstore.class) {
            try {
                // Any Throwable, including a linkage error, counts as the classes being absent.
                AmazonAppstore.class.getClassLoader().loadClass("com.amazon.android.Kiwi");
                // if we get here class is available
                return true;
            } catch (Throwable t) {
                // if we get here class not found or not linkable.
                Log.d(LOG_TAG, "hasAmazonClasses() cannot load class com.amazon.android.Kiwi");
            }
        }
        return false;
    }

    /**
     * These fields are written from store callbacks and read by the waiting thread, so they are
     * volatile.
     */
    volatile UserDataResponse.RequestStatus testUserResponse = null;
    volatile ProductDataResponse.RequestStatus testDataResponse = null;

    /*
     * Is this amazon purchase-able? Check for existence of an install of the Amazon "service".
     *
     * First look for the purchase db in the files or cache directory. Otherwise register a
     * listener with the amazon service, request user data and wait (with a timeout) for the
     * callback; amazon is purchase-able if user data arrived.
     */
    boolean isPurchaseService()
    {
        boolean sandboxMode = PurchasingService.IS_SANDBOX_MODE;
        AmazonPurchase.SQLHelper helper = new AmazonPurchase.SQLHelper(context);
        Log.e(LOG_TAG, "database is at name " + helper.getDatabaseName());
        // test for existence of either backup, or cache directory files
        String dbfile = AmazonPurchase.SQLHelper.databaseFile();
        // The files directory is tried first, then the cache directory. Finding the database in
        // either one answers true without contacting the store.
        String filepath = context.getFilesDir() + "/" + dbfile;
        Log.d(LOG_TAG, "testing " + filepath);
        File db = new File( filepath);
        Log.d(LOG_TAG, String.format("testing %s %b", filepath, db.exists()));
        if( db.exists())
            return true;        // 'normal' location found

        filepath = context.getCacheDir() + "/" + dbfile;
        db = new File( filepath);
        Log.d(LOG_TAG,String.format("testing %s %b", filepath, db.exists()));
        if( db.exists())
            return true;        // abnormal location found


        // The count is one, so whichever data callback comes first releases the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        // get a start time for any further reference
        final long start = System.currentTimeMillis();

        // listener which gathers useful information back from the amazon store
        // direct from the info returned from the service
        final PurchasingListener purchasingListener = new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse response) {
                testUserResponse = response.getRequestStatus();
                latch.countDown();
            }

            @Override
            public void onProductDataResponse(ProductDataResponse productDataResponse) {
                testDataResponse = productDataResponse.getRequestStatus();
                latch.countDown();
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            }
        };

        // do the registration for the tests, we will get called back if there is an amazon service an response with user data.
        PurchasingService.registerListener(context, purchasingListener);
        /* Once the PurchasingListener is registered, we can submit a getUserData request.*/
        PurchasingService.getUserData();        // results update to purchasingListener.onUserDataResponse above

        // This caps blocking of the calling thread at 20000 ms, which is 20 s.
        final int TIMEOUT_BILLING_SUPPORTED = 20000; // 20 sec
        long timeout = TIMEOUT_BILLING_SUPPORTED;

        // now wait, with a timeout
        try {
            // The await result is not checked. A timeout and an interrupt both fall through to the
            // null test below.
            latch.await(timeout, TimeUnit.MILLISECONDS);
            Log.w(LOG_TAG, String.format("isPurchaseService waited finished. after %d ms",(System.currentTimeMillis()-start)));

        } catch (final InterruptedException ex) {
            // recover normally.
            Log.e(LOG_TAG, "isPurchaseService billing interrupted. ",ex);
        }

        if (testUserResponse == null) {
            Log.w(LOG_TAG, "isPurchaseService no user data defined.");
        } else {
            Log.w(LOG_TAG, "isPurchaseService have user data !");
        }
        // True only if a user data callback arrived. Its status is not inspected, so a failed
        // status still returns true.
        return testUserResponse != null;
    }

    /**
     * The installer check runs first. The store probe, which can block for up to 20 s, runs only
     * if that check fails.
     */
    @Override
    public boolean isBillingAvailable(final String packageName) {
// isPackageInstaller is not necessarily conclusive.
        return isPackageInstaller(packageName) || isPurchaseService();

    }


    @Override
    public int getPackageVersion(final String packageName) {
        // Always -1, because no version lookup is made for this store.
        return -1;
    }

    @Override
    public BBKPurchasingManagerBase getInAppBillingService() {
        // Created lazily on first use and then reused.
        if(mBillingService == null) {
             mBillingService = new AmazonIapManager();
        }
        return mBillingService;

    }

    @Override
    public String getAppstoreName() {
        return "com.amazon.apps";
    }
}
