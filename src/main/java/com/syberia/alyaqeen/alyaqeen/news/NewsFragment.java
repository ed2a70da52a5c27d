/*
 * Shows a scrolling list of news items that grows page by page, and opens a detail screen when a
 * row is tapped. The list is set up on the first start only: initializeView attaches a tap handler
 * and an EndlessScrollListener, then requests the first page. Each page YaqeenRequestor delivers
 * is appended to newsList. On the first page that list is handed to a ReadingsAdapter, and later
 * pages refresh the same adapter while keeping the scroll position. The progress spinner is shown
 * before every request and hidden when the request succeeds or fails.
 */
package com.syberia.alyaqeen.alyaqeen.news;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.main.BetterFragment;
import com.syberia.alyaqeen.alyaqeen.readings.ReadFragment;
import com.syberia.alyaqeen.alyaqeen.readings.ReadModel;
import com.syberia.alyaqeen.alyaqeen.readings.ReadingsAdapter;
import com.syberia.alyaqeen.alyaqeen.utils.EndlessScrollListener;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.util.ArrayList;

public class NewsFragment extends BetterFragment implements EndlessScrollListener.OnEndlessScrollListener{
    public static final String TAG = "NewsFragment";

    /**
     * Every row loaded so far, in arrival order. It is created on the first response and passed to
     * the adapter at that point.
     */
    private ArrayList<ReadModel> newsList;
    /**
     * Null until the first page arrives; whether it is null decides between attaching a new
     * adapter and refreshing the existing one.
     */
    private ReadingsAdapter mAdapter;
    /**
     * Set after the first initializeView, so later onStart calls neither add the listeners again
     * nor request the first page again.
     */
    private boolean isFragmentCreated = false;


    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_readings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        fixStatusBar();
        // The list and its first page are set up once; coming back to the app keeps the rows
        // already loaded.
        if (!isFragmentCreated) {
            initializeView();
            isFragmentCreated = true;
        }
        setToolbarTitle();

    }

    private void setToolbarTitle() {
        // Requires the host's layout to contain R.id.toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Runs on every start, so the title is set again each time this screen comes back into
        // view.
        toolbar.setTitle(R.string.news);
    }

    private void initializeView() {
        ListView lv = (ListView) getView().findViewById(R.id.lv_readings);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                // The tapped row's model supplies the id that goes into the detail URL.
                ReadModel model = (ReadModel) parent.getItemAtPosition(position);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                ReadFragment f = new ReadFragment();
                f.setContentUrl("https://news-portal.example/api_nieuws.php?type=detail&id="+model.id);
                // add, not replace, places the detail screen over this list in
                // R.id.content_fragment, and the back stack entry lets Back remove it and show the
                // list again.
                fm.beginTransaction().add(R.id.content_fragment, f).addToBackStack(null).commit();
            }
        });

        // Scroll events go to EndlessScrollListener, which reports back to this fragment through
        // onEndListViewReached with a count.
        lv.setOnScrollListener(new EndlessScrollListener(10, this));

        // The first page, from offset 0.
        requestNewsList(0);
        showProgressSpinner(true);
    }

    @Override
    public void onEndListViewReached(int count) {
        Log.d(TAG, "Fetching more items! Count = "+count);
        showProgressSpinner(true);
        // The count from the scroll listener is passed on unchanged as numberOfItemsShown for the
        // next request.
        requestNewsList(count);
    }

    private void requestNewsList(int numberOfItemsShown) {



        YaqeenRequestor.fetchNewsItems(getActivity(), numberOfItemsShown, new YaqeenRequestor.OnNewsListener() {
            @Override
            public void onNewsListReceived(ArrayList<ReadModel> list) {

                // If the fragment is not visible when the response arrives, the page is dropped
                // and only the spinner is hidden.
                if (isVisible()) {

                    if (newsList == null) newsList = new ArrayList<ReadModel>();

                    newsList.addAll(list);

                    final ListView lv = (ListView) getView().findViewById(R.id.lv_readings);

                    // The adapter is set only once. Later pages are appended to newsList and
                    // announced with notifyDataSetChanged, because calling setAdapter again would
                    // jump back to the top.
                    if (mAdapter == null) {
                        mAdapter = new ReadingsAdapter(getActivity(), R.layout.cell_reading_topic, newsList);
                        lv.setAdapter(mAdapter);
                    } else {

                        // Keeps the current scroll position instead of jumping back to the top.
                        int index = lv.getFirstVisiblePosition();
                        View v = lv.getChildAt(0);
                        // Example: if row 5 is the first visible row and its top sits 30 pixels
                        // above the list's top padding, then index is 5 and top is -30.
                        // setSelectionFromTop(5, -30) puts that row back in exactly that place.
                        // When no child is laid out, top is 0.
                        int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

                        mAdapter.notifyDataSetChanged();
                        lv.setSelectionFromTop(index, top);
                    }
                }
                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                // On failure nothing is appended and no retry is made, so the rows already shown
                // stay as they are.
                showProgressSpinner(false);
            }
        });


    }
}
