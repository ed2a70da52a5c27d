/*
 * Runs one PrayerDB job off the UI thread and reports back through OnPrayerAsyncListener. The job
 * is either reading one day's prayers or replacing the whole table with a new list. The first
 * constructor sets up the single-day read; the second takes a job type constant. doInBackground
 * returns that type, or a failure or cancel code, as a Long, and onPostExecute switches on it to
 * pick the callback.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class PrayerTimeAsync extends AsyncTask<ArrayList<PrayerTime>, Integer, Long>
{
    public static final String TAG = "PrayerTimeAsync";

    public static final int QUERY_CANCELED = 0;
    public static final int NEW_PRAYER_TIMES = 1;
    public static final int QUERY_PRAYER_TIMES = 2;
    public static final int QUERY_FAILED = -1;

    private Context mContext;
    private OnPrayerAsyncListener mListener;
    private boolean taskSuccessful = false;
    private int queryType = QUERY_FAILED;
    private int mDay, mMonth;
    private String mLocation = "";
    private PrayerTime mPrayer;

    /**
     * Sets up a QUERY_PRAYER_TIMES job for the given day and month. The location is stored, but
     * only day and month are passed to the database lookup.
     */
    public PrayerTimeAsync(Context context, int day, int month, String location, OnPrayerAsyncListener listener)
    {
        mContext = context;
        mListener = listener;

        queryType = QUERY_PRAYER_TIMES;

        mDay = day;
        mMonth = month;
        mLocation = location;
    }

    /**
     * The type should be NEW_PRAYER_TIMES or QUERY_PRAYER_TIMES. With any other value
     * doInBackground leaves the result at QUERY_FAILED.
     */
    public PrayerTimeAsync(Context context, int type, OnPrayerAsyncListener listener)
    {
        mContext = context;
        mListener = listener;

        queryType = type;
    }

    @Override
    protected void onPreExecute()
    {
        Log.d("PrayerTimeTask", "Executing task...");
        super.onPreExecute();
    }

    @Override
    protected Long doInBackground(ArrayList<PrayerTime>... params)
    {
        Log.d(TAG, "Updating DB with new prayertimes...");
        long returnValue = QUERY_FAILED;

        // Without a context no job runs and the result stays QUERY_FAILED, which reports an error.
        if (mContext != null)
        {
            PrayerDB prayerDB = PrayerDB.getInstance(mContext);

            switch (queryType)
            {
                case QUERY_PRAYER_TIMES:
                    returnValue = QUERY_PRAYER_TIMES;
                    mPrayer = prayerDB.getPrayerTimeForDate(String.valueOf(mDay), String.valueOf(mMonth));
                    break;

                case NEW_PRAYER_TIMES:
                    returnValue = NEW_PRAYER_TIMES;
                    ArrayList<PrayerTime> prayerTimeArray = params[0];

                    // The whole table is dropped before inserting. An empty list leaves the table
                    // empty but still reports success.
                    prayerDB.removePrayerTable();

                    for (PrayerTime prayerTime : prayerTimeArray)
                    {
                        prayerDB.insertPrayerTime(prayerTime);
                        // Checked after each insert, so on cancel the current row is kept and the
                        // remaining rows are skipped.
                        if (isCancelled())
                        {
                            returnValue = QUERY_CANCELED;
                            break;
                        }

                        returnValue = NEW_PRAYER_TIMES;
                    }
                    break;
            }
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(Long result)
    {
        Log.d(TAG, "Finished updating prayer db.");
        // The Long is narrowed back to the int constants. NEW_PRAYER_TIMES reports null, and the
        // single-day read reports the loaded PrayerTime.
        switch (result.intValue())
        {
            case QUERY_FAILED:

                if (mListener != null)
                    mListener.onProcessError("Query prayer times has FAILED.");

                break;

            case QUERY_CANCELED:

                if (mListener != null)
                    mListener.onProcessError("Query prayer times has CANCELED.");

                break;

            case NEW_PRAYER_TIMES:

                if (mListener != null)
                    mListener.onFinishedDBProcessing(null);

                break;

            case QUERY_PRAYER_TIMES:

                if (mListener != null)
                    mListener.onFinishedDBProcessing(mPrayer);

                break;
        }
    }

    public interface OnPrayerAsyncListener
    {
        void onFinishedDBProcessing(Object object);
        void onProcessError(String message);
    }
}
