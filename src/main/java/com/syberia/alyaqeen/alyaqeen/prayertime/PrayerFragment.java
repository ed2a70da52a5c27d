/*
 * Shows a month of prayer times in a swipeable pager with one page per day, and marks where the
 * day has got to on today's page. On start it runs a background task that reads the current month
 * for the chosen city from PrayerDB, and hands the list back on the UI thread. The pager then
 * opens on today's page. Each page is built by filling the six time labels, setting the date
 * header, and dimming or highlighting rows by comparing the clock to today's prayers. The row and
 * border fields hold the views of whichever page was built last.
 */
package com.syberia.alyaqeen.alyaqeen.prayertime;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.main.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class PrayerFragment extends BetterFragment
{
    public static final String TAG = "PrayerFragment";
    private int mCurrentPosition = 0;
    /**
     * Month abbreviations indexed by Joda's 1-based month, so index 0 is a blank filler and March
     * (3) maps to "MRT".
     */
    private static String[] MONTH = new String[] { "", "JAN", "FEB", "MRT", "APR", "MEI", "JUN",
                                            "JUL", "AUG", "SEP", "OKT", "NOV", "DEC" };

    /**
     * Day names indexed by Joda's ISO day of week, where Monday is 1 and Sunday is 7; index 0 is
     * an unused filler.
     */
    private static String[] WEEK_DAYS = new String[] { "", "maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag", "zondag" };
    private List<PrayerTime> mPrayerList;

    private ViewPager mViewPager;
    private SwipeAdapter mSwipeAdapter;
    private DateTime mDateTime;

    /**
     * Reassigned on every page build, so the disable methods always act on the page most recently
     * built by buildPrayerView.
     */
    private LinearLayout llFadjr, llShoroeq, llDhor, llAsr, llMaghreb, llIshaa;
    private View borderFadjr, borderShoroeq, borderDhor, borderAsr, borderMaghreb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fromHome flag, inherited from BetterFragment, picks the home layout variant over the
        // standalone one.
        if (fromHome)
            return inflater.inflate(R.layout.fragment_prayertime_home, container, false);
        else
            return inflater.inflate(R.layout.fragment_prayertime, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        fixStatusBar();
        setToolbarTitle();

        // The list is only queried while it is still null, so restarting the fragment after a
        // successful load reuses the pages it already has.
        if (mPrayerList == null)
        {
            mDateTime = new DateTime();
            queryPrayerTimes();
        }
    }

    private void queryPrayerTimes()
    {
        PrayerTimesTask task = new PrayerTimesTask();

        MainApplication app = (MainApplication) getActivity().getApplication();

        String city = app.getPrayerLocation().title;

        DateTime now = new DateTime();
        // The month is sent as an unpadded number, for example "3" for March; Locale.US keeps the
        // digits ASCII whatever the device locale is.
        String currentMonth = String.format(Locale.US, "%d", now.getMonthOfYear());

        // Arguments are month, city and next month; a null third argument makes the task read only
        // the current month.
        task.execute(currentMonth, city, null);
    }

    /**
     * A null list is ignored, an empty list shows a "no prayer times found" dialog in Dutch, and
     * only a non-empty list is stored and drawn.
     */
    private void onReceivedQueryResult(ArrayList<PrayerTime> prayerList)
    {
        if (prayerList != null)
        {
            if (prayerList.isEmpty())
            {
                showAlertDialog(getActivity(), "Geen gebedstijden", "Helaas, er zijn geen gebedstijden gevonden!");
            }
            else
            {
                mPrayerList = prayerList;
                initializeUI();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Status bar colours can only be set from Lollipop onwards, so older versions skip this.
        // The colour goes back to black when a fragment opened from home is destroyed.
        if (fromHome)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getActivity().getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Gives the tb_read toolbar inside this fragment's own view a back arrow that pops the back
     * stack.
     */
    private void initializeToolbar()
    {
        Toolbar tb = (Toolbar) getView().findViewById(R.id.tb_read);
        tb.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        tb.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Uses the activity's tb_custom toolbar when opened from home and its main toolbar otherwise.
     * Only the home case gets a back arrow that pops the fragment.
     */
    private void setToolbarTitle()
    {
        Toolbar toolbar;
        if (fromHome)
        {
            toolbar = (Toolbar) getActivity().findViewById(R.id.tb_custom);
        }
        else
        {
            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        }

        toolbar.setTitle(R.string.prayertime);

        if (fromHome)
        {
            toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }

        changeTextColorToWhite(toolbar);
    }

    private void initializeUI()
    {
        TextView location = (TextView) getView().findViewById(R.id.tv_prayer_location);
        MainApplication app = (MainApplication) getActivity().getApplication();

        if (app.getPrayerLocation() != null)
            location.setText(app.getPrayerLocation().title);

        // The adapter keeps the same list reference as mPrayerList, and its page count is the list
        // size.
        mSwipeAdapter = new SwipeAdapter(mPrayerList);
        mViewPager = (ViewPager) getView().findViewById(R.id.ViewPagerPrayer);
        mViewPager.setAdapter(mSwipeAdapter);
        mViewPager.setOffscreenPageLimit(0);

        DateTime now = new DateTime();
        int currentDay = now.getDayOfMonth();
        // Pages are assumed to run from day 1, so the day of the month minus one is today's index.
        // For example, the 15th opens page 14. updatePrayerTimes uses this index to tell past,
        // today and future pages apart.
        mCurrentPosition = currentDay - 1;
        mViewPager.setCurrentItem(mCurrentPosition);
    }

    /**
     * The view lookups must come before updateCurrentDate, because the disable methods called
     * further down read these fields. Page index 0 is shown as day 1.
     */
    private void buildPrayerView(View view, int position)
    {
        llFadjr = (LinearLayout) view.findViewById(R.id.ll_prayer_fadjr);
        llShoroeq = (LinearLayout) view.findViewById(R.id.ll_prayer_shoroeq);
        llDhor = (LinearLayout) view.findViewById(R.id.ll_prayer_dhor);
        llAsr = (LinearLayout) view.findViewById(R.id.ll_prayer_asr);
        llMaghreb = (LinearLayout) view.findViewById(R.id.ll_prayer_maghreb);
        llIshaa = (LinearLayout) view.findViewById(R.id.ll_prayer_ishaa);

        borderFadjr = view.findViewById(R.id.view_border_fadjr);
        borderShoroeq = view.findViewById(R.id.view_border_shoroeq);
        borderDhor = view.findViewById(R.id.view_border_dhor);
        borderAsr = view.findViewById(R.id.view_border_asr);
        borderMaghreb = view.findViewById(R.id.view_border_maghreb);
        // Update current date labels
       int day = position + 1;
        updateCurrentDate(view, day);

    }

    private void updateCurrentDate(View view, int day)
    {
        DateTime currentDate = new DateTime();
        // Takes today's date and replaces only the day of the month, so month and weekday follow
        // the current month. The day must exist in that month, or Joda throws.
        currentDate = currentDate.dayOfMonth().setCopy(day);

        TextView dayNr = (TextView) view.findViewById(R.id.tv_day_number);
        // Zero-pads the day to two digits, so day 5 reads "05".
        dayNr.setText(String.format("%02d", day));

        int monthValue = currentDate.getMonthOfYear();
        TextView month = (TextView) view.findViewById(R.id.tv_month);
        month.setText(MONTH[monthValue]);

        int weekDayValue = currentDate.getDayOfWeek();
        TextView name = (TextView) view.findViewById(R.id.tv_day_name);
        name.setText(WEEK_DAYS[weekDayValue]);

        // Update prayer times
        updatePrayerTimes(view, day - 1);
    }

    private void updatePrayerTimes(View view, int position)
    {
        // Set prayer times
        MainApplication app = (MainApplication) getActivity().getApplication();
        // Which row is past or next is decided from the application's stored prayers for today,
        // while the times shown on the page come from the list entry for this position.
        PrayerTime prayer = app.getTodaysPrayers();

        setPrayerTimes(view, mPrayerList.get(position));
        LocalTime now = LocalTime.now();

        // Today's page walks the prayers in order while the clock is past each one, dimming every
        // past row and highlighting the first one not yet reached. For example, at 14:00 with dhor
        // at 13:30 and asr at 16:00, fadjr, shoroeq and dhor are dimmed and asr turns red. Times
        // are parsed by LocalTime from strings such as "06:00".
        if (mCurrentPosition == position)
        {
            if (now.isAfter(new LocalTime(prayer.fadjr)))
            {
                disableFadjr(true);

                if (now.isAfter(new LocalTime(prayer.shoroeq)))
                {
                    disableShoroeq(true);

                    if (now.isAfter(new LocalTime(prayer.dhor)))
                    {
                        disableDhor(true);

                        if (now.isAfter(new LocalTime(prayer.asr)))
                        {
                            disableAsr(true);

                            if (now.isAfter(new LocalTime(prayer.maghreb)))
                            {
                                disableMaghreb(true);

                                // Once the clock is past ishaa the day's sequence is over, so
                                // every row goes back to full opacity and none is highlighted.
                                if (now.isAfter(new LocalTime(prayer.ishaa)))
                                {
                                    disableFadjr(false);
                                    disableShoroeq(false);
                                    disableDhor(false);
                                    disableAsr(false);
                                    disableMaghreb(false);
                                }
                                else
                                {
                                    setCurrentPrayer(view, R.id.iv_icon_ishaa, R.drawable.ishaa_red, R.id.tv_label_ishaa, R.id.tv_time_ishaa);
                                }
                            }
                            else
                            {
                                setCurrentPrayer(view, R.id.iv_icon_maghreb, R.drawable.maghrib_red, R.id.tv_label_maghreb, R.id.tv_time_maghreb);
                            }
                        }
                        else
                        {
                            setCurrentPrayer(view, R.id.iv_icon_asr, R.drawable.asr_red, R.id.tv_label_asr, R.id.tv_time_asr);
                        }
                    }
                    else
                    {
                        setCurrentPrayer(view, R.id.iv_icon_dhor, R.drawable.dhoehr_red, R.id.tv_label_dhor, R.id.tv_time_dhor);
                    }
                }
                else
                {
                    setCurrentPrayer(view, R.id.iv_icon_shoroeq, R.drawable.shoeroeq_red, R.id.tv_label_shoroeq, R.id.tv_time_shoroeq);
                }
            }
            else
            {
                setCurrentPrayer(view, R.id.iv_icon_fadjr, R.drawable.fadjr_red, R.id.tv_label_fadjr, R.id.tv_time_fadjr);
            }
        }
        else if (mCurrentPosition < position) // Dates in future
        {
            // Pages after today keep all six rows at full opacity.
            disableFadjr(false);
            disableShoroeq(false);
            disableDhor(false);
            disableAsr(false);
            disableMaghreb(false);
            disableIshaa(false);
        }
        else if (mCurrentPosition > position)
        {
            // Pages before today dim all six rows.
            disableFadjr(true);
            disableShoroeq(true);
            disableDhor(true);
            disableAsr(true);
            disableMaghreb(true);
            disableIshaa(true);
        }
    }

    /**
     * Marks one row as current by swapping its icon for the red drawable and making its label and
     * time bold dark red.
     */
    private void setCurrentPrayer(View view, int resourceImg, int drawabale, int resourcePrayer, int resourceTime)
    {
        ImageView img = (ImageView) view.findViewById(resourceImg);
        TextView prayer = (TextView) view.findViewById(resourcePrayer);
        TextView time = (TextView) view.findViewById(resourceTime);

        img.setBackgroundResource(drawabale);

        prayer.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
        prayer.setTypeface(null, Typeface.BOLD);
        time.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_dark));
        time.setTypeface(null, Typeface.BOLD);
    }

    private void setPrayerTimes(View view, PrayerTime prayer)
    {
        TextView fadjr = (TextView) view.findViewById(R.id.tv_time_fadjr);
        TextView shoroeq = (TextView) view.findViewById(R.id.tv_time_shoroeq);
        TextView dhor = (TextView) view.findViewById(R.id.tv_time_dhor);
        TextView asr = (TextView) view.findViewById(R.id.tv_time_asr);
        TextView maghreb = (TextView) view.findViewById(R.id.tv_time_maghreb);
        TextView ishaa = (TextView) view.findViewById(R.id.tv_time_ishaa);

        fadjr.setText(prayer.fadjr);
        shoroeq.setText(prayer.shoroeq);
        dhor.setText(prayer.dhor);
        asr.setText(prayer.asr);
        maghreb.setText(prayer.maghreb);
        ishaa.setText(prayer.ishaa);
    }

    /**
     * Sets every child of the row, and the border under it, to 0.25 alpha when dimmed and to 1
     * when not.
     */
    private void disableFadjr(boolean disable)
    {
        float dimmedAlpha = 0.25f;

        for (int i = 0; i < llFadjr.getChildCount(); i++)
        {
            View v = llFadjr.getChildAt(i);
            v.setAlpha(disable ? dimmedAlpha : 1);
        }

        borderFadjr.setAlpha(disable ? dimmedAlpha : 1);
    }

    private void disableShoroeq(boolean disable)
    {
        float dimmedAlpha = 0.25f;

        for (int i = 0; i < llShoroeq.getChildCount(); i++)
        {
            View v = llShoroeq.getChildAt(i);
            v.setAlpha(disable ? dimmedAlpha : 1);
        }

        borderShoroeq.setAlpha(disable ? dimmedAlpha : 1);
    }

    private void disableDhor(boolean disable)
    {
        float dimmedAlpha = 0.25f;

        for (int i = 0; i < llDhor.getChildCount(); i++)
        {
            View v = llDhor.getChildAt(i);
            v.setAlpha(disable ? dimmedAlpha : 1);
        }

        borderDhor.setAlpha(disable ? dimmedAlpha : 1);
    }

    private void disableAsr(boolean disable)
    {
        float dimmedAlpha = 0.25f;

        for (int i = 0; i < llAsr.getChildCount(); i++)
        {
            View v = llAsr.getChildAt(i);
            v.setAlpha(disable ? dimmedAlpha : 1);
        }

        borderAsr.setAlpha(disable ? dimmedAlpha : 1);
    }

    private void disableMaghreb(boolean disable)
    {
        float dimmedAlpha = 0.25f;

        for (int i = 0; i < llMaghreb.getChildCount(); i++)
        {
            View v = llMaghreb.getChildAt(i);
            v.setAlpha(disable ? dimmedAlpha : 1);
        }

        borderMaghreb.setAlpha(disable ? dimmedAlpha : 1);
    }

    /**
     * Ishaa has no border view, so only the row's children change alpha.
     */
    private void disableIshaa(boolean disable)
    {
        for (int i = 0; i < llIshaa.getChildCount(); i++)
        {
            View v = llIshaa.getChildAt(i);
            v.setAlpha(disable ? 0.25f : 1);
        }
    }

    /**
     * Each instantiateItem inflates a fresh page and builds it at once. This rebinds the
     * fragment's row fields to that page.
     */
    private class SwipeAdapter extends PagerAdapter
    {
        List<PrayerTime> mList;
        public SwipeAdapter(List<PrayerTime> prayerList)
        {
            mList = prayerList;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself as its key, so identity is enough to
            // match them.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position)
        {
            // Inflated with no parent so the ViewPager can add it directly. destroyItem removes
            // the same view object.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_prayertime, null);

            buildPrayerView(view, position);

            ViewPager vp = (ViewPager) container;
            vp.addView(view);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ViewPager vp = (ViewPager) container;
            View view = (View) object;
            vp.removeView(view);
        }

        @Override
        public Parcelable saveState()
        {
            // Returns no saved state, so the pager keeps no adapter state across restores.
            return null;
        }
    }

    /**
     * Reads the month's prayer times off the UI thread and delivers them in onPostExecute. The
     * Long result is always null; the list goes through the prayerList field instead.
     */
    public class PrayerTimesTask extends AsyncTask<String, Integer, Long>
    {

        private ArrayList<PrayerTime> prayerList;

        @Override
        protected Long doInBackground(String... params)
        {

            Log.d(TAG, "Fetching prayertimes from DB...");
            String currentMonth = params[0];
            String city = params[1];
            String nextMonth = params[2];

            PrayerDB prayerDB = PrayerDB.getInstance(getActivity());
            prayerList = new ArrayList<>();

            ArrayList<PrayerTime> firstMonth = prayerDB.getPrayerTimeListForMonth(currentMonth, city);
            prayerList.addAll(firstMonth);

            // When a next month is given, its rows are appended after the current month's,
            // extending the page list past the month's end.
            if (nextMonth != null)
            {
                ArrayList<PrayerTime> nextMonthList = prayerDB.getPrayerTimeListForMonth(nextMonth, city);
                prayerList.addAll(nextMonthList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            Log.d(TAG, "Finished fetching prayertime list from DB.");

            // Make sure the fragment is still visible
            if (isVisible())
            {
                // Results are only delivered while the fragment is visible. Otherwise they are
                // dropped, mPrayerList stays null, and the next onStart queries again.
                onReceivedQueryResult(prayerList);
            }
        }
    }
}
