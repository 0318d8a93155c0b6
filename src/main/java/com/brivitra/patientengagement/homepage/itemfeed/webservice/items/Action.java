/*
 * Represents one action on a feed item, read by Gson or built in code: an id, display text, target
 * URI, icon key and a type. The type is kept as a raw int and mapped back to ActionUriType on each
 * getType call, so an unrecognized value from JSON comes back as UNKNOWN rather than failing.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * A class representation of an Action on a Feed Item.
 */

public class Action {
    @SerializedName("UriId")
    private String _id;
    @SerializedName("UriDisplayText")
    private String _displayText;
    @SerializedName("Uri")
    private String _uri;
    @SerializedName("UriIconKey")
    private String _uriIconKey;

    public enum ActionUriType {
        UNKNOWN(-1),
        REDIRECT(0),
        INVISIBLE_POST(1),
        SOFT_POST(2),
        HARD_POST(3),
        FDI(4),
        RELOAD(999);

        private final int _value;

        ActionUriType(int value) {
            _value = value;
        }

        /**
         * Scans the constants in order; 999 maps to RELOAD, and any unlisted number such as 5 maps
         * to UNKNOWN, never null.
         */
        public static ActionUriType getTypeForInt(int value) {
            for (ActionUriType currentType : ActionUriType.values()) {
                if (currentType._value == value) {
                    return currentType;
                }
            }
            return UNKNOWN;
        }
    }

    @SerializedName("UriType")
    private int _uriType;

    /**
     * Stores the enum's integer, so actions built in code and read from JSON share one
     * representation; the id and icon key stay null.
     */
    public Action(String uri, String displayText, ActionUriType uriType) {
        this._uri = uri;
        this._displayText = displayText;
        this._uriType = uriType._value;
    }

    /**
     * Also sets the icon key, and gives the id an empty string rather than leaving it null.
     */
    public Action(String uri, String displayText, ActionUriType uriType, String uriIconKey) {
        this._uri = uri;
        this._displayText = displayText;
        this._uriType = uriType._value;
        this._uriIconKey = uriIconKey;
        this._id = "";
    }

    public String getDisplayText() {
        return _displayText;
    }

    public String getIconKey() {
        return _uriIconKey;
    }

    public String getId() {
        return _id;
    }

    public ActionUriType getType() {
        return ActionUriType.getTypeForInt(_uriType);
    }

    public String getUri() {
        return _uri;
    }
}
