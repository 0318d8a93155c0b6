/*
 * Supplies the fixed title, description and image for the onboarding page about proxy access, as
 * overrides of OnboardingPageFragment. newInstance stores the user context and the back and skip
 * flags as fragment arguments through createArgs.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class ProxyOnboardingFragment extends OnboardingPageFragment {

    public static ProxyOnboardingFragment newInstance(UserContext userContext, boolean shouldShowBack, boolean shouldShowSkip){
        ProxyOnboardingFragment fragment = new ProxyOnboardingFragment();
        // Arguments survive fragment recreation, which plain fields set after construction would
        // not.
        fragment.setArguments(OnboardingPageFragment.createArgs(userContext, shouldShowBack, shouldShowSkip));
        return fragment;
    }

    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_proxies_description);
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.onboarding_proxy_selector);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_proxies_title);
    }
}
