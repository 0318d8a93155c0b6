package com.brivitra.patientengagement.core.onboarding;

/**
 * Listener that listens to events from the Onboarding NavigationControl and notifies its listener when the event happens.
 */
public interface IOnboardingNavigationListener {
    void onNext();
    void onPlayVideo();
    void onAction();
    /**
     * Sent by the navigation control, which drops each event while no listener is bound.
     */
    void onBack();
}
