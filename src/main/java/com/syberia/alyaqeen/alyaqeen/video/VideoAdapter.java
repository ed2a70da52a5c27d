package com.syberia.alyaqeen.alyaqeen.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syberia.alyaqeen.R;

import java.util.ArrayList;

/**
 * Shows each video's thumbnail and title in the row layout it is given.
 */
public class VideoAdapter extends ArrayAdapter<VideoModel> {

    public VideoAdapter(Context context, int resource, ArrayList<VideoModel> items) {
        super(context, resource, R.id.tv_video_title, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        view = super.getView(position, view, parent);
        VideoModel video = getItem(position);
        ((TextView) view.findViewById(R.id.tv_video_title)).setText(video.title);
        // Picasso takes no empty path; null shows no thumbnail, also on a recycled row.
        Picasso.with(getContext()).load(video.imgLink.isEmpty() ? null : video.imgLink)
                .into((ImageView) view.findViewById(R.id.iv_video_thumb));
        return view;
    }
}
