package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A fragment that contains the a pre-determined array of onboarding cards for users to view Covid health card information
 * in an ordered, and controlled manner before exposure to the Covid Wallet.
 */
public class CovidWalletOnboardingFragment extends OnboardingHostFragment {

    /**
     * The set is handed through the arguments Bundle as a Serializable, so it must stay a HashSet
     * of serializable HealthCardType values.
     */
    private HashSet<InfectionControlUtilities.HealthCardType> selectedHealthCards;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    private InfectionControlStatus covidStatus;

    /**
     * All inputs go into the arguments Bundle so they survive the fragment being recreated;
     * onCreate reads them back under the same keys.
     */
    public static CovidWalletOnboardingFragment newInstance(PatientContext patientContext,
                                                            HashSet<InfectionControlUtilities.HealthCardType> selectedHealthCards,
                                                            PEOrganizationInfo vaccineOrgWrapper,
                                                            PEOrganizationInfo testResultOrgWrapper,
                                                            InfectionControlStatus status) {

        CovidWalletOnboardingFragment onboardingFragment = new CovidWalletOnboardingFragment();
        Bundle args = new Bundle();
        args.putParcelable("ONBOARDING.KEY_USER_CONTEXT", patientContext);
        // These keys carry the CovidWalletSelectionFragment prefix and must match the strings read
        // back in onCreate exactly.
        args.putSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS", selectedHealthCards);
        args.putParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG", vaccineOrgWrapper);
        args.putParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG", testResultOrgWrapper);
        args.putSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS", status);
        onboardingFragment.setArguments(args);
        return onboardingFragment;
    }

    /**
     * Pages show in list order: export info, wallet link, then card selection; only the last is
     * built with isLast set to true.
     */
    @Override
    protected void setupAdapterFragments(OnboardingView view) {
        ArrayList<Fragment> fragments = new ArrayList<>();

        // Page about exported health cards
        OnboardingPageFragment exportCardsPageFragment = WalletExportOnboardingFragment.newInstance((PatientContext) userContext, true, false);
        exportCardsPageFragment.setPageListener(view);
        // Only this page receives the component host.
        exportCardsPageFragment.setComponentHost(componentHost);
        fragments.add(exportCardsPageFragment);

        // Page with the health wallet link
        CovidWalletRequiredPageFragment covidWalletRequiredPageFragment =
                CovidWalletRequiredPageFragment.newInstance((PatientContext) userContext, true, false, covidStatus.getHealthWalletLink());
        covidWalletRequiredPageFragment.setPageListener(view);
        fragments.add(covidWalletRequiredPageFragment);

        // Last page, where the user selects the health cards for the wallet
        CovidWalletSelectionFragment covidWalletSelectionFragment = CovidWalletSelectionFragment.newInstance((PatientContext) userContext, true, true,
                                                                                                             selectedHealthCards, vaccineOrg, testResultOrg, covidStatus);
        // The selection page takes setListener rather than setPageListener like the earlier pages.
        covidWalletSelectionFragment.setListener(view);
        fragments.add(covidWalletSelectionFragment);

        view.setAdapterFragmentList(fragments);
    }

    /**
     * Deletes temporary files before completing onboarding
     * @param downloadLater flag passed on to the superclass
     */
    @Override
    public void onOnboardingComplete(boolean downloadLater) {
        // Temporary files are deleted before the superclass finishes onboarding.
        FileUtil.clearTemporaryFiles(getContext());
        super.onOnboardingComplete(downloadLater);
    }

    /**
     * Called to do initial creation of a fragment
     * @param savedInstanceState Bundle of frozen state data. Null if no prior state exists
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every field is read only when the vaccine org key is present; without it all four fields
        // stay null.
        if (getArguments() != null && getArguments().containsKey(".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG")) {
            this.vaccineOrg = getArguments().getParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG");
            this.testResultOrg = getArguments().getParcelable(".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG");
            this.covidStatus = (InfectionControlStatus)getArguments().getSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS");
            // Unchecked cast: the Bundle returns a plain Serializable, assumed to be the HashSet
            // stored by newInstance.
            this.selectedHealthCards = (HashSet<InfectionControlUtilities.HealthCardType>)
                    getArguments().getSerializable(".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS");
        }
    }

    /**
     * Handles a back press. If the superclass does not handle it, onboarding is finished.
     * @return always true, the back action is handled here
     */
    @Override
    public boolean handleBackPressed() {
        // When the superclass does not consume the back press, onboarding ends with downloadLater
        // false, so true is always returned.
        if (!super.handleBackPressed()) {
            onboardingView.onFinished(false);
        }
        return true;
    }
}
