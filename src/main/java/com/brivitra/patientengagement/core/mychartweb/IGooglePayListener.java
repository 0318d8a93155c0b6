/*
 * Receives one yes-or-no answer about Google Pay readiness through a single callback.
 */
package com.brivitra.patientengagement.core.mychartweb;

/**
 * Notified whether Google Pay can be offered on this device.
 */
public interface IGooglePayListener {
    void onGooglePayReady(boolean isReady);
}
