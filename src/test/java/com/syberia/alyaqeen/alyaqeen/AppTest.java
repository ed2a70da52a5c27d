package com.syberia.alyaqeen.alyaqeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.drawer.DrawerItem;
import com.syberia.alyaqeen.alyaqeen.drawer.MenuList;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.android.volley.NetworkDispatcher;

import com.nineoldandroids.animation.ValueAnimator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app from MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The app keeps these singletons for its process; each test is a new process. */
    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{PrayerDB.class, MenuList.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // nineoldandroids keeps its running animations in statics, which would outlive the looper.
        ValueAnimator.clearAllAnimations();
        StandIn.mediaFromServer();
    }

    @After
    public void realTime() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
    }

    protected static ActivityController<MainActivity> controller;

    protected static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The user leaves the app and comes back to it. */
    protected static void restart() {
        controller.pause().stop().restart().start().resume();
        StandIn.idle(500);
    }

    /** The URLs of the requests answered from now on, each added once its answer is handed on. */
    protected static List<String> answered() {
        List<String> urls = new ArrayList<>();
        MainApplication.getRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(r -> urls.add(r.getUrl()));
        return urls;
    }

    protected static void waitForAnswer(List<String> answered, String urlPart) {
        StandIn.waitFor(() -> answered.stream().anyMatch(u -> u.contains(urlPart)));
    }

    /** Volley's network threads alive now; every queue starts its own. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** A later start for the city, with prayer notifications off, once the splash has gone. */
    protected static MainActivity startPastSplash(String city) {
        prefs().edit().putBoolean("NEW_INSTALL", false).putBoolean("PRAYER_NOTIFICATION", false)
                .putString("CITY_NAME", city).putString("CITY_ID", "1").commit();
        final MainActivity activity = start();
        StandIn.waitFor(() -> !(top(activity) instanceof SplashScreenFragment));
        // Home reveals its views one animation after another, each looking up home's view.
        StandIn.waitFor(() -> top(activity).getView().findViewById(R.id.tv_time_remain).getVisibility() == View.VISIBLE);
        StandIn.idle(300);
        return activity;
    }

    /** Stores a day of prayer times for the city, as the app's downloads do. */
    protected static PrayerTime seed(String city, DateTime day, String... times) {
        PrayerTime p = new PrayerTime();
        p.day = day.getDayOfMonth();
        p.month = day.getMonthOfYear();
        p.year = String.valueOf(day.getYear());
        p.city = "1";
        p.cityName = city;
        p.fadjr = times[0];
        p.shoroeq = times[1];
        p.dhor = times[2];
        p.asr = times[3];
        p.maghreb = times[4];
        p.ishaa = times[5];
        PrayerDB.getInstance(RuntimeEnvironment.getApplication()).insertPrayerTime(p);
        return p;
    }

    protected static final String[] DAY = {"06:00", "08:00", "12:30", "14:30", "17:00", "18:30"};

    /** Fixes Joda's "now" at the time of today. */
    protected static void nowAt(String time) {
        DateTimeUtils.setCurrentMillisFixed(new LocalTime(time).toDateTimeToday().getMillis());
    }

    protected static Fragment top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    protected static void openDrawerEntry(MainActivity activity, String title) {
        openAtOnce(activity, title);
        StandIn.idle(100);
    }

    /** Opens the entry's screen without running the main looper, so no answer arrives meanwhile. */
    protected static void openAtOnce(MainActivity activity, String title) {
        ListView drawer = activity.findViewById(R.id.lv_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item != null && ((DrawerItem) item).title.equals(title)) {
                drawer.performItemClick(null, i, i);
                activity.getSupportFragmentManager().executePendingTransactions();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    protected static String toolbarTitle(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
