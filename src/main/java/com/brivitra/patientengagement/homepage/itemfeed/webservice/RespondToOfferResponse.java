/*
 * Gson fills the raw Status and RequestType integers, and the getters turn them into enums on each
 * call, so an unexpected value never makes deserialisation fail.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to accepting or declining a fast pass offer, with the offer as it now stands.
 */
public class RespondToOfferResponse {

    public enum ResponseStatus {
        UNKNOWN(-1),
        SUCCESS(0),
        FAILURE(1);

        private final int _value;

        ResponseStatus(int value) {
            _value = value;
        }

        /**
         * A linear search over the three constants; any code other than -1, 0 or 1, such as 2,
         * maps to UNKNOWN.
         */
        public static ResponseStatus getEnumForValue(int value) {
            for (ResponseStatus status : ResponseStatus.values()) {
                if (status._value == value) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Starts at -1 so that a reply without Status reads as UNKNOWN; a default of 0 would map to
     * SUCCESS.
     */
    @SerializedName("Status")
    private int _status = -1;

    @SerializedName("RequestType")
    private int _requestType;

    @SerializedName("Message")
    private String _message;

    @SerializedName("FeedItem")
    private FastPassFeedItem _feedItem;

    public ResponseStatus getResponseStatus() {
        return ResponseStatus.getEnumForValue(_status);
    }

    public FastPassFeedItem.RequestType getRequestType() {
        return FastPassFeedItem.RequestType.getEnumForValue(_requestType);
    }

    public String getMessage() {
        return _message;
    }

    public FastPassFeedItem getFeedItem() {
        return _feedItem;
    }
}
