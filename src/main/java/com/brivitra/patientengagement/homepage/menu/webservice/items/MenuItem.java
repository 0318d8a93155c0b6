/*
 * Models one home menu entry read by Gson from its JSON fields. The color is converted by a custom
 * adapter. The second constructor turns a HomeMenuItem into this type for the internal group,
 * tagging it with one fixed application key so it survives filtering only when that key is
 * allowed. isValidApp decides filtering by comparing the item's applications with the allowed
 * keys, ignoring case.
 */
package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.homepage.HealthSummaryIcons;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;
import com.brivitra.patientengagement.homepage.menu.IHomeMenuItem;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MenuItem implements IHomeMenuItem {
    @SerializedName("Id")
    private String _id;

    @SerializedName("IconDescriptor")
    private String _iconDescriptor;

    @SerializedName("Name")
    private String _displayText;

    @SerializedName("ActivityDescriptor")
    private String _launchUri;

    @JsonAdapter(GsonUtil.ColorJsonAdapter.class)
    @SerializedName("ColorHex")
    private int _color;

    @SerializedName("Synonyms")
    private String[] _synonyms;

    @SerializedName("Applications")
    private String[] _applications;

    public MenuItem() {}

    public MenuItem(HomeMenuItem item) {
        _id = item.getId();
        // Converts the CharSequence to a String and keeps null as null.
        _displayText = (item.getDisplayText() == null) ? null : item.getDisplayText().toString();
        _launchUri = item.getLaunchUri();
        _synonyms = item.getSynonyms();
        // The icon descriptor and color stay unset here, so getIcon receives a null descriptor for
        // such items.
        _applications = new String[] { "MYCHART" };
    }

    @Override
    public String getId() {
        return _id;
    }

    public String getIconDescriptor() {
        return _iconDescriptor;
    }

    @Override
    public IImageDataSource getIcon(Context context) {
        // Builds a new icon source from the descriptor on each call.
        return HealthSummaryIcons.createHealthSummaryIcon(context, getIconDescriptor());
    }

    @Override
    public String getDisplayText() {
        return _displayText;
    }

    @Override
    public String getLaunchUri() {
        return _launchUri;
    }

    @Override
    public String[] getSynonyms() {
        return _synonyms;
    }

    /**
     * Returns true when any entry in _applications equals any allowed key, ignoring case. For
     * example, ["Foo"] against ["FOO", "Bar"] gives true. Null applications or an empty allowed
     * list give false.
     */
    public boolean isValidApp(List<String> validAppStrings) {
        boolean validApp = false;
        if(_applications == null) {
            return false;
        }
        for (String itemApp : _applications) {
            for (String validAppString : validAppStrings) {
                if (validAppString.equalsIgnoreCase(itemApp)) {
                    validApp = true;
                    // Leaves only the inner loop; the outer loop keeps scanning, but the result is
                    // already true.
                    break;
                }
            }
        }
        return validApp;
    }

}
