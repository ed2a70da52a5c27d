/*
 * End-to-end tests of prayer times as a user meets them. They cover picking a city on the first
 * start, home's countdown to that city's next prayer, and alarms set on a later start along with
 * the notification an alarm posts. They also cover storing this month and next when today has no
 * row, the monthly prayer screen, and settings that change city or switch alarms. scheduled()
 * turns the shadow AlarmManager into sorted "code@HH:mm" strings, so whole sets of alarms compare
 * with one assert. stored() and storedDays() read PrayerDB for today or for a month.
 * volleyThreads() is compared before and after, which checks that no extra request threads
 * appeared.
 */
package com.syberia.alyaqeen.alyaqeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.home.HomeFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainActivity;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerFragment;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PrayerTimesTest extends AppTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Request code and trigger time of each alarm set. */
    private static List<String> scheduled() {
        // Each alarm becomes its request code and trigger time. For example, code 4 at 14:30
        // becomes "4@14:30".
        List<String> list = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            list.add(shadowOf(a.operation).getRequestCode() + "@" + new DateTime(a.triggerAtTime).toLocalTime().toString("HH:mm"));
        }
        // Sorting removes any dependence on scheduling order. With single-digit codes, the strings
        // sort by code.
        java.util.Collections.sort(list);
        return list;
    }

    private static PrayerTime stored(String city) {
        // Uses today's day and month with the given city, and returns null when that city has no
        // row for today.
        DateTime now = DateTime.now();
        return PrayerDB.getInstance(RuntimeEnvironment.getApplication())
                .getPrayerTimeForDate(String.valueOf(now.getDayOfMonth()), String.valueOf(now.getMonthOfYear()), city);
    }

    @Test
    public void firstStartChoosesACityAndHomeCountsDownToItsNextPrayer() {
        nowAt("10:00");
        MainActivity activity = start();
        View splash = top(activity).getView();
        // The splash loads the city list and shows Amsterdam before any choice is made.
        StandIn.waitFor(() -> text(splash, R.id.tv_city).equals("Amsterdam"));

        splash.findViewById(R.id.ll_city_selection).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selecteer uw locatie", shadowOf(dialog).getTitle());
        assertEquals(6, shadowOf(dialog).getItems().length);
        // Of the six cities, item 1 is Den Haag, and choosing it updates the splash label at once.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Den Haag", text(splash, R.id.tv_city));

        splash.findViewById(R.id.btn_continue).performClick();
        StandIn.waitFor(() -> !(top(activity) instanceof SplashScreenFragment));
        assertEquals("Den Haag", prefs().getString("CITY_NAME", ""));
        // The chosen city is saved by name and by its id, which is stored as the string "2".
        assertEquals("2", prefs().getString("CITY_ID", ""));

        View home = top(activity).getView();
        StandIn.waitFor(() -> !text(home, R.id.prayer_time).isEmpty());
        PrayerTime today = stored("Den Haag");
        assertEquals("Den Haag\nvandaag", text(home, R.id.tv_location));
        assertEquals("dhoehr", text(home, R.id.tv_prayer_type));
        assertEquals(today.dhor, text(home, R.id.prayer_time));
        // Seconds from 10:00 to today's dhor. For example, dhor at 13:45 gives 49500 − 36000 =
        // 13500 s, shown as "nog 03:45:00".
        int left = new LocalTime(today.dhor).getMillisOfDay() / 1000 - 10 * 3600;
        assertEquals(String.format("nog %02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60), text(home, R.id.tv_time_remain));

        // The fixed Joda clock moves on one second and the looper runs one second, so the
        // countdown must tick exactly once.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 1000);
        StandIn.idle(1000);
        left--;
        assertEquals(String.format("nog %02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60), text(home, R.id.tv_time_remain));
    }

    @Test
    public void laterStartSetsTheAlarmsLeftTodayAndAnAlarmPostsItsNotification() {
        seed("Amsterdam", DateTime.now(), DAY);
        nowAt("13:00");
        // NEW_INSTALL false makes this a later start with the city already known.
        prefs().edit().putBoolean("NEW_INSTALL", false).putString("CITY_NAME", "Amsterdam").commit();
        MainActivity activity = start();
        StandIn.waitFor(() -> !(top(activity) instanceof SplashScreenFragment));

        // At 13:00, only asr, maghrib and ishaa are still ahead (request codes 4, 5, 6). Today's
        // date is then saved as CURRENT_DAY.
        assertEquals(List.of("4@14:30", "5@17:00", "6@18:30"), scheduled());
        assertEquals(DateTime.now().getDayOfMonth(), prefs().getInt("CURRENT_DAY", 0));
        assertEquals("asr", text(top(activity).getView(), R.id.tv_prayer_type));

        // The first scheduled alarm is the asr one here. Its notification is posted under id 4,
        // the same as its request code.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        StandIn.idle(100);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(4);
        assertEquals("Al Yaqeen", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Asr-gebed", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Counts the stored Amsterdam rows for the month of the given date.
     */
    private static int storedDays(DateTime month) {
        return PrayerDB.getInstance(RuntimeEnvironment.getApplication())
                .getPrayerTimeListForMonth(String.valueOf(month.getMonthOfYear()), "Amsterdam").size();
    }

    @Test
    public void laterStartWithNoRowForTodaySetsNoAlarmsAndHomeStoresThisMonthAndNextOnce() {
        nowAt("10:00");
        // Nothing is seeded, so no row exists for today when the app starts.
        prefs().edit().putBoolean("NEW_INSTALL", false).putString("CITY_NAME", "Amsterdam").commit();
        MainActivity activity = start();
        long threads = volleyThreads();
        StandIn.waitFor(() -> !(top(activity) instanceof SplashScreenFragment));

        DateTime now = DateTime.now(), next = now.plusMonths(1);
        int days = now.dayOfMonth().getMaximumValue(), nextDays = next.dayOfMonth().getMaximumValue();
        // Home fills every day of this month and the next, for example 31 plus 30 rows.
        StandIn.waitFor(() -> storedDays(now) == days && storedDays(next) == nextDays);
        // Extra idle time lets any second download show up. Unchanged counts and thread numbers
        // prove the months were stored once.
        StandIn.idle(500);
        assertEquals(days, storedDays(now));
        assertEquals(nextDays, storedDays(next));
        // No alarm is set, because today had no row when the start ran.
        assertEquals(List.of(), scheduled());
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void laterStartWithoutNetworkWarnsAndOkClosesTheSplash() {
        prefs().edit().putBoolean("NEW_INSTALL", false).putString("CITY_NAME", "Amsterdam").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A later start without network warns with its own title and message, and OK still moves
        // on past the splash.
        assertEquals("Geen internet verbinding", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Let op"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !(top(activity) instanceof SplashScreenFragment));
    }

    @Test
    public void prayerScreenShowsTheMonthWithTodaysPrayerInRed() {
        DateTime first = DateTime.now().withDayOfMonth(1);
        int days = first.dayOfMonth().getMaximumValue();
        // Every day of the current month is seeded, so the pager has one page per day.
        for (int d = 0; d < days; d++) seed("Amsterdam", first.plusDays(d), DAY);
        nowAt("13:00");
        MainActivity activity = startPastSplash("Amsterdam");
        View home = top(activity).getView();
        StandIn.waitFor(() -> text(home, R.id.prayer_time).equals("14:30"));

        // Tapping the next prayer's time on home opens the prayer screen.
        home.findViewById(R.id.prayer_time).performClick();
        StandIn.idle(200);
        PrayerFragment prayer = (PrayerFragment) top(activity);
        ViewPager pager = prayer.getView().findViewById(R.id.ViewPagerPrayer);
        StandIn.waitFor(() -> pager.getAdapter() != null);
        assertEquals("Gebedstijden", String.valueOf(((Toolbar) prayer.getView().findViewById(R.id.tb_custom)).getTitle()));
        assertEquals(days, pager.getAdapter().getCount());
        // Pages are zero-based by day, so today's page is at day − 1.
        assertEquals(DateTime.now().getDayOfMonth() - 1, pager.getCurrentItem());

        View page = null;
        // The pager keeps only pages near the current one as children, so today's page is found by
        // its "dd" day label.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tv_day_number).equals(DateTime.now().toString("dd"))) page = pager.getChildAt(i);
        }
        // At 13:00, asr is the next prayer and its label is red while maghrib stays white. Passed
        // dhor's time fades to 0.25 alpha, and maghrib's is fully shown.
        assertEquals(RuntimeEnvironment.getApplication().getColor(android.R.color.holo_red_dark),
                ((TextView) page.findViewById(R.id.tv_label_asr)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.tv_label_maghreb)).getCurrentTextColor());
        assertEquals(0.25f, ((LinearLayout) page.findViewById(R.id.ll_prayer_dhor)).getChildAt(1).getAlpha(), 0);
        assertEquals(1f, ((LinearLayout) page.findViewById(R.id.ll_prayer_maghreb)).getChildAt(1).getAlpha(), 0);

        Toolbar toolbar = prayer.getView().findViewById(R.id.tb_custom);
        // The toolbar's navigation button is its ImageButton child, and tapping it returns to
        // home.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        StandIn.idle(100);
        assertTrue(top(activity) instanceof HomeFragment);

        openDrawerEntry(activity, "Gebedstijden");
        ViewPager fromDrawer = top(activity).getView().findViewById(R.id.ViewPagerPrayer);
        StandIn.waitFor(() -> fromDrawer.getAdapter() != null);
        assertEquals(days, fromDrawer.getAdapter().getCount());
        assertEquals("Gebedstijden", toolbarTitle(activity));
    }

    @Test
    public void prayerScreenWithNothingStoredSaysSo() {
        // No rows exist for "Atlantis", so the prayer screen shows a dialog instead of a pager.
        MainActivity activity = startPastSplash("Atlantis");
        openDrawerEntry(activity, "Gebedstijden");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Geen gebedstijden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void settingsChangeTheCityAndSwitchTheAlarms() {
        nowAt("10:00");
        MainActivity activity = startPastSplash("Amsterdam");
        long threads = volleyThreads();
        DateTime now = DateTime.now(), next = now.plusMonths(1);
        // Waits for home to finish storing next month, so the drop to 0 below can only come from
        // settings.
        StandIn.waitFor(() -> storedDays(next) == next.dayOfMonth().getMaximumValue());
        openDrawerEntry(activity, "Instellingen");
        View settings = top(activity).getView();
        Spinner spinner = settings.findViewById(R.id.spinner_cities);
        // Its first selection downloads this month alone; with notifications off it sets no alarm.
        StandIn.waitFor(() -> spinner.getCount() == 6 && storedDays(next) == 0 && storedDays(now) == now.dayOfMonth().getMaximumValue());
        StandIn.idle(200);
        assertEquals("Amsterdam", spinner.getSelectedItem());
        assertEquals(List.of(), scheduled());

        CheckBox box = settings.findViewById(R.id.cb_notification);
        // Ticking the box saves the preference and schedules codes 3 to 6 from today's stored
        // times. The HH:mm form matches the stored strings.
        box.performClick();
        assertTrue(prefs().getBoolean("PRAYER_NOTIFICATION", false));
        PrayerTime amsterdam = stored("Amsterdam");
        assertEquals(List.of("3@" + amsterdam.dhor, "4@" + amsterdam.asr, "5@" + amsterdam.maghreb, "6@" + amsterdam.ishaa), scheduled());

        spinner.setSelection(4);
        // Choosing Rotterdam (index 4) swaps the stored rows and moves the four alarms to
        // Rotterdam's times. The wait ends only when all of that has happened.
        StandIn.waitFor(() -> stored("Rotterdam") != null && stored("Amsterdam") == null && scheduled().size() == 4
                && scheduled().get(0).equals("3@" + stored("Rotterdam").dhor));
        assertEquals("Rotterdam", prefs().getString("CITY_NAME", ""));
        PrayerTime rotterdam = stored("Rotterdam");
        assertEquals(List.of("3@" + rotterdam.dhor, "4@" + rotterdam.asr, "5@" + rotterdam.maghreb, "6@" + rotterdam.ishaa), scheduled());

        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Fires only the asr alarm, request code 4.
            if (shadowOf(a.operation).getRequestCode() == 4) alarms().fireAlarm(a);
        }
        StandIn.idle(100);
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("Al Yaqeen", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Asr-gebed", n.extras.getString(Notification.EXTRA_TEXT));

        // Unticking cancels every alarm and stores false.
        box.performClick();
        assertEquals(List.of(), scheduled());
        assertEquals(false, prefs().getBoolean("PRAYER_NOTIFICATION", true));

        // The user leaves settings while the new times are being stored: they are kept all the same.
        List<Runnable> storing = new ArrayList<>();
        // AsyncTask work is queued in the list instead of run, so the storing step only runs when
        // the test calls it after leaving settings.
        ShadowPausedAsyncTask.overrideExecutor(storing::add);
        spinner.setSelection(0);
        StandIn.waitFor(() -> !storing.isEmpty());
        openDrawerEntry(activity, "Over ons");
        storing.get(0).run();
        StandIn.idle(100);
        assertEquals("Amsterdam", stored("Amsterdam").cityName);
        assertEquals(threads, volleyThreads());
    }
}
