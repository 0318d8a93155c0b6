/*
 * Supplies the title, description and picture for the home feed onboarding page as overrides of
 * OnboardingPageFragment. The description and the image switch together: a user context with proxy
 * subjects gets the mixed-feed string and image, otherwise the plain feed ones. newInstance stores
 * the user context and the back and skip flags as fragment arguments through createArgs.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class FeedOnboardingFragment extends OnboardingPageFragment {

    public static FeedOnboardingFragment newInstance(UserContext userContext, boolean shouldShowBack, boolean shouldShowSkip){
        FeedOnboardingFragment fragment = new FeedOnboardingFragment();
        // Data passed as arguments is kept when the framework recreates the fragment, which plain
        // fields set after construction would not be.
        fragment.setArguments(OnboardingPageFragment.createArgs(userContext, shouldShowBack, shouldShowSkip));
        return fragment;
    }

    @Override
    protected String getDescription() {
        return userContext.hasProxySubjects() ? getResources().getString(R.string.wp_home_onboarding_feed_mixed_description)
                : getResources().getString(R.string.wp_home_onboarding_feed_description);
    }

    @Override
    protected Drawable getImageDrawable() {
        return userContext.hasProxySubjects() ? getResources().getDrawable(R.drawable.onboarding_mixed_feed)
                : getResources().getDrawable(R.drawable.onboarding_feed);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_feed_title);
    }
}
