/*
 * Fetches prayer times, cities, agenda entries, media lists, articles, live-stream status and
 * home-screen updates from one web portal, and turns each JSON body into the app's model objects.
 * Each method that sends a request uses its Context only to reach MainApplication's RequestQueue.
 * It then builds a URL, queues a StringRequest and returns without waiting; the result arrives
 * later through the matching nested listener interface. Parsing happens inside anonymous Volley
 * listeners, except for the six update*Topic helpers, which updateCurrentTopics runs one after
 * another on the same body. The methods share no state beyond TAG and the queue, so callers may
 * issue them in any order.
 */
package com.syberia.alyaqeen.alyaqeen.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.agenda.ActivityModel;
import com.syberia.alyaqeen.alyaqeen.agenda.AgendaHeader;
import com.syberia.alyaqeen.alyaqeen.agenda.AgendaModel;
import com.syberia.alyaqeen.alyaqeen.audio.AudioData;
import com.syberia.alyaqeen.alyaqeen.audio.AudioModel;
import com.syberia.alyaqeen.alyaqeen.home.Article;
import com.syberia.alyaqeen.alyaqeen.home.Topic;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.readings.ReadArticle;
import com.syberia.alyaqeen.alyaqeen.readings.ReadModel;
import com.syberia.alyaqeen.alyaqeen.splash.CityModel;
import com.syberia.alyaqeen.alyaqeen.video.VideoModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that each send one GET with Volley and pass the parsed result to a listener.
 * Every call goes through the app's one RequestQueue. Only network failures reach
 * onErrorRepsone. A body that fails to parse is logged, and the success callback then gets what
 * was built up to that point, or is not called at all, depending on the method.
 */
public class YaqeenRequestor {

    /**
     * Log tag used by every method here, so a single logcat filter shows all request URLs, parse
     * results and errors.
     */
    public static final String TAG = "YaqeenRequestor";

