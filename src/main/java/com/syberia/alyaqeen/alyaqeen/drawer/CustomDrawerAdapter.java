/*
 * Builds the drawer's rows on SectionAdapter, added in display order as headers or entries.
 * bindRow sets the title on both kinds and the icon only on entries. MainActivity later switches
 * on an entry's icon to choose the screen it opens, so the icon also acts as the entry's identity.
 */
package com.syberia.alyaqeen.alyaqeen.drawer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.utils.SectionAdapter;

/**
 * Drawer rows: section headers with a title, entries with their icon and title.
 */
public class CustomDrawerAdapter extends SectionAdapter {

    public CustomDrawerAdapter(Activity activity) {
        super(activity, R.layout.drawer_header_cell, R.layout.drawer_item_cell);
    }

    public void addSectionHeaderItem(DrawerItem item) {
        addRow(item, true);
    }

    public void addItem(DrawerItem item) {
        addRow(item, false);
    }

    @Override
    protected void bindRow(View view, Object row, boolean header) {
        DrawerItem item = (DrawerItem) row;
        ((TextView) view.findViewById(R.id.tv_drawer_title)).setText(item.title);
        if (!header) {
            ((ImageView) view.findViewById(R.id.iv_drawer_icon)).setImageResource(item.icon);
        }
    }
}
