/*
 * Gson target for the get-menus reply. It holds menu titles, menu groups and quick link items per
 * person, each in a map keyed by the person's identifier, plus the list of people whose COVID
 * quick access is hidden.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home page menus of every person the user can see, keyed by the person's identifier.
 */
public class GetMenusResponse {

    @SerializedName("KeyedMenuTitles")
    private Map<String, String> keyedMenuTitles;

    @SerializedName("PersonsHideCovidQuickAccess")
    private List<String> personsHideCovidQuickAccess;

    @SerializedName("KeyedMenus")
    private Map<String, MenuGroup[]> keyedMenus;

    @SerializedName("KeyedQuickLinkMenus")
    private Map<String, MenuItem[]> keyedQuickLinkMenus;

    /**
     * The map getters never return null. When a map is missing from the reply, each call returns a
     * fresh empty HashMap that is not stored, so anything written into it is lost.
     */
    public Map<String, String> getKeyedMenuTitles() {
        return keyedMenuTitles != null ? keyedMenuTitles : new HashMap<>();
    }

    /**
     * Unlike the map getters, this one returns null when the reply has no such list, so callers
     * must check it.
     */
    public List<String> getPersonsHideCovidQuickAccess() {
        return personsHideCovidQuickAccess;
    }

    public Map<String, MenuGroup[]> getKeyedMenus() {
        return keyedMenus != null ? keyedMenus : new HashMap<>();
    }

    public Map<String, MenuItem[]> getKeyedQuickLinkMenus() {
        return keyedQuickLinkMenus != null ? keyedQuickLinkMenus : new HashMap<>();
    }
}
