/*
 * Fetches a video's player config as JSON through the app's shared Volley queue, sending the given
 * referrer. It then walks request.files.progressive for the entry whose quality equals the one
 * asked for. One callback method runs per download: the URL when a stream matches, or an exception
 * for no match, malformed JSON or a failed request.
 */
package com.syberia.alyaqeen.alyaqeen.vimeo;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a Vimeo video to the URL of its progressive stream in the asked quality, such as
 * "540p". The answer reaches the callback on the main thread.
 */
public class VimeoExtractor {
    public static final String TAG = "VimeoExtractor";
    private static final String CONFIG_URL = "https://player.vimeo.com/video/%s/config";

    private String videoId;
    private Context context;
    private String quality;
    private String referrer;
    private VimeoCallback callback;

    public VimeoExtractor(String videoId, Context context, String quality, String referrer, VimeoCallback callback) {
        this.videoId = videoId;
        this.context = context;
        this.quality = quality;
        this.referrer = referrer;
        this.callback = callback;
    }

    public void downloadVideoFile() {
        RequestQueue queue = MainApplication.getRequestQueue(context);
        String url = String.format(CONFIG_URL, videoId);
        Log.d(TAG, "Url: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // getJSONObject and getJSONArray throw when a level is missing, and
                            // the catch below turns that into a VimeoException carrying the JSON
                            // error's message.
                            JSONArray streams = new JSONObject(response).getJSONObject("request")
                                    .getJSONObject("files").getJSONArray("progressive");
                            for (int i = 0; i < streams.length(); i++) {
                                JSONObject stream = streams.getJSONObject(i);
                                // The first stream whose quality string is exactly equal wins, so
                                // "540p" matches neither "540" nor "540P".
                                if (quality.equals(stream.optString("quality"))) {
                                    // A matching stream that has no "url" throws here and is
                                    // reported as an error instead.
                                    callback.vimeoURLCallback(stream.getString("url"));
                                    return;
                                }
                            }
                            callback.videoExceptionCallback(new VimeoException("No " + quality + " stream for video " + videoId));
                        } catch (JSONException e) {
                            callback.videoExceptionCallback(new VimeoException(e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, whatever its cause, is reported with the same "not found"
                // wording followed by the error itself.
                callback.videoExceptionCallback(new VimeoException("Video " + videoId + " not found: " + error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Vimeo answers embedded videos only for the site they are embedded on.
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", referrer);
                return headers;
            }
        };

        queue.add(stringRequest);
    }
}
