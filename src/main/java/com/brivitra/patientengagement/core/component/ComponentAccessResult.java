/*
 * Lists the outcomes a component access check can report: one allowed value and four reasons
 * against.
 */
package com.brivitra.patientengagement.core.component;

/**
 * The result of checking whether a component may be accessed.
 */
public enum ComponentAccessResult {
    ACCESS_ALLOWED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    NOT_AUTHENTICATED,
    UNKNOWN_ERROR
}
