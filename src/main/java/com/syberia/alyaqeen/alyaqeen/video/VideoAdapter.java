package com.syberia.alyaqeen.alyaqeen.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syberia.alyaqeen.R;

import java.util.ArrayList;

/**
 * Shows each video's title in the title view of the row layout it is given.
 */
public class VideoAdapter extends ArrayAdapter<VideoModel> {

    public VideoAdapter(Context context, int resource, ArrayList<VideoModel> items) {
        super(context, resource, R.id.tv_audio_title, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        ((TextView) view.findViewById(R.id.tv_audio_title)).setText(getItem(position).title);
        return view;
    }
}
