/*
 * Plays a live video stream in a VideoView after asking the server for the stream link and whether
 * a stream is live. onStart shows the spinner and, while the stream counts as active, either
 * replays a known url or requests one. The reply stores the url and status, then either plays or
 * shows a notice. Once playback has started, the url and active flag are saved in the instance
 * bundle, so a recreated activity replays without asking again. onDestroy stops playback and
 * clears the VideoView reference.
 */
package com.syberia.alyaqeen.alyaqeen.livestream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.android.volley.VolleyError;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

public class LiveStreamActivity extends AppCompatActivity {

    public final static String TAG = "LiveStreamActivity";

    // Holds the stream url that will be requested or played.
    private String streamUrl;
    private VideoView videoView;
    /**
     * Starts true so the first onStart requests a link. It becomes false when the server reports
     * no live stream, and after that onStart neither plays nor requests.
     */
    private boolean isActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestream);
        // Checked only in onCreate, so the fullscreen flag follows the orientation the activity is
        // created in.
        if (isLandscape()) {
            // Hide Status Bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, all toolbar setup is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveStreamActivity.this.onBackPressed();
                }
            });
            // Only TextViews already among the toolbar's children at this point are recoloured.
            changeTextColorToWhite(toolbar);
        }
        // If onSaveInstanceState wrote no keys (no stream was playing yet), streamUrl stays null
        // and isActive true, so onStart asks for the link again.
        if (savedInstanceState != null) {
            streamUrl = savedInstanceState.getString("livestream_url");
            isActive = savedInstanceState.getBoolean("is_active", true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Hidden again once the video is prepared or the link request answers.
        showProgressSpinner(true);
        if (isActive) {
            if (streamUrl != null) {
                // A url kept from before recreation is played without another request.
                playVideoStreaming(streamUrl);
            } else {
                performLiveStreamRequest();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until playVideoStreaming has set videoView; before that, a recreated
        // activity asks for the link again.
        if (videoView != null && streamUrl != null) {
            outState.putString("livestream_url", streamUrl);
            outState.putBoolean("is_active", isActive);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player only when the activity is destroyed; onStop does no stopping of its
        // own.
        stopVideoStreaming();
    }

    private void performLiveStreamRequest() {
        YaqeenRequestor.fetchLiveStreamLink(this, new YaqeenRequestor.OnLiveStreamListener() {
            @Override
            public void onLiveStreamLinkReceived(String streamUrl, boolean status) {

                // The parameter shadows the field, hence the qualified assignment.
                LiveStreamActivity.this.streamUrl = streamUrl;
                // Stored before branching, so after a not-live reply a later onStart neither plays
                // nor requests again.
                isActive = status;

                Log.d(TAG, "Stream url: " + streamUrl);
                Log.d(TAG, "Status is: " + (isActive ? "Active" : "Not Active"));

                if (status) {
                    playVideoStreaming(streamUrl);
                } else {
                    // Tells the user, in Dutch, that no livestream is running at the moment.
                    showAlertDialog(LiveStreamActivity.this, "Let op", "Er is momenteel geen livestream");
                }
                // Hides the spinner as soon as the reply is handled, before the video has
                // prepared.
                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                // An error leaves streamUrl null and isActive true if no earlier reply set them,
                // so the next onStart requests again.
                showAlertDialog(LiveStreamActivity.this, "Error", "Er is iets mis gegaan bij het ophalen van de livestream.");
                showProgressSpinner(false);
            }
        });
    }

    private void playVideoStreaming(String streamUrl) {
        // Handle video streaming.
        videoView = (VideoView)findViewById(R.id.video_live);
        Uri vidUri = Uri.parse(streamUrl);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(vidUri);
        // Playback begins once the stream is prepared; this listener starts the player then and
        // hides the spinner.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                showProgressSpinner(false);
                Log.d(TAG, "VideoView is ready to stream.");
            }
        });
        videoView.start();
    }

    private void stopVideoStreaming() {
        if (videoView != null) {
            // Cleared afterwards so onSaveInstanceState no longer saves the url and a second call
            // does nothing.
            videoView.pause();
            videoView.stopPlayback();
            videoView = null;
        }
    }

    /**
     * Check for Landscape orientation.
     */
    public boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return Configuration.ORIENTATION_LANDSCAPE == orientation;
    }

    /**
     * Changes all TextView text colors in the toolbar to white.
     */
    public void changeTextColorToWhite(Toolbar toolbar) {
        if (toolbar != null) {
            for (int i=0; i<toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                // instanceof is already false for null, and children that are not TextViews keep
                // their colors.
                if (v != null && v instanceof TextView) {
                    ((TextView)v).setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Show or hide progress spinner.
     */
    private void showProgressSpinner(boolean shouldShowSpinner) {
        // If the layout has no spinner, the call does nothing.
        ProgressBar progress = (ProgressBar)findViewById(R.id.progress_spinner);
        if (progress != null) {
            if (shouldShowSpinner) {
                progress.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show an Alert Dialog.
     */
    private void showAlertDialog(Context context, String title, String message) {
        // A screen the user has closed has no window left to show it in.
        if (isFinishing() || isDestroyed()) return;
        // Every caller passes this activity as the context. Tapping OK or pressing Back closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
