/*
 * Runs the launch splash, choosing one of four start states from the stored first-install flag and
 * a connectivity check, and closes itself by fading its view out. On a later start with internet
 * it schedules today's prayer alarms at most once per day. On a first start with internet it
 * fetches the city list, lets the user pick a city and, on continue, runs PrayerTimeAsync for
 * today; if that fails it downloads and stores the month and tries again. State is shared through
 * the "AlYaqeen" SharedPreferences file and through the application's cities and prayer location.
 * onStart needs the view to exist, because initializeUI, preventBackbutton and runSplash all call
 * getView().
 */
package com.syberia.alyaqeen.alyaqeen.splash;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.prayertime.AlarmReceiver;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTimeAsync;
import com.syberia.alyaqeen.alyaqeen.utils.ApiYaqeen;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class SplashScreenFragment extends Fragment  {
    public static final String TAG = "SplashScreenFragment";

    /**
     * The four results of getSplashState. Values 0 and 1 apply while NEW_INSTALL is still true,
     * and 2 and 3 apply afterwards; the odd value of each pair means the network check passed.
     */
    private static final int FIRST_TIME_NO_INTERNET = 0;
    private static final int FIRST_TIME_WITH_INTERNET = 1;
    private static final int APP_START_NO_INTERNET = 2;
    private static final int APP_START_WITH_INTERNET = 3;

    /**
     * Called in finishMySelf just before the fragment pops itself. It may be null, in which case
     * only the pop happens.
     */
    private OnSplashListener mListener;
    /**
     * The progress dialog now showing, or null. showProgressDialog replaces this reference without
     * dismissing what it held, which is why requestPrayerTimes hides the old dialog before it
     * shows the saving one.
     */
    private ProgressDialog progressDlg;

    /**
     * Copied from NEW_INSTALL by readSettings; the false here holds only until getSplashState
     * runs.
     */
    private boolean isNewInstallation = false;
    private boolean endAnimation = false;

    /**
     * Read from CITY_NAME and CITY_ID by readSettings, and empty when nothing is stored. cityName
     * is the key schedulePrayerNotifications passes to the database lookup.
     */
    private String cityId;
    private String cityName;

    /**
     * Built by readSettings only when a city name is stored; otherwise it stays null.
     */
    private CityModel selectedCity;

    /**
     * Has to be set before the fade-out ends for onUpdateLocationTimer to be delivered.
     */
    public void setSplashListener(OnSplashListener listener) {
        this.mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //Overridden: Splash layout
        Log.d(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_splash,container,false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart()");
        // initializeUI wires the continue button and city row before runSplash can reveal them.
        // preventBackbutton then focuses the root view so its key listener receives back presses.
        initializeUI();
        preventBackbutton();
        runSplash();
    }

    private void runSplash() {
        // Every branch except FIRST_TIME_WITH_INTERNET ends in fadeOutImage, directly or through
        // the alert's OK button. The first-time-online path instead waits for the user to press
        // continue, or for the same alert when the city list can't be had.
        switch (getSplashState()) {
            case APP_START_NO_INTERNET:
                hideIntroductionViews();
                showAlertDialog(getActivity(),
                        "Geen internet verbinding",
                        "Let op, dit betekent dat u geen informatie van Al-Yaqeen server kunt ophalen!");
                break;

            // Returning user with internet: the intro views are hidden and the splash fades out
            // whether or not alarms were scheduled.
            case APP_START_WITH_INTERNET:
                hideIntroductionViews();
                // needPrayerNotificationScheduling also stores today's day, so a second start on
                // the same day skips scheduling.
                if (needPrayerNotificationScheduling())
                {
                    Log.d(TAG,"About to schedule notification.");
                    schedulePrayerNotifications();
                }
                fadeOutImage();
                break;

            // NEW_INSTALL is still true here, so after the alert closes the splash, the next start
            // is again treated as a first one.
            case FIRST_TIME_NO_INTERNET:
                showAlertDialog(getActivity(),
                        "Geen internet verbinding",
                        "Controleer uw internetverbinding en probeer later opnieuw.");
                break;

            case FIRST_TIME_WITH_INTERNET:
                // The rest happens asynchronously. A non-empty list animates the city picker in,
                // and a request error shows the no-internet alert.
                requestCities();
                break;
        }
    }

    /**
     * readSettings must run first, because the branch depends on the isNewInstallation it sets.
     * Example: NEW_INSTALL absent (read as true) with the network up gives
     * FIRST_TIME_WITH_INTERNET (1); NEW_INSTALL false with the network down gives
     * APP_START_NO_INTERNET (2).
     */
    private int getSplashState() {
        int state;

        readSettings();

        if (isNewInstallation) {
            state = FIRST_TIME_NO_INTERNET;

            if (performNetworkCheck()) {
                state = FIRST_TIME_WITH_INTERNET;
            }
        } else {
            state = APP_START_NO_INTERNET;

            if (performNetworkCheck()) {
                state = APP_START_WITH_INTERNET;
            }

        }
        return state;
    }

    /**
     * Uses getView(), so it can only run once the view exists, from onStart onward.
     */
    private void initializeUI() {
        fixStatusBar();
        showToolbar(false);

         // Set OnClickListener
        Button doneButton = (Button) getView().findViewById(R.id.btn_continue);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Continue reads the city back from the application, not from selectedCity. That
                // city is the first in the list as set by requestCities, or the one picked in
                // showDialogList; when it is null the click does nothing.
                MainApplication app = (MainApplication)getActivity().getApplication();
                CityModel city = app.getPrayerLocation();
                if (city!=null) {
                    showProgressDialog("","Momentje, gebedstijden worden opgehaald.");
                    // The city is committed to preferences before schedulePrayer starts, so a
                    // later start finds CITY_NAME set and reads it in readSettings.
                    setSelectedCity(city);
                    schedulePrayer(city.title);
                }
            }
        });
        // Tapping the city row opens the picker built from the application's city list.
        LinearLayout cityLayout = (LinearLayout) getView().findViewById(R.id.ll_city_selection);
        cityLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialogList();
            }
        });

    }

    private void showDialogList() {
        MainApplication application = (MainApplication) getActivity().getApplication();
        // getCities is filled by requestCities; when it returns null no dialog is shown.
        final ArrayList<CityModel> list = application.getCities();

        if (list != null) {
            final String[] cities = new String[list.size()];
            for (int i=0; i<cities.length; i++) {
                cities[i] = list.get(i).title;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Selecteer uw locatie");
            // Item indices match list indices because cities[] was filled from list in the same
            // order.
            // The stored prayer location is the one shown as chosen.
            builder.setSingleChoiceItems(cities, list.indexOf(application.getPrayerLocation()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // A pick is stored in preferences and in the application right away, not only
                    // when continue is pressed. The label is updated, and the continue button
                    // starts its repeating pulse.
                    setSelectedCity(list.get(item));
                    TextView city = (TextView) getView().findViewById(R.id.tv_city);
                    city.setText(cities[item]);

                    performPulseAnimation();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Colours the status bar only on API 21 (Lollipop) and newer, where Window.setStatusBarColor
     * exists; older versions keep their default bar.
     */
    private void fixStatusBar() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            Window window = getActivity().getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }
    /**
     * Run from onStop to set the status bar back to black once the splash stops, behind the same
     * API 21 guard.
     */
    private void bgStatusBarBlack() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            Window window = getActivity().getWindow();
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /*
    * Perform Network check
    * Return true is internet is accessible, otherwise return false
    */
    private boolean performNetworkCheck() {
        // Delegates to MainApplication.isInternetConnected; the result is only logged and
        // returned.
        boolean isInternetAvailable = false;
        if (MainApplication.isInternetConnected(getActivity())) {
            isInternetAvailable = true;
        }
        if (isInternetAvailable)
            Log.d(TAG, "performNetworkCheck - Internet Accessible");
        else
            Log.d(TAG, "performNetworkCheck - Internet NOT Accessible");
        return isInternetAvailable;
    }

    /**
     * In the no-internet cases, the OK button, or dismissing the alert with back, is what moves on
     * to fadeOutImage and closing the splash.
     */
    public void showAlertDialog(Context context, String title, String message) {
        // Cancelable, so back or a tap outside reaches onCancel. Both that path and OK call
        // fadeOutImage.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing first removes the dialog before the 1.5 s fade of the splash
                        // view begins.
                        dialog.dismiss();
                        fadeOutImage();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fadeOutImage();
                    }
                })
                .create()
                .show();
    }

    /**
     * Runs when the fade ends. Any progress dialog is closed, then the listener is told, and then
     * onBackPressed pops the splash. The getActivity check covers a fragment that is no longer
     * attached by then.
     */
    private void finishMySelf() {
        hideProgressDialog();
        if (mListener!=null) mListener.onUpdateLocationTimer();
        if (getActivity() != null) getActivity().onBackPressed();
    }

    private void showToolbar(boolean show) {
        // The toolbar belongs to the activity's layout, not to this fragment's, so it is looked up
        // through getActivity().
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (show) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the toolbar from the layout, not just from sight, so the splash gets
            // its height.
            toolbar.setVisibility(View.GONE);
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take, so the rest of the splash
     * layout doesn't shift when they vanish.
     */
    private void hideIntroductionViews() {
        Log.d(TAG,"hideIntroductionViews");
        final TextView tv = (TextView) getView().findViewById(R.id.tv_introduction);
        final TextView label = (TextView) getView().findViewById(R.id.tv_your_location);
        final LinearLayout city = (LinearLayout) getView().findViewById(R.id.ll_city_selection);
        final Button btn = (Button) getView().findViewById(R.id.btn_continue);

        tv.setVisibility(View.INVISIBLE);
        city.setVisibility(View.INVISIBLE);
        label.setVisibility(View.INVISIBLE);
        btn.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs three 1000 ms animations at once with no delay. Each listener makes its view visible as
     * its animation starts, so hidden views appear while sliding in. The continue button is not
     * animated here.
     */
    private void animateIntroductionViews() {
        Log.d(TAG,"animateIntroductionViews");

        final TextView tv = (TextView) getView().findViewById(R.id.tv_introduction);
        final TextView label = (TextView) getView().findViewById(R.id.tv_your_location);
        final LinearLayout city = (LinearLayout) getView().findViewById(R.id.ll_city_selection);

        YoYo.with(Techniques.FadeInRight)
                .duration(1000)
                .delay(0)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        tv.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                })
                .playOn(tv);

        YoYo.with(Techniques.FadeInLeft)
                .duration(1000)
                .delay(0)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        city.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                })
                .playOn(city);

        YoYo.with(Techniques.FadeInLeft)
                .duration(1000)
                .delay(0)
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        label.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                })
                .playOn(label);
    }

    private void requestCities() {
         // The listener methods run after the response arrives, and they use getActivity() and
         // getView() at that point.
         YaqeenRequestor.requestCityList(getActivity(), new YaqeenRequestor.OnCityListListener() {
                     @Override
                     public void onCityListReceived(ArrayList<CityModel> list) {
                         // An empty list is ignored: no city is stored and the intro views aren't
                         // animated, so the splash stays open.
                         if (list.size() > 0) {
                             MainApplication application = (MainApplication)getActivity().getApplication();
                             application.setCities(list);
                             // The first city becomes both the shown and the stored prayer
                             // location, so continue works without opening the picker.
                             application.setPrayerLocation(list.get(0));

                             updateCity(list.get(0).title);
                             animateIntroductionViews();
                         }
                     }

                     // Without the city list there is nothing to choose; as with no internet, OK
                     // closes the splash and the next start tries again.
                     @Override
                     public void onErrorRepsone(VolleyError error) {
                         showAlertDialog(getActivity(),
                                 "Geen internet verbinding",
                                 "Controleer uw internetverbinding en probeer later opnieuw.");
                     }
                 });
    }

    /**
     * Only changes the label; the city itself is stored by setSelectedCity or setPrayerLocation.
     */
    private void updateCity(String location) {
        TextView city = (TextView) getView().findViewById(R.id.tv_city);
        city.setText(location);
    }

    private void fadeOutImage() {
        Log.d(TAG, "Closing Splash!");
        View v = getView();
        // Fades the fragment's root view to alpha 0 over 1500 ms. Closing waits for
        // onAnimationEnd, which calls finishMySelf.
        v.animate()
                .alpha(0.0f)
                .setDuration(1500)
                .setListener(new android.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        finishMySelf();
                    }

                    @Override
                    public void onAnimationCancel(android.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(android.animation.Animator animation) {

                    }
                });
    }

    /**
     * Reads CITY_NAME and CITY_ID and, when a name is stored, hands a new CityModel to the
     * application. Returns the stored name, which is empty when none is stored.
     */
    private String getSelectedCity() {
        Log.d(TAG,"getSelectedCity()");
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);

        String city = sharedPref.getString("CITY_NAME", "");
        String cityId = sharedPref.getString("CITY_ID", "");

        MainApplication app = (MainApplication) getActivity().getApplication();

        if (!city.isEmpty()) {
            CityModel c = new CityModel();
            c.title = city;
            c.id = cityId;

            app.setPrayerLocation(c);
        }
        return city;
    }

    /**
     * commit() writes synchronously, so both keys are saved before the application's location
     * changes and before the caller goes on to schedulePrayer.
     */
    private void setSelectedCity(CityModel city) {
        Log.d(TAG,"setSelectedCity()");

        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("CITY_NAME", city.title);
        editor.putString("CITY_ID", city.id);
        editor.commit();

        MainApplication app = (MainApplication) getActivity().getApplication();
        app.setPrayerLocation(city);
    }

    /**
     * Returns true at most once per day of the month, and only while PRAYER_NOTIFICATION is on (it
     * defaults to true). Example: CURRENT_DAY stored as 14 and today the 15th gives true and
     * stores 15; a second start on the 15th gives false. The default 0 never equals a real day (1
     * to 31), so the first check schedules.
     */
    private boolean needPrayerNotificationScheduling() {
        boolean schedule = false;
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);

        int currentDay = sharedPref.getInt("CURRENT_DAY", 0);
        boolean enabled = sharedPref.getBoolean("PRAYER_NOTIFICATION", true);
        DateTime now = DateTime.now();

        // Only the day number is compared, not the month. The store happens only when scheduling
        // is due, so with notifications off CURRENT_DAY keeps its old value.
        if ((now.getDayOfMonth() != currentDay) && (enabled)) {
            schedule = true;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("CURRENT_DAY", now.getDayOfMonth());
            editor.commit();
        }
        Log.d(TAG,"Need prayer notification? " + (schedule ? "YES!" : "NO!"));
        return schedule;
    }

    /**
     * Looks up today's row for cityName and sets an alarm for each prayer time still ahead of now;
     * times already passed are skipped. Example: at 14:00, with dhor at 13:30 and asr at 16:45,
     * dhor gets no alarm and asr, maghreb and ishaa do, if they are later still.
     */
    private void schedulePrayerNotifications() {
        Log.d(TAG, "schedulePrayerNotifications()");
        DateTime now = new DateTime();
        int day = now.getDayOfMonth();
        int month = now.getMonthOfYear();

        PrayerDB db = PrayerDB.getInstance(getActivity());
        // Day and month are passed as unpadded strings, so 5 March becomes "5" and "3".
        PrayerTime pt = db.getPrayerTimeForDate(String.valueOf(day), String.valueOf(month), cityName);
        // With no row for today (e.g. last opened in an earlier month) nothing is scheduled; home
        // then downloads the month.
        if (pt == null) return;
        LocalTime currentTime = LocalTime.now();

        // Each stored time goes through Joda's LocalTime(Object) constructor. toDateTimeToday
        // attaches today's date in the default zone before the millis reach the alarm.
        if(currentTime.isBefore(new LocalTime(pt.fadjr))) {
            Log.d(TAG, "schedulePrayerNotifications - Fadjr: " + new LocalTime(pt.fadjr).toString());
            setupAlarmNotification("Al Yaqeen", "Fadjr-gebed", new LocalTime(pt.fadjr).toDateTimeToday(), ApiYaqeen.FADJR_NOTIFY_ID);
        }

        if(currentTime.isBefore(new LocalTime(pt.shoroeq))) {
            Log.d(TAG,"schedulePrayerNotifications - Shoroeq: " + new LocalTime(pt.shoroeq).toString());
            setupAlarmNotification("Al Yaqeen", "Shroeroeq-gebed", new LocalTime(pt.shoroeq).toDateTimeToday(), ApiYaqeen.SHOROEQ_NOTIFY_ID);
        }

        if(currentTime.isBefore(new LocalTime(pt.dhor))) {
            Log.d(TAG,"schedulePrayerNotifications - Dhor: " + new LocalTime(pt.dhor).toString());
            setupAlarmNotification("Al Yaqeen", "Dhor-gebed", new LocalTime(pt.dhor).toDateTimeToday(), ApiYaqeen.DHOR_NOTIFY_ID);
        }

        if(currentTime.isBefore(new LocalTime(pt.asr))) {
            Log.d(TAG,"schedulePrayerNotifications - Asr: " + new LocalTime(pt.asr).toString());
            setupAlarmNotification("Al Yaqeen", "Asr-gebed", new LocalTime(pt.asr).toDateTimeToday(), ApiYaqeen.ASR_NOTIFY_ID);
        }

        if(currentTime.isBefore(new LocalTime(pt.maghreb))) {
            Log.d(TAG,"schedulePrayerNotifications - Maghreb: " + new LocalTime(pt.maghreb).toString());
            setupAlarmNotification("Al Yaqeen", "Maghreb-gebed", new LocalTime(pt.maghreb).toDateTimeToday(), ApiYaqeen.MAGHREB_NOTIFY_ID);
        }

        if(currentTime.isBefore(new LocalTime(pt.ishaa))) {
            Log.d(TAG,"schedulePrayerNotifications - Ishaa: " + new LocalTime(pt.ishaa).toString());
            setupAlarmNotification("Al Yaqeen", "Ishaa-gebed", new LocalTime(pt.ishaa).toDateTimeToday(), ApiYaqeen.ISHAA_NOTIFY_ID);
        }
    }

    /**
     * Builds a broadcast to AlarmReceiver carrying title, content and the prayer id. The same id
     * is also the PendingIntent request code.
     */
    private void setupAlarmNotification(String title, String content, DateTime time, int id ) {

        Intent alarmIntent = new Intent(getActivity(), AlarmReceiver.class);
        alarmIntent.putExtra("title",title);
        alarmIntent.putExtra("content",content);
        alarmIntent.putExtra("prayer_id",id);

        // A distinct request code per prayer (1..6) keeps the six alarms from collapsing into one
        // PendingIntent. FLAG_ONE_SHOT makes each PendingIntent usable only once, and
        // FLAG_CANCEL_CURRENT replaces one that already exists for the code (e.g. the bare one
        // settings cancels with), so the alarm carries these extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(),id, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 onward the system may
        // deliver set() alarms later than asked.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getMillis(), pendingIntent);

    }

    @Override
    public void onStop() {
        super.onStop();
        bgStatusBarBlack();
        Log.d(TAG,"onStop()");
    }

    /**
     * Reads NEW_INSTALL (true when absent) and, if it is true, writes false with apply(). Returns
     * the value read before the write.
     */
    private boolean isNewAppInstallation() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);
        boolean newInstallation = sharedPref.getBoolean("NEW_INSTALL", true);

        if (newInstallation) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("NEW_INSTALL", false);
            editor.apply();
        }
        return newInstallation;
    }

    /**
     * Called from getSplashState on each start. Loads the install flag and the stored city into
     * fields and, when a city name exists, gives the application a fresh CityModel so its prayer
     * location matches the preferences.
     */
    private void readSettings() {
        Log.d(TAG, "readSettings");

        MainApplication application = (MainApplication)getActivity().getApplication();
        SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);
        isNewInstallation = sharedPref.getBoolean("NEW_INSTALL", true);

        cityName = sharedPref.getString("CITY_NAME", "");
        cityId = sharedPref.getString("CITY_ID", "");

        if (!cityName.isEmpty()) {
            selectedCity = new CityModel();
            selectedCity.title = cityName;
            selectedCity.id = cityId;
            application.setPrayerLocation(selectedCity);
        }
    }

    /**
     * Runs PrayerTimeAsync for today's day and month. A finished run, even with a null result,
     * clears NEW_INSTALL and fades out. A run error instead downloads the month, and after storing
     * it calls schedulePrayer again.
     */
    private void schedulePrayer(final String location ) {
        Log.d(TAG,"schedulePrayer() - location: " + location);

        DateTime now = new DateTime();
        final int day = now.getDayOfMonth();
        final int month = now.getMonthOfYear();
        // year is only needed on the error path, for the download request.
        final int year = now.getYear();

        // The empty array hands no lists to the task in this mode; the day and month arguments say
        // what to look up.
        new PrayerTimeAsync(getActivity(), day, month, "", new PrayerTimeAsync.OnPrayerAsyncListener() {
            @Override
            public void onFinishedDBProcessing(Object value) {
                PrayerTime pt = (PrayerTime)value;

                if (pt != null) {
                    Log.d(TAG,"We have prayer data (maghreb: " + pt.maghreb + ")");
                    schedulePrayerNotifications();
                }
                SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // With NEW_INSTALL cleared, the next start takes the returning-user branch and
                // skips city selection.
                editor.putBoolean("NEW_INSTALL", false);
                editor.apply();

                fadeOutImage();
            }

            @Override
            public void onProcessError(String value) {
                    requestPrayerTimes(month,year,location);
            }
        }).execute(new ArrayList[0]);
    }

    /**
     * Downloads the month's times for the city title. A non-empty list is stored with
     * NEW_PRAYER_TIMES, and when the save finishes schedulePrayer repeats today's lookup. On an
     * empty list, a request error or a save error, the dialog is hidden and the splash stays open,
     * so continue can be pressed again.
     */
    private void requestPrayerTimes(int month, int year, final String location) {
        YaqeenRequestor.requestPrayerTimes(getActivity(), month, year, location, new YaqeenRequestor.OnPrayerTimesListener() {
            @Override
            public void onPrayerTimesReceied(ArrayList<PrayerTime> list) {
                // Hiding first drops the loading dialog before the saving dialog takes its place
                // in progressDlg.
                hideProgressDialog();
                if (list.size() > 0) {
                    showProgressDialog("Gebedstijden opslaan","Gebedstijden van " + location + " worden opgeslagen.");

                    new PrayerTimeAsync(getActivity(), PrayerTimeAsync.NEW_PRAYER_TIMES, new PrayerTimeAsync.OnPrayerAsyncListener() {
                        @Override
                        public void onFinishedDBProcessing(Object value) {
                            Log.d(TAG,"Finished DB processing");
                            hideProgressDialog();
                            schedulePrayer(location);
                        }

                        @Override
                        public void onProcessError(String value) {
                            Log.d(TAG,value);
                            hideProgressDialog();
                        }
                    }).execute(new ArrayList[]{list});
                }
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                hideProgressDialog();
            }
        });
    }

    private void showProgressDialog(String title, String msg) {
        // The new dialog is kept in progressDlg so that hideProgressDialog can dismiss it later.
        progressDlg = new ProgressDialog(getActivity());
        progressDlg.setTitle(title);
        progressDlg.setMessage(msg);
        progressDlg.setIndeterminate(true);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.show();
    }

    private void hideProgressDialog() {
        // The null check and reset let this be called twice, or with no dialog shown, without
        // effect.
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * Returning true for KEYCODE_BACK consumes the key on the root view, so back does not pop the
     * splash. The listener only gets keys while the view has focus, which is why the view is made
     * focusable in touch mode and given focus first.
     */
    private void preventBackbutton() {
        View view = getView();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                Log.i(TAG,"keyCode: " + keyCode);
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    Log.i(TAG,"onKey Back listener is working!!!");
                    return true;
                }
                return false;
            }
        } );
    }


    /**
     * Restarts itself from onAnimationEnd, so the 1200 ms rubber-band effect on continue loops
     * until getView() returns null once the view is destroyed.
     */
    private void performPulseAnimation() {
        if (getView() != null) {
            final Button done = (Button) getView().findViewById(R.id.btn_continue);

            YoYo.with(Techniques.RubberBand)
                    .duration(1200)
                    .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                            Log.d(TAG, "YOYO - onAnimationEnd");
                            performPulseAnimation();
                        }

                        @Override
                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                            Log.d(TAG, "YOYO - onAnimationRepeat");
                        }
                    })
                    .playOn(done);
        }
    }

    /**
     * Implemented by the host. finishMySelf calls onUpdateLocationTimer once the fade-out ends,
     * just before the fragment pops itself.
     */
    public interface OnSplashListener {
        void onUpdateLocationTimer();
    }
}
