package com.brivitra.patientengagement.authentication.login.models.menuitems;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.gson.annotations.SerializedName;

/**
 * An object which represents a menu item
 */
@SuppressWarnings("unused")
public class LoginMenuItem {

    /**
     * The serialized names must match the keys used wherever these items are stored or parsed, or
     * fields read back as null.
     */
    @SerializedName("Name")
    private String _name;

    @SerializedName("Uri")
    private String _uri;

    @SerializedName("IconUrl")
    private String _iconUrl;

    /**
     * The name is resolved once for languageTag, so changing the app language later does not
     * update an existing item.
     */
    public LoginMenuItem(Feature feature, String languageTag) {
        if (feature.getName() != null) {
            _name = feature.getName().getString(languageTag);
        } else {
            // A feature with no name gets an empty display name rather than null, so getName never
            // returns null from this constructor.
            _name = "";
        }
        _uri = feature.getUri();
        _iconUrl = feature.getIconUrl();
    }

    /**
     * Builds a fresh data source on every call from the stored icon URL, tinted or backed with the
     * white color resource.
     */
    public IImageDataSource getIcon(Context context) {
        return UiUtil.createImageDataSource(context, _iconUrl, null, null, R.color.wp_White);
    }

    /**
     * @return The URI of this menu item
     */
    public String getUri() {
        return _uri;
    }

    /**
     * @param name The name to set
     */
    @SuppressWarnings("SameParameterValue")
    public void setName(String name) {
        _name = name;
    }

    /**
     * @param uri The URI to set
     */
    public void setUri(String uri) {
        _uri = uri;
    }

    /**
     * The display name for this menu item.
     */
    public String getName() {
        return _name;
    }

    public LoginMenuItem() {
    }
}
