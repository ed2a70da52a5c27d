/*
 * Tests the prayer-time rules. They cover how PrayerDB finds rows by day, month and city, and how
 * PrayerTimeAsync either replaces the whole table or answers one date through its listener. They
 * also cover the splash warnings that hold a start until closed, when a later start sets alarms,
 * and how home counts down to the next prayer. Each test drives MainActivity under Robolectric
 * with the clock fixed by nowAt, and uses StandIn.waitFor or StandIn.idle to run the main looper
 * until background work shows on screen or in the database.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTimeAsync;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrayerRulesTest extends AppTest {

    /**
     * Every call goes through getInstance on the application context, so all steps of a test read
     * and write one shared database.
     */
    private static PrayerDB db() {
        return PrayerDB.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void prayerDbFindsRowsByDateCityAndMonth() {
        // Queries take only day and month as strings, so the year is ignored. Four rows are
        // stored: Amsterdam on 5 and 6 March, Rotterdam on 5 March and Amsterdam on 5 April.
        DateTime march5 = new DateTime(2026, 3, 5, 0, 0);
        seed("Amsterdam", march5, DAY);
        seed("Rotterdam", march5, "06:05", "08:05", "12:35", "14:35", "17:05", "18:35");
        seed("Amsterdam", march5.plusDays(1), DAY);
        seed("Amsterdam", march5.plusMonths(1), DAY);

        // With both Amsterdam and Rotterdam stored for 5 March, the lookup without a city is
        // expected to return the Amsterdam row. An unknown date or city gives null, not an
        // exception.
        assertEquals("Amsterdam", db().getPrayerTimeForDate("5", "3").cityName);
        assertEquals("12:35", db().getPrayerTimeForDate("5", "3", "Rotterdam").dhor);
        assertNull(db().getPrayerTimeForDate("7", "3"));
        assertNull(db().getPrayerTimeForDate("5", "3", "Utrecht"));

        // The month query filters by city, so the Rotterdam row and the April row are left out.
        // That leaves 2 rows, days 5 then 6.
        List<PrayerTime> march = db().getPrayerTimeListForMonth("3", "Amsterdam");
        assertEquals(2, march.size());
        assertEquals(5, march.get(0).day);
        assertEquals(6, march.get(1).day);
        assertNotSame(march.get(0), march.get(1));
        // April holds the seeded row and May holds none.
        assertTrue(db().isPrayerCalendarAvailable("4"));
        assertEquals(false, db().isPrayerCalendarAvailable("5"));

        // A null time is stored and read back as the string "null", not as null.
        PrayerTime empty = new PrayerTime();
        empty.day = 9;
        empty.month = 3;
        empty.cityName = "Amsterdam";
        empty.fadjr = null;
        db().insertPrayerTime(empty);
        assertEquals("null", db().getPrayerTimeForDate("9", "3").fadjr);

        // After the table is removed, inserts must still work, so a fresh seed is counted again.
        db().removePrayerTable();
        assertEquals(0, db().getPrayerTimeListForMonth("3", "Amsterdam").size());
        seed("Amsterdam", march5, DAY);
        assertEquals(1, db().getPrayerTimeListForMonth("3", "Amsterdam").size());
    }

    @Test
    public void prayerTimeAsyncReplacesTheTableOrQueriesOneDate() {
        // The Utrecht March row lets the test prove the NEW_PRAYER_TIMES task replaces every
        // stored row, not just the April ones.
        seed("Utrecht", new DateTime(2026, 3, 5, 0, 0), DAY);
        ArrayList<PrayerTime> month = new ArrayList<>();
        month.add(seed("Amsterdam", new DateTime(2026, 4, 1, 0, 0), DAY));
        month.add(seed("Amsterdam", new DateTime(2026, 4, 2, 0, 0), DAY));
        // The two April rows survive only in the list, so whatever the task stores comes from that
        // list alone.
        db().removePrayerTable();

        final List<Object> results = new ArrayList<>();
        // Callbacks are collected in arrival order, and a null result becomes "none" so it can be
        // told apart from no callback at all.
        PrayerTimeAsync.OnPrayerAsyncListener listener = new PrayerTimeAsync.OnPrayerAsyncListener() {
            @Override
            public void onFinishedDBProcessing(Object object) {
                results.add(object == null ? "none" : object);
            }

            @Override
            public void onProcessError(String message) {
                results.add(message);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        new PrayerTimeAsync(context, PrayerTimeAsync.NEW_PRAYER_TIMES, listener).execute(month);
        // The first task must finish before the next tasks run, so their results land at indexes 1
        // to 3.
        StandIn.waitFor(() -> results.size() == 1);
        assertEquals("none", results.get(0));
        assertEquals(2, db().getPrayerTimeListForMonth("4", "Amsterdam").size());
        assertNull(db().getPrayerTimeForDate("5", "3"));

        // Day 2 of April is stored and comes back as a PrayerTime; day 3 is not, so it reports
        // null. Code 99 ends in onProcessError with the failure message.
        new PrayerTimeAsync(context, 2, 4, "", listener).execute(new ArrayList[0]);
        new PrayerTimeAsync(context, 3, 4, "", listener).execute(new ArrayList[0]);
        new PrayerTimeAsync(context, 99, listener).execute(new ArrayList[0]);
        StandIn.waitFor(() -> results.size() == 4);
        assertEquals(2, ((PrayerTime) results.get(1)).day);
        assertEquals("none", results.get(2));
        assertEquals("Query prayer times has FAILED.", results.get(3));
    }

    @Test
    public void splashWarnsOnAFirstStartWithoutNetworkOrCitiesUntilTheWarningCloses() throws Exception {
        // cities.json lives in the server's temporary data copy. It is overwritten with content
        // that cannot be parsed, and the finally block restores the original bytes so later tests
        // read a valid file even if start fails.
        File cities = StandIn.data("cities.json");
        byte[] kept = Files.readAllBytes(cities.toPath());
        MainActivity noCities;
        try {
            Files.write(cities.toPath(), "kapot".getBytes());
            noCities = start();
            // The wait sits inside the try so the broken file is read before it is restored.
            StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            Files.write(cities.toPath(), kept);
        }
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("Controleer uw internetverbinding"));
        // Pressing OK on the warning is what lets the app leave the splash.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !(top(noCities) instanceof SplashScreenFragment));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = start();
        // With no active network, the warning is already shown when start returns, so no wait is
        // needed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Controleer uw internetverbinding"));
        // After two seconds of looper time the splash is still showing, so moving on depends on
        // closing the dialog, not on a timer.
        StandIn.idle(2000);
        assertTrue(top(offline) instanceof SplashScreenFragment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !(top(offline) instanceof SplashScreenFragment));

        // Back dismisses the warning and moves on as OK does.
        MainActivity again = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        StandIn.waitFor(() -> !(top(again) instanceof SplashScreenFragment));
    }

    @Test
    public void laterStartsSetNoAlarmsTwiceADayNorWithNotificationsOff() {
        seed("Amsterdam", DateTime.now(), DAY);
        nowAt("13:00");
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        int today = DateTime.now().getDayOfMonth();
        // CURRENT_DAY equal to today marks the alarms as already set for today, so this start sets
        // none.
        prefs().edit().putBoolean("NEW_INSTALL", false).putString("CITY_NAME", "Amsterdam").putInt("CURRENT_DAY", today).commit();
        MainActivity sameDay = start();
        StandIn.waitFor(() -> !(top(sameDay) instanceof SplashScreenFragment));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());

        // With the stored day cleared, this start still sets no alarm and leaves CURRENT_DAY at 0,
        // so the day is only recorded when alarms are actually set.
        prefs().edit().putInt("CURRENT_DAY", 0).commit();
        startPastSplash("Amsterdam");
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals(0, prefs().getInt("CURRENT_DAY", 0));
    }

    /**
     * Fixes the clock, starts past the splash and waits until a time is shown. It returns type,
     * time and remaining time as one string, so each case is a single assert.
     */
    private static String nextPrayerAt(String time) {
        nowAt(time);
        View home = top(startPastSplash("Amsterdam")).getView();
        StandIn.waitFor(() -> !text(home, R.id.prayer_time).isEmpty());
        return text(home, R.id.tv_prayer_type) + " " + text(home, R.id.prayer_time) + " " + text(home, R.id.tv_time_remain);
    }

    @Test
    public void homeCountsDownToTheNextPrayerInTheOrderOfTheDay() {
        seed("Amsterdam", DateTime.now(), DAY);
        // Tomorrow's fadjr differs from today's (06:10), which shows when the countdown rolls over
        // to the next day's row.
        seed("Amsterdam", DateTime.now().plusDays(1), "06:10", "08:10", "12:30", "14:30", "17:00", "18:30");

        // At 05:00, fadjr at 06:00 is next, one hour away. At 19:00 the day's last prayer has
        // passed, so tomorrow's fadjr counts: 5 h to midnight plus 6 h 10 gives 11:10:00.
        assertEquals("fadjr 06:00 nog 01:00:00", nextPrayerAt("05:00"));
        assertEquals("fadjr 06:10 nog 11:10:00", nextPrayerAt("19:00"));
        // One second before asr, asr is still the next prayer, with 00:00:01 left.
        assertEquals("asr 14:30 nog 00:00:01", nextPrayerAt("14:29:59"));

        MainActivity activity = startPastSplash("Amsterdam");
        View home = top(activity).getView();
        StandIn.waitFor(() -> text(home, R.id.tv_prayer_type).equals("asr"));
        // At exactly 14:30, asr counts as passed. Within two seconds home shows maghrib at 17:00
        // with 2 h 30 left.
        nowAt("14:30");
        StandIn.idle(2000);
        assertEquals("maghrib 17:00 nog 02:30:00", text(home, R.id.tv_prayer_type) + " " + text(home, R.id.prayer_time)
                + " " + text(home, R.id.tv_time_remain));

        // The clock passes a prayer between two ticks (the phone slept): home moves on all the same.
        nowAt("17:05");
        // At 17:05, maghrib has just passed, so ishaa at 18:30 is next with 1 h 25 left.
        StandIn.idle(2000);
        assertEquals("ishaa 18:30 nog 01:25:00", text(home, R.id.tv_prayer_type) + " " + text(home, R.id.prayer_time)
                + " " + text(home, R.id.tv_time_remain));

        // Home from the menu counts down on every start, one countdown at a time, and none once it is gone.
        openDrawerEntry(activity, "Home");
        // Restarting brings home back through its start. Its countdown view is then held so it can
        // be read after home is left.
        restart();
        TextView remain = top(activity).getView().findViewById(R.id.tv_time_remain);
        // Once "Over ons" replaces home, five more minutes on the clock must leave the held text
        // unchanged.
        openDrawerEntry(activity, "Over ons");
        String left = remain.getText().toString();
        nowAt("17:10");
        StandIn.idle(2000);
        assertEquals(left, remain.getText().toString());
    }
}