    /**
     * Fetches one city's prayer times for one month. month and year are inserted as decimal
     * numbers and city as text, so month 3 is sent as "month=3". city must not be null, because
     * replace is called on it before the URL is built.
     */
    public static void requestPrayerTimes(Context context, int month, int year, String city,
                                          final OnPrayerTimesListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        // Only spaces are escaped: "Den Haag" becomes "Den%20Haag", while characters such as & or
        // é go into the query unchanged.
        city = city.replace(" ", "%20");

        // Locale.US makes %d write ASCII digits whatever the device locale is; a locale with its
        // own numerals would otherwise write month and year with those numerals.
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_prayer.php?action=getCityTimes&month=%d&year=%d&city=%s", month, year, city);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // Filled row by row, so rows parsed before an exception still reach the
                        // listener.
                        ArrayList<PrayerTime> tempList = new ArrayList<>();

                        try {
                            // The body must be a top-level JSON array with one object per row; a
                            // JSON object or plain text throws here before any row is added.
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            for (int i = 0; i < ja.length(); ++i) {
                                jo = ja.getJSONObject(i);

                                PrayerTime pt = new PrayerTime();
                                // day and month are read as text and converted to int, while year,
                                // the times and the city fields stay strings; optString yields ""
                                // for a missing key.
                                pt.day = Integer.valueOf(jo.optString("day"));
                                pt.month = Integer.valueOf(jo.optString("month"));
                                pt.year = jo.optString("year");
                                pt.fadjr = jo.optString("fadjr");
                                // Several JSON keys differ from the field names: shoroeq is read
                                // from "shoeroeq", dhor from "dhoehr" and maghreb from "maghrib",
                                // so a rename on either side must keep these pairs in step.
                                pt.shoroeq = jo.optString("shoeroeq");
                                pt.dhor = jo.optString("dhoehr");
                                pt.asr = jo.optString("asr");
                                pt.maghreb = jo.optString("maghrib");
                                pt.ishaa = jo.optString("ishaa");
                                pt.city = jo.optString("city");
                                pt.cityName = jo.optString("city_name");

                                tempList.add(pt);
                            }
                        } catch (JSONException e) {
                            // A bad element ends the loop but keeps what was built, so if the
                            // element at index 5 is not an object, the five rows at indices 0 to 4
                            // are delivered.
                            e.printStackTrace();
                        }

                        // When the array is empty or cannot be parsed, the listener gets an empty
                        // list, as with the other list requests.
                        if (listener != null)
                            listener.onPrayerTimesReceied(tempList);

                        // Logged after the callback, so the count matches the list the listener
                        // was handed.
                        Log.d(TAG, "Found items: " + tempList.size());
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage() can be null for some Volley errors, in which case this logs
                // "onErrorResponse() null".
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                // A null listener is accepted: the request is still sent, and its result or error
                // is simply dropped.
                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Fetches the list of cities. The request takes no parameters, and each array element becomes
     * one CityModel holding its title and id as strings.
     */
    public static void requestCityList(Context context, final OnCityListListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        // This endpoint uses a wp-json path, unlike the .php endpoints used by the other methods.
        String url = "https://islamic-portal.example/wp-json/api/v1/gebedstijden/steden";
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received City List!");

                        ArrayList<CityModel> tempList = new ArrayList<CityModel>();
                        try {
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    CityModel city = new CityModel();
                                    // optString fills a missing title or id with "", so a row
                                    // without them still becomes a CityModel instead of ending the
                                    // loop.
                                    city.title = jo.optString("title");
                                    city.id = jo.optString("id");

                                    tempList.add(city);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Called with whatever was parsed, which is an empty list when the body is
                        // not a JSON array, but never null.
                        if (listener != null)
                            listener.onCityListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Asks the server for the URL of a background image. Only that URL string is passed on; the
     * image itself is not fetched by this method.
     */
    public static void downloadBackgroundImage(Context context, final OnBackgroundDownloadListener listener)
    {
        String url ="https://islamic-portal.example/api_media.php?type=imagebackground" ;

        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // Holds "" until a parsed body supplies a value.
                        String imgURL = "";

                        try {
                            JSONObject jo = new JSONObject(response);

                            if (jo != null) {
                                // A body without "imageurl" yields "", so the success callback can
                                // receive an empty URL.
                                imgURL = jo.optString("imageurl");
                                Log.d(TAG, "Image URL: " + imgURL);

                                // The callback sits inside the try, so it runs only when the body
                                // parses as a JSON object.
                                if (listener != null)
                                    listener.onBackgroundImageReceied(imgURL);
                            }
                        } catch (JSONException e) {
                            // On this path neither the success nor the error method is called, so
                            // a caller waiting for one of them gets no answer.
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of agenda entries starting at offset and flattens them into a single list.
     * offset comes first here, before context, unlike the other paged methods, which take context
     * first.
     */
    public static void fetchAgendaItems(int offset, Context context, final OnAgendaListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        // With offset 20 the query ends in "type=menu&offset=20".
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_agenda.php?type=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<AgendaModel> tempList = new ArrayList<>();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray ja = null;
                            JSONObject jo = null;

                            // Each key of the response is a date holding that day's activities
                            Iterator<String> keys = jsonObject.keys();
                            while(keys.hasNext()) {
                                // A header is created for each key only to collect that key's
                                // entries. The header itself is never handed on, so the grouping
                                // by key is lost and only each entry's own "datum" field tells its
                                // date.
                                AgendaHeader header = new AgendaHeader();

                                String  key = keys.next();
                                header.date = key;

                                // getJSONArray throws if a key's value is not an array, which ends
                                // the whole parse at that key; entries from keys already visited
                                // are kept.
                                ja = jsonObject.getJSONArray(key);

                                if (ja != null) {
                                    for (int i = 0; i < ja.length(); ++i) {
                                        jo = ja.getJSONObject(i);

                                        AgendaModel agenda = new AgendaModel();
                                        // Each entry's fields are read with optString, so a
                                        // missing field becomes "" rather than stopping the loop.
                                        agenda.id = jo.optString("id");
                                        agenda.agendaTitle = jo.optString("titel");
                                        agenda.cityName = jo.optString("plaats");
                                        agenda.date = jo.optString("datum");

                                        header.activityList.add(agenda);
                                    }
                                }
                                // Copies this key's entries into the flat list; with two keys
                                // holding 2 and 3 entries, the listener receives 5 AgendaModel
                                // objects and no headers.
                                tempList.addAll(header.activityList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Receives the flat list, which is empty if the body is not a JSON object.
                        if (listener != null)
                            listener.onAgendaListReceied(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Fetches one activity's details from a URL that the caller supplies whole; no host or query
     * is added here.
     */
    public static void fetchActivity(String articleURL, Context context, final OnActivityListener listener)
    {
        Log.i(TAG, "fetchActivity()");

        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        Log.d(TAG, "Url: " + articleURL);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,  articleURL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // Stays null if the body is not a JSON object, so onActivityReceived can
                        // be called with null.
                        ActivityModel activity = null;
                        try
                        {
                            JSONObject jo = new JSONObject(response);

                            // Once the object has parsed, every field is read with optString,
                            // which cannot throw, so the activity is complete, with "" for any
                            // missing key.
                            activity = new ActivityModel();
                            activity.title = jo.optString("titel");
                            activity.speaker = jo.optString("sprekers");
                            activity.date = jo.optString("datum");
                            activity.time = jo.optString("toontijd");
                            activity.address = jo.optString("adres");
                            activity.organisation = jo.optString("organisatie");
                            activity.audience = jo.optString("doelgroep");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onActivityReceived(activity);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of audio items at offset. Unlike fetchAgendaItems, this method takes
     * context before offset.
     */
    public static void fetchAudioItems(Context context, int offset, final OnAudioListListener listener)
    {
        Log.d(TAG, "fetchAudioItems()");

        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        // With offset 10 the query ends in "source=menu&offset=10".
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_media.php?type=audio&source=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<AudioModel> tempList = new ArrayList<AudioModel>();
                        try {
                            // Each array element becomes one AudioModel, with id, title, duration
                            // and speaker kept as strings.
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    AudioModel audioModel = new AudioModel();
                                    audioModel.id = jo.optString("id");
                                    audioModel.title = jo.optString("title");
                                    audioModel.duration = jo.optString("duration");
                                    audioModel.speaker = jo.optString("speaker");


                                    tempList.add(audioModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Receives the items parsed so far, which is an empty list when the body
                        // is not an array.
                        if (listener != null)
                            listener.onAudioListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Looks up the audio link for one item from a URL the caller supplies and hands it on; no
     * playback happens in this method.
     */
    public static void streamSelectedAudio(Context context, String articleEndpointURL, final OnAudioSourceListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);

        String url = articleEndpointURL;
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        AudioData audioData = null;
                        try
                        {
                            JSONArray ja = new JSONArray(response);
                            // Only the first element is read. An empty array makes
                            // getJSONObject(0) throw, so audioData stays null and the listener
                            // receives null.
                            JSONObject jo = ja.getJSONObject(0);

                            audioData = new AudioData();
                            // A first element without "audioFile" gives an AudioData whose link is
                            // "".
                            audioData.link = jo.optString("audioFile");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onAudioSourceReceived(audioData);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of library items at offset and builds a ReadModel from each element's
     * "titel" and "id".
     */
    public static void fetchLibraryItems(Context context, int offset, final OnLibraryListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_bibliotheek.php?type=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<ReadModel> tempList = new ArrayList<>();

                        try {
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    ReadModel readModel = new ReadModel();
                                    readModel.title = jo.optString("titel");
                                    readModel.id = jo.optString("id");
                                    // Here type is the fixed label "Bibliotheek", whereas the news
                                    // and api_qa lists put a detail query prefix in the same
                                    // field, so this field holds a label for one kind of item and
                                    // a query fragment for the others.
                                    readModel.type = "Bibliotheek";


                                    tempList.add(readModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onLibraryListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of news items. The parsing matches fetchQAItems apart from the endpoint,
     * the listener method and the type value.
     */
    public static void fetchNewsItems(Context context, int offset, final OnNewsListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_nieuws.php?type=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<ReadModel> tempList = new ArrayList<ReadModel>();
                        try {
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    ReadModel readModel = new ReadModel();
                                    readModel.title = jo.optString("titel");
                                    readModel.id = jo.optString("id");
                                    // The prefix ends in "id=", so appending readModel.id, for
                                    // example "42", would give "api_nieuws.php?type=detail&id=42".
                                    readModel.type = "api_nieuws.php?type=detail&id=";


                                    tempList.add(readModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onNewsListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of items from the api_qa.php menu endpoint, with the same row parsing as
     * fetchNewsItems.
     */
    public static void fetchQAItems(Context context, int offset, final OnQAListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_qa.php?type=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<ReadModel> tempList = new ArrayList<ReadModel>();
                        try {
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    ReadModel readModel = new ReadModel();
                                    readModel.title = jo.optString("titel");
                                    readModel.id = jo.optString("id");
                                    // Appending an id of "7" to this prefix would give
                                    // "api_qa.php?type=detail&id=7".
                                    readModel.type = "api_qa.php?type=detail&id=";


                                    tempList.add(readModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onQAListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one article from a full URL supplied by the caller and reads its title from "titel"
     * and its body from "inhoud".
     */
    public static void fetchReadArticle(Context context, String url, final OnReadListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ReadArticle readArticle = null;
                        try {
                            JSONObject jo = new JSONObject(response);

                            // Created only after the body parses as a JSON object; otherwise
                            // readArticle stays null and onReadListReceived gets null.
                            readArticle = new ReadArticle();
                            readArticle.title = jo.optString("titel");
                            readArticle.content = jo.optString("inhoud");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onReadListReceived(readArticle);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Fetches one page of video items at offset, reading each element's id, "titel" and
     * "thumbnail" into a VideoModel.
     */
    public static void fetchVideoItems(Context context, int offset, final OnVideosListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = "https://islamic-portal.example/" + String.format(Locale.US, "api_media.php?type=video&source=menu&offset=%d", offset);
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        ArrayList<VideoModel> tempList = new ArrayList<VideoModel>();
                        try {
                            JSONArray ja = new JSONArray(response);
                            JSONObject jo = null;

                            if (ja != null) {
                                for (int i = 0; i < ja.length(); ++i) {
                                    jo = ja.getJSONObject(i);

                                    VideoModel videoModel = new VideoModel();
                                    videoModel.id = jo.optString("id");
                                    videoModel.title = jo.optString("titel");
                                    // The thumbnail address goes into imgLink; a missing key gives
                                    // "".
                                    videoModel.imgLink = jo.optString("thumbnail");


                                    tempList.add(videoModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onVideoListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Asks whether a live stream is running and for its link, and delivers both values in one
     * callback.
     */
    public static void fetchLiveStreamLink(Context context, final OnLiveStreamListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = "https://islamic-portal.example/api_livestream.php?action=fetchLivestreamStatus";
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // These defaults are what the listener gets when the body is not a JSON
                        // object: an empty link and isLive false.
                        String streamLink = "";
                        boolean isLive = false;

                        try {
                            JSONObject jo = new JSONObject(response);

                            // The link is read whatever the status is, so a non-empty link can
                            // arrive with isLive false.
                            streamLink = jo.optString("url");
                            String status = jo.optString("status");

                            // isLive becomes true only for a status of "true" in any letter case:
                            // "TRUE" gives true, while "1", "yes" or a missing status give false.
                            if (! status.isEmpty())
                            {
                                if (status.equalsIgnoreCase("true"))
                                    isLive = true;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (listener != null)
                            listener.onLiveStreamLinkReceived(streamLink, isLive);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /*                        Update New Topics                    */
    public static void updateCurrentTopics(Context context, final OnTopicsListener listener)
    {
        // The app-wide RequestQueue.
        RequestQueue queue = MainApplication.getRequestQueue(context);
        // Fetches the latest home-screen items in a single request and splits the body into six
        // Topic objects.
        String url = "https://islamic-portal.example/api_updates.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");

                        // Each helper parses the whole body again on its own, so a section that
                        // fails only empties its own topic; a body that is not JSON costs six
                        // parse attempts and six logged stack traces.
                        ArrayList<Topic> tempList = new ArrayList<Topic>();
                        tempList.add(updateNewsTopic(response));
                        tempList.add(updateLibraryTopic(response));
                        tempList.add(updateQuestionAnswerTopic(response));
                        tempList.add(updateAudioTopic(response));
                        tempList.add(updateVideoTopic(response));
                        // The list always holds six topics in this order: news, library, the
                        // "Vraag_en_Antwoord" section, audio, video, activities. None of them is
                        // null, since every helper returns a Topic even when its section fails.
                        tempList.add(updateActivityTopic(response));

                        // No parse failure reaches onErrorRepsone; a body that is not JSON still
                        // produces six topics without articles.
                        if (listener != null)
                            listener.onTopicListReceived(tempList);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse() " + error.getMessage());

                if (listener != null)
                    listener.onErrorRepsone(error);
            }
        });

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }


    /**
     * Builds the topic for the body's "Nieuws" array. The header icon is set before parsing, so
     * the topic keeps it even when parsing fails.
     */
    public static Topic updateNewsTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.nieuws_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            // A missing "Nieuws" key or a value that is not an array throws here, leaving the
            // topic with its icon and no articles.
            JSONArray ja = jo.getJSONArray("Nieuws");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    // jo is reused for each element; the outer object is no longer needed once ja
                    // holds the array.
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    // Unlike the list requests, these reads use getString, so an element missing
                    // title, id, content_type or content_type_title throws and ends the loop at
                    // that element.
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    article.contentType = jo.getString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    // The first article's content_type_title becomes the topic title. Later
                    // articles call setTopicTitle only while topic.title is still empty, so with
                    // two articles whose section title is "Nieuws", the title is set once.
                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            // Articles added before the failing element stay in the topic; with three elements
            // where the third has no "id", the topic holds two articles.
            e.printStackTrace();
        }

        // Returns a non-null Topic on every path, so updateCurrentTopics can add it without a
        // check.
        return topic;
    }


    /**
     * Same steps as updateNewsTopic, over the "Bibliotheek" array and with the library icon.
     */
    public static Topic updateLibraryTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.bibliotheek_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            // A missing or non-array "Bibliotheek" value leaves this topic empty and does not
            // affect the other five.
            JSONArray ja = jo.getJSONArray("Bibliotheek");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    article.contentType = jo.getString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return topic;
    }


    /**
     * Same steps as updateNewsTopic, over the "Vraag_en_Antwoord" array and with its own icon.
     */
    public static Topic updateQuestionAnswerTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.qa_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            // Any failure here empties only this topic, because the body is parsed separately for
            // each section.
            JSONArray ja = jo.getJSONArray("Vraag_en_Antwoord");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    article.contentType = jo.getString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return topic;
    }


    /**
     * Same steps as updateNewsTopic over the "Audio" array, except that content_type is read with
     * optString.
     */
    public static Topic updateAudioTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.audio_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            JSONArray ja = jo.getJSONArray("Audio");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    // optString means an element without content_type still becomes an article
                    // with contentType "", whereas in the news, library and "Vraag_en_Antwoord"
                    // sections the same gap ends the loop.
                    article.contentType = jo.optString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return topic;
    }


    /**
     * Same steps as updateAudioTopic, over the "Video" array and with the video icon.
     */
    public static Topic updateVideoTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.video_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            JSONArray ja = jo.getJSONArray("Video");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    // As in the audio section, a missing content_type gives "" instead of stopping
                    // the loop; the other three keys are still required.
                    article.contentType = jo.optString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return topic;
    }


    /**
     * Same steps as updateAudioTopic, over the "Activiteiten" array and with the agenda icon.
     */
    public static Topic updateActivityTopic(String response)
    {
        Topic topic = new Topic();
        topic.header.imgResource = R.drawable.agenda_white;

        try
        {
            JSONObject jo = new JSONObject(response);
            JSONArray ja = jo.getJSONArray("Activiteiten");

            if (ja != null)
            {
                for (int i = 0; i < ja.length(); ++i)
                {
                    jo = ja.getJSONObject(i);

                    Article article = new Article();
                    article.title = jo.getString("title");
                    article.id = jo.getString("id");
                    // A missing content_type gives ""; a missing title, id or content_type_title
                    // still ends the loop at that element.
                    article.contentType = jo.optString("content_type");
                    article.contentTypeTitle = jo.getString("content_type_title");

                    if (topic.title.isEmpty())
                        topic.setTopicTitle(article.contentTypeTitle);

                    topic.articles.add(article);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return topic;
    }


    /**
     * Receives the result of requestPrayerTimes; at most one of its methods is called per request,
     * and only when the listener is non-null.
     */
    public interface OnPrayerTimesListener
    {
        /**
         * Gets the VolleyError for a failed request, such as a connection failure or an HTTP error
         * status; no list is delivered in that case.
         */
        void onErrorRepsone(VolleyError error);

        /**
         * Called with an empty list when the body holds no times or can't be read.
         */
        void onPrayerTimesReceied(ArrayList<PrayerTime> prayerTimes);
    }


    /**
     * Receives the result of requestCityList.
     */
    public interface OnCityListListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * The list may be empty but is never null.
         */
        void onCityListReceived(ArrayList<CityModel> cityModelList);
    }


    /**
     * Receives the result of downloadBackgroundImage.
     */
    public interface OnBackgroundDownloadListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * imageUrl is "" when the body lacks "imageurl"; a body that is not a JSON object triggers
         * neither method.
         */
        void onBackgroundImageReceied(String imageUrl);
    }


    /**
     * Receives the result of fetchAgendaItems.
     */
    public interface OnAgendaListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * One flat list, never null, holding the entries of every date key with no header objects.
         */
        void onAgendaListReceied(ArrayList<AgendaModel> agendaModelList);
    }

    /**
     * Receives the result of fetchActivity.
     */
    public interface OnActivityListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * activity is null when the body is not a JSON object.
         */
        void onActivityReceived(ActivityModel activity);
    }


    /**
     * Receives the result of fetchAudioItems.
     */
    public interface OnAudioListListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Never null; empty when the body is not a JSON array.
         */
        void onAudioListReceived(ArrayList<AudioModel> audioList);
    }


    /**
     * Receives the result of streamSelectedAudio.
     */
    public interface OnAudioSourceListener
{
    void onErrorRepsone(VolleyError error);

    /**
     * audioData is null when the body is not an array or the array is empty.
     */
    void onAudioSourceReceived(AudioData audioData);
}


    /**
     * Receives the result of fetchLibraryItems.
     */
    public interface OnLibraryListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Never null; every element's type is "Bibliotheek".
         */
        void onLibraryListReceived(ArrayList<ReadModel> readModelList);
    }


    /**
     * Receives the result of fetchNewsItems.
     */
    public interface OnNewsListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Never null; every element's type holds the news detail prefix ending in "id=".
         */
        void onNewsListReceived(ArrayList<ReadModel> readModelList);
    }


    /**
     * Receives the result of fetchQAItems.
     */
    public interface OnQAListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Never null; every element's type holds the api_qa.php detail prefix ending in "id=".
         */
        void onQAListReceived(ArrayList<ReadModel> readModelList);
    }


    /**
     * Receives the result of fetchReadArticle.
     */
    public interface OnReadListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * readArticle is null when the body is not a JSON object.
         */
        void onReadListReceived(ReadArticle readArticle);
    }


    /**
     * Receives the result of fetchVideoItems.
     */
    public interface OnVideosListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Never null; empty when the body is not a JSON array.
         */
        void onVideoListReceived(ArrayList<VideoModel> videoModelList);
    }


    /**
     * Receives the result of fetchLiveStreamLink.
     */
    public interface OnLiveStreamListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Gets "" and false when the body cannot be parsed, the same values as for an offline
         * stream without a link.
         */
        void onLiveStreamLinkReceived(String streamLink, boolean isLive);
    }

    /**
     * Receives the result of updateCurrentTopics.
     */
    public interface OnTopicsListener
    {
        void onErrorRepsone(VolleyError error);

        /**
         * Always six topics in the fixed order built by updateCurrentTopics, some of which may
         * have no articles.
         */
        void onTopicListReceived(ArrayList<Topic> topicList);
    }
}
