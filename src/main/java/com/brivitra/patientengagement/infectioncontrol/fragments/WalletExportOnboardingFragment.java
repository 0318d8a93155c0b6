/*
 * A pre-login onboarding page about exporting records to a wallet. It supplies a fixed title,
 * description and image from resources, and the base OnboardingPageFragment builds the layout and
 * handles navigation. createArgs packs the patient context and the back and last-page flags for
 * the base class to read.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;

public class WalletExportOnboardingFragment extends OnboardingPageFragment {

	public static WalletExportOnboardingFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
		WalletExportOnboardingFragment fragment = new WalletExportOnboardingFragment();
		Bundle args = createArgs(patientContext, canGoBack, isLast);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getTitle(){
		return getString(R.string.wp_infection_control_wallet_export_title);
	}

	@Override
	protected String getDescription() {
		return getString(R.string.wp_infection_control_wallet_export_description);
	}

	@Override
	protected Drawable getImageDrawable() {
		return getResources().getDrawable(R.drawable.health_wallet);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Adds nothing to the base view creation; the page content comes only from the three
		// overrides above.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
