/*
 * Defines and maintains the SQLite schema behind the prayer-times store: a single table in
 * alyaqeen.db at schema version 2. onCreate creates the table, and onUpgrade drops it and builds
 * it again, which discards every stored row.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    private Context ctx;
    /**
     * One row per day, month and city. day and month are integers, while year and the six times
     * are text. The table has no key, so nothing stops duplicate rows.
     */
    private final String QUERY_CREATE_PRAYER_TABLE = "CREATE TABLE IF NOT EXISTS tblPrayers " +
            "(" +
            "day INT, " +
            "month INT, " +
            "year VARCHAR, " +
            "city VARCHAR, " +
            "fadjr VARCHAR, " +
            "shoroeq VARCHAR, " +
            "dhor VARCHAR, " +
            "asr VARCHAR, " +
            "maghreb VARCHAR, " +
            "ishaa VARCHAR, " +
            "city_name VARCHAR" +
            ");";

    // database version
    public static final int DATABASE_VERSION = 2;

    // database name
    public static final String DATABASE_NAME = "alyaqeen.db";

    /**
     * Must match the table name written out literally in the CREATE statement and in PrayerDB's
     * INSERT.
     */
    public static final String TABLE_PRAYERS = "tblPrayers";


    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper opens the file lazily. onCreate or onUpgrade therefore runs on the
        // first getReadableDatabase or getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        Log.d(TAG, "DatabaseHelper()");
        ctx = context;
        Log.d(TAG, "Database created.");
    }


    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

        Log.d(TAG, "DatabaseHelper()");
        ctx = context;
        Log.d(TAG, "Database created.");

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate() - creating database: " + QUERY_CREATE_PRAYER_TABLE);
        // IF NOT EXISTS makes a second call harmless when the table is already there.
        db.execSQL(QUERY_CREATE_PRAYER_TABLE);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from verion: " + oldVersion + " to version: " + newVersion);

        // An upgrade keeps no data, so the prayer times have to be inserted again afterwards.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRAYERS);

        // Create tables again
        onCreate(db);

    }




}
