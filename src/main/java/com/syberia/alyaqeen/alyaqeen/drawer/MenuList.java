/*
 * Supplies the navigation drawer's entries in display order. getMenuList builds nineteen
 * DrawerItems in five groups, and getMenuListAdapter passes them one by one to a new
 * CustomDrawerAdapter. Items whose isHeader is set go to addSectionHeaderItem and the rest go to
 * addItem. Titles are resolved from string resources through the Context held by the shared
 * instance.
 */
package com.syberia.alyaqeen.alyaqeen.drawer;

import android.app.Activity;
import android.content.Context;

import com.syberia.alyaqeen.R;

import java.util.ArrayList;

public class MenuList {

    /**
     * Created on the first getInstance call and never replaced; later calls return it with the
     * first Context and ignore the one passed.
     */
    private static MenuList instance;

    private Context ctx;

    /**
     * Public, so callers can also build separate instances outside getInstance.
     */
    public MenuList(Context context) {
        ctx = context;
    }

    public static MenuList getInstance(Context context) {
        if (instance == null) {
            instance = new MenuList(context);
        }
        return instance;
    }

    /**
     * A new list is built on each call, so titles follow the current resources of the held
     * Context.
     */
    public ArrayList getMenuList() {

        ArrayList<DrawerItem> list = new ArrayList<DrawerItem>();

        // Entries built with -1 and true open each group, and the items after them up to the next
        // such entry belong to that group.
        list.add(new DrawerItem(ctx.getString(R.string.general), -1, true));
        list.add(new DrawerItem(ctx.getString(R.string.home), R.drawable.home, false));
        list.add(new DrawerItem(ctx.getString(R.string.prayertime), R.drawable.gebedstijden, false));

        list.add(new DrawerItem(ctx.getString(R.string.readings), -1, true));
        list.add(new DrawerItem(ctx.getString(R.string.news), R.drawable.nieuws_red, false));
        list.add(new DrawerItem(ctx.getString(R.string.library), R.drawable.bibliotheek_red, false));
        list.add(new DrawerItem(ctx.getString(R.string.q_a), R.drawable.qa_red, false));

        list.add(new DrawerItem(ctx.getString(R.string.agenda), -1, true));
        list.add(new DrawerItem(ctx.getString(R.string.activities), R.drawable.agenda_red, false));

        list.add(new DrawerItem(ctx.getString(R.string.media), -1, true));
        list.add(new DrawerItem(ctx.getString(R.string.audio), R.drawable.audio_red, false));
        list.add(new DrawerItem(ctx.getString(R.string.video), R.drawable.video_red, false));
        list.add(new DrawerItem(ctx.getString(R.string.livestream), R.drawable.livestream, false));

        list.add(new DrawerItem(ctx.getString(R.string.others), -1, true));
        list.add(new DrawerItem(ctx.getString(R.string.settings), R.drawable.instellingen, false));
        list.add(new DrawerItem(ctx.getString(R.string.abuut_us), R.drawable.over_ons, false));
        list.add(new DrawerItem(ctx.getString(R.string.donation), R.drawable.ideal, false));
        list.add(new DrawerItem(ctx.getString(R.string.dawa), R.drawable.dawahdrager, false));
        list.add(new DrawerItem((ctx.getString(R.string.contact)), R.drawable.contact, false));

        return list;
    }

    /**
     * Items are added in list order, so the drawer shows groups and entries exactly as getMenuList
     * orders them.
     */
    public CustomDrawerAdapter getMenuListAdapter(Activity activity){

        CustomDrawerAdapter customDrawerAdapter = new CustomDrawerAdapter(activity);
        ArrayList<DrawerItem> firstList = getMenuList();
        for (DrawerItem i: firstList){
            if (i.isHeader){
                customDrawerAdapter.addSectionHeaderItem(i);
            } else {
                customDrawerAdapter.addItem(i);
            }
        }
        return customDrawerAdapter;
    }
}
