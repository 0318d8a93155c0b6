/*
 * Onboarding page for the COVID quick access step, with its title, description and image taken
 * from this module's resources and all other page behaviour inherited from OnboardingPageFragment.
 */
package com.brivitra.patientengagement.homepage.onboarding

import android.graphics.drawable.Drawable
import android.os.Bundle
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.homepage.R

class CovidQuickAccessOnboardingFragment : OnboardingPageFragment() {

    override fun getTitle(): String {
        return resources.getString(R.string.wp_home_onboarding_covid_quick_access_title)
    }

    override fun getDescription(): String {
        return resources.getString(R.string.wp_home_onboarding_covid_quick_access_description)
    }

    override fun getImageDrawable(): Drawable {
        return resources.getDrawable(R.drawable.onboarding_covid_quick_access)
    }

    companion object {

        @JvmStatic
        fun createArguments(context: UserContext, canGoBack: Boolean, hasNext: Boolean): Bundle {
            return OnboardingPageFragment.createArgs(context, canGoBack, hasNext)
        }

        /**
         * Attaches the bundle from createArguments, built from the user context and the back and
         * next flags, before the fragment is returned.
         */
        @JvmStatic
        fun createFragment(
                context: UserContext,
                canGoBack: Boolean,
                hasNext: Boolean
        ): CovidQuickAccessOnboardingFragment {
            return CovidQuickAccessOnboardingFragment().apply {
                arguments = createArguments(context, canGoBack, hasNext)
            }
        }
    }
}
