package com.syberia.alyaqeen.alyaqeen.utils;

import android.widget.AbsListView;

/**
 * Asks for the next page once the last visible row comes within visibleThreshold rows of the end.
 * It waits until the list has grown before asking again, so each page is asked for once.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold;
    private OnEndlessScrollListener listener;
    private int previousTotal = 0;
    private boolean loading = true;

    public EndlessScrollListener(int visibleThreshold, OnEndlessScrollListener listener) {
        this.visibleThreshold = visibleThreshold;
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            listener.onEndListViewReached(totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public interface OnEndlessScrollListener {
        void onEndListViewReached(int count);
    }
}
