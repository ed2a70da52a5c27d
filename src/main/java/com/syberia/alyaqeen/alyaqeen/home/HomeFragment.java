/*
 * Drives the home screen, which counts down to the next prayer and has a topic list that slides up
 * from the bottom. Prayer rows are read from PrayerDB by day and month. When today's row is
 * missing, one or two months are fetched over HTTP with Volley, parsed from JSON and written by
 * PrayerTimeTask off the UI thread, whose onPostExecute calls initializeDB again. checkNextPrayer
 * picks the target prayer, and printRemainingTime posts one-second ticks on tvRemainTime through
 * the shared runRemainingTime field. The isUp flag is shared by the bar click and the fling
 * detector, so the list toggles the same way from both.
 */
package com.syberia.alyaqeen.alyaqeen.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.agenda.ActivityFragment;
import com.syberia.alyaqeen.alyaqeen.audio.AudioModel;
import com.syberia.alyaqeen.alyaqeen.audio.AudioPlayerFragment;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerDB;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerFragment;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerTime;
import com.syberia.alyaqeen.alyaqeen.readings.ReadFragment;
import com.syberia.alyaqeen.alyaqeen.splash.CityModel;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;
import com.syberia.alyaqeen.alyaqeen.video.VideoPlayerActivity;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the splash listener: onUpdateLocationTimer is the entry point that loads prayer data and
 * plays the reveal animation when initialStartup was called first.
 */
public class HomeFragment extends BetterFragment implements SplashScreenFragment.OnSplashListener {

    public static final String TAG = "HomeFragment";

    /**
     * Milliseconds for each property animation that slides the topic list in or out.
     */
    private static final int ANIMATION_DURATION = 500;
    private float screenDensity;
    private TextView tvRemainTime;
    private TextView tvPrayerTime;
    private TextView tvPrayerType;
    private TextView tvPrayerLocation;
    /**
     * True while the topic list is slid up. Every path that runs showHiddenList or
     * showHiddenListReversed flips it right after, so the next click or fling picks the opposite
     * animation.
     */
    private boolean isUp = false;
    private GestureDetector gestureDetector;
    private Runnable runRemainingTime;
    private ImageView imgPrayer;
    /**
     * Pixels the upper block moves up when the list opens. Zero means not yet measured; it is
     * filled once, on the first open, and reused so every close returns by the same amount.
     */
    private int animateY;
    /**
     * Prayer the running countdown targets, set in checkNextPrayer and read by the tick that
     * announces its arrival.
     */
    private PrayerModel currentPrayer;
    /**
     * Set before onStart by initialStartup; while true, onStart skips loading data and leaves the
     * prayer widgets invisible for the animation chain started by onUpdateLocationTimer.
     */
    private boolean firstTime = false;
    /**
     * Guards the one-time view setup and topic request in onStart, which can run again on the same
     * instance without the view being rebuilt.
     */
    private boolean isFragmentCreated = false;

