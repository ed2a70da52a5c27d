/*
 * Plays one video, full screen when the activity is created in landscape. It reads the id, title
 * and thumbnail from the launching Intent, asks the video detail endpoint for a Vimeo id, and
 * hands that id to VimeoExtractor. The extractor reports the stream address through
 * vimeoURLCallback, which binds a MediaController to the VideoView and seeks to any saved position
 * once the player is prepared. streamUrl and currentPos are saved in onSaveInstanceState and
 * restored in onCreate, so a later onStart replays the saved URL instead of requesting it again.
 * onDestroy stops playback and drops the VideoView reference.
 */
package com.syberia.alyaqeen.alyaqeen.video;

import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoCallback;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoException;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoExtractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends AppCompatActivity
        implements VimeoCallback {
    public static final String TAG = "VideoPlayerActivity";

    // reference to player
    private VideoView videoView;

    // Current video
    private VideoModel videoModel;

    /**
     * Last stream address handed to vimeoURLCallback, kept so playback can restart without another
     * server and Vimeo lookup.
     */
    private String streamUrl;
    /**
     * Playback position in milliseconds, as returned by VideoView.getCurrentPosition. -1 means
     * nothing saved; any other value makes onStart reuse streamUrl and onPrepared seek there.
     */
    private int currentPos = -1;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // set layout
        setContentView(R.layout.activity_video);

        // set fullscreen if landscape
        if (isLandscape()) {
            // Orientation is checked only here, so the flag reflects the orientation when the
            // activity was created.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // This runs after setSupportActionBar and colours the TextView children the toolbar
            // holds at this moment; a text view added later is not recoloured.
            changeTextColorToWhite(toolbar);
        }

        // get video data from intent
        videoModel = new VideoModel();
        // getStringExtra returns null for an absent extra, so these fields can be null despite
        // VideoModel's empty defaults. The title is null-checked in initializeUI; the id is
        // concatenated into the request URL without a check.
        videoModel.id = getIntent().getStringExtra("video_id");
        videoModel.title = getIntent().getStringExtra("video_title");
        videoModel.imgLink = getIntent().getStringExtra("video_thumb");

        // Restored only when recreated from saved state, with "" and -1 as fallbacks for absent
        // keys.
        if (savedInstance != null) {
            streamUrl = savedInstance.getString("vid_url", "");
            currentPos = savedInstance.getInt("play_pos", -1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spinner is hidden again only in onPrepared, after a stream has been prepared.
        showProgressSpinner(true);

        // check for current position
        if (currentPos != -1) {
            // A set position means a stream address is known, so playback restarts directly.
            // onSaveInstanceState also writes currentPos, so returning after a save takes this
            // branch even without recreation.
            vimeoURLCallback(streamUrl);
        }
        else {
            initializeUI();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before a stream has started, because videoView and streamUrl are only
        // set in vimeoURLCallback.
        if (videoView != null && streamUrl != null) {
            outState.putString("vid_url", streamUrl);
            // Writing the field as well lets a later onStart on this same instance resume from
            // this position.
            currentPos = videoView.getCurrentPosition();
            outState.putInt("play_pos", currentPos);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player keeps running through onStop, which adds nothing, and is released only here.
        stopVideoStreaming();
    }

    /**
     * Initialize the UI if not pre-set.
     */
    private void initializeUI() {
        // set title if set already
        if (videoModel != null) {
            // request video item
            requestVideoItem();

            // set title
            TextView title = (TextView) findViewById(R.id.tv_video_title);
            if (videoModel.title != null) {
                // The title extra may be missing, which is why the null check above guards this
                // call.
                title.setText(videoModel.title);
            }
        }
    }

    /**
     * Stop the stream when user
     * exit the player
     */
    private void stopVideoStreaming() {
        // videoView stays null until vimeoURLCallback runs, so destroying earlier does nothing.
        // Setting it to null afterwards makes a second call a no-op.
        if (videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
            videoView = null;
        }
    }

    /**
     * Extract data from Vimeo and start playing
     */
    @Override
    public void vimeoURLCallback(String url) {
        Log.d("DEBUG", "URL: " + url);
        // This runs for a fresh VimeoExtractor result and also from onStart with the saved
        // streamUrl. Each call creates a new MediaController and rebinds the VideoView.
        if (url != null) {
            // save stream URL
            streamUrl = url;

            // create URI
            Uri vidUri = Uri.parse(url);

            // get reference to the VideoView
            videoView = (VideoView) findViewById(R.id.vw_video_stream);

            // create MediaController
            MediaController mediaController = new MediaController(this);

            // link controller and Video view
            videoView.setMediaController(mediaController);

            // set media source
            videoView.setVideoURI(vidUri);

            // handle player events
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // go back to position
                    if (currentPos != -1) {
                        // The seek happens before start, so playback resumes where it was saved;
                        // for example, 90000 resumes at 1:30.
                        mediaPlayer.seekTo(currentPos);
                    }
                    mediaPlayer.start();
                    showProgressSpinner(false);
                }
            });

            // Start streaming when the file has loaded
            videoView.start();
        }
    }

    @Override
    public void videoExceptionCallback(VimeoException exceptionCallback) {
        // Extraction failures are only logged, and no retry is made.
        Log.d(TAG, "Failed to stream video...");
    }

    /**
     * Get data from the API
     */
    private void requestVideoItem() {
        RequestQueue queue = MainApplication.getRequestQueue(this);
        // The URL is base plus VIDEO_ITEM plus id; an id of "42" gives a path ending in
        // "source=detail&id=42".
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
                            // Only the first array element is read. An empty array makes
                            // getJSONObject throw JSONException, which is caught and leaves
                            // vimeoId null. optString returns an empty string, not null, when
                            // "vimeo_id" is absent.
                            JSONObject json = jsonArray.getJSONObject(0);
                            vimeoId = json.optString("vimeo_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (vimeoId != null) {
                            // The final argument registers this activity as the VimeoCallback that
                            // receives the stream URL or the exception.
                            new VimeoExtractor(vimeoId,
                                    VideoPlayerActivity.this, "540p",
                                    "https://www.content-site.example",
                                    VideoPlayerActivity.this).downloadVideoFile();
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


    public boolean isLandscape() {
        boolean landscape = false;
        int orientation = getResources().getConfiguration().orientation;
        // Any orientation other than landscape, including undefined, counts as not landscape.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            landscape = true;
        }
        return landscape;
    }


    /**
     * Turns the text in the toolbar white.
     */
    public void changeTextColorToWhite(Toolbar toolbar) {
        if(toolbar != null) {
            // Only direct children are checked, so a TextView nested inside another view group is
            // left unchanged.
            for (int i=0; i<toolbar.getChildCount(); i++) {
                View view = toolbar.getChildAt(i);
                if (view != null && view instanceof TextView) {
                    TextView tv = (TextView)view;
                    tv.setTextColor(Color.WHITE);
                }
            }
        }
    }


    private void showProgressSpinner(boolean show) {
        // The spinner is looked up on each call, and a layout without it is ignored.
        ProgressBar spinner = (ProgressBar) findViewById(R.id.progress_spinner);
        if (spinner != null) {
            if (show) spinner.setVisibility(View.VISIBLE);
            else spinner.setVisibility(View.GONE);
        }
    }
}
