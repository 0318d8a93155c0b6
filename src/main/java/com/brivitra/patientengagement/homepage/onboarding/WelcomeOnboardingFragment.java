/*
 * Builds the welcome page of onboarding, whose title greets the current user by nickname. Unlike
 * the feed, menu and proxy pages, it builds its arguments with createArgsWithVideo, which takes a
 * preferences key along with the user context and the back and skip flags.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class WelcomeOnboardingFragment extends OnboardingPageFragment {

    public static WelcomeOnboardingFragment newInstance(UserContext userContext, boolean shouldShowBack, boolean shouldShowSkip){
        WelcomeOnboardingFragment fragment = new WelcomeOnboardingFragment();
        fragment.setArguments(OnboardingPageFragment.createArgsWithVideo(userContext, shouldShowBack, shouldShowSkip, VIDEO_PREFS_KEY));
        return fragment;
    }

    /**
     * This is a compile-time constant, so using it in newInstance above its declaration is valid.
     */
    private static final String VIDEO_PREFS_KEY = "OnboardingVideoWelcomeMobile";

    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_welcome_description);
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.onboarding_welcome);
    }

    @Override
    protected String getTitle() {
        IPEPerson currentUser = userContext.getUser();
        // Without a user the nickname becomes empty, so the title string is still formatted, just
        // with no name in it.
        String userName = currentUser != null ? currentUser.getNickname() : "";
        return getResources().getString(R.string.wp_home_onboarding_welcome_title, userName);
    }
}
