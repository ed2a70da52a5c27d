package com.syberia.alyaqeen.alyaqeen.drawer;

/**
 * One drawer entry. Headers carry -1 as their icon.
 */
public class DrawerItem {
    public String title;
    public int icon;
    public boolean isHeader;

    public DrawerItem(String title, int icon, boolean isHeader) {
        this.title = title;
        this.icon = icon;
        this.isHeader = isHeader;
    }
}
