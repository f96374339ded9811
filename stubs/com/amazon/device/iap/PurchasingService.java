// Stand-in for Amazon's Appstore SDK (com.amazon.device.iap; the served 3.0.3 lacks IS_SANDBOX_MODE, Price.getValue()):
// a local sandbox billing service. It answers unpaid: no products, no receipts, and purchase fails, unless a
// test's own call (the static test* methods) has set a product or approved a purchase. Like the real SDK it
// answers each request on the main thread, to the listener registered when the request was made.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("sandbox-user", "US");

    private static PurchasingListener listener;
    private static final Map<String, Product> products = new HashMap<>();
    private static final Set<String> approved = new HashSet<>();
    private static final List<Receipt> receipts = new ArrayList<>();

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getUserData() {
        final PurchasingListener to = listener;
        final UserDataResponse response = new UserDataResponse(new RequestId(),
                UserDataResponse.RequestStatus.SUCCESSFUL, USER);
        post(() -> to.onUserDataResponse(response));
        return response.getRequestId();
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final PurchasingListener to = listener;
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (products.containsKey(sku))
                found.put(sku, products.get(sku));
            else
                unavailable.add(sku);
        }
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                found, unavailable);
        post(() -> to.onProductDataResponse(response));
        return new RequestId();
    }

    // answers every receipt of the account each time (cancelled ones with their cancel date), whatever reset is
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final PurchasingListener to = listener;
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(new RequestId(),
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, new ArrayList<>(receipts), false);
        post(() -> to.onPurchaseUpdatesResponse(response));
        return response.getRequestId();
    }

    // succeeds only once per approval a test gave for that sku
    public static synchronized RequestId purchase(String sku) {
        final PurchasingListener to = listener;
        Product product = products.get(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!approved.remove(sku)) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), new Date(), null);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(new RequestId(), status, USER, receipt);
        post(() -> to.onPurchaseResponse(response));
        return response.getRequestId();
    }

    // the sandbox keeps its receipts whatever the app reports
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static void post(Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    // ---- test hooks -------------------------------------------------------------------------------

    public static synchronized void testSetProduct(String sku, ProductType productType, String title,
            String description, BigDecimal price, Currency currency) {
        products.put(sku, new Product(sku, productType, title, description, new Price(price, currency)));
    }

    public static synchronized void testApprovePurchase(String sku) {
        approved.add(sku);
    }

    public static synchronized void testCancel(String sku) {
        ListIterator<Receipt> it = receipts.listIterator();
        while (it.hasNext()) {
            Receipt r = it.next();
            if (r.getSku().equals(sku) && !r.isCanceled())
                it.set(new Receipt(r.getReceiptId(), r.getSku(), r.getProductType(), r.getPurchaseDate(), new Date()));
        }
    }

    public static synchronized void testReset() {
        products.clear();
        approved.clear();
        receipts.clear();
    }
}
