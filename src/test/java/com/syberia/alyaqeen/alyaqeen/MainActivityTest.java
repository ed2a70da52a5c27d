/*
 * Drives MainActivity through the helpers inherited from AppTest to check three things: the launch
 * screen, navigation from the drawer, and screens that are left before their network answers
 * arrive. Each test starts the activity with start() or startPastSplash(city). It then reads the
 * screen on top through top(activity). Because content loads asynchronously, it polls with
 * StandIn.waitFor instead of asserting at once.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.drawer.DrawerItem;
import com.syberia.alyaqeen.alyaqeen.home.HomeFragment;
import com.syberia.alyaqeen.alyaqeen.livestream.LiveStreamActivity;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.news.NewsFragment;
import com.syberia.alyaqeen.alyaqeen.settings.SettingsFragment;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;

import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithTheSplashOverHomeAndTheMenuInTheDrawer() {
        MainActivity activity = start();

        // The first fragment in the manager is HomeFragment and the splash is the top one, so Home
        // is already underneath when the splash shows.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        assertTrue(top(activity) instanceof SplashScreenFragment);
        // The city text is filled in asynchronously, so the test polls until it reads Amsterdam.
        StandIn.waitFor(() -> text(activity.findViewById(R.id.content_fragment), R.id.tv_city).equals("Amsterdam"));

        ListAdapter drawer = ((ListView) activity.findViewById(R.id.lv_drawer)).getAdapter();
        // There are 19 rows: position 0 is disabled and holds no item, and positions 1 to 18 hold
        // DrawerItems from Home to Contact.
        assertEquals(19, drawer.getCount());
        assertFalse(drawer.isEnabled(0));
        assertEquals(null, drawer.getItem(0));
        assertEquals("Home", ((DrawerItem) drawer.getItem(1)).title);
        assertEquals("Contact", ((DrawerItem) drawer.getItem(18)).title);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLivestreamItsActivity() {
        MainActivity activity = startPastSplash("Amsterdam");
        View toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar is hidden on Home; other screens make it visible and put their own title in
        // it.
        assertEquals(View.GONE, toolbar.getVisibility());

        openDrawerEntry(activity, "Nieuws");
        assertTrue(top(activity) instanceof NewsFragment);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Nieuws", toolbarTitle(activity));

        openDrawerEntry(activity, "Instellingen");
        assertTrue(top(activity) instanceof SettingsFragment);
        // After two openings the manager holds a single fragment, so an entry replaces the current
        // screen instead of stacking on it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("Instellingen", toolbarTitle(activity));

        openDrawerEntry(activity, "Home");
        assertTrue(top(activity) instanceof HomeFragment);
        assertEquals(View.GONE, toolbar.getVisibility());

        // This entry starts LiveStreamActivity instead of showing a fragment, so the check reads
        // the intent that Robolectric's shadow recorded.
        openDrawerEntry(activity, "Livestream");
        assertEquals(LiveStreamActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensLeftBeforeTheirAnswersArriveLetThemGo() {
        MainActivity activity = startPastSplash("Amsterdam");
        // Taken before the screens open so that the later waitForAnswer calls can see the requests
        // these screens send.
        List<String> answered = answered();
        // Home and Video are left before their requests are answered. After all three answers
        // arrive, News must still be on top, so late answers do not change which screen is shown.
        openAtOnce(activity, "Home");
        openAtOnce(activity, "Video");
        openAtOnce(activity, "Nieuws");
        waitForAnswer(answered, "api_updates");
        waitForAnswer(answered, "type=video");
        waitForAnswer(answered, "api_nieuws");
        assertTrue(top(activity) instanceof NewsFragment);
    }
}
