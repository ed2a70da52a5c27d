/*
 * Backs a ListView with two parallel lists: one for the row objects and one recording whether each
 * row is a header. Subclasses add rows in display order through addRow and fill views in bindRow.
 * getView inflates from the matching layout only when the list offers no view to reuse.
 */
package com.syberia.alyaqeen.alyaqeen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list of section header rows and item rows, each kind with its own layout. Headers can't be
 * tapped, and getItem gives null for them.
 */
public abstract class SectionAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * rows and headers always have the same length, because addRow is the only place that changes
     * either list.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private final ArrayList<Boolean> headers = new ArrayList<>();
    private final LayoutInflater inflater;
    private final int headerLayout;
    private final int itemLayout;

    public SectionAdapter(Context context, int headerLayout, int itemLayout) {
        this.inflater = LayoutInflater.from(context);
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
    }

    protected void addRow(Object row, boolean header) {
        rows.add(row);
        headers.add(header);
        // The list is notified after every single row, not once per batch.
        notifyDataSetChanged();
    }

    /**
     * Fills a row's view, inflated from the header or the item layout.
     */
    protected abstract void bindRow(View view, Object row, boolean header);

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position) ? null : rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Items are type 0 and headers type 1. The list only recycles a view into a row of the
        // same type, which lets getView reuse a view without checking its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headers.get(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !headers.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean header = headers.get(position);
        if (view == null) {
            view = inflater.inflate(header ? headerLayout : itemLayout, parent, false);
        }
        bindRow(view, rows.get(position), header);
        return view;
    }
}
