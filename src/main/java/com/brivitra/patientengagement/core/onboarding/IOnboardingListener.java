package com.brivitra.patientengagement.core.onboarding;

/**
 * A listener for notifying the listeners of events encountered in the {@link OnboardingView}.
 */
public interface IOnboardingListener {
    /**
     * Callback for when the onboarding flow is completed.
     *
     * @param success The boolean is the result of the completed flow that will dictate how the host activity is
     *                closed out.
     */
    void onOnboardingComplete(boolean success);
}
