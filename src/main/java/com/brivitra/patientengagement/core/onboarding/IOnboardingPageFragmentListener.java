/*
 * Callbacks a page uses to advance, go back, or end onboarding.
 */
package com.brivitra.patientengagement.core.onboarding;

public interface IOnboardingPageFragmentListener {
    void next();
    void onBack();
    void onFinished(boolean success);
}
