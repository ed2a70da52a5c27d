/*
 * Fragment form of the video player. The host passes a VideoModel through setVideoViewModel, and
 * each onStart requests the detail endpoint for that video's Vimeo id and passes it to
 * VimeoExtractor. The stream address returns through vimeoURLCallback, which binds a
 * MediaController to the VideoView and starts it. No position or URL is saved, so every start
 * issues a new request and plays from the beginning. onDestroy stops playback and, when fromHome
 * is set on Lollipop or later, sets the status bar colour to black.
 */
package com.syberia.alyaqeen.alyaqeen.video;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoCallback;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoException;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoExtractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerFragment extends BetterFragment
    implements VimeoCallback {
    public static final String TAG = "VideoPlayerFragment";

    // reference to player
    private VideoView videoView;

    // Current video
    private VideoModel videoModel;

    /**
     * This must be called before onStart; without a model initializeUI does nothing and no video
     * loads.
     */
    public void setVideoViewModel(VideoModel model) {
        videoModel = model;
    }

    @Override
    public void setFromHome(boolean fromHome) {
        // fromHome is inherited from BetterFragment and decides whether onDestroy recolours the
        // status bar.
        this.fromHome = fromHome;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so returning to the fragment sends the detail request again.
        initializeUI();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopVideoStreaming();

        // reset status bar
        if (fromHome) {
            // Window.setStatusBarColor exists only from API 21, hence the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Initialize the UI if not pre-set.
     */
    private void initializeUI() {
        if (videoModel != null) {
            // request video item
            requestVideoItem();
        }
    }

    /**
     * Stop the stream when user
     * exit the player
     */
    private void stopVideoStreaming() {
        // videoView is set only by vimeoURLCallback, and clearing it makes repeated calls
        // harmless.
        if (videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
            videoView = null;
        }
    }

    @Override
    public void vimeoURLCallback(String url) {
        // Unlike VideoPlayerActivity, no prepared listener is set and no position is restored. The
        // VideoView is looked up from the current view on each call.
        Log.d("DEBUG", "URL: " + url);
        // A null URL is ignored, and so is one that arrives after the user has left the screen.
        if (url != null && getView() != null) {
            // create URI
            Uri vidUri = Uri.parse(url);

            // get reference to the VideoView
            videoView = (VideoView) getView().findViewById(R.id.vw_video_stream);

            // create MediaController
            MediaController mediaController = new MediaController(getActivity());

            // link controller and Video view
            videoView.setMediaController(mediaController);

            // set media source
            videoView.setVideoURI(vidUri);

            // Start streaming when the file has loaded
            videoView.start();
        }
    }

    @Override
    public void videoExceptionCallback(VimeoException exceptionCallback) {
        // Failures are only logged, with no retry.
        Log.d(TAG, "Failed to stream video...");
    }

    /**
     * Get data from the API
     */
    private void requestVideoItem() {
        RequestQueue queue = MainApplication.getRequestQueue(getActivity());
        // The URL is built the same way as in VideoPlayerActivity: base, then VIDEO_ITEM, then the
        // model's id.
        String url = ApiYaqeen.API_ALYAQEEN + ApiYaqeen.VIDEO_ITEM + videoModel.id;
        Log.d(TAG, "Url: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, "onResponse() - Received data!");
                        String vimeoId = null;

                        try {
                            // Transform response to JSON
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first element is read; an empty array throws JSONException,
                            // which is caught and leaves vimeoId null.
                            JSONObject json = jsonArray.getJSONObject(0);
                            vimeoId = json.optString("vimeo_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // No lookup once the user has left the screen.
                        if(vimeoId != null && getActivity() != null) {
                            // The host activity serves as the extractor's Context, and this
                            // fragment receives the callback.
                            new VimeoExtractor(vimeoId,
                                    getActivity(), "540p",
                                    "https://www.content-site.example",
                                    VideoPlayerFragment.this).downloadVideoFile();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged.
                Log.d(TAG, "onErrorResponse() " + error.getMessage());
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