    /**
     * Must be called before onStart to have any effect, because onStart reads firstTime to choose
     * between an immediate reveal and the animated one.
     */
    public void initialStartup() {
        // Because this fragment is the first, we only know the app has opened, it needs to be animated.
        firstTime = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false), because the fragment manager attaches the returned view
        // itself.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // The touch listener goes on the root view, so a vertical fling anywhere on the screen can
        // open or close the topic list.
        initGesture(root);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Toolbar setup must come before initializeView only in that both look up views of the
        // inflated layout, which exists from this point because onCreateView has returned.
        if (!isFragmentCreated)
        {
            initializeTransparentToolbar();
            initializeView();
            // We use this boolean to detect if the app has been terminated, not when we just move to another fragment and back.
            updateCurrentTopics();
            isFragmentCreated = true;
        }
        // On a normal start the data is loaded and the widgets are shown at once, undoing the
        // INVISIBLE state that initializeView set.
        if (!firstTime) { // appActive from splash fragment:
            initializeDB();
            visualizeInfo();
        }
    }

    /**
     * Looks the widgets up again, reassigns the fields and makes them visible in one step, without
     * the animation chain used after the splash.
     */
    private void visualizeInfo() {
        tvPrayerTime = (TextView) getView().findViewById(R.id.prayer_time);
        tvPrayerTime.setVisibility(View.VISIBLE);
        tvPrayerType = (TextView) getView().findViewById(R.id.tv_prayer_type);
        tvPrayerType.setVisibility(View.VISIBLE);
        tvPrayerLocation = (TextView) getView().findViewById(R.id.tv_location);
        tvPrayerLocation.setVisibility(View.VISIBLE);
        tvRemainTime = (TextView) getView().findViewById(R.id.tv_time_remain);
        tvRemainTime.setVisibility(View.VISIBLE);
        imgPrayer = (ImageView) getView().findViewById(R.id.iv_prayer_icon);
        imgPrayer.setVisibility(View.VISIBLE);
        ImageView mosque = (ImageView) getView().findViewById(R.id.iv_mosque);
        mosque.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    /**
     * Sizes the hidden list to 65% of the display height and pushes it, together with the
     * ll_current bar, down by that same amount so that both sit off the visible area until
     * showHiddenList moves them back to 0. Example: a 1920 px display gives a height and an offset
     * of 1248 px.
     */
    private void initializeView() {
        Log.d(TAG, "initializeView()");
        ListView ll = (ListView) getView().findViewById(R.id.ll_hidden);
        int y = getDisplayHeight();
        float yPix = y * 0.65f;
        // Changing the layout params alone has no effect until requestLayout runs below.
        ll.getLayoutParams().height = (int) yPix;
        ll.setTranslationY(yPix);
        ll.requestLayout();

        LinearLayout action = (LinearLayout) getView().findViewById(R.id.ll_current);
        // The bar moves by the same offset as the list, so the two travel together in both
        // directions.
        action.setTranslationY(yPix);

        if (action != null) {
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the bar toggles the list; isUp is updated after the animation
                    // starts so the next tap reverses it.
                    if (!isUp) {
                        showHiddenList();
                        isUp = true;
                    } else {
                        showHiddenListReversed();
                        isUp = false;
                    }
                }
            });
        }

        // Hidden here so that either visualizeInfo or the animation chain is what reveals them.
        tvPrayerTime = (TextView) getView().findViewById(R.id.prayer_time);
        tvPrayerTime.setVisibility(View.INVISIBLE);
        tvPrayerType = (TextView) getView().findViewById(R.id.tv_prayer_type);
        tvPrayerType.setVisibility(View.INVISIBLE);
        tvPrayerLocation = (TextView) getView().findViewById(R.id.tv_location);
        tvPrayerLocation.setVisibility(View.INVISIBLE);
        tvRemainTime = (TextView) getView().findViewById(R.id.tv_time_remain);
        tvRemainTime.setVisibility(View.INVISIBLE);
        imgPrayer = (ImageView) getView().findViewById(R.id.iv_prayer_icon);
        imgPrayer.setVisibility(View.INVISIBLE);

        // Tapping the prayer time opens PrayerFragment with add and addToBackStack, so home stays
        // underneath and Back returns to it. showHiddenList removes this listener and
        // showHiddenListReversed installs an equivalent one.
        tvPrayerTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                PrayerFragment f = new PrayerFragment();
                f.setFromHome(true);

                if (f != null) {
                    fm.beginTransaction()
                            .add(R.id.content_fragment, f)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // The city label and an empty topic list are set up here; the real topics arrive later
        // through updateCurrentTopics.
        updateCityLocation();
        initializeTopicList();
    }

    /**
     * Update the city of the prayertimes. Could be changed by the user in the side menu.
     */
    private void updateCityLocation() {
        Log.d(TAG, "updateCityLocation()");
        TextView location = (TextView) getView().findViewById(R.id.tv_location);
        String name = "";
        MainApplication app = (MainApplication) getActivity().getApplication();
        CityModel city = app.getPrayerLocation();
        if (city == null) {
            city = new CityModel();
            SharedPreferences sharedPref = getActivity().getSharedPreferences("AlYaqeen", Context.MODE_PRIVATE);
            name = sharedPref.getString("CITY_NAME", "");
            String id = sharedPref.getString("CITY_ID", "");
            Log.d(TAG, "updateCityLocation() - setting location from shared pref.");
            city.title = name;
            city.id = id;
            app.setPrayerLocation(city);
        } else {
            Log.d(TAG, "updateCityLocation() - setting location from main app.");
            name = city.title;
        }
        // The city name and a fixed word are shown on two lines in the location label.
        location.setText(name + "\nvandaag");
    }

    /**
     * Hides the activity toolbar and uses the layout's transparent one, whose navigation icon
     * opens the drawer from the start edge. The status bar color is only set from Lollipop on,
     * where Window.setStatusBarColor exists.
     */
    private void initializeTransparentToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        final DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        Toolbar transparent = (Toolbar) getView().findViewById(R.id.tb_transparent);
        transparent.setNavigationIcon(R.mipmap.ic_menu_white_24dp);
        transparent.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer != null) drawer.openDrawer(Gravity.START);
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Installs an empty TopicAdapter so the list works before topics arrive. updateCurrentTopics
     * later swaps the adapter, while this click listener stays on the ListView.
     */
    private void initializeTopicList() {
        ListView lv = (ListView) getView().findViewById(R.id.ll_hidden);

        TopicAdapter adapter = new TopicAdapter(getActivity(), R.layout.topic_item_cell);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The destination is chosen by comparing contentTypeTitle case-insensitively. The
                // three text types share ReadFragment with their own endpoint and title. Audio
                // wraps id and title in an AudioModel. Video starts a separate activity and leaves
                // f null, and any other type does nothing.
                Article article = (Article) adapterView.getItemAtPosition(i);
                if (article != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Fragment f = null;

                    if (article.contentTypeTitle.equalsIgnoreCase("Nieuws")) {
                        f = new ReadFragment();
                        ((ReadFragment)f).setFromHome(true);
                        ((ReadFragment)f).setToolBarTitle("Nieuws");
                        ((ReadFragment)f).setContentUrl("https://content-portal.example/api_nieuws.php?type=detail&id=" + article.id);
                    } else if (article.contentTypeTitle.equalsIgnoreCase("Bibliotheek")) {
                        f = new ReadFragment();
                        ((ReadFragment)f).setFromHome(true);
                        ((ReadFragment)f).setToolBarTitle("Bibliotheek");
                        ((ReadFragment)f).setContentUrl("https://content-portal.example/api_bibliotheek.php?type=detail&id=" + article.id);
                    } else if (article.contentTypeTitle.equalsIgnoreCase("Vraag en Antwoord")) {
                        f = new ReadFragment();
                        ((ReadFragment)f).setFromHome(true);
                        ((ReadFragment)f).setToolBarTitle("Vraag en Antwoord");
                        ((ReadFragment)f).setContentUrl("https://content-portal.example/api_qa.php?type=detail&id=" + article.id);
                    } else if (article.contentTypeTitle.equalsIgnoreCase("Audio")) {
                        AudioModel model = new AudioModel();
                        model.id = article.id;
                        model.title = article.title;

                        f = new AudioPlayerFragment();
                        ((AudioPlayerFragment)f).setFromHome(true);
                        ((AudioPlayerFragment)f).setAudioInfo(model);
                    } else if (article.contentTypeTitle.equalsIgnoreCase("Video")) {
                        // The video screen is its own activity, so no fragment transaction
                        // follows; the thumbnail extra is passed empty.
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("video_id", article.id);
                        intent.putExtra("video_title", article.title);
                        intent.putExtra("video_thumb", "");
                        getActivity().startActivity(intent);
                    } else if (article.contentTypeTitle.equalsIgnoreCase("Activiteit")) {
                        f = new ActivityFragment();
                        ((ActivityFragment)f).setContentUrl("https://content-portal.example/api_agenda.php?type=detail&id=" + article.id);
                        ((ActivityFragment)f).setFromHome(true);
                    }

                    // Only fragment destinations reach here; add with addToBackStack keeps home
                    // alive underneath.
                    if (f != null) {
                        fm.beginTransaction()
                                .add(R.id.content_fragment, f)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        });
    }

    /**
     * Slides the list and bar to their laid-out position, lifts the upper block, halves the prayer
     * time and fades the remaining time and icon. The prayer-time tap is disabled while the list
     * is up so that touches on the shrunken text do not open PrayerFragment.
     */
    private void showHiddenList() {
        ListView lv = (ListView) getView().findViewById(R.id.ll_hidden);
        LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll_current);
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl_upper);
        TextView tvTime = (TextView) getView().findViewById(R.id.prayer_time);
        TextView tvRemain = (TextView) getView().findViewById(R.id.tv_time_remain);
        ImageView iv = (ImageView) getView().findViewById(R.id.iv_prayer_icon);

        tvPrayerTime.setOnClickListener(null);
        tvPrayerTime.setClickable(false);

        // To rebound back the same amount:
        if (animateY == 0) {
            // Measured only on the first open, while the upper block is still untranslated;
            // getLocationOnScreen includes translation, so a later measurement would include the
            // earlier offset.
            calculateViewsDistances();
        }
        lv.animate().translationY(0).setDuration(ANIMATION_DURATION);
        ll.animate().translationY(0).setDuration(ANIMATION_DURATION);
        // Moves up by animateY less 20 px. Example: animateY 300 gives a translation of -280.
        rl.animate().translationY((animateY * -1) + 20).setDuration(ANIMATION_DURATION);
        // View.animate() returns the same animator for a view, so the scaleX and scaleY calls on
        // the next line run together over one duration.
        tvTime.animate().scaleX(0.5f).setDuration(ANIMATION_DURATION);
        tvTime.animate().scaleY(0.5f).setDuration(ANIMATION_DURATION);
        tvRemain.animate().alpha(0f).setDuration(ANIMATION_DURATION);
        iv.animate().alpha(0f).setDuration(ANIMATION_DURATION);
    }

    /**
     * Reverses showHiddenList: it restores the prayer-time tap, sends the list and bar down and
     * brings the rest back to their resting scale, alpha and position.
     */
    private void showHiddenListReversed() {
        // So we move it down, we want to hide the listview again.
        ListView lv = (ListView) getView().findViewById(R.id.ll_hidden);
        LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll_current);
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl_upper);
        TextView tvTime = (TextView) getView().findViewById(R.id.prayer_time);
        TextView tvRemain = (TextView) getView().findViewById(R.id.tv_time_remain);
        ImageView iv = (ImageView) getView().findViewById(R.id.iv_prayer_icon);

        tvPrayerTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();

                PrayerFragment f = new PrayerFragment();
                f.setFromHome(true);

                if (f != null) {
                    fm.beginTransaction()
                            .add(R.id.content_fragment, f)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // The hidden offset is the list's measured height rather than the yPix value stored in
        // initializeView, so the closed position follows the laid-out size.
        int height = lv.getMeasuredHeight();
        lv.animate().translationY(height).setDuration(ANIMATION_DURATION);
        ll.animate().translationY(height).setDuration(ANIMATION_DURATION);
        rl.animate().translationY(0f).setDuration(ANIMATION_DURATION);
        tvTime.animate().scaleX(1f).setDuration(ANIMATION_DURATION);
        tvTime.animate().scaleY(1f).setDuration(ANIMATION_DURATION);

        tvRemain.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        iv.animate().alpha(1f).setDuration(ANIMATION_DURATION);
    }

    /**
     * The lift distance is the on-screen top of tv_prayer_type, minus the status bar and 16 px.
     * Example: a top of 400 px and a 63 px status bar give 321.
     */
    private void calculateViewsDistances() {
        TextView tvPrayer = (TextView) getView().findViewById(R.id.tv_prayer_type);
        int[] position = new int[2];
        tvPrayer.getLocationOnScreen(position);
        animateY = position[1] - getStatusBarHeight() - 16;
    }

    /**
     * Full display height in pixels, status bar included.
     */
    private int getDisplayHeight() {
        return getActivity().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; if it is not found, 0 is
     * returned and nothing is subtracted.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The callback builds a fresh adapter in which each topic with at least one article adds a
     * separator with its header and then its articles. Topics with no articles are left out
     * entirely. On error the list keeps whatever adapter it had.
     */
    private void updateCurrentTopics() {
        YaqeenRequestor.updateCurrentTopics(getActivity(), new YaqeenRequestor.OnTopicsListener() {
            @Override
            public void onTopicListReceived(ArrayList<Topic> topicList) {
                // Topics that arrive after home has been replaced have no list to go into.
                if (getView() == null) return;
                ListView lv = (ListView) getView().findViewById(R.id.ll_hidden);
                TopicAdapter adapter = new TopicAdapter(getActivity(), R.layout.topic_item_cell);
                if (adapter != null) {
                    for (Topic item : topicList) {
                        if (item.articles.size() > 0) {
                            adapter.addSeparatorItem(item.header);
                            for (Article article : item.articles) {
                                adapter.addItem(article);
                            }
                        }
                    }
                    // Replacing the adapter swaps the whole list at once; the item click listener
                    // set in initializeTopicList is kept.
                    lv.setAdapter(adapter);
                }
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
            }
        });
    }

    /**
     * Looks up today's row by day and month strings. When it exists, the countdown starts at once.
     * When it is missing and a city is known, the table is cleared and the current and next months
     * are both requested with next set to true, so each response is added to the table rather than
     * replacing it.
     */
    private void initializeDB() {
        PrayerDB db = PrayerDB.getInstance(getActivity());
        if (db != null) {
            DateTime dateTime = new DateTime();
            int day = dateTime.getDayOfMonth();
            int month = dateTime.getMonthOfYear();
            int year = dateTime.getYear();
            // Calculate next month
            int nextMonth = 1;
            if (month < 12)
                nextMonth = month + 1;

            PrayerTime prayerOne = db.getPrayerTimeForDate(String.valueOf(day), String.valueOf(month));
            if (prayerOne == null) { // There is no data yet:
                MainApplication app = (MainApplication) getActivity().getApplication();
                CityModel city = app.getPrayerLocation();
                if (city != null) {
                    // The table is emptied now and both months are appended, so it doesn't matter
                    // which answer arrives first.
                    db.removePrayerTable();
                    requestPrayerTimes(month, year, city.title, true);
                    // The year is raised only for the second request. Example: month 12 of year Y
                    // requests 12/Y and then 1/Y+1.
                    if (nextMonth == 1)
                        year++;
                    requestPrayerTimes(nextMonth, year, city.title, true);
                } else {
                    Log.d(TAG, "initializeDB() - No city available!");
                }
            } else {
                Log.d(TAG, "We have prayer data (maghreb: " + prayerOne.maghreb + ")");
                calculatePrayerTime(false);
            }
        } else {
            Log.d(TAG, "Can't open database.");
        }
    }

    /**
     * With nextDay set it looks up tomorrow's row. If the row is missing, only that date's month
     * is requested, with next false, so the task replaces the table. Otherwise the found row is
     * stored on the application and handed to checkNextPrayer.
     */
    private void calculatePrayerTime(boolean nextDay) {
        DateTime dateTime = new DateTime();
        if (nextDay) dateTime = dateTime.plusDays(1);
        int day = dateTime.getDayOfMonth();
        int month = dateTime.getMonthOfYear();
        PrayerDB db = PrayerDB.getInstance(getActivity());
        String strDay = String.valueOf(day);
        String strMonth = String.valueOf(month);
        PrayerTime prayer = db.getPrayerTimeForDate(strDay, strMonth);
        if (prayer == null) {
            MainApplication app = (MainApplication) getActivity().getApplication();
            CityModel city = app.getPrayerLocation();
            int year = dateTime.getYear();
            if (city != null) {
                requestPrayerTimes(month, year, city.title, false);
            } else {
                Log.d(TAG, "calculatePrayerTime() - No city available!");
            }
        } else {
            MainApplication app = (MainApplication) getActivity().getApplication();
            app.setTodaysPrayers(prayer);

            checkNextPrayer(prayer, nextDay);
        }
    }

    /**
     * Determine remaining time of next prayer. And set up next prayer on main screen.
     */
    private void checkNextPrayer(PrayerTime prayer, boolean nextDay) {
        DateTime now = DateTime.now();
        if (now.isBefore(new LocalTime(prayer.fadjr).toDateTimeToday()) || nextDay) {
            DateTime fadjr = new LocalTime(prayer.fadjr).toDateTimeToday();
            // toDateTimeToday always uses today's date, so tomorrow's fadjr must be moved forward
            // by one day to lie in the future.
            if (nextDay) fadjr = fadjr.plusDays(1);
            printRemainingTime(fadjr);
            currentPrayer = new PrayerModel("fadjr", prayer.fadjr);
            updatePrayerWidgets("fadjr", prayer.fadjr, R.drawable.fadjr_white);
        } else {
            if (now.isBefore(new LocalTime(prayer.shoroeq).toDateTimeToday())) {
                printRemainingTime(new LocalTime(prayer.shoroeq).toDateTimeToday());
                currentPrayer = new PrayerModel("shoeroeq", prayer.shoroeq);
                updatePrayerWidgets("shoeroeq", prayer.shoroeq, R.drawable.shoeroeq_white);
            } else if (now.isBefore(new LocalTime(prayer.dhor).toDateTimeToday())) {
                printRemainingTime(new LocalTime(prayer.dhor).toDateTimeToday());
                currentPrayer = new PrayerModel("dhoehr", prayer.dhor);
                updatePrayerWidgets("dhoehr", prayer.dhor, R.drawable.dhoehr_white);
            } else if (now.isBefore(new LocalTime(prayer.asr).toDateTimeToday())) {
                printRemainingTime(new LocalTime(prayer.asr).toDateTimeToday());
                currentPrayer = new PrayerModel("asr", prayer.asr);
                updatePrayerWidgets("asr", prayer.asr, R.drawable.asr_white);
            } else if (now.isBefore(new LocalTime(prayer.maghreb).toDateTimeToday())) {
                printRemainingTime(new LocalTime(prayer.maghreb).toDateTimeToday());
                currentPrayer = new PrayerModel("maghrib", prayer.maghreb);
                updatePrayerWidgets("maghrib", prayer.maghreb, R.drawable.maghrib_white);
            } else if (now.isBefore(new LocalTime(prayer.ishaa).toDateTimeToday())) {
                printRemainingTime(new LocalTime(prayer.ishaa).toDateTimeToday());
                currentPrayer = new PrayerModel("ishaa", prayer.ishaa);
                updatePrayerWidgets("ishaa", prayer.ishaa, R.drawable.ishaa_white);
            } else {
                calculatePrayerTime(true);
                Log.d(TAG, "Calculate times for next day.");
            }
        }
    }

    /**
     * The prayer name is shown as given and the icon is set as the view's background, not its
     * image.
     */
    private void updatePrayerWidgets(String name, String time, int imgId) {
        tvPrayerType.setText(name);
        tvPrayerTime.setText(time);
        imgPrayer.setBackgroundResource(imgId);
    }

    /**
     * Takes the difference from now to the target as hours, minutes and seconds, without
     * milliseconds, shows it and queues the next tick. Example: at 12:00:05 with a target of
     * 13:30:00 the label reads "nog 01:29:55".
     */
    private void printRemainingTime(DateTime prayer) {
        PeriodType type = PeriodType.dayTime().withMillisRemoved();
        DateTime now = DateTime.now();
        Period p = new Period(now, prayer, type);

        String remaining = getFormattedRemainingTime(p);

        if (tvRemainTime == null)
            tvRemainTime = (TextView) getView().findViewById(R.id.tv_time_remain);
        tvRemainTime.setText("nog " + remaining);
        // A tick still waiting from an earlier start is removed, so only one countdown runs.
        stopCountdownPrayer();

        // A zero remainder, or a prayer time already passed (e.g. the phone slept), makes the next
        // tick announce the prayer and move on to the next target. Any other value schedules
        // another one-second refresh toward the same time.
        if (remaining.equalsIgnoreCase("00:00:00") || !prayer.isAfter(now))
            runRemainingTime = getTextViewRunnable(prayer, true);
        else
            runRemainingTime = getTextViewRunnable(prayer, false);
        // Posted on the TextView so the tick runs on the UI thread and stopCountdownPrayer can
        // remove it through the same view.
        tvRemainTime.postDelayed(runRemainingTime, 1000);
    }

    /**
     * printZeroAlways with two minimum digits keeps every field: a 5-minute period prints as
     * 00:05:00, not 5.
     */
    private String getFormattedRemainingTime(Period p) {
        PeriodFormatter hms = new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2) // gives the '01'
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds()
                .toFormatter();

        return hms.print(p);
    }

    /**
     * Each tick either reprints, which queues another tick, or, once the prayer has arrived,
     * announces it and recomputes so that the countdown moves on to the following prayer.
     */
    private Runnable getTextViewRunnable(final DateTime prayerTime, final boolean prayerArrived) {
        return new Runnable() {
            @Override
            public void run() {
                if (tvRemainTime != null) {
                    if (prayerArrived) {
                        tvRemainTime.setText("00:00:00");
                        stopCountdownPrayer();
                        announcePrayer(currentPrayer);
                        // Starts a new countdown chain toward whichever prayer is next after the
                        // one just announced.
                        calculatePrayerTime(false);
                    } else {
                        printRemainingTime(prayerTime);
                    }
                }
            }
        };
    }

    /**
     * Only logs the arrival; nothing is shown to the user.
     */
    private void announcePrayer(PrayerModel prayer) {
        Log.d(TAG, "*** Following prayer has arrived: " + prayer.prayer + " time: " + prayer.time + " ***");
    }

    /**
     * Spaces in the city name are encoded as %20 and the numbers are formatted with Locale.US so
     * they always appear as ASCII digits. The next flag is only carried through to PrayerTimeTask,
     * where it decides between appending and replacing.
     */
    private void requestPrayerTimes(int month, int year, String city, final boolean next) {
        Log.d(TAG, "requestPrayerTimes() for city: " + city);
        RequestQueue queue = MainApplication.getRequestQueue(getActivity());
        String url = "https://content-portal.example/wp-json/api/v1/gebedstijden/steden/" + city.replace(" ", "%20")
                + String.format(Locale.US, "?month=%d&year=%d", month, year);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<PrayerTime> list = new ArrayList<PrayerTime>();
                        Log.i(TAG, "onResponse() - Received data!");
                        try {
                            // The response is expected to be an object holding a "times" array. A
                            // JSONException part-way through stops parsing, but the rows collected
                            // before it stay in the list and are still written.
                            JSONObject o = new JSONObject(response);
                            JSONArray ja = o.getJSONArray("times");
                            for (int i=0; i<ja.length(); i++) {
                                JSONObject jo = ja.getJSONObject(i);
                                PrayerTime prayer = new PrayerTime();
                                // day and month become integers, while the other fields stay
                                // strings. Several JSON keys are spelled differently from the
                                // fields they fill, for example "shoeroeq" into shoroeq.
                                prayer.day = Integer.valueOf(jo.optString("day"));
                                prayer.month = Integer.valueOf(jo.optString("month"));
                                prayer.year = jo.optString("year");
                                prayer.fadjr = jo.optString("fadjr");
                                prayer.shoroeq = jo.optString("shoeroeq");
                                prayer.dhor = jo.optString("dhoehr");
                                prayer.asr = jo.optString("asr");
                                prayer.maghreb = jo.optString("maghrib");
                                prayer.ishaa = jo.optString("ishaa");
                                prayer.city = jo.optString("city");
                                prayer.cityName = jo.optString("city_name");
                                list.add(prayer);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // With no parsed rows nothing is written and initializeDB is not run again
                        // from this response.
                        if (list.size() > 0) {
                            PrayerTimeTask task = new PrayerTimeTask();
                            if (next) task.setIsNext(next);
                            task.execute(list);
                        }
                        Log.d(TAG, "Found items: " + list.size());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, so the countdown does not start until another
                // call to initializeDB succeeds.
                Log.d(TAG, "onErrorResponse() " + error.getMessage());
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Entry to the reveal chain; each step makes its view visible when it starts and begins the
     * next step when it ends.
     */
    private void playAnimation() {
        animateMosque();
    }

    /**
     * First step: the mosque slides in from the left in 250 ms, then the location label follows.
     */
    private void animateMosque() {
        final ImageView mosque = (ImageView) getView().findViewById(R.id.iv_mosque);
        YoYo.with(Techniques.FadeInLeft)
                .duration(250)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        mosque.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animateLocation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(mosque);
    }

    /**
     * Second step: the location label fades in from the left, then the prayer icon follows.
     */
    private void animateLocation() {
        final TextView location = (TextView) getView().findViewById(R.id.tv_location);
        YoYo.with(Techniques.FadeInLeft)
                .duration(250)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        location.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animatePrayerIcon();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(location);
    }

    /**
     * Third step: the prayer icon bounces in, then the prayer name follows.
     */
    private void animatePrayerIcon() {
        final ImageView icon = (ImageView) getView().findViewById(R.id.iv_prayer_icon);
        YoYo.with(Techniques.BounceIn)
                .duration(250)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        icon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animatePrayerType();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(icon);
    }

    /**
     * Fourth step: the prayer name bounces in, then the prayer time follows.
     */
    private void animatePrayerType() {
        final TextView type = (TextView) getView().findViewById(R.id.tv_prayer_type);
        YoYo.with(Techniques.BounceIn)
                .duration(250)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        type.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animatePrayerTime();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(type);
    }

    /**
     * Fifth step, the longest at 1000 ms, so the whole chain takes about 5 × 250 + 1000 = 2250 ms.
     */
    private void animatePrayerTime() {
        final TextView time = (TextView) getView().findViewById(R.id.prayer_time);
        YoYo.with(Techniques.BounceIn)
                .duration(1000)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        time.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animateTimeRemain();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(time);
    }

    /**
     * Last step: the remaining-time label bounces in and the chain ends here.
     */
    private void animateTimeRemain() {
        final TextView remain = (TextView) getView().findViewById(R.id.tv_time_remain);
        YoYo.with(Techniques.BounceIn)
                .duration(250)
                .delay(0)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        remain.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .playOn(remain);
    }

    private void cleanUpResources() {
        stopCountdownPrayer();
    }

    /**
     * tvRemainTime cannot be null when runRemainingTime is set, because printRemainingTime fills
     * that field before it assigns the runnable.
     */
    private void stopCountdownPrayer() {
        if (runRemainingTime != null)
            tvRemainTime.removeCallbacks(runRemainingTime);
    }

    @Override
    public void onDestroyView() {
        // The tick still queued is removed while the view is attached; a detached view can no
        // longer reach it, so it would run after the fragment is destroyed.
        cleanUpResources();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Runs the removal again after the view is gone; removeCallbacks on a runnable that is no
        // longer queued does nothing.
        super.onDestroy();
        cleanUpResources();
    }

    /**
     * Called by the splash screen; it refreshes the city label, loads or fetches the prayer times
     * and reveals the widgets through the animation chain instead of visualizeInfo.
     */
    @Override
    public void onUpdateLocationTimer() {
        Log.d(TAG, "onUpdateLocationTimer()");
        updateCityLocation();
        // If we have new location, we need to retrieve new prayertimes:
        initializeDB();
        playAnimation();
    }

    /**
     * Writes fetched prayer rows to PrayerDB off the UI thread, then calls initializeDB on the UI
     * thread so that the countdown can start from the new rows.
     */
    private class PrayerTimeTask extends AsyncTask<ArrayList<PrayerTime>, Integer, Long> {

        private boolean isNext = false;

        @Override
        protected Long doInBackground(ArrayList<PrayerTime>... params) {
            Log.d(TAG, "Updating DB with new prayertimes...");
            ArrayList<PrayerTime> list = params[0];
            // The loop checks isCancelled after each insert, so a cancelled task stops between
            // rows and keeps the rows already written.
            PrayerDB db = PrayerDB.getInstance(getActivity());

            // A single month (flagged false) replaces the table; one flagged true is appended.
            if (!isNext)
                db.removePrayerTable();

            for (PrayerTime prayer: list) {
                db.insertPrayerTime(prayer);
                if (isCancelled()) break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "Finished updating prayer db.");
            // Once the rows are written, initializeDB() finds today's row and starts the
            // countdown. This runs only while the fragment is visible. An appended month without
            // today (the next one, answered first) waits for today's month, rather than having
            // initializeDB() ask for both again.
            DateTime now = new DateTime();
            if (isVisible() && (!isNext || PrayerDB.getInstance(getActivity()).getPrayerTimeForDate(
                    String.valueOf(now.getDayOfMonth()), String.valueOf(now.getMonthOfYear())) != null))
                initializeDB();
        }

        public boolean isNext() {
            return isNext;
        }

        public void setIsNext(boolean isNext) {
            this.isNext = isNext;
        }
    }

    /**
     * The detector and touch listener are created only while gestureDetector is null. A fling
     * counts by distance, not speed: the finger must travel more than 16 px vertically. Moving up
     * opens the list and moving down closes it, each only when the list is in the opposite state.
     * Example: from y 800 to y 700 is 100 px up, so the list opens.
     */
    private void initGesture(View view) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Pixels of vertical travel between the down and up events; velocityY is only
                    // logged.
                    float sensitvity = 16; //you can adjust this value according to your requirement
                    Log.d(TAG, "e1.Y: " + e1.getY() + "  e2.Y: " + e2.getY() + " velocitiy Y: " + velocityY);
                    if (e1.getY() - e2.getY() > sensitvity) {
                        Log.d(TAG, "GestureDetector() - UP!");
                        // Bottom to top
                        if (!isUp) {
                            Log.d(TAG, "GestureDetector() - Showing Actueel!");
                            showHiddenList();
                            isUp = true;
                        }
                        return false;
                    } else if (e2.getY() - e1.getY() > sensitvity) {
                        // Top to bottom
                        Log.d(TAG, "GestureDetector() - DOWN!");
                        if (isUp) {
                            Log.d(TAG, "GestureDetector() - Hiding Actueel!");
                            showHiddenListReversed();
                            isUp = false;
                        }
                        return false;
                    } else {
                        // Shorter or mostly sideways flings fall through to the default handling,
                        // which toggles nothing.
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                }
            });

            // Every touch on the root is forwarded to the detector, which calls onFling once it
            // recognises a fling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(TAG, "onTouch() - Getting Motion events!");
                    if (gestureDetector != null) {
                        Log.d(TAG, "onTouch() - Passing events to Gesture.");
                        return gestureDetector.onTouchEvent(event);
                    }
                    return false;
                }
            });
        }
    }
}
