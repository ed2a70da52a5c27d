package com.syberia.alyaqeen.alyaqeen.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.syberia.alyaqeen.alyaqeen.utils.EndlessScrollListener;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.util.ArrayList;

/**
 * Paged video list. It loads items from the server in pages, appends them to one list and opens
 * the player on tap.
 */
public class VideoFragment extends BetterFragment
implements EndlessScrollListener.OnEndlessScrollListener {
    public static final String TAG = "VideoFragment";
    private VideoAdapter mAdapter;
    private boolean isFragmentCreated = false;

    // list with video data
    private ArrayList<VideoModel> videoList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list and its first page are set up once; coming back to the app keeps the rows
        // already loaded.
        if (!isFragmentCreated) {
            initializeUI();
            isFragmentCreated = true;
        }
        setToolbarTitle();
    }

    /**
     * Even tough the toolbar is made visible from the Activity.
     * The Drawer could mess up the title, so its being set at every event.
     */
    private void setToolbarTitle() {
        // set title
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.video);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Initialize the User interface
     */
    private void initializeUI() {
        // create the Listview
        ListView lv = (ListView) getView().findViewById(R.id.lv_video);
        /**
         * click listener
         */
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // get selected item
                VideoModel item = (VideoModel)adapterView.getItemAtPosition(pos);
                startVideoPlayer(item);
            }
        });

        // Endless scroll listener for Listviews
        lv.setOnScrollListener(new EndlessScrollListener(10, this));

        // fetch video data
        requestVideoList(0);
        showProgressSpinner(true);
    }

    @Override
    public void onEndListViewReached(int count) {
        // get more items from the server
        Log.d(TAG, "Fetching more items! Count = " + count);
        showProgressSpinner(true);
        requestVideoList(count);
    }

    private void startVideoPlayer(VideoModel item) {
        // These extra keys must match the ones read in VideoPlayerActivity.onCreate. A mismatch
        // leaves the player's fields null.
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);

        // put video data in intent
        intent.putExtra("video_id", item.id);
        intent.putExtra("video_title", item.title);
        intent.putExtra("video_thumb", item.imgLink);
        getActivity().startActivity(intent);
    }

    /**
     * Fetches video items from the given offset and adds them to the list.
     */
    private void requestVideoList(int offset) {
        YaqeenRequestor.fetchVideoItems(getActivity(), offset, new YaqeenRequestor.OnVideosListener() {
            @Override
            public void onVideoListReceived(ArrayList<VideoModel> list) {
                // A page that arrives after the user has left is dropped; the spinner is still hidden.
                if (getView() == null) {
                    showProgressSpinner(false);
                    return;
                }
                // get data from request
                if (videoList == null) {
                    videoList = new ArrayList<>();
                }
                videoList.addAll(list);

                // create the Listview
                ListView lv = (ListView) getView().findViewById(R.id.lv_video);

                // show list
                // check for adapter
                if (mAdapter == null) {
                    // create new adapter
                    mAdapter = new VideoAdapter(getActivity(), R.layout.cell_video, videoList);
                    lv.setAdapter(mAdapter);
                }
                else {
                    // update list with scroll position
                    int index = lv.getFirstVisiblePosition();
                    View v = lv.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop() - lv.getPaddingTop();
                    mAdapter.notifyDataSetChanged();
                    lv.setSelectionFromTop(index, top);
                }

                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                // On error only the spinner is hidden, and the list keeps what it had.
                showProgressSpinner(false);
            }
        });
    }
}
