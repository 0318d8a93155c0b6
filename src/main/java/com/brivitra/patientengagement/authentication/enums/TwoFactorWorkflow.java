/*
 * Names the two-factor workflows and tells which of them run after login.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * The two-factor workflows the authentication screens can run.
 */
public enum TwoFactorWorkflow {
    UNKNOWN,
    LOGIN,
    LOGIN_WITHOUT_DELIVERY_SELECTION,
    ENROLLMENT,
    OPT_IN,
    OPT_OUT;

    /**
     * Opting in and out happen from inside the app, after the user has logged in.
     */
    public boolean isPostLoginWorkflow() {
        // Every other constant, UNKNOWN and null-free defaults included, returns false.
        return this == OPT_IN || this == OPT_OUT;
    }
}
