/*
 * Models one menu group read by Gson from the Id, Name and Items JSON fields and shown as a menu
 * header. filterMenuItems narrows items to those whose applications match an allowed list, either
 * in place on a group or on a bare array. getMenuForInternalBuilds builds a fixed group from
 * HomeMenuItems entries.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.brivitra.patientengagement.homepage.HomeMenuItems;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MenuGroup implements MenuHeaderView.HeaderItem {
    @SerializedName("Id")
    private String _id;

    @SerializedName("Name")
    private String _displayText;

    @SerializedName("Items")
    private MenuItem[] _items;

    public MenuGroup() { }

    /**
     * Replaces _items with a new filtered array instead of editing the old one.
     */
    public void filterMenuItems(List<String> legalApps) {
        _items = filterMenuItems(legalApps, _items);
    }

    /**
     * Keeps the original order and drops null entries. For example, [a, null, b], where only a
     * matches, gives [a]; an empty input gives an empty array.
     */
    public static MenuItem[] filterMenuItems(List<String> legalApps, MenuItem[] menuItems) {
        List<MenuItem> filteredList = new ArrayList<>();
        for (MenuItem item : menuItems) {
            if (item != null && item.isValidApp(legalApps)) {
                filteredList.add(item);
            }
        }
        MenuItem[] filteredMenuItems = new MenuItem[filteredList.size()];
        for (int i = 0; i < filteredList.size(); i++) {
            filteredMenuItems[i] = filteredList.get(i);
        }
        return filteredMenuItems;
    }

    /**
     * Builds the group of menu items that is appended for internal builds.
     * @return A MenuGroup object with preset basic info and menu items
     */
    public static MenuGroup getMenuForInternalBuilds() {
        MenuGroup menuGroup = new MenuGroup();
        // Fixed id for the appended group; it is assigned directly because the group is built in
        // code, not read from JSON.
        menuGroup._id = "internal";
        menuGroup._displayText = "Acme Internal Tools";
        menuGroup._items = new MenuItem[] {
                new MenuItem(HomeMenuItems.createAppointmentMonitoringItem()),
                new MenuItem(HomeMenuItems.createButtonSandboxItem())
        };
        return menuGroup;
    }

    @Override
    public CharSequence getDisplayText() {
        return _displayText;
    }

    public MenuItem[] getMenuItems() {
        return _items;
    }
}
