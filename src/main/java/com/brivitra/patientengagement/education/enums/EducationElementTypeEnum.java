/*
 * Classifies an education element by the prefix of its key.
 */
package com.brivitra.patientengagement.education.enums;

import com.brivitra.patientengagement.education.models.EducationElement;

/**
 * The level of an element in the education tree. The server leads each element key with the
 * level's code, followed by "-" and the element's own key.
 */
public enum EducationElementTypeEnum {
    Title("TTL"),
    Chapter("CHP"),
    Topic("TPC"),
    Point("PNT"),
    Unknown("");

    private final String _code;

    EducationElementTypeEnum(String code) {
        _code = code;
    }

    /**
     * Takes the text before the first '-', or the whole key when there is no dash, trims it, and
     * compares it case-insensitively with each code other than Unknown's. Example: "chp-12" gives
     * Chapter, while "XYZ-1", a null element or a null key gives Unknown.
     */
    public static EducationElementTypeEnum fromElement(EducationElement element) {
        String key = element == null ? null : element.getElementKey();
        if (key == null) {
            return Unknown;
        }
        int separator = key.indexOf('-');
        String code = separator < 0 ? key : key.substring(0, separator);
        for (EducationElementTypeEnum type : values()) {
            if (type != Unknown && type._code.equalsIgnoreCase(code.trim())) {
                return type;
            }
        }
        return Unknown;
    }
}
