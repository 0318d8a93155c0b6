package com.brivitra.patientengagement.core.onboarding;

/**
 * Listener that listens to events from the Onboarding Header and notifies Onboarding Header listeners when the event happens.
 */
public interface IOnboardingHeaderListener {
    /**
     * Called when the Skip button is tapped; the header forwards the tap only while a listener is
     * bound.
     */
    void onSkip();
}
