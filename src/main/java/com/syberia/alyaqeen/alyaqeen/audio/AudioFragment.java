package com.syberia.alyaqeen.alyaqeen.audio;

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
import com.syberia.alyaqeen.alyaqeen.utils.EndlessScrollListener;
import com.syberia.alyaqeen.alyaqeen.utils.YaqeenRequestor;

import java.util.ArrayList;

/**
 * Paged list of audio items. Tapping a row opens AudioPlayerFragment on top of the list, and
 * reaching the end fetches the next page.
 */
public class AudioFragment extends BetterFragment implements EndlessScrollListener.OnEndlessScrollListener {

    public static final String TAG = "AudioFragment";

    private ArrayList<AudioModel> audioList;
    private AudioAdapter mAdapter;
    private boolean isFragmentCreated = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_list, container, false);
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
        Toolbar tb =getActivity().findViewById(R.id.toolbar);
        tb.setTitle(R.string.audio);
    }

    /* UI */
    private void initializeView() {
        ListView lv = getView().findViewById(R.id.lv_audio);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                AudioModel audio = (AudioModel) adapterView.getItemAtPosition(index);

                FragmentManager fm = getActivity().getSupportFragmentManager();

                AudioPlayerFragment f = new AudioPlayerFragment();
                f.setAudioInfo(audio);

                // Using add rather than replace keeps the list underneath. The player's root view
                // consumes every touch so taps don't reach it, and the back stack entry lets Back
                // remove the player.
                fm.beginTransaction()
                        .add(R.id.content_fragment, f)
                        .addToBackStack(null)
                        .commit();
            }
        });
        //Set the listener for endless scroll
        lv.setOnScrollListener(new EndlessScrollListener(10, this));

        //Fetch audio items
        requestAudioItems(0);

        // Show the progress spinner
        showProgressSpinner(true);
    }

    /* Paging */
    @Override
    public void onEndListViewReached(int count) {
        //Fetch more audio items as we've reached the end of the list
        Log.d(TAG, "Fetching more items! Count = " + count);
        showProgressSpinner(true);
        // The count from the scroll listener is passed unchanged as the fetch offset. The first
        // page is requested with 0.
        requestAudioItems(count);
    }

    /* Networking */
    private void requestAudioItems(int count) {
        YaqeenRequestor.fetchAudioItems(getActivity(), count, new YaqeenRequestor.OnAudioListListener() {
            @Override
            public void onAudioListReceived(ArrayList<AudioModel> audioList) {
                // A response that arrives while the fragment isn't visible is dropped, because
                // getView() may be null then. The spinner is still hidden below.
                if (isVisible()) {
                    // The list is created once, and every page is appended to it. The adapter
                    // wraps this same list object, so notifyDataSetChanged picks up the new rows.
                    if (AudioFragment.this.audioList == null) {
                        AudioFragment.this.audioList = new ArrayList<>();
                    }

                    //add all fetched items
                    AudioFragment.this.audioList.addAll(audioList);

                    ListView lv = getView().findViewById(R.id.lv_audio);
                    // Only the first response creates and attaches the adapter. Later pages only
                    // notify it, so the list keeps its scroll state.
                    if(mAdapter == null) {
                        //Instance the main adapter and add it to the list if it doesn't exist
                        mAdapter = new AudioAdapter(getActivity(), R.layout.cell_audio, AudioFragment.this.audioList);
                        lv.setAdapter(mAdapter);
                    } else {
                        // Save the current scroll position so that we can jump back to it on the next adapter.notifyDataSetChanged()
                        int index = lv.getFirstVisiblePosition();
                        // The first child can be null when nothing is laid out yet; in that case
                        // the offset falls back to 0.
                        View v = lv.getChildAt(0);
                        // Pixel offset of the first visible row from the padded top. For example,
                        // a row scrolled 30px under the padding gives -30, which
                        // setSelectionFromTop restores.
                        int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

                        // Restore the scrollposition of the mAdapter.
                        mAdapter.notifyDataSetChanged();
                        lv.setSelectionFromTop(index, top);
                    }
                }
                // The spinner is hidden on every response, including dropped ones, and on errors
                // too.
                showProgressSpinner(false);
            }

            @Override
            public void onErrorRepsone(VolleyError error) {
                showProgressSpinner(false);
            }
        });
    }
}
