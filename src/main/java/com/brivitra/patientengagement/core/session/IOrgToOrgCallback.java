/*
 * A single-method callback, so a lambda can implement it.
 */
package com.brivitra.patientengagement.core.session;

/**
 * Notified whether a jump to a remote organization was started.
 */
public interface IOrgToOrgCallback {
    void onJumpComplete(boolean success);
}
