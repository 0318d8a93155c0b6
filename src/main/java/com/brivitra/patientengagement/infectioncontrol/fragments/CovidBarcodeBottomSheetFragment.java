package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * BottomSheetFragment to show the patient's Covid barcode
 */
public class CovidBarcodeBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * All three fields stay null unless arguments include PATIENT_CONTEXT; the barcode fragment is
     * still built with whatever values they hold.
     */
    private PatientContext patientContext;
    private InfectionControlStatus covidStatus;
    private IPETheme theme;

    /**
     * Dismisses the bottom sheet when the hide button is clicked
     * @param view The view that was clicked
     */
    private void onHideClicked(View view) {
        dismiss();
    }

    /**
     * Called when the dialog is shown. Sets the initial expanded state of the
     * bottom sheet
     * @param dialogInterface the bottom sheet dialog
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        // The cast is valid only because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
        expandBottomSheet(dialog);
    }

    /**
     * Creates a new bottom sheet fragment
     * @param status The Covid Status object
     * @param context The current PatientContext
     * @return A new bottom sheet fragment with its PatientContext set
     */
    public static CovidBarcodeBottomSheetFragment newInstance(InfectionControlStatus status, PatientContext context) {
        CovidBarcodeBottomSheetFragment fragment = new CovidBarcodeBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("COVID_STATUS", status);
        args.putParcelable("PATIENT_CONTEXT", context);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Expands the bottom sheet
     * @param dialog the bottom sheet dialog
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        // design_bottom_sheet is the Material container that wraps the sheet content; the behavior
        // is attached to it.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Called to do initial creation of a fragment
     * @param savedInstanceState Bundle of frozen state data. Null if no prior state exists
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Status is read only when the context key exists, so a status without a context is
        // ignored.
        if (getArguments() != null && getArguments().containsKey("PATIENT_CONTEXT")) {
            this.patientContext = getArguments().getParcelable("PATIENT_CONTEXT");
            this.covidStatus = (InfectionControlStatus)getArguments().getSerializable("COVID_STATUS");
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater LayoutInflater object that can be used to inflate any views in the fragment
     * @param container The parent view that the fragment's UI should be attached to
     * @param savedInstanceState Bundle if non-null, this fragment is being re-constructed from a previous saved state
     * @return The view for the fragment's UI
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LayoutInflater rootInflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the dialog attaches the view itself.
        View rootView = rootInflater.inflate(R.layout.covid_barcode_bottom_sheet_fragment, null);
        CoreButton hideButton = rootView.findViewById(R.id.wp_covid_barcode_bottom_sheet_hide_button);
        hideButton.setOnClickListener((view) -> this.onHideClicked(view));

        // Every step of the chain is null-checked; otherwise theme stays unset and default styling
        // is used.
        if (patientContext != null &&
            patientContext.getOrganization() != null &&
            patientContext.getOrganization().getTheme() != null) {

            theme = patientContext.getOrganization().getTheme();
        }

        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            hideButton.setThemeOverride(theme);
        }

        // The sheet is expanded on show because its container only exists once the dialog is
        // displayed.
        getDialog().setOnShowListener((dInterface) -> this.onDialogShow(dInterface));

        return rootView;
    }

    /**
     * Called immediately after onCreateView has returned and after the view hierarchy has been restored.
     * Add the barcode fragment
     * @param view The View returned by the onCreateView() method
     * @param savedInstanceState Bundle if non-null, this fragment is being re-constructed from a previous saved state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager ties the barcode fragment to this sheet's lifecycle.
        FragmentManager fragmentManager = getChildFragmentManager();

        BarcodeDisplayFragment barcodeDisplayFragment =
                BarcodeDisplayFragment.newInstance(patientContext, covidStatus);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replaces whatever is in the content container, so recreating the view never stacks a
        // second barcode fragment.
        ft.replace(R.id.wp_covid_barcode_bottom_sheet_content, barcodeDisplayFragment);
        ft.commit();
    }
}
