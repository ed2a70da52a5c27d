/*
 * Gives the app read and write access to the prayer-times table through one shared instance.
 * getInstance builds that instance on first use. Its constructor opens a writable database through
 * DatabaseHelper, which creates or upgrades the table at that moment. Lookups bind their filters
 * as ? parameters, find columns by name and copy each row into a PrayerTime: one row by day and
 * month (optionally also by city name), or every row of a month for one city. insertPrayerTime
 * adds a row, and removePrayerTable empties the table while keeping it.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class PrayerDB {

    private static final String TAG = "PrayerDB";

    protected Context mContext;
    /**
     * Held for the life of the process, and the context of the first caller is the one kept.
     */
    private static PrayerDB instance = null;
    private DatabaseHelper mDbHelper;		// Helper class to manipulate the database
    /**
     * One connection opened in the constructor and shared by every method; no method here closes
     * it.
     */
    private SQLiteDatabase mDB;


    protected PrayerDB(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(context);
        // Opening here means the first getInstance call does the disk work, including any onCreate
        // or onUpgrade.
        mDB = mDbHelper.getWritableDatabase();
    }


    public static PrayerDB getInstance(Context context) {
        if (instance == null) {
            // Later calls return this same object and ignore the context they pass.
            instance = new PrayerDB(context);
        }

        return instance;
    }

    private void execQueryPrayerDB(String query) {
        try {
            // An SQLException is logged and not rethrown, so callers cannot tell that the
            // statement failed.
            mDB.execSQL(query);
        } catch (SQLException e_sql) {
            Log.d(TAG, "onCreate - Error on executing query: " + e_sql.getMessage());
        }
    }


    public void removePrayerTable() {

        // A null where clause deletes every row but leaves the table itself in place, unlike the
        // drop in DatabaseHelper.onUpgrade.
        mDB.delete(DatabaseHelper.TABLE_PRAYERS, null, null);
    }


    /**
     * Returns true when at least one row exists for the month in any city. Because month has INT
     * affinity, bound text such as "3" is compared as the integer 3 and matches rows stored with
     * 3.
     */
    public boolean isPrayerCalendarAvailable(String month) {
        boolean isAvailable = false;

        // Query - Get the prayer times
        String query = "SELECT day FROM " + DatabaseHelper.TABLE_PRAYERS + " WHERE month = ?;";
        Log.d(TAG, "Check if paryer calendar is available: "+query);

        Cursor c = mDB.rawQuery(query, new String[]{String.valueOf(month)});
        if (c != null) {
            Log.d(TAG, "Number of items: " + c.getCount());
        } else {
            Log.d(TAG, "Cursor c is null");
        }

        // Get the column ID
        int colid;
        int day;
        // Only the first row is looked at, and finding it is what sets the result to true.
        if (c.moveToFirst()) {
            colid = c.getColumnIndex("day");

            if (!c.isAfterLast()) {
                day = c.getInt(colid);
                c.moveToNext();
                Log.d(TAG, "Photo id found: " + day);
                isAvailable = true;
            }
        }
        // The cursor is closed before returning, so no query handle is left open.
        c.close();

        return isAvailable;
    }


    /**
     * Returns the first row that matches day and month from any city, or null when none matches.
     * With no ORDER BY, SQLite decides which city's row comes first when several match.
     */
    public PrayerTime getPrayerTimeForDate(String day, String month) {

        PrayerTime p = null;
        int colday, colMonth, colYear, colFadjr, colShoroeq, colDhor, colAsr, colMaghreb, colIshaa, colCity, colCityName;

        // Query - Get the prayer times
        String query = "SELECT * FROM " + DatabaseHelper.TABLE_PRAYERS + " WHERE day=? AND month=?;";
        Log.d(TAG, "Get prayertimes of today: "+query);

        Cursor c = mDB.rawQuery(query, new String[]{String.valueOf(day), String.valueOf(month)});
        if (c != null) {
            Log.d(TAG, "Number of items found: " + c.getCount());
        } else {
            Log.d(TAG, "Cursor c is null");
        }

        // Get the column ID
        if (c.moveToFirst()) {
            // Columns are looked up by name, so the order in which SELECT * returns them does not
            // matter.
            colday = c.getColumnIndex("day");
            colMonth = c.getColumnIndex("month");
            colYear = c.getColumnIndex("year");
            colFadjr = c.getColumnIndex("fadjr");
            colShoroeq = c.getColumnIndex("shoroeq");
            colDhor = c.getColumnIndex("dhor");
            colAsr = c.getColumnIndex("asr");
            colMaghreb = c.getColumnIndex("maghreb");
            colIshaa = c.getColumnIndex("ishaa");
            colCity = c.getColumnIndex("city");
            colCityName = c.getColumnIndex("city_name");
            // p is created only after a row is found, which is why a miss returns null instead of
            // an empty PrayerTime.
            p = new PrayerTime();

            if (c.moveToFirst() && !c.isAfterLast()) {

                p.day = c.getInt(colday);
                p.month = c.getInt(colMonth);
                p.year = c.getString(colYear);
                p.fadjr = c.getString(colFadjr);
                p.shoroeq = c.getString(colShoroeq);
                p.dhor = c.getString(colDhor);
                p.asr = c.getString(colAsr);
                p.maghreb = c.getString(colMaghreb);
                p.ishaa = c.getString(colIshaa);
                p.city = c.getString(colCity);
                p.cityName = c.getString(colCityName);
                c.moveToNext();
                Log.d(TAG, "Found day: " + p.day);
            }
        }
        c.close();

        return p;
    }


    /**
     * The same lookup narrowed to one city. city_name must match exactly, including case, under
     * SQLite's default comparison.
     */
    public PrayerTime getPrayerTimeForDate(String day, String month, String cityName) {

        PrayerTime p = null;
        int colday, colMonth, colYear, colFadjr, colShoroeq, colDhor, colAsr, colMaghreb, colIshaa, colCity, colCityName;

        // Query - Get the prayer times
        String query = "SELECT * FROM " + DatabaseHelper.TABLE_PRAYERS + " WHERE day=? AND month=? AND city_name=?;";
        Log.d(TAG, "Get prayertimes of today: "+query);

        // All three filters are bound as parameters, so a city name containing quotes cannot
        // change the statement.
        Cursor c = mDB.rawQuery(query, new String[]{String.valueOf(day), String.valueOf(month), String.valueOf(cityName)});
        if (c != null) {
            Log.d(TAG, "Number of items found: " + c.getCount());
        } else {
            Log.d(TAG, "Cursor c is null");
        }

        // Get the column ID
        if (c.moveToFirst()) {
            colday = c.getColumnIndex("day");
            colMonth = c.getColumnIndex("month");
            colYear = c.getColumnIndex("year");
            colFadjr = c.getColumnIndex("fadjr");
            colShoroeq = c.getColumnIndex("shoroeq");
            colDhor = c.getColumnIndex("dhor");
            colAsr = c.getColumnIndex("asr");
            colMaghreb = c.getColumnIndex("maghreb");
            colIshaa = c.getColumnIndex("ishaa");
            colCity = c.getColumnIndex("city");
            colCityName = c.getColumnIndex("city_name");
            p = new PrayerTime();

            if (c.moveToFirst() && !c.isAfterLast()) {

                p.day = c.getInt(colday);
                p.month = c.getInt(colMonth);
                p.year = c.getString(colYear);
                p.fadjr = c.getString(colFadjr);
                p.shoroeq = c.getString(colShoroeq);
                p.dhor = c.getString(colDhor);
                p.asr = c.getString(colAsr);
                p.maghreb = c.getString(colMaghreb);
                p.ishaa = c.getString(colIshaa);
                p.city = c.getString(colCity);
                p.cityName = c.getString(colCityName);
                c.moveToNext();
                Log.d(TAG, "Found day: " + p.day);
            }
        }
        c.close();

        return p;
    }


    /**
     * Returns one PrayerTime per row of the given month and city, in the order SQLite yields them.
     * When there are none it returns an empty list, not null.
     */
    public ArrayList<PrayerTime> getPrayerTimeListForMonth(String month, String cityName) {
        ArrayList<PrayerTime> list = new ArrayList<PrayerTime>();
        PrayerTime result = null;
        int colday, colMonth, colYear, colFadjr, colShoroeq, colDhor, colAsr, colMaghreb, colIshaa, colCity, colCityName;

        // Query - Get the prayer times
        String query = "SELECT * FROM " + DatabaseHelper.TABLE_PRAYERS + " WHERE month=? AND city_name=?;";
        Log.d(TAG, "Get prayertimes of today: "+query);

        Cursor c = mDB.rawQuery(query, new String[]{String.valueOf(month), String.valueOf(cityName)});
        if (c != null) {
            Log.d(TAG, "Number of items found: " + c.getCount());
        } else {
            Log.d(TAG, "Cursor c is null");
        }

        // Get the column ID
        if (c.moveToFirst()) {
            colday = c.getColumnIndex("day");
            colMonth = c.getColumnIndex("month");
            colYear = c.getColumnIndex("year");
            colFadjr = c.getColumnIndex("fadjr");
            colShoroeq = c.getColumnIndex("shoroeq");
            colDhor = c.getColumnIndex("dhor");
            colAsr = c.getColumnIndex("asr");
            colMaghreb = c.getColumnIndex("maghreb");
            colIshaa = c.getColumnIndex("ishaa");
            colCity = c.getColumnIndex("city");
            colCityName = c.getColumnIndex("city_name");

            if (c.moveToFirst()) {
                // A fresh object is created for each row, so list entries never share one
                // instance. Reusing result would leave every entry holding the values of the last
                // row.
                result = new PrayerTime();

                // The cursor is advanced before the add, and the loop ends once it passes the last
                // row.
                while(!c.isAfterLast()){
                    result.day = c.getInt(colday);
                    result.month = c.getInt(colMonth);
                    result.year = c.getString(colYear);
                    result.fadjr = c.getString(colFadjr);
                    result.shoroeq = c.getString(colShoroeq);
                    result.dhor = c.getString(colDhor);
                    result.asr = c.getString(colAsr);
                    result.maghreb = c.getString(colMaghreb);
                    result.ishaa = c.getString(colIshaa);
                    result.city = c.getString(colCity);
                    result.cityName = c.getString(colCityName);
                    c.moveToNext();
                    Log.d(TAG, "Found day: " + result.day);

                    list.add(result);
                    result = new PrayerTime();
                }
            }
        }
        c.close();

        return list;
    }


    /**
     * day and month are written into the SQL text as numbers. The other nine values are bound as
     * strings, in the same order as the column list from year through city_name. Returns -1 if the
     * database is closed and 0 otherwise, including when the insert throws, because that error is
     * only logged.
     */
    public int insertPrayerTime(PrayerTime prayer) {

        String query = "INSERT INTO tblPrayers(day, month, year, city, fadjr, shoroeq, dhor, asr, maghreb, ishaa, city_name)" +
                " values(" +
                prayer.day+","+
                prayer.month+","+
                "?,?,?,?,?,?,?,?,?"
                +");";

        Log.d(TAG, "inserting new prayer - Query: " + query);
        // Checked first so that a closed connection is reported through the return value instead
        // of an exception.
        if (mDB.isOpen() == false) {
            Log.d(TAG, "DB is not open!");
            return -1;
        }

        Log.d(TAG, "DB is open!");
        // Try to execute QUERY
        try {
            mDB.execSQL(query, new Object[]{
                    String.valueOf(prayer.year),
                    String.valueOf(prayer.city),
                    String.valueOf(prayer.fadjr),
                    String.valueOf(prayer.shoroeq),
                    String.valueOf(prayer.dhor),
                    String.valueOf(prayer.asr),
                    String.valueOf(prayer.maghreb),
                    String.valueOf(prayer.ishaa),
                    String.valueOf(prayer.cityName)});
        } catch (SQLException e_sql) {
            Log.d(TAG, "insert new prayer - Error on executing query: " + e_sql.getMessage());
        }

        return 0;
    }



}
