/*
 * Reads and writes the Amazon purchases table through AmazonPurchase.SQLHelper. open must be
 * called before any other method, and close releases the database. createPurchase adds a minimal
 * row and updatePurchaseStatus moves a row's status only from an expected value.
 * insertOrUpdateRecord writes a complete row and cancel sets only the cancel date. Every read goes
 * through query, which turns rows into AmazonPurchase objects.
 */
package com.syvevex.bbkextra.purchasing.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.device.iap.model.ProductType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.syvevex.bbkextra.purchasing.amazon.AmazonPurchase.SQLHelper.*;

/**
 * The Amazon purchases kept on the device, in the purchases table.
 */
public class PurchaseDataSource {
    /**
     * The order must match the indexes 0 to 5 that query reads from the cursor.
     */
    private static final String[] COLUMNS = { COLUMN_RECEIPT_ID, COLUMN_USER_ID, COLUMN_STORE_SKU,
            COLUMN_PRODUCT_TYPE, COLUMN_STATUS, COLUMN_CANCEL_DATE };

    private final AmazonPurchase.SQLHelper dbHelper;
    /**
     * Null until open(), so any read or write before it throws NullPointerException.
     */
    private SQLiteDatabase database;

    public PurchaseDataSource(Context context) {
        dbHelper = new AmazonPurchase.SQLHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createPurchase(String receiptId, String userId, AmazonPurchase.PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIPT_ID, receiptId);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_STATUS, status.name());
        database.insert(TABLE_PURCHASES, null, values);    // a receipt already there stays as it is
    }

    // changes the status only while it is cond; true when it changed
    public boolean updatePurchaseStatus(String receiptId, AmazonPurchase.PurchaseStatus cond,
                                        AmazonPurchase.PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status.name());
        // Acts as a compare-and-set: with a row at PAID, updatePurchaseStatus(id, PAID, FULFILLED)
        // changes one row and returns true; a second identical call matches no row and returns
        // false.
        return database.update(TABLE_PURCHASES, values, COLUMN_RECEIPT_ID + " = ? AND " + COLUMN_STATUS + " = ?",
                new String[] { receiptId, cond.name() }) > 0;
    }

    public void insertOrUpdateRecord(AmazonPurchase purchase) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIPT_ID, purchase.receiptId);
        values.put(COLUMN_USER_ID, purchase.userId);
        values.put(COLUMN_STORE_SKU, purchase.storeSku);
        values.put(COLUMN_PRODUCT_TYPE, purchase.productType == null ? null : purchase.productType.name());
        values.put(COLUMN_STATUS, purchase.status.name());
        values.put(COLUMN_CANCEL_DATE, purchase.cancelDate == null ? null : purchase.cancelDate.getTime());
        // REPLACE deletes the row with the same receipt id and inserts this one with a new rowid,
        // so the record then sorts as the latest in getLatestRecordByStoreSkuUser.
        database.insertWithOnConflict(TABLE_PURCHASES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<AmazonPurchase> getRecordsForUser(String userId) {
        return query(COLUMN_USER_ID + " = ?", new String[] { userId }, null, null);
    }

    public AmazonPurchase getLatestRecordByStoreSkuUser(String storeSku, String userId) {
        // rowid DESC with limit 1 picks the most recently inserted matching row; rows made by
        // createPurchase have no store SKU and never match.
        List<AmazonPurchase> records = query(COLUMN_STORE_SKU + " = ? AND " + COLUMN_USER_ID + " = ?",
                new String[] { storeSku, userId }, "rowid DESC", "1");
        return records.isEmpty() ? null : records.get(0);
    }

    public AmazonPurchase getRecordByReceiptId(String receiptId) {
        List<AmazonPurchase> records = query(COLUMN_RECEIPT_ID + " = ?", new String[] { receiptId }, null, null);
        return records.isEmpty() ? null : records.get(0);
    }

    public void cancel(String receiptId, Date cancelDate) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CANCEL_DATE, cancelDate == null ? null : cancelDate.getTime());
        // Only the cancel date changes and the status stays as it was; an unknown receipt id
        // updates no row, with no error.
        database.update(TABLE_PURCHASES, values, COLUMN_RECEIPT_ID + " = ?", new String[] { receiptId });
    }

    private List<AmazonPurchase> query(String selection, String[] args, String orderBy, String limit) {
        List<AmazonPurchase> records = new ArrayList<>();
        Cursor cursor = database.query(TABLE_PURCHASES, COLUMNS, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // Rows from createPurchase have a null product type and keep it null; an unknown
                // type name makes valueOf throw.
                String productType = cursor.getString(3);
                records.add(new AmazonPurchase(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        productType == null ? null : ProductType.valueOf(productType),
                        AmazonPurchase.PurchaseStatus.valueOf(cursor.getString(4)),
                        cursor.isNull(5) ? null : new Date(cursor.getLong(5))));
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
