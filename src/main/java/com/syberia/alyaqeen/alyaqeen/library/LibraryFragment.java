/*
 * Shows a paged list of library readings and opens a detail reader when a row is tapped. On first
 * start it wires the list's tap and endless-scroll listeners, requests the page at offset 0 and
 * shows the spinner. Each time the scroll listener reports the end of the list, it requests the
 * next page with the current item count as offset. Every response appends to libraryList, the same
 * list handed to the single ReadingsAdapter, so the adapter is created on the first handled
 * response and only notified afterwards. The spinner is hidden after every response or error.
 */
package com.syberia.alyaqeen.alyaqeen.library;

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

/**
 * Handles the request for the library items.
 */
public class LibraryFragment extends BetterFragment implements EndlessScrollListener.OnEndlessScrollListener {

    public final static String TAG = "LibraryFragment";

    /**
     * Grows across pages and stays null until the first response arrives while the fragment is
     * visible.
     */
    private ArrayList<ReadModel> libraryList;
    private ReadingsAdapter mAdapter;
    /**
     * Lives only in this fragment instance, so a new instance starts again from offset 0.
     */
    private boolean isFragmentCreated = false;

    /**
     * Required constructor
     */
    public LibraryFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        // Requires the host's layout to have R.id.toolbar; otherwise the cast or setTitle fails.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.library);
    }

    private void initializeView() {
        // onStart runs after onCreateView, so getView returns the inflated fragment_readings
        // layout here.
        ListView lv = (ListView) getView().findViewById(R.id.lv_readings);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The row's object is the ReadModel at that position, and its id selects the
                // detail record.
                ReadModel model = (ReadModel) parent.getItemAtPosition(position);

                // Start Reading Fragment for detail
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ReadFragment f = new ReadFragment();
                f.setContentUrl("https://library.example/api_bibliotheek.php?type=detail&id=" + model.id);
                // add leaves this list fragment in place under the reader, and the back stack
                // entry lets Back remove the reader again.
                fm.beginTransaction()
                  .add(R.id.content_fragment, f)
                  .addToBackStack(null)
                  .commit();

            }
        });
        // The 10 and this fragment go to EndlessScrollListener, which calls back
        // onEndListViewReached.
        lv.setOnScrollListener(new EndlessScrollListener(10, this));

        // Load the library items via the request
        requestLibraryList(0);
        // The reply is delivered later on the main thread, so the spinner is shown before any
        // response can hide it.
        showProgressSpinner(true);
    }

    @Override
    public void onEndListViewReached(int currentTotalItemCount) {
        Log.d(TAG, "Fetching more items! Count = " + currentTotalItemCount);
        showProgressSpinner(true);
        // The count of rows already loaded is the offset, so after a first page of 20 rows the
        // next request starts at 20.
        requestLibraryList(currentTotalItemCount);
    }

    private void requestLibraryList(int offset) {
        YaqeenRequestor.fetchLibraryItems(getActivity(), offset, new YaqeenRequestor.OnLibraryListener() {
            @Override
            public void onLibraryListReceived(ArrayList<ReadModel> items) {
                // Responses that arrive while the fragment is not visible are dropped rather than
                // queued, so getView and getActivity are not used then.
                if (isVisible()) {

                    // We must load this library list into the current library list
                    // or create a new list if you have to.
                    if (libraryList == null) {
                        libraryList = new ArrayList<>();
                    }
                    // Earlier pages are kept; an empty page adds nothing and a repeated page is
                    // appended as is.
                    libraryList.addAll(items);

                    ListView lv = (ListView) getView().findViewById(R.id.lv_readings);
                    if (mAdapter == null) {
                        // libraryList is passed here, and later pages are appended to this same
                        // list object before notifyDataSetChanged.
                        mAdapter = new ReadingsAdapter(getActivity(), R.layout.cell_reading_topic, libraryList);
                        lv.setAdapter(mAdapter);
                    }

                    else {
                        // Saves the first visible row and its pixel offset from the top padding.
                        // For example, a row top at -20 with padding 10 gives top = -30, so the
                        // same view can be restored after the data change.
                        int currentFirstVisibleItem = lv.getFirstVisiblePosition();
                        View v = lv.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

                        mAdapter.notifyDataSetChanged();

                        // restore the scroll position
                        lv.setSelectionFromTop(currentFirstVisibleItem, top);
                    }
                }
                // Runs whether or not the items were used, so the spinner is turned off either
                // way.
                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                // An error leaves the loaded rows unchanged and makes no retry here.
                showProgressSpinner(false);
            }
        });
    }

}
