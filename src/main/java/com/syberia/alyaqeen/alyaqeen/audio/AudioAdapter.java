/*
 * Fills each list row from one AudioModel, putting its title and speaker into the two text views
 * of the cell_audio layout. A newly inflated row stores its two views in a ViewHolder set as the
 * row's tag, and a recycled row gets them back from that tag instead of looking them up again. The
 * context passed in must be an Activity, because its layout inflater is taken by casting.
 */
package com.syberia.alyaqeen.alyaqeen.audio;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syberia.alyaqeen.R;

import java.util.ArrayList;

public class AudioAdapter extends ArrayAdapter<AudioModel> {

    private static final String TAG = "AudioAdapter";

    private Context ctx;

    public AudioAdapter(Context context, int resourceId, ArrayList<AudioModel> items) {
        super(context, resourceId, items);
        ctx = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder v;

        final LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();

        if (view == null) {
            v = new ViewHolder();
            // The row is inflated with no parent, so it is not attached here and the list view
            // adds it itself.
            view = inflater.inflate(R.layout.cell_audio, null);

            v.tvTitle = view.findViewById(R.id.tv_audio_title);
            v.tvSpeaker = view.findViewById(R.id.tv_audio_author);

            view.setTag(v);
        }
        else {
            v = (ViewHolder) view.getTag();
        }

        AudioModel audio = getItem(position);

        // A null item leaves whatever text a recycled row already showed.
        if (audio != null) {
            v.tvTitle.setText(audio.title);
            v.tvSpeaker.setText(audio.speaker);
        }

        return view;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvSpeaker;
    }
}
