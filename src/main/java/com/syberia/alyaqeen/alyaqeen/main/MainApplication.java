/*
 * Keeps app-wide state on the Application object, which screens reach through the application
 * context. It holds the prayer city, the city list, today's prayer times, a notification flag and
 * seven contact-page texts. It also owns the one Volley queue, created on first use by
 * getRequestQueue. requestContactInfo fills the texts from a single GET and reports through
 * OnOthersInfoListener. All of this lives only in memory: on each process start the texts are
 * empty strings and the objects are null until a setter runs.
 */
package com.syberia.alyaqeen.alyaqeen.main;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.splash.CityModel;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state the screens share: the chosen prayer city, the city list, today's prayers and
 * the texts of the contact endpoint.
 */
public class MainApplication extends Application {
    public static final String TAG = "MainApplication";

    private CityModel prayerLocation;
    private ArrayList<CityModel> cities;
    private PrayerTime todaysPrayers;
    private boolean notifyPrayer = true;

    /**
     * These start empty rather than null, so a getter called before requestContactInfo succeeds
     * returns an empty string.
     */
    private String othersPhoneNr = "";
    private String othersPhoneSchedules = "";
    private String othersEmailInfo = "";
    private String othersAddress = "";
    private String othersIntroduction = "";
    private String othersAboutUs = "";
    private String othersDawahMember = "";

    private RequestQueue requestQueue;

    /**
     * Returns false both when there is no active network and when one exists but is not yet
     * connected.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The one queue every request of the app goes through, so its worker threads are started once.
     */
    public static RequestQueue getRequestQueue(Context context) {
        // The cast needs the manifest to name MainApplication as the application class. Any
        // context works, because its application context is used.
        MainApplication app = (MainApplication) context.getApplicationContext();
        // The queue is created on the first call rather than in onCreate, so a process that sends
        // no request starts no queue threads.
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
    }

    /**
     * Fetches the contact texts and keeps them. The listener gets true once they are stored, and
     * false when the request fails or the body is not a JSON object.
     */
    public void requestContactInfo(final OnOthersInfoListener listener) {
        RequestQueue queue = getRequestQueue(this);
        String url = ApiYaqeen.API_ALYAQEEN + ApiYaqeen.OTHERS_CONTACT;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // success stays false if the body fails to parse. optString gives an empty
                        // string for a missing key, so a body that lacks some keys still counts as
                        // success and blanks those texts.
                        boolean success = false;
                        try {
                            JSONObject jo = new JSONObject(response);
                            othersPhoneNr = jo.optString(ApiYaqeen.OTHERS_PHONE_NR);
                            othersPhoneSchedules = jo.optString(ApiYaqeen.OTHERS_PHONE);
                            othersEmailInfo = jo.optString(ApiYaqeen.OTHERS_EMAIL_TXT);
                            othersAddress = jo.optString(ApiYaqeen.OTHERS_ADDRESS);
                            othersIntroduction = jo.optString(ApiYaqeen.OTHERS_ABOUT_US_INTRO);
                            othersAboutUs = jo.optString(ApiYaqeen.OTHERS_WHO);
                            othersDawahMember = jo.optString(ApiYaqeen.OTHERS_DAWAH_MEMBER);
                            success = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The listener is called only after all seven fields are written, so on
                        // true the getters already return the new texts.
                        if (listener != null)
                            listener.onOthersResponsReceived(success);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors leave the stored texts as they were.
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onOthersResponsReceived(false);
            }
        });

        queue.add(stringRequest);
    }

    public CityModel getPrayerLocation() {
        return prayerLocation;
    }

    public void setPrayerLocation(CityModel prayerLocation) {
        this.prayerLocation = prayerLocation;
    }

    public ArrayList<CityModel> getCities() {
        return cities;
    }

    public void setCities(ArrayList<CityModel> cities) {
        this.cities = cities;
    }

    public PrayerTime getTodaysPrayers() {
        return todaysPrayers;
    }

    public void setTodaysPrayers(PrayerTime todaysPrayers) {
        this.todaysPrayers = todaysPrayers;
    }

    public void setNotifyPrayer(boolean notifyPrayer) {
        this.notifyPrayer = notifyPrayer;
    }

    public String getOthersPhoneNr() {
        return othersPhoneNr;
    }

    public String getOthersPhoneSchedules() {
        return othersPhoneSchedules;
    }

    public String getOthersEmailInfo() {
        return othersEmailInfo;
    }

    public String getOthersAddress() {
        return othersAddress;
    }

    public String getOthersIntroduction() {
        return othersIntroduction;
    }

    public String getOthersAboutUs() {
        return othersAboutUs;
    }

    public String getOthersDawahMember() {
        return othersDawahMember;
    }

    /**
     * Called once per requestContactInfo, from either the response path or the error path.
     */
    public interface OnOthersInfoListener {
        void onOthersResponsReceived(boolean success);
    }
}
