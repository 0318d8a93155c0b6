/*
 * Immutable holder that pairs a quick link's menu item with an icon colour and a tone colour. All
 * three values are stored as passed and returned by plain getters.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

/**
 * A quick link button's menu item and the colours it is drawn in; -1 keeps the button's own
 * colour.
 */
public class QuickLinkData {

    private final HomeMenuItem menuItem;
    private final int iconColor;
    private final int toneColor;

    /**
     * No check is made that menuItem is non-null, or that either colour is -1 or a real colour
     * int.
     */
    public QuickLinkData(HomeMenuItem menuItem, int iconColor, int toneColor) {
        this.menuItem = menuItem;
        this.iconColor = iconColor;
        this.toneColor = toneColor;
    }

    public HomeMenuItem getMenuItem() {
        return menuItem;
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getToneColor() {
        return toneColor;
    }
}
