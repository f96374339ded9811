/*
 * Opens, creates and deletes the SQLite database that records downloads, one row per file with its
 * name, source URL, destination and integer expiry, modification, size and enqueue values. The
 * helper runs the create statement on first open, and columns lists the fields for queries.
 */
package com.syvevex.bbkextra.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadInfo extends SQLiteOpenHelper {
    static private final String NAME = "downloads_db";
    static final String TABLE_NAME = "downloads";

    static final String _ID = "_id";
    static final String NAME_FIELD = "name";
    static final String URL_FIELD = "url";
    static final String DESTINATION_FIELD = "destination";
    static final String EXPIRES_FIELD = "expires";
    static final String MODIFIED_FIELD = "modified";
    static final String SIZE_FIELD = "size";
    static final String ENQUEUE_FIELD = "enqueue";

    /**
     * Projection order, which differs from the table's order (name before url here), so cursor
     * indexes follow this array.
     */
    static final String[] columns =
            {
                    _ID,
                    NAME_FIELD,
                    URL_FIELD,
                    DESTINATION_FIELD,
                    EXPIRES_FIELD,
                    MODIFIED_FIELD,
                    SIZE_FIELD,
                    ENQUEUE_FIELD
            };

    private static final String CREATE_CMD =
            "CREATE TABLE if not EXISTS " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    URL_FIELD + " TEXT NOT NULL, " +
                    NAME_FIELD + " TEXT NOT NULL, " +
                    DESTINATION_FIELD + " TEXT NOT NULL, " +
                    EXPIRES_FIELD + " INTEGER, " +
                    MODIFIED_FIELD + " INTEGER, " +
                    SIZE_FIELD + " INTEGER, " +
                    ENQUEUE_FIELD + " INTEGER)";

    /**
     * Schema version passed to the helper; raising it makes the helper call onUpgrade on existing
     * databases.
     */
    private static final Integer VERSION = 1;
    private final Context mContext;

    public DownloadInfo(Context context) {
        super(context, NAME, null, VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CMD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Deletes the whole database file through the context, not just its rows.
     */
    void deleteDatabase() {
        mContext.deleteDatabase(NAME);
    }
}
