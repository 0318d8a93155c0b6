/*
 * A pre-login onboarding page that introduces infection control. It supplies only a title, a
 * description and an image to OnboardingPageFragment, which builds the page view. The description
 * depends on whether the patient can view lab details, and the image depends on whether the
 * component API reports a phonebook. Each time the view is created, the onboarding is recorded as
 * acted on.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class CovidPreloginOnboardingFragment extends OnboardingPageFragment {

    public static CovidPreloginOnboardingFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
        CovidPreloginOnboardingFragment fragment = new CovidPreloginOnboardingFragment();
        // createArgs from the base class packs the same three values that the base class reads
        // back later.
        Bundle args = createArgs(patientContext, canGoBack, isLast);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected String getTitle(){
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_title);
    }

    @Override
    protected String getDescription() {
        // userContext comes from the base class and is cast on the assumption that it holds the
        // PatientContext passed to newInstance.
        PatientContext pc = (PatientContext) userContext;
        if(InfectionControlUtilities.canViewLabDetails(pc)){
            return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description);
        } else{
            return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description_no_test_results);
        }
    }

    @Override
    protected Drawable getImageDrawable() {
        Drawable bannerDrawable;
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Both a missing component API and an unavailable phonebook lead to the old-login image;
        // only an available phonebook picks the new one.
        if (myChartRefApi != null) {
            if (myChartRefApi.isPhonebookAvailable(getContext())) {
                bannerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.covid_prelogin_new_login, null);
            } else {
                bannerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.covid_prelogin_old_login, null);
            }
        } else {
            bannerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.covid_prelogin_old_login, null);
        }
        return bannerDrawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View created = super.onCreateView(inflater, container, savedInstanceState);

        // The page is marked only after the base class has built the view, and again every time
        // onCreateView runs, for example after the fragment's view is recreated.
        InfectionControlUtilities.markPreloginOnboardingActed((PatientContext) userContext);
        return created;
    }

}
