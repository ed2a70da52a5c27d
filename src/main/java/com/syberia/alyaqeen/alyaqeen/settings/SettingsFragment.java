/*
 * Shows a settings screen for choosing the city whose prayer times are used and for turning prayer
 * notifications on or off. On start it fills a city spinner from the application's cached city
 * list, or fetches that list and rebuilds the view when it arrives, and it binds a checkbox to the
 * "PRAYER_NOTIFICATION" preference. Picking a city saves it to shared preferences and to the
 * application, then downloads the current month's times with Volley. A background task replaces
 * the local prayer table with those times, and when notifications are on, today's remaining alarms
 * are rebuilt from it. The cityName field links the selected city to the database lookup used when
 * scheduling.
 */
package com.syberia.alyaqeen.alyaqeen.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.prayertime.AlarmReceiver;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.splash.CityModel;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by an activity with a toolbar; all work happens on the main thread except the
 * database rewrite in PrayerTimeTask.
 */
public class SettingsFragment extends BetterFragment {

    public static final String TAG = "SettingsFragment";

    /**
     * Title of the city whose prayer times schedulePrayerNotifications looks up;
     * initializeLocation sets it from the application and updateLocation sets it after a
     * selection.
     */
    private String cityName = "";

    /**
     * Holds only the most recently shown dialog, because showProgressDialog replaces the reference
     * on each call, so hideProgressDialog can dismiss just that one.
     */
    private ProgressDialog progressDlg;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager, which adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible, so the spinner adapter and both
        // listeners are rebuilt each time; getView() is non-null here because onCreateView has
        // already returned the layout.
        initializeView();
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        // Expects the hosting activity's layout to contain R.id.toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
    }

    private void initializeView() {
        this.initializeLocation();
        this.initializeNotification();
    }

    /**
     * Builds the spinner from the cached cities and preselects the current prayer city; when the
     * cache is empty it leaves the spinner without an adapter and relies on requestCities to call
     * initializeView again later.
     */
    private void initializeLocation() {
        final MainApplication app = (MainApplication) getActivity().getApplication();
        ArrayList<CityModel> list = app.getCities();
        CityModel currentCity = app.getPrayerLocation();

        int index = 0;
        Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_cities);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_city_setting);

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                CityModel model = list.get(i);
                String cit = model.title;
                // Case-insensitive match, and a later match overwrites an earlier one; e.g. titles
                // "Amsterdam", "Rotterdam" with current "rotterdam" give index 1, and with no
                // match the index stays 0, so the first city is shown.
                if (cit.equalsIgnoreCase(currentCity.title)) {
                    index = i;
                }
                adapter.add(cit);
            }
            spinner.setAdapter(adapter);
            spinner.setSelection(index);
        } else {
            this.requestCities();
        }

        // Each selection passes the chosen title to updateLocation, which saves the city and
        // downloads its times.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String city = parent.getItemAtPosition(position).toString();
                updateLocation(city, app);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Set even when the list was missing, so scheduling still has a city to query while the
        // city list loads.
        this.cityName = currentCity.title;
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    private void initializeNotification() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
        final boolean isPrayerNotification = sharedPref.getBoolean("PRAYER_NOTIFICATION", true);

        CheckBox check = (CheckBox) getView().findViewById(R.id.cb_notification);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApplication app = (MainApplication) getActivity().getApplication();
                setPrayerNotification(isChecked, app);
                if (isChecked) {
                    // Scheduling clears all six alarms first, so toggling on twice does not
                    // duplicate them.
                    schedulePrayerNotifications();
                } else {
                    cancelPrayerNotifications();
                }
            }
        });

        // The listener is attached first, so if the stored value differs from the checkbox's
        // current state, this call fires it and the matching schedule or cancel runs at once; if
        // the states are equal, CompoundButton does not call the listener.
        check.setChecked(isPrayerNotification);
    }

    private void initializeFontSize() {
    }

    /** Load all the preferences from the Shared Pref */
    private void initializePreferences() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
        String cityName = sharedPref.getString("CITY_NAME", "");
        String cityId = sharedPref.getString("CITY_ID", "");
    }

    /**
     * Finds the first cached city whose title equals the given one, ignoring case; with no cache
     * or no match it does nothing.
     */
    private void updateLocation(String city, MainApplication app) {
        CityModel model = null;

        if (app.getCities() != null) {
            for (CityModel cit : app.getCities()) {
                if (cit.title.compareToIgnoreCase(city) == 0) {
                    model = cit;
                    break;
                }
            }
            if (model != null) {
                setSelectedCity(model);
                DateTime dateTime = new DateTime();
                // Joda months run from 1 to 12, so a date in March gives month 3, which is what
                // the request's month parameter receives.
                int month = dateTime.getMonthOfYear();
                int year = dateTime.getYear();
                requestPrayerTimes(month, year, model.title);
                // Updated right after the request is queued; Volley delivers the response later on
                // the main thread, so by the time PrayerTimeTask schedules alarms this already
                // names the new city.
                cityName = model.title;
            }
        } else {
            return;
        }
    }

    /**
     * Stores the fetched cities only when the list is non-empty and the fragment is still visible,
     * then re-runs initializeView, which now takes the list branch and fills the spinner.
     */
    private void requestCities() {
        YaqeenRequestor.requestCityList(getActivity(), new YaqeenRequestor.OnCityListListener() {
            @Override
            public void onCityListReceived(ArrayList<CityModel> response) {
                if (response.size() > 0 && isVisible()) {
                    MainApplication app = (MainApplication) getActivity().getApplication();
                    app.setCities(response);
                    initializeView();
                }
            }

            @Override
            public void onErrorRepsone(VolleyError error) {

            }
        });
    }

    /**
     * commit writes synchronously, so CITY_NAME and CITY_ID are on disk before the in-memory
     * prayer location changes.
     */
    private void setSelectedCity(CityModel city) {
        Log.d(TAG, "setSelectedCity()");
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CITY_NAME", city.title);
        editor.putString("CITY_ID", city.id);
        editor.commit();

        MainApplication app = (MainApplication) getActivity().getApplication();
        app.setPrayerLocation(city);
    }

    /**
     * Writes the same key that initializeNotification and PrayerTimeTask read, and mirrors the
     * value on the application.
     */
    private void setPrayerNotification(boolean check, MainApplication app) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("PRAYER_NOTIFICATION", check);
        editor.commit();

        app.setNotifyPrayer(check);
    }

    private void updateFontSize(String size, MainApplication app) {
    }

    /**
     * Looks up today's row by day, month and cityName, and schedules only the prayers still ahead
     * of the current time today; past ones are not moved to tomorrow. E.g. at 14:00 with asr at
     * 15:30, asr, maghreb and ishaa are scheduled and fadjr, shoroeq and dhor are skipped.
     */
    private void schedulePrayerNotifications() {
        Log.d(TAG, "schedulePrayerNotifications()");

        // Clears earlier alarms so prayers already past, or times from a previous city, do not
        // fire.
        cancelPrayerNotifications();

        DateTime dateTime = new DateTime();
        int dayOfMonth = dateTime.getDayOfMonth();
        int month = dateTime.getMonthOfYear();

        PrayerDB db = PrayerDB.getInstance(getActivity());
        PrayerTime prayer = db.getPrayerTimeForDate(String.valueOf(dayOfMonth), String.valueOf(month), cityName);
        if (prayer == null) {
            showAlertDialog(getActivity(), "Geen gebedstijden", "Gebedstijden zijn niet gevonden voor de stad " + cityName + "!");
        } else {
            LocalTime now = LocalTime.now();

            // Each stored time string is parsed by Joda's LocalTime constructor, and
            // toDateTimeToday pins it to today's date in the default time zone.
            if (now.isBefore(new LocalTime(prayer.fadjr))) {
                Log.d(TAG, "schedulePrayerNotifications - Fadjr: " + new LocalTime(prayer.fadjr).toString());
                setupAlarmNotification("Al Yaqeen", "Fadjr-gebed", new LocalTime(prayer.fadjr).toDateTimeToday(), ApiYaqeen.FADJR_NOTIFY_ID);
            }
            if (now.isBefore(new LocalTime(prayer.shoroeq))) {
                Log.d(TAG, "schedulePrayerNotifications - Shoroeq: " + new LocalTime(prayer.shoroeq).toString());
                setupAlarmNotification("Al Yaqeen", "Shroeroeq-gebed", new LocalTime(prayer.shoroeq).toDateTimeToday(), ApiYaqeen.SHOROEQ_NOTIFY_ID);
            }
            if (now.isBefore(new LocalTime(prayer.dhor))) {
                Log.d(TAG, "schedulePrayerNotifications - Dhor: " + new LocalTime(prayer.dhor).toString());
                setupAlarmNotification("Al Yaqeen", "Dhor-gebed", new LocalTime(prayer.dhor).toDateTimeToday(), ApiYaqeen.DHOR_NOTIFY_ID);
            }
            if (now.isBefore(new LocalTime(prayer.asr))) {
                Log.d(TAG, "schedulePrayerNotifications - Asr: " + new LocalTime(prayer.asr).toString());
                setupAlarmNotification("Al Yaqeen", "Asr-gebed", new LocalTime(prayer.asr).toDateTimeToday(), ApiYaqeen.ASR_NOTIFY_ID);
            }
            if (now.isBefore(new LocalTime(prayer.maghreb))) {
                Log.d(TAG, "schedulePrayerNotifications - Maghreb: " + new LocalTime(prayer.maghreb).toString());
                setupAlarmNotification("Al Yaqeen", "Maghreb-gebed", new LocalTime(prayer.maghreb).toDateTimeToday(), ApiYaqeen.MAGHREB_NOTIFY_ID);
            }
            if (now.isBefore(new LocalTime(prayer.ishaa))) {
                Log.d(TAG, "schedulePrayerNotifications - Ishaa: " + new LocalTime(prayer.ishaa).toString());
                setupAlarmNotification("Al Yaqeen", "Ishaa-gebed", new LocalTime(prayer.ishaa).toDateTimeToday(), ApiYaqeen.ISHAA_NOTIFY_ID);
            }

        }
    }

    /**
     * Each alarm is a one-shot broadcast to AlarmReceiver that carries the title, the text and the
     * prayer id as extras.
     */
    private void setupAlarmNotification(String title, String content, DateTime dateTime, int prayer_id) {
        Intent notificationIntent = new Intent(getActivity(), AlarmReceiver.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("content", content);
        notificationIntent.putExtra("prayer_id", prayer_id);

        // The request code is the prayer_id, so each of the six prayers gets its own
        // PendingIntent. Scheduling the same prayer again replaces its alarm instead of adding a
        // second one. FLAG_CANCEL_CURRENT replaces the bare PendingIntent that
        // cancelPrayerNotifications made for the code, so the alarm carries these extras.
        PendingIntent broadcast = PendingIntent.getBroadcast(getActivity(), prayer_id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the time as wall-clock milliseconds since the epoch and wakes the
        // device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getMillis(), broadcast);
    }

    /**
     * AlarmManager.cancel matches by request code and intent equality, which ignores extras, so a
     * bare intent with the same component matches each alarm set by setupAlarmNotification under
     * the same code.
     */
    private void cancelPrayerNotifications() {
        Log.d(TAG, "cancelPrayerNotifications()");
        Intent notificationIntent = new Intent(getActivity(), AlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.FADJR_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
        broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.SHOROEQ_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
        broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.DHOR_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
        broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.ASR_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
        broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.MAGHREB_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
        broadcast = PendingIntent.getBroadcast(getActivity(), ApiYaqeen.ISHAA_NOTIFY_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(broadcast);
    }

    /**
     * Shows a progress dialog, then queues a GET for the city's times for the given month and
     * year; the response fills PrayerTimeTask, and either callback dismisses the dialog.
     */
    private void requestPrayerTimes(int month, int year, String city) {
        showProgressDialog(city);

        RequestQueue queue = MainApplication.getRequestQueue(getActivity());
        // Only spaces are escaped, e.g. "Den Haag" becomes "Den%20Haag".
        String cit = city.replace(" ", "%20");
        // Locale.US keeps the %d numbers in ASCII digits regardless of the device locale.
        String searchUrl = "https://prayertimes.example/" + String.format(Locale.US, "api_prayer.php?action=getCityTimes&month=%d&year=%d&city=%s", month, year, cit);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, searchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");
                        ArrayList<PrayerTime> items = new ArrayList<PrayerTime>();

                        try {
                            // Expects a JSON array with one object per day; the server's key
                            // spellings (shoeroeq, dhoehr, maghrib) are mapped onto the PrayerTime
                            // fields. Rows parsed before a JSONException stay in items and are
                            // still stored.
                            JSONArray ja = new JSONArray(response);
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                PrayerTime pt = new PrayerTime();
                                pt.day = Integer.valueOf(jo.optString("day"));
                                pt.month = Integer.valueOf(jo.optString("month"));
                                pt.year = jo.optString("year");
                                pt.fadjr = jo.optString("fadjr");
                                pt.shoroeq = jo.optString("shoeroeq");
                                pt.dhor = jo.optString("dhoehr");
                                pt.asr = jo.optString("asr");
                                pt.maghreb = jo.optString("maghrib");
                                pt.ishaa = jo.optString("ishaa");
                                pt.city = jo.optString("city");
                                pt.cityName = jo.optString("city_name");
                                items.add(pt);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The dialog is dismissed whether parsing succeeded or threw.
                            hideProgressDialog();
                        }

                        // Skips the database rewrite when nothing was parsed, so an empty or bad
                        // response keeps the existing table, and when the fragment is no longer
                        // visible.
                        if (items.size() > 0 && isVisible()) {
                            new PrayerTimeTask().execute(items);
                        }

                        Log.d(TAG, "Found items: " + items.size());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());
                // On a network error only the dialog is dismissed; the stored times and alarms
                // stay as they were.
                hideProgressDialog();
            }
        });
        queue.add(stringRequest);
    }

    private void showProgressDialog(String city) {
        // The dialog is indeterminate and has no dismiss path besides hideProgressDialog.
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setTitle("Gebedstijden downloaden");
        progressDlg.setMessage("Een momentje geduld, de gebedstijden van " + city + " wordt gedownload.");
        progressDlg.setIndeterminate(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.show();
    }

    private void hideProgressDialog() {
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    /**
     * Replaces the stored prayer times with one downloaded month off the main thread, then
     * reschedules alarms on the main thread.
     */
    private class PrayerTimeTask extends AsyncTask<ArrayList<PrayerTime>, Integer, Long> {

        private boolean taskSuccessful = false;

        @Override
        protected Long doInBackground(ArrayList<PrayerTime>... params) {
            Log.d(TAG, "Updating DB with new prayertimes...");
            ArrayList<PrayerTime> times = params[0];
            PrayerDB db = PrayerDB.getInstance(getActivity());
            // The whole table is dropped first, so afterwards it holds only the new city's rows; a
            // cancel mid-loop leaves only the rows inserted so far.
            db.removePrayerTable();

            for (PrayerTime prayer : times) {
                db.insertPrayerTime(prayer);
                if (isCancelled()) {
                    break;
                }
            }
            // The Long result carries no value; onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "Finished updating prayer db.");
            // Runs on the main thread after the insert, so alarms are rebuilt from the fresh rows
            // when prayer notifications are on, as the splash does. Once the user has left
            // settings there is no activity to schedule them with.
            if (getActivity() == null) return;
            // Reads the same preference and default (true) as initializeNotification.
            SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
            if (sharedPref.getBoolean("PRAYER_NOTIFICATION", true))
                schedulePrayerNotifications();
        }
    }
}
