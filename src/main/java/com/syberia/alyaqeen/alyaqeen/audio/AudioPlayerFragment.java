/*
 * Streams one audio item chosen through setAudioInfo, which must be called before the fragment
 * starts. On the first start it asks YaqeenRequestor for the item's stream source, then prepares a
 * MediaPlayer asynchronously and starts it once it is prepared. Position is kept in whole seconds
 * in playbackPosition and advanced by a once-per-second Timer that updates the elapsed label and
 * the seek bar on the UI thread. Pausing reads the real position back from the player, and
 * resuming or seeking moves the player to it. onDestroy cancels the timer and releases the player.
 */
package com.syberia.alyaqeen.alyaqeen.audio;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerFragment extends BetterFragment {

    public static final String TAG = "AudioPlayerFragment";

    private String audioStreamUrl;
    private MediaPlayer mediaPlayer;
    /**
     * Detail request URL built by setAudioInfo and sent by requestAudioStream.
     */
    private String contentUrl;
    private AudioModel audioModel;
    private Timer counterTimer;
    /**
     * The counter shows this value and then adds one, so between ticks it holds the next second to
     * display.
     */
    private int playbackPosition = 0;
    private boolean audioPlay = false;
    /**
     * Length in whole seconds, and -1 until the player has been prepared.
     */
    private int durationAudio = -1;
    private boolean isFragmentCreated = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // fromHome selects a different layout, and only that case gets its own toolbar set up in
        // onStart.
        if (fromHome) {
            view = inflater.inflate(R.layout.fragment_audio_home, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_audio, container, false);
        }

        // Returning true consumes every touch the child views don't handle, so taps don't reach
        // views lying under this fragment in the same container.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        fixStatusBar();

        // The stream is requested once; coming back to the app keeps it playing where it is.
        if (!isFragmentCreated) {
            requestAudioStream();

            initializeUI();

            showProgressSpinner(true);
            isFragmentCreated = true;
        }

        if(fromHome){
            initializeToolbar();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the counter and stops and releases the player, so audio does not go on after the
        // fragment is gone.
        killMediaPlayer();

        if(fromHome){
            // setStatusBarColor exists only from Lollipop on, so older versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        showProgressSpinner(false);
    }

    /**
     * Must run before the fragment starts, because onStart sends contentUrl and initializeUI reads
     * the title and speaker from audioModel.
     */
    public void setAudioInfo(AudioModel audio) {
        contentUrl = "https://media-portal.example/api_media.php?type=audio&source=detail&id=" + audio.id;
        audioModel = audio;
    }

    /* UI */
    private void initializeUI() {
        // Set the audio title
        TextView title = getView().findViewById(R.id.tv_audio_title);
        TextView author = getView().findViewById(R.id.tv_audio_author);
        ImageButton pause_play = getView().findViewById(R.id.iv_pause_play);
        SeekBar progressBar = getView().findViewById(R.id.pb_audio);

        // Before preparation this is still -1, and onPrepared sets the real length in seconds.
        progressBar.setMax(durationAudio);

        title.setText(audioModel.title);
        author.setText(audioModel.speaker);

        pause_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // audioPlay holds the state the user asked for. A tap before preparation sets it
                // to true, but resumeMediaPlayer leaves the player alone.
                if (audioPlay) {
                    pauseMediaPlayer();
                    audioPlay = false;
                } else {
                    resumeMediaPlayer();
                    audioPlay = true;
                }
            }
        });
        // The play icon shows until onPrepared starts playback and switches it to pause.
        pause_play.setBackgroundResource(R.drawable.play);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled, so the counter's own setProgress calls,
                // which report fromUser as false, don't trigger a seek.
                if (fromUser) {
                    playbackPosition = progress;
                    TextView leftTimer = getView().findViewById(R.id.tv_left_timer);
                    leftTimer.setText(formatAudioTime(playbackPosition));

                    SeekBar progressBar = getView().findViewById(R.id.pb_audio);
                    progressBar.setProgress(playbackPosition);

                    // This keeps the counter's rule that the stored value is the next second to
                    // display. A drag to 30 shows 30 and seeks to 31000 ms.
                    playbackPosition += 1;

                    // When paused, the stored position is not applied here but by the seek in
                    // resumeMediaPlayer.
                    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.seekTo(playbackPosition * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initializeToolbar() {

        Toolbar tb = getView().findViewById(R.id.tb_audio);
        tb.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        tb.setTitle(R.string.audio);
        changeTextColorToWhite(tb);

    }

    /* Networking */
    private void requestAudioStream() {
        YaqeenRequestor.streamSelectedAudio(getActivity(), contentUrl, new YaqeenRequestor.OnAudioSourceListener() {
            @Override
            public void onAudioSourceReceived(AudioData audio) {
                // Playback starts only while the fragment is visible, so a reply that arrives
                // after the user has left plays nothing.
                if (audio != null) {
                    if (isVisible()) {
                        startAudioPlayer(audio.link);
                    }
                }
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                showProgressSpinner(false);
            }
        });
    }

    /**
     * Replaces any current player and its counter, then prepares the new one asynchronously. The
     * UI changes happen in onPrepared.
     */
    private void startAudioPlayer(final String url) {
        // Kill the media player first
        killMediaPlayer();

        // Start audio player
        Log.d(TAG, "Streaming from url: " + url);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    // getDuration is in milliseconds, so 125400 ms becomes 125 seconds.
                    durationAudio = AudioPlayerFragment.this.mediaPlayer.getDuration() / 1000;

                    TextView rightTimer = getView().findViewById(R.id.tv_audio_duration);
                    rightTimer.setText(formatAudioTime(durationAudio));

                    AudioPlayerFragment.this.mediaPlayer.start();
                    audioPlay = true;

                    SeekBar progressBar = getView().findViewById(R.id.pb_audio);
                    progressBar.setMax(durationAudio);

                    ImageButton btnPause = getView().findViewById(R.id.iv_pause_play);
                    btnPause.setBackgroundResource(R.drawable.pause);

                    // startCounterTimer cancels any timer already running, so this restart does
                    // not leave two ticking.
                    startCounterTimer();

                    showProgressSpinner(false);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            showProgressSpinner(false);
        }

        // A position carried over from earlier gets the counter restarted at once. Ticks only
        // advance while the player is playing.
        if (playbackPosition > 0) {
            startCounterTimer();
        }
    }

    private void stopAudioPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            playbackPosition = 0;
        }

        ImageButton btnPlay = getView().findViewById(R.id.iv_pause_play);
        btnPlay.setBackgroundResource(R.drawable.play);
    }

    private void pauseMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The counted position is replaced by the player's own, so drift in the timer is
            // corrected at each pause.
            playbackPosition = mediaPlayer.getCurrentPosition() / 1000;
        }
        ImageButton btnPlay = getView().findViewById(R.id.iv_pause_play);
        btnPlay.setBackgroundResource(R.drawable.play);
    }

    private void resumeMediaPlayer() {
        // A player still preparing can't seek or start yet; onPrepared starts it.
        if (mediaPlayer != null && durationAudio != -1 && !mediaPlayer.isPlaying()) {
            // Seconds are turned back into milliseconds, so position 42 seeks to 42000 ms.
            mediaPlayer.seekTo(playbackPosition * 1000);
            mediaPlayer.start();
        }
        ImageButton btnPlay = getView().findViewById(R.id.iv_pause_play);
        btnPlay.setBackgroundResource(R.drawable.pause);
    }

    private void killMediaPlayer() {
        stopCounterTimer();
        if (mediaPlayer != null) {
            try {
                // stop is called before release. Any exception is only logged, the player is
                // released all the same, and the field is left pointing at the old player.
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaPlayer.release();
            }
        }
    }

    /* Misc. */
    private String formatAudioTime(int durationAudio) {
        // Whole days are dropped first. For example, 3725 gives 1 hour, 125 % 3600 / 60 = 2
        // minutes and 5 seconds, formatted as 01:02:05.
        int numberOfHout = (durationAudio % 86400) / 3600;
        int numberOfMinutes = ((durationAudio % 86400) % 3600) % 3600 / 60;
        int numberOfSeconds = ((durationAudio % 86400) % 3600) % 3600 % 60;

        return String.format("%02d:%02d:%02d", numberOfHout, numberOfMinutes, numberOfSeconds);
    }

    /* Counter */
    private void startCounterTimer() {
        // One counting task at a time, so the position advances one second per second.
        stopCounterTimer();
        // A cancelled Timer can't schedule tasks again, so stopCounterTimer drops it and a new one
        // is made here.
        if (counterTimer == null) {
            counterTimer = new Timer();
        }

        // The first tick comes one second after start, and each tick after that one second apart.
        counterTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and views may only be changed on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            TextView leftTimer = getView().findViewById(R.id.tv_left_timer);
                            leftTimer.setText(formatAudioTime(playbackPosition));

                            SeekBar progressBar = getView().findViewById(R.id.pb_audio);
                            progressBar.setProgress(playbackPosition);

                            playbackPosition += 1;
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopCounterTimer() {
        if (counterTimer != null) {
            // cancel stops future runs and purge drops the cancelled tasks from the queue. The
            // field is cleared so the next start builds a fresh Timer.
            counterTimer.cancel();
            counterTimer.purge();
            counterTimer = null;
        }
    }
}
