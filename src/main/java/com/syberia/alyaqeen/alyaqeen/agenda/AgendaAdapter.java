/*
 * Fills a sectioned list of agenda rows on SectionAdapter. Callers add header and item rows in
 * display order, and bindRow fills each view, recycled or new. Both kinds are AgendaModel and show
 * the title rendered as HTML; only item rows also show the city.
 */
package com.syberia.alyaqeen.alyaqeen.agenda;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.utils.SectionAdapter;

/**
 * Date headers, each followed by that day's activities with their city.
 */
public class AgendaAdapter extends SectionAdapter {

    public AgendaAdapter(Context context) {
        super(context, R.layout.agenda_header_cell, R.layout.agenda_item_cell);
    }

    public void addSectionHeaderItem(AgendaModel header) {
        addRow(header, true);
    }

    public void addItem(AgendaModel item) {
        addRow(item, false);
    }

    @Override
    protected void bindRow(View view, Object row, boolean header) {
        AgendaModel model = (AgendaModel) row;
        ((TextView) view.findViewById(R.id.tv_agenda_title)).setText(Html.fromHtml(model.agendaTitle));
        // A header row's view gets only its title; the city is set on item rows alone.
        if (!header) {
            ((TextView) view.findViewById(R.id.tv_agenda_city)).setText(model.cityName);
        }
    }
}
