/*
 * Hosts a two-page onboarding flow for a patient. newInstance stores the patient context in the
 * arguments. setupAdapterFragments builds a prelogin onboarding page and a confirmation page from
 * userContext, wires each page to the onboarding view as its page listener and to componentHost,
 * and hands the list to the view. A back press the base class does not handle ends onboarding with
 * false.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

public class CovidOnboardingHostFragment extends OnboardingHostFragment {

    /**
     * Create a new instance of this Fragment.
     *
     * @param context The Patient Context for which this Fragment is displayed.
     * @return The new instance of this Fragment.
     */
    public static CovidOnboardingHostFragment newInstance(PatientContext context) {
        CovidOnboardingHostFragment fragment = new CovidOnboardingHostFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("ONBOARDING.KEY_USER_CONTEXT", context);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void setupAdapterFragments(OnboardingView onboardingView) {
        ArrayList<Fragment> fragments = new ArrayList<>();

        // The page listener and component host must be set before the list reaches the view, so
        // page events reach the onboarding view.
        OnboardingPageFragment firstPage = CovidPreloginOnboardingFragment.newInstance((PatientContext) userContext, true, false);
        firstPage.setPageListener(onboardingView);
        firstPage.setComponentHost(componentHost);
        fragments.add(firstPage);

        CovidPreloginConfirmationFragment secondPage = CovidPreloginConfirmationFragment.newInstance((PatientContext) userContext, false, true);
        secondPage.setPageListener(onboardingView);
        secondPage.setComponentHost(componentHost);
        fragments.add(secondPage);

        onboardingView.setAdapterFragmentList(fragments);
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true in every case, so a back press never reaches the host. When the base class
        // did not consume it, onboarding is finished with false instead.
        boolean sysHandled = super.handleBackPressed();
        if (!sysHandled) {
            onboardingView.onFinished(false);
        }
        return true;
    }
}
