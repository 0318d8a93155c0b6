/*
 * Gson reads and writes each status as its quoted digit, and getStatusCode yields the same digit
 * for outgoing requests.
 */
package com.brivitra.patientengagement.education.enums;

import com.google.gson.annotations.SerializedName;

/**
 * A patient's response to an education point. The codes follow the web content's numbering.
 */
public enum EducationStatusEnum {
    @SerializedName("0") Unread("0"),
    @SerializedName("1") Read("1"),
    @SerializedName("2") Done("2"),
    @SerializedName("3") Hidden("3"),
    @SerializedName("4") Question("4");

    /**
     * Matches the SerializedName value, so hand-built codes and Gson output agree.
     */
    private final String _code;

    EducationStatusEnum(String code) {
        _code = code;
    }

    /**
     * The code sent to the server and the web content; a null status is sent as Unread.
     */
    public static String getStatusCode(EducationStatusEnum status) {
        return status == null ? Unread._code : status._code;
    }
}
