package com.pelnevan.ioliteschoolerp_studentend.utility;

/**
 * One button of a menu screen: its title and the id of its drawable icon.
 */
public class MenuItem {
    private String title;
    private int icon;

    public MenuItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
