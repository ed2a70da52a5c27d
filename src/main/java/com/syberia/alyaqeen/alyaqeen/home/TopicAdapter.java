/*
 * Lists topics and their articles on SectionAdapter. Topic headers use a fixed header layout,
 * while the article row layout is chosen by the caller. bindRow looks up the title view in both
 * layouts, then either sets the header's icon or renders the article title as HTML.
 */
package com.syberia.alyaqeen.alyaqeen.home;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.utils.SectionAdapter;

/**
 * The "Actueel" list: a header with icon and title per topic, then that topic's articles in the
 * row layout given.
 */
public class TopicAdapter extends SectionAdapter {

    /**
     * resource must contain tv_topic_title, because bindRow looks that view up in every article
     * row.
     */
    public TopicAdapter(Context context, int resource) {
        super(context, R.layout.topic_header_cell, resource);
    }

    public void addSeparatorItem(TopicHeader header) {
        addRow(header, true);
    }

    public void addItem(Article article) {
        addRow(article, false);
    }

    @Override
    protected void bindRow(View view, Object row, boolean header) {
        TextView title = (TextView) view.findViewById(R.id.tv_topic_title);
        if (header) {
            TopicHeader topicHeader = (TopicHeader) row;
            title.setText(topicHeader.title);
            ((ImageView) view.findViewById(R.id.iv_topic_icon)).setImageResource(topicHeader.imgResource);
        } else {
            title.setText(Html.fromHtml(((Article) row).title));
        }
    }
}
