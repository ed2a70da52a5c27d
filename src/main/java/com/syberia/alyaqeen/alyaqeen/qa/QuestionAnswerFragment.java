/*
 * Shows the question-and-answer list in a ListView and loads it page by page. onStart builds the
 * list once, and requestQAList asks YaqeenRequestor for rows from a start offset. Each reply is
 * appended to qaList and shown through one shared ReadingsAdapter. EndlessScrollListener calls
 * onEndListViewReached, which asks for the next page from the current count. Tapping a row opens a
 * ReadFragment on that item's detail address, stacked over the list.
 */
package com.syberia.alyaqeen.alyaqeen.qa;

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

public class QuestionAnswerFragment extends BetterFragment implements EndlessScrollListener.OnEndlessScrollListener {
    public static final String TAG = "QuestionAnswerFragment";

    /**
     * Every row received so far, in arrival order; null until the first reply is taken in, and the
     * adapter holds this same list.
     */
    private ArrayList<ReadModel> qaList;
    /**
     * Created on the first reply that arrives while visible; later replies only notify it.
     */
    private ReadingsAdapter mAdapter;
    /**
     * Kept on the instance, so a stop and restart skips the set-up, while a new instance starts
     * again at false.
     */
    private boolean isFragmentCreated = false;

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
        // Set on every start, not just the first, so the activity toolbar shows this title again
        // each time the fragment comes back.
        setToolbarTitle();
    }

    private void setToolbarTitle() {
        // The toolbar belongs to the host activity, not to this fragment's own layout.
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.q_a);
    }

    private void initializeView() {
        ListView lv = (ListView) getView().findViewById(R.id.lv_readings);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row's ReadModel comes from the adapter, and its id is appended to the detail
                // request address.
                ReadModel model = (ReadModel) adapterView.getItemAtPosition(position);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                ReadFragment readFragment = new ReadFragment();
                readFragment.setContentUrl("https://qa-portal.example/api_qa.php?type=detail&id=" + model.id);
                // add rather than replace keeps the list under the article, and the back stack
                // entry lets Back remove only the article.
                fm.beginTransaction().add(R.id.content_fragment, readFragment).addToBackStack(null).commit();
            }
        });

        // Endless scroll event handler
        lv.setOnScrollListener(new EndlessScrollListener(10, this));

        // The first page starts at offset 0; the spinner stays on until a reply or an error
        // arrives.
        requestQAList(0);

        showProgressSpinner(true);
    }

    @Override
    public void onEndListViewReached(int totalAmount) {
        // Fetch more items
        Log.d(TAG, "Fetching more items! Count = " + totalAmount);
        showProgressSpinner(true);
        // The count of rows already loaded is the offset of the next page: with 20 rows shown, the
        // request asks from 20.
        requestQAList(totalAmount);
    }

    private void requestQAList(int startIndex) {
        YaqeenRequestor.fetchQAItems(getActivity(), startIndex, new YaqeenRequestor.OnQAListener() {
            @Override
            public void onQAListReceived(ArrayList<ReadModel> readModels) {
                // Rows are added only while visible, since the code below reads this fragment's
                // view; a reply that arrives otherwise is not kept.
                if (isVisible()) {
                    if (qaList == null) {
                        qaList = new ArrayList<>();
                    }
                    qaList.addAll(readModels);
                    ListView lv = (ListView) getView().findViewById(R.id.lv_readings);

                    // Initialize the adapter
                    if (mAdapter == null) {
                        // Built on qaList itself, so a later addAll plus notifyDataSetChanged
                        // shows the new items.
                        mAdapter = new ReadingsAdapter(getActivity(), R.layout.cell_reading_topic, qaList);
                        lv.setAdapter(mAdapter);
                    } else {
                        // Update the adapter's data but maintain the list's current scrolling position
                        int index = lv.getFirstVisiblePosition();
                        View v = lv.getChildAt(0);
                        // With no child drawn yet the offset falls back to 0.
                        int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());
                        mAdapter.notifyDataSetChanged();
                        lv.setSelectionFromTop(index, top);
                    }
                }

                // The spinner is hidden whether or not the rows were added.
                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                // On a failure nothing is added and qaList keeps its current size.
                showProgressSpinner(false);
            }
        });
    }
}
