/*
 * Exercises the agenda, audio, video and livestream screens and the Vimeo extractor against
 * answers that StandIn serves from its data files. Several tests read volleyThreads() at the start
 * and again at the end, to check that leaving a screen mid-request leaves no extra threads. The
 * livestream tests overwrite StandIn's livestream.json, and the @After method copies the original
 * back for the next test. holdRequests() blocks Volley's cache thread on a latch, so a test can
 * turn or close a screen before its request goes out.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.agenda.ActivityFragment;
import com.syberia.alyaqeen.alyaqeen.audio.AudioPlayerFragment;
import com.syberia.alyaqeen.alyaqeen.livestream.LiveStreamActivity;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.video.VideoModel;
import com.syberia.alyaqeen.alyaqeen.video.VideoPlayerActivity;
import com.syberia.alyaqeen.alyaqeen.video.VideoPlayerFragment;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoCallback;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoException;
import com.syberia.alyaqeen.alyaqeen.vimeo.VimeoExtractor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.android.volley.toolbox.StringRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MediaTest extends AppTest {

    @After
    public void liveAgain() throws Exception {
        // The source directory comes from the standin.data system property. REPLACE_EXISTING is
        // needed because the working copy always exists.
        Files.copy(new File(System.getProperty("standin.data"), "livestream.json").toPath(),
                StandIn.data("livestream.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Opens the entry and returns its list once at least 9 rows have arrived, which is enough for
     * the first-page checks below.
     */
    private static ListView list(MainActivity activity, String entry, int id) {
        openDrawerEntry(activity, entry);
        ListView list = top(activity).getView().findViewById(id);
        StandIn.waitFor(() -> list.getCount() >= 9);
        return list;
    }

    private static String videoUri(VideoView view) {
        // The video URI is set only after the stream address resolves asynchronously, so the
        // helper polls until the shadow reports one.
        StandIn.waitFor(() -> shadowOf(view).getVideoURIString() != null);
        return shadowOf(view).getVideoURIString();
    }

    @Test
    public void agendaListsActivitiesUnderTheirDatesAndOpensOne() {
        MainActivity activity = startPastSplash("Amsterdam");
        // Read before the screen opens so it can be compared at the end, after the detail
        // fragment's request.
        long threads = volleyThreads();
        ListView agenda = list(activity, "Activiteiten", R.id.lv_agenda_list);
        // The 9 rows mix date headers and activities. Row 0 is the 2026-12-19 header with no item,
        // rows 1 and 2 are that date's activities, and row 3 is the disabled 2026-12-26 header.
        assertEquals(9, agenda.getCount());
        assertNull(agenda.getItemAtPosition(0));
        assertFalse(agenda.getAdapter().isEnabled(3));
        View first = agenda.getAdapter().getView(1, null, agenda);
        assertEquals("2026-12-19", text(agenda.getAdapter().getView(0, null, agenda), R.id.tv_agenda_title));
        assertEquals("Les over Ramadan", text(first, R.id.tv_agenda_title));
        assertEquals("Amsterdam", text(first, R.id.tv_agenda_city));
        assertEquals("2026-12-26", text(agenda.getAdapter().getView(3, null, agenda), R.id.tv_agenda_title));

        // Clicks the first activity row. idle(100) then lets the fragment transaction to the
        // detail screen run.
        agenda.performItemClick(null, 1, 1);
        StandIn.idle(100);
        View detail = ((ActivityFragment) top(activity)).getView();
        // The details come from a second request, so the test waits for the title before checking
        // the other fields.
        StandIn.waitFor(() -> text(detail, R.id.tv_activity_title).equals("Les over Ramadan"));
        assertEquals("Activiteit", toolbarTitle(activity));
        assertEquals("Ahmed Yilmaz", text(detail, R.id.tv_activity_speaker));
        assertEquals("2026-12-19", text(detail, R.id.tv_activity_date));
        assertEquals("19:00 - 21:00", text(detail, R.id.tv_activity_time));
        assertEquals("Moskeestraat 1\n1000 AB Amsterdam", text(detail, R.id.tv_activity_address));
        assertEquals("Al Yaqeen", text(detail, R.id.tv_activity_organisation));
        assertEquals("Iedereen", text(detail, R.id.tv_activity_audience));
        ImageView flyer = detail.findViewById(R.id.iv_activity_flyer);
        StandIn.waitFor(() -> flyer.getDrawable() != null);

        // An answer without a flyer (here one with none of the detail's keys) shows no image.
        ActivityFragment noFlyer = new ActivityFragment();
        // The contact API answers without the detail keys, which drives the empty-detail path.
        noFlyer.setContentUrl("https://agenda.example/api_contact.php");
        List<String> answered = answered();
        // answered is taken before the commit so that waitForAnswer catches this fragment's own
        // request.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, noFlyer).commitNow();
        waitForAnswer(answered, "api_contact");
        assertEquals("", text(noFlyer.getView(), R.id.tv_activity_title));
        assertNull(((ImageView) noFlyer.getView().findViewById(R.id.iv_activity_flyer)).getDrawable());
        // An unchanged thread count shows the extra requests left no Volley threads behind.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void audioListPagesAndThePlayerPlaysPausesSeeksAndCounts() {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is recorded, so the test can take the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = startPastSplash("Amsterdam");
        ListView audio = list(activity, "Audio", R.id.lv_audio);
        assertEquals("Lezing 1 over Ramadan", text(audio.getChildAt(0), R.id.tv_audio_title));
        assertEquals("Ahmed Yilmaz", text(audio.getChildAt(0), R.id.tv_audio_author));
        // Selecting the last row scrolls to the end, which pulls the next page until the list
        // holds 13 rows.
        audio.setSelection(audio.getCount() - 1);
        StandIn.waitFor(() -> audio.getCount() == 13);
        // After restart() the list still holds all 13 rows, so loaded pages survive it.
        restart();
        assertEquals(13, audio.getCount());

        audio.performItemClick(null, 0, 0);
        StandIn.idle(100);
        View player = ((AudioPlayerFragment) top(activity)).getView();
        assertEquals("Lezing 1 over Ramadan", text(player, R.id.tv_audio_title));
        // The duration label shows 00:00:20 only once the player is prepared, which happens
        // asynchronously.
        StandIn.waitFor(() -> text(player, R.id.tv_audio_duration).equals("00:00:20"));
        MediaPlayer mp = players.get(players.size() - 1);
        assertTrue(mp.isPlaying());
        View button = player.findViewById(R.id.iv_pause_play);
        // While playing, the button shows the pause drawable. Each click toggles both the player
        // and the drawable.
        assertEquals(R.drawable.pause, shadowOf(button.getBackground()).getCreatedFromResId());
        StandIn.waitFor(() -> !text(player, R.id.tv_left_timer).equals("00:00:00"));

        button.performClick();
        assertFalse(mp.isPlaying());
        assertEquals(R.drawable.play, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertTrue(mp.isPlaying());

        SeekBar bar = player.findViewById(R.id.pb_audio);
        // The bar's maximum of 20 is the track length in seconds, matching the 00:00:20 label.
        assertEquals(20, bar.getMax());
        // Calling the listener directly with fromUser true acts like a drag to second 10. The
        // label changes at once, but the player's position only moves once the main looper is
        // idled.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        assertEquals("00:00:10", text(player, R.id.tv_left_timer));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(11000, mp.getCurrentPosition(), 500);
    }

    @Test
    public void audioPlayerStartsOncePreparedAndKeepsPlayingWhenTheUserComesBack() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // EMULATE makes the shadow keep real player states, so PREPARING and STARTED can be
            // asserted.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        // The stream stays preparing until the test says it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, -1));
        MainActivity activity = startPastSplash("Amsterdam");
        list(activity, "Audio", R.id.lv_audio).performItemClick(null, 0, 0);
        StandIn.waitFor(() -> players.size() == 1);
        ShadowMediaPlayer player = players.get(0);

        // Pressing play while the stream is still preparing leaves it PREPARING. Once the prepared
        // listener fires, the player starts, so the press is not lost.
        top(activity).getView().findViewById(R.id.iv_pause_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARING, player.getState());
        player.invokePreparedListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // A restart creates no second player, and the first one keeps playing.
        restart();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void videoListStartsThePlayerOnTheResolvedStream() {
        MainActivity activity = startPastSplash("Amsterdam");
        long threads = volleyThreads();
        ListView videos = list(activity, "Video", R.id.lv_video);
        assertEquals("Video 1 over Ramadan", text(videos.getChildAt(0), R.id.tv_video_title));
        ImageView thumb = videos.getChildAt(0).findViewById(R.id.iv_video_thumb);
        StandIn.waitFor(() -> thumb.getDrawable() != null);
        // Selecting the last row pages on to 13 rows, as in the audio test.
        videos.setSelection(videos.getCount() - 1);
        StandIn.waitFor(() -> videos.getCount() == 13);
        restart();
        assertEquals(13, videos.getCount());
        videos.performItemClick(null, 0, 0);
        // A click opens VideoPlayerActivity with the row's id as the video_id extra, instead of
        // showing a fragment.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("500", intent.getStringExtra("video_id"));

        // Built from the recorded intent, so the activity sees exactly the extra the list sent.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals("Video 1 over Ramadan", text(player.getWindow().getDecorView(), R.id.tv_video_title));
        // Video 500 resolves to the Vimeo stream 76979871 at 540p, and model 501 below resolves to
        // 76979872.
        assertEquals("https://player.vimeo.com/play/76979871/540p.mp4", videoUri(player.findViewById(R.id.vw_video_stream)));

        VideoModel model = new VideoModel();
        model.id = "501";
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setVideoViewModel(model);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commitNow();
        assertEquals("https://player.vimeo.com/play/76979872/540p.mp4", videoUri(fragment.getView().findViewById(R.id.vw_video_stream)));

        // The user leaves the player while Vimeo is still asked for the stream.
        VideoPlayerFragment left = new VideoPlayerFragment();
        left.setVideoViewModel(model);
        List<String> answered = answered();
        // Removes the fragment as soon as its source=detail request finishes, which is before the
        // Vimeo answer for it arrives. The test then checks that the late answer finds no view and
        // leaves no thread.
        MainApplication.getRequestQueue(activity).addRequestFinishedListener(r -> {
            if (r.getUrl().contains("source=detail")) activity.getSupportFragmentManager().beginTransaction().remove(left).commitNow();
        });
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, left).commitNow();
        waitForAnswer(answered, "player.vimeo.com");
        assertNull(left.getView());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void vimeoExtractorPicksTheAskedQualityOrReportsWhy() {
        // Holds URLs and exceptions in arrival order. Each extractor is started only after the
        // previous answer is in, so the indexes below are deterministic.
        final List<Object> answers = new ArrayList<>();
        VimeoCallback callback = new VimeoCallback() {
            @Override
            public void vimeoURLCallback(String url) {
                answers.add(url);
            }

            @Override
            public void videoExceptionCallback(VimeoException exception) {
                answers.add(exception);
            }
        };
        String site = "https://www.content-site.example";
        // 720p exists for 76979871. 1080p does not, which gives an exception. Id 1 is unknown,
        // which gives a "not found" message.
        new VimeoExtractor("76979871", RuntimeEnvironment.getApplication(), "720p", site, callback).downloadVideoFile();
        StandIn.waitFor(() -> answers.size() == 1);
        new VimeoExtractor("76979871", RuntimeEnvironment.getApplication(), "1080p", site, callback).downloadVideoFile();
        StandIn.waitFor(() -> answers.size() == 2);
        new VimeoExtractor("1", RuntimeEnvironment.getApplication(), "540p", site, callback).downloadVideoFile();
        StandIn.waitFor(() -> answers.size() == 3);

        assertEquals("https://player.vimeo.com/play/76979871/720p.mp4", answers.get(0));
        assertTrue(answers.get(1) instanceof VimeoException);
        assertTrue(((VimeoException) answers.get(2)).getMessage().startsWith("Video 1 not found"));
    }

    /** Volley starts no request until the latch is counted down: its one cache thread waits. */
    private static CountDownLatch holdRequests() {
        CountDownLatch latch = new CountDownLatch(1);
        MainApplication.getRequestQueue(RuntimeEnvironment.getApplication()).add(
                new StringRequest("https://agenda.example/", response -> { }, error -> { }) {
                    @Override
                    public String getCacheKey() {
                        try {
                            // Volley asks for the cache key on its cache thread, so blocking here
                            // stalls that thread until countDown.
                            latch.await();
                        } catch (InterruptedException e) {
                            // getCacheKey cannot throw a checked exception, so the interruption is
                            // wrapped in an unchecked one.
                            throw new RuntimeException(e);
                        }
                        return super.getCacheKey();
                    }
                });
        return latch;
    }

    private static AlertDialog liveWith(String json) throws Exception {
        // Writes the answer, starts a screen, and waits for either a dialog or a video URI. It
        // returns the latest dialog, or null if the stream played.
        Files.write(StandIn.data("livestream.json").toPath(), json.getBytes());
        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class).setup().get();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || shadowOf((VideoView) live.findViewById(R.id.video_live)).getVideoURIString() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void livestreamPlaysWhenLiveAndSaysSoWhenNotOrWhenTheRequestFails() throws Exception {
        LiveStreamActivity live = Robolectric.buildActivity(LiveStreamActivity.class).setup().get();
        // The unchanged livestream.json gives this address.
        assertEquals("https://media-portal.example/live.wav", videoUri(live.findViewById(R.id.video_live)));
        // Turned before the link came: the new screen asks again and plays.
        CountDownLatch held = holdRequests();
        // The screen is recreated while the request is still held. Releasing the latch only
        // afterwards makes the answer arrive after the turn.
        ActivityController<LiveStreamActivity> turned = Robolectric.buildActivity(LiveStreamActivity.class).setup().recreate();
        held.countDown();
        assertEquals("https://media-portal.example/live.wav", videoUri(turned.get().findViewById(R.id.video_live)));

        // Closed before the answer came: no dialog for a screen that is gone.
        Files.write(StandIn.data("livestream.json").toPath(), "{\"status\":\"false\",\"url\":\"\"}".getBytes());
        List<String> answered = answered();
        held = holdRequests();
        // The screen is finished while its request is held, so the "not live" answer arrives for a
        // screen that is already gone.
        Robolectric.buildActivity(LiveStreamActivity.class).setup().get().finish();
        held.countDown();
        waitForAnswer(answered, "api_livestream");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog off = liveWith("{\"status\":\"false\",\"url\":\"\"}");
        assertEquals("Er is momenteel geen livestream", shadowOf(off).getMessage().toString());
        // Clears the latest dialog, so the next liveWith waits for a new one instead of returning
        // the old.
        ShadowAlertDialog.reset();
        // A body that is not JSON produces a dialog titled Error.
        AlertDialog failed = liveWith("kapot");
        assertEquals("Error", shadowOf(failed).getTitle().toString());
    }
}
