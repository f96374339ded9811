/*
 * A store purchase, built either from a fresh receipt or from a row of the purchases table. A
 * fresh receipt always starts as PAID with the app SKU supplied by the caller. A row read back
 * gets its app SKU by looking up the stored store SKU. The package-private fields are what
 * PurchaseDataSource writes, and the nested SQLHelper defines the table it reads and writes.
 */
package com.syvevex.bbkextra.purchasing.amazon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.syvevex.bbkextra.purchasing.BBKProductBase;
import com.syvevex.bbkextra.purchasing.BBKPurchase;
import com.syvevex.bbkextra.utils.BBKApp;
import com.syvevex.bbkextra.utils.MoonApp;
import com.syvevex.bbkextra.utils.SKU;

import java.util.Date;

/**
 * A purchase made in the Amazon Appstore, as its receipt tells and as kept in the purchases table.
 */
public class AmazonPurchase implements BBKPurchase {

    /**
     * Stored by name and read back with valueOf, so renaming a constant makes rows that hold the
     * old name throw IllegalArgumentException when read.
     */
    public enum PurchaseStatus {
        PAID,
        FULFILLED,
        UNAVAILABLE
    }

    /**
     * Package-private so PurchaseDataSource can write each field into its column.
     */
    final String receiptId;
    final String userId;
    final String storeSku;
    final ProductType productType;
    final PurchaseStatus status;
    final Date cancelDate;
    private final SKU sku;

    /**
     * Every receipt becomes PAID here, whatever it says; later status changes go through
     * PurchaseDataSource.
     */
    public AmazonPurchase(Receipt receipt, SKU sku, String userId) {
        this(receipt.getReceiptId(), userId, receipt.getSku(), receipt.getProductType(), PurchaseStatus.PAID,
                receipt.getCancelDate(), sku);
    }

    // a purchase read back from the purchases table
    AmazonPurchase(String receiptId, String userId, String storeSku, ProductType productType,
                   PurchaseStatus status, Date cancelDate) {
        // The table keeps only the store SKU, so the app SKU is looked up again on every read.
        this(receiptId, userId, storeSku, productType, status, cancelDate,
                MoonApp.getInstance().skuFromAmazon(storeSku));
    }

    private AmazonPurchase(String receiptId, String userId, String storeSku, ProductType productType,
                           PurchaseStatus status, Date cancelDate, SKU sku) {
        this.receiptId = receiptId;
        this.userId = userId;
        this.storeSku = storeSku;
        this.productType = productType;
        this.status = status;
        this.cancelDate = cancelDate;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    @Override
    public SKU getSku() {
        return sku;
    }

    @Override
    public BBKProductBase.ProductType getProductType() {
        // consumable records are kept without a product type
        return productType == null ? BBKProductBase.ProductType.UnKnownProduct : AmazonProduct.typeOf(productType);
    }

    @Override
    public BBKApp getBBKApp() {
        // Returns the first app, in app order, whose SKU equals this purchase's; gives null when
        // none matches.
        for (BBKApp app : MoonApp.getInstance().getAppsInOrder()) {
            if (app.getSKU().equals(sku))
                return app;
        }
        return null;
    }

    /**
     * The database holding the purchases table.
     */
    public static class SQLHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "amazon_purchases.db";
        /**
         * SQLiteOpenHelper calls onUpgrade when this is higher than the version on disk, so a
         * schema change needs both a higher number and upgrade code.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * PurchaseDataSource static-imports these names, and its COLUMNS order fixes the cursor
         * indexes it reads.
         */
        static final String TABLE_PURCHASES = "purchases";
        static final String COLUMN_RECEIPT_ID = "receipt_id";
        static final String COLUMN_USER_ID = "user_id";
        static final String COLUMN_STORE_SKU = "store_sku";
        static final String COLUMN_PRODUCT_TYPE = "product_type";
        static final String COLUMN_STATUS = "status";
        static final String COLUMN_CANCEL_DATE = "cancel_date";

        public SQLHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public static String databaseFile() {
            return DATABASE_NAME;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Receipt id is the primary key, so each receipt has one row. store_sku and
            // product_type allow null because createPurchase writes only id, user and status. The
            // cancel date is stored as epoch milliseconds.
            db.execSQL("CREATE TABLE " + TABLE_PURCHASES + " ("
                    + COLUMN_RECEIPT_ID + " TEXT PRIMARY KEY NOT NULL, "
                    + COLUMN_USER_ID + " TEXT NOT NULL, "
                    + COLUMN_STORE_SKU + " TEXT, "
                    + COLUMN_PRODUCT_TYPE + " TEXT, "
                    + COLUMN_STATUS + " TEXT NOT NULL, "
                    + COLUMN_CANCEL_DATE + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only one version so far
        }
    }
}
