/*
 * Tests how home and the reading screens show and open articles. Home's hidden list holds six
 * sections, each a header row and three newest items. It slides down on a downward fling and back
 * on a tap. Tapping an item opens the reader, the audio player, the video activity or the agenda
 * item, depending on its section. News, library and Q&A each load more pages as the list reaches
 * its end, with no duplicates, and open the first item in the reader. open() reports whichever
 * happened: a started activity Intent, or else the fragment now on top.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.agenda.ActivityFragment;
import com.syberia.alyaqeen.alyaqeen.audio.AudioPlayerFragment;
import com.syberia.alyaqeen.alyaqeen.home.Article;
import com.syberia.alyaqeen.alyaqeen.home.HomeFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.readings.ReadFragment;
import com.syberia.alyaqeen.alyaqeen.readings.ReadModel;
import com.syberia.alyaqeen.alyaqeen.video.VideoPlayerActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ReadingsTest extends AppTest {

    /**
     * Header rows hold null items, so the instanceof check skips them. A missing title fails the
     * test.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Article && ((Article) row).title.equals(title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the article row and returns what opened. */
    private static Object open(MainActivity activity, ListView list, String title) {
        int row = rowOf(list, title);
        // A null view is enough here, because the list's click handler is only given the position
        // and id.
        list.performItemClick(null, row, row);
        StandIn.idle(100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Video items start an activity, so that Intent is returned before the top fragment is
        // looked at.
        if (started != null) return started;
        return top(activity);
    }

    private static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        StandIn.idle(100);
    }

    /**
     * Down, move and up events at x = 100 within 20 ms make a quick swipe. The 600 ms idle lets
     * the slide animation finish.
     */
    private static void fling(View view, float fromY, float toY) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 100, toY, 0));
        StandIn.idle(600);
    }

    private static String shownHtml(View screen) {
        WebView web = screen.findViewById(R.id.wv_read);
        // The reader fills its WebView with loadDataWithBaseURL. The test waits for that call and
        // requires UTF-8 before returning the HTML.
        StandIn.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals("UTF-8", shadowOf(web).getLastLoadDataWithBaseURL().encoding);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void homeTopicsListTheNewestOfEachSectionAndOpenThem() {
        MainActivity activity = startPastSplash("Amsterdam");
        long threads = volleyThreads();
        View home = top(activity).getView();
        ListView list = home.findViewById(R.id.ll_hidden);
        // 24 rows are six sections of one header plus three items each.
        StandIn.waitFor(() -> list.getCount() == 24);
        // An upward fling from 400 to 300 leaves the list in place. A downward fling from 60 to
        // 110 slides it down, and tapping ll_current brings it back to 0.
        fling(home, 400, 300);
        assertEquals(0f, list.getTranslationY(), 0);
        fling(home, 60, 110);
        assertTrue(list.getTranslationY() > 0);
        home.findViewById(R.id.ll_current).performClick();
        StandIn.idle(600);
        assertEquals(0f, list.getTranslationY(), 0);

        String[] headers = {"Nieuws", "Bibliotheek", "Vraag en Antwoord", "Audio", "Video", "Activiteit"};
        for (int i = 0; i < 6; i++) {
            // Headers sit at positions 0, 4, …, 20; they have no item and cannot be clicked.
            assertNull(list.getItemAtPosition(4 * i));
            assertFalse(list.getAdapter().isEnabled(4 * i));
            assertEquals(headers[i], text(list.getAdapter().getView(4 * i, null, list), R.id.tv_topic_title));
        }
        assertEquals("Nieuws 1: over Ramadan", ((Article) list.getItemAtPosition(1)).title);

        ReadFragment read = (ReadFragment) open(activity, list, "Nieuws 1: over Ramadan");
        Toolbar toolbar = read.getView().findViewById(R.id.tb_read);
        assertEquals("Nieuws", String.valueOf(toolbar.getTitle()));
        // The reader shows the title as an h2 followed by the body paragraph, and the toolbar
        // names the section.
        assertEquals("<h2>Nieuws 1: over Ramadan</h2><p>Dit nieuwsbericht nummer 1 gaat over Ramadan.</p>", shownHtml(read.getView()));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        StandIn.idle(100);
        assertTrue(top(activity) instanceof HomeFragment);

        assertTrue(shownHtml(((ReadFragment) open(activity, list, "Artikel 1: over Ramadan")).getView()).contains("Dit artikel"));
        back(activity);
        assertTrue(shownHtml(((ReadFragment) open(activity, list, "Vraag 2: over de moskee")).getView()).contains("Deze vraag nummer 2"));
        back(activity);
        assertTrue(open(activity, list, "Lezing 1 over Ramadan") instanceof AudioPlayerFragment);
        back(activity);
        // A video item starts VideoPlayerActivity with the video's id and title as extras.
        Intent video = (Intent) open(activity, list, "Video 1 over Ramadan");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("500", video.getStringExtra("video_id"));
        assertEquals("Video 1 over Ramadan", video.getStringExtra("video_title"));
        assertTrue(open(activity, list, "Les over de jeugd") instanceof ActivityFragment);
        // The idle lets the activity item's requests finish before the thread count is compared.
        StandIn.idle(500);
        // Every request went through the app's one queue.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void newsLibraryAndQaPageTheirListsAndOpenTheReader() {
        MainActivity activity = startPastSplash("Amsterdam");
        // Each entry gives the drawer name, the total number of items and text expected in the
        // first item's body.
        String[][] screens = {{"Nieuws", "24", "Dit nieuwsbericht nummer 1 "}, {"Bibliotheek", "13", "Dit artikel nummer 1 "},
                {"Vraag en Antwoord", "13", "Deze vraag nummer 1 "}};
        for (String[] screen : screens) {
            openDrawerEntry(activity, screen[0]);
            assertEquals(screen[0], toolbarTitle(activity));
            ListView list = top(activity).getView().findViewById(R.id.lv_readings);
            StandIn.waitFor(() -> list.getCount() >= 10);
            int total = Integer.parseInt(screen[1]);
            // Selecting the last row loads the next page, and the loop waits for growth each time.
            // For example, if 10 of 13 items come first, one selection loads the last 3.
            while (list.getCount() < total) {
                int before = list.getCount();
                list.setSelection(before - 1);
                StandIn.waitFor(() -> list.getCount() > before);
            }
            StandIn.idle(500);
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < list.getCount(); i++) ids.add(((ReadModel) list.getItemAtPosition(i)).id);
            // Unique ids equal to the row count prove that no page was added twice.
            assertEquals(total, ids.size());
            assertEquals(total, list.getCount());
            // Coming back to the app keeps the list as it was.
            restart();
            assertEquals(total, list.getCount());

            // Tapping the first row opens the reader with that item's body.
            list.performItemClick(null, 0, 0);
            StandIn.idle(100);
            assertTrue(shownHtml(top(activity).getView()).contains(screen[2]));
        }
    }
}
