/*
 * Bottom sheet that hosts CovidVaccineSyncLearnMoreFragment as a child. newInstance stores patient
 * context, status and two flags in the arguments, and onCreate copies them into fields.
 * onViewCreated then reuses a restored child or creates one from those fields. A close listener
 * may be set before the child exists, so it is kept pending and applied in onViewCreated. When
 * shown, the sheet opens fully expanded.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class LearnMoreBottomSheetFragment extends BottomSheetDialogFragment {
    private CovidVaccineSyncLearnMoreFragment learnMoreFragment;
    private View.OnClickListener pendingClickListener;
    private InfectionControlStatus covidStatus;
    private PatientContext patientContext;
    private boolean updateSuccessful;
    private boolean canEnterDetails;

    public static LearnMoreBottomSheetFragment newInstance(PatientContext patientContext, InfectionControlStatus status, boolean updateSuccessful, boolean canEnterDetails) {
        LearnMoreBottomSheetFragment learnMoreBottomSheetFragment = new LearnMoreBottomSheetFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("PATIENT_CONTEXT", patientContext);
        bundle.putSerializable("COVID_STATUS", status);
        bundle.putBoolean("UPDATE_SUCCESSFUL", updateSuccessful);
        bundle.putBoolean("CAN_ENTER_DETAILS", canEnterDetails);
        learnMoreBottomSheetFragment.setArguments(bundle);
        return learnMoreBottomSheetFragment;
    }

    /**
     * Casting assumes the dialog is the BottomSheetDialog this class creates. Expanding the
     * Material design_bottom_sheet container shows the whole content instead of the collapsed peek
     * height.
     */
    private void onShowDialog(DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        // expand the bottom sheet when the dialog is shown
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable("PATIENT_CONTEXT");
            covidStatus = (InfectionControlStatus) args.getSerializable("COVID_STATUS");
            updateSuccessful = args.getBoolean("UPDATE_SUCCESSFUL");
            canEnterDetails = args.getBoolean("CAN_ENTER_DETAILS");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.vaccine_sync_learn_more_bottom_sheet_fragment, container, false);
        // getDialog returns null when this is used as an embedded fragment, so the expand hook is
        // attached only when a dialog exists.
        if (getDialog() != null) {
            getDialog().setOnShowListener(this::onShowDialog);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // After recreation the child fragment manager has already restored the child, so it is
        // reused to avoid adding a second copy.
        learnMoreFragment = (CovidVaccineSyncLearnMoreFragment) childFragmentManager.findFragmentById(R.id.covid_vaccine_sync_learn_more_content);
        boolean restored = learnMoreFragment != null;
        if (!restored) {
            learnMoreFragment = CovidVaccineSyncLearnMoreFragment.newInstance(patientContext, covidStatus, updateSuccessful, canEnterDetails);
        }
        // Listeners are not part of the arguments, so a pending listener is applied to both new
        // and restored children.
        if (pendingClickListener != null){
            learnMoreFragment.setCloseClickListener(pendingClickListener);
        }

        // Only a newly created child needs the add transaction; a restored one is already
        // attached.
        if (!restored) {
            childFragmentManager
                    .beginTransaction()
                    .add(R.id.covid_vaccine_sync_learn_more_content, learnMoreFragment)
                    .commit();
        }
    }

    /**
     * Applied directly when the child exists; otherwise stored until onViewCreated creates or
     * finds it.
     */
    public void setLearnMoreClickListener(View.OnClickListener listener){
        if (learnMoreFragment != null){
            learnMoreFragment.setCloseClickListener(listener);
        } else {
            pendingClickListener = listener;
        }
    }
}
