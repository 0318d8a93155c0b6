/*
 * A bottom sheet that shows a CovidStatusDetails view for one infection-control status, colored by
 * the patient organization's theme, with a hide button that dismisses it. onCreate reads the
 * status, patient context and pre-login flag from the arguments. onCreateDialog builds and themes
 * the sheet, and a show listener forces it fully open.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.views.CovidStatusDetails;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CovidStatusBottomSheetFragment extends BottomSheetDialogFragment {

    private PatientContext patientContext;
    /**
     * Stays null unless the patient context carries an organization theme; later steps check it
     * before applying colors.
     */
    private IPETheme theme;
    private InfectionControlStatus covidStatus;
    private boolean isPreLogin;

    public static CovidStatusBottomSheetFragment newInstance(final InfectionControlStatus covidStatus, final PatientContext patientContext, final boolean isPreLogin) {
        CovidStatusBottomSheetFragment fragment = new CovidStatusBottomSheetFragment();
        Bundle args = new Bundle();
        args.putSerializable("COVID_STATUS", covidStatus);
        args.putParcelable("PATIENT_CONTEXT", patientContext);
        args.putBoolean("IS_PRELOGIN", isPreLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three values are read only when the patient-context key is present; otherwise they
        // stay null or false and the details view is bound with them as they are.
        if (getArguments() != null && getArguments().containsKey("PATIENT_CONTEXT")) {
            patientContext = getArguments().getParcelable("PATIENT_CONTEXT");
            covidStatus = (InfectionControlStatus) getArguments().getSerializable("COVID_STATUS");
            isPreLogin = getArguments().getBoolean("IS_PRELOGIN");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.covid_status_bottom_sheet_fragment, null);
        ViewGroup container = (ViewGroup) dialogView.findViewById(R.id.wp_covid_status_bottom_sheet_details);
        CoreButton hideButton = (CoreButton) dialogView.findViewById(R.id.wp_covid_status_bottom_sheet_hide_button);

        // The hide button only dismisses the dialog and has no other side effect.
        hideButton.setOnClickListener(button -> dismissSheet(dialog, button));

        CovidStatusDetails detailsView = new CovidStatusDetails(getContext());
        // The theme is taken only when the whole chain exists, so a missing organization or theme
        // leaves it null and the sheet keeps its default colors.
        if (this.patientContext != null && this.patientContext.getOrganization() != null && this.patientContext.getOrganization().getTheme() != null) {
            this.theme = this.patientContext.getOrganization().getTheme();
        }
        // The last three bind arguments are fixed here to null, false and null.
        detailsView.bind(covidStatus, patientContext, theme, isPreLogin, null, false, null);
        container.addView(detailsView);

        // BottomSheetDialog places the content inside its own design_bottom_sheet container, which
        // expandSheet looks up once the dialog is shown.
        dialog.setContentView(dialogView);

        if (this.theme != null) {
            int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            dialogView.setBackgroundColor(backgroundColor);
            hideButton.setThemeOverride(theme);
        }

        // Expansion waits until the dialog is shown so that the sheet container and its behavior
        // can be found.
        dialog.setOnShowListener(sheet -> onSheetShow(sheet));
        return dialog;
    }

    private void onSheetShow(DialogInterface sheet) {
        BottomSheetDialog d = (BottomSheetDialog) sheet;
        expandSheet(d);
    }

    private void expandSheet(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        // Expanding sets the full height. With skip-collapsed on, dragging the sheet down hides it
        // instead of stopping at peek height.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);
    }

    /**
     * A static helper for the click lambda; it only dismisses the sheet it is given.
     */
    private static void dismissSheet(final BottomSheetDialog sheet, View button) {
        sheet.dismiss();
    }
}
