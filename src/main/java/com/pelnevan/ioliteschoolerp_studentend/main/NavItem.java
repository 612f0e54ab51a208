package com.pelnevan.ioliteschoolerp_studentend.main;

/**
 * One row of the navigation drawer. icon is the name of a drawable resource, which
 * DrawerListAdapter resolves at runtime.
 */
public class NavItem {
    private String title;
    private String icon;

    public NavItem(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
