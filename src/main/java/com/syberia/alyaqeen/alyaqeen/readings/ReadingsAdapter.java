/*
 * Turns ReadModel items into list rows showing each title, reusing row views through a ViewHolder
 * kept in the view's tag.
 */
package com.syberia.alyaqeen.alyaqeen.readings;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syberia.alyaqeen.R;

import java.util.ArrayList;

public class ReadingsAdapter extends ArrayAdapter<ReadModel> {

    private static final String TAG = "ReadingsAdapter";

    private Context ctx;

    public ReadingsAdapter(Context context, int textViewResourceId, ArrayList<ReadModel> list) {
        super(context, textViewResourceId, list);
        ctx = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // ctx must be an Activity, since its inflater is taken by cast.
        LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // The row layout is fixed here; the resource id given to the constructor only goes to
            // ArrayAdapter.
            view = inflater.inflate(R.layout.cell_reading_topic, null);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_read_topic);

            view.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no findViewById is needed.
            holder = (ViewHolder) view.getTag();
        }

        ReadModel readModel = getItem(position);
        if (readModel != null) {
            // Titles are parsed as HTML, so markup and entities in them show as styled text.
            holder.tvTitle.setText(Html.fromHtml(readModel.title));
        }

        return view;
    }

    private class ViewHolder {
        TextView tvTitle;
    }
}
