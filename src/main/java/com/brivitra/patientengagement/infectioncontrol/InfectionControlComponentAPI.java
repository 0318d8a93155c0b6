/*
 * Implements the infection control component's entry points: access checks, fragment factories and
 * the prelogin status widget. checkInfectionControlAccess is the base gate. Both fragment
 * factories return null unless it allows access, isInfectionControlEnabled applies it to each
 * linked patient along with an extra security point, and checkInfectionFormAccess adds proxy and
 * feature checks on top of it. The widget builders fetch a status view model scoped to the given
 * fragment or activity.
 */
package com.brivitra.patientengagement.infectioncontrol;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidOnboardingHostFragment;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusFragment;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.PreloginCovidStatusModel;
import com.brivitra.patientengagement.infectioncontrol.views.PreloginCovidStatusWidget;

import java.util.List;

/**
 * The implementation of the Infection Control component API
 */
public class InfectionControlComponentAPI implements IInfectionControlComponentAPI {

    /**
     * Returns whether Infection Control is available and why
     */
    @Override
    public ComponentAccessResult checkInfectionControlAccess(PatientContext patientContext) {
        // A missing patient or organization gives NOT_AUTHENTICATED. With COVID_STATUS_ALWAYS_ON,
        // access needs the COVIDSTATUS point. With COVID_STATUS only, access is granted unless the
        // patient has DENYINFECTIOUSDISEASESTATUS. With neither feature the result is
        // MISSING_SERVER_UPDATE. ALWAYS_ON is checked first, so it decides the result when both
        // features are on.
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();

        if (patient != null && organization != null) {
            if (organization.isFeatureAvailable(SupportedFeature.COVID_STATUS_ALWAYS_ON)) {
                if (!patient.hasSecurityPoint("COVIDSTATUS")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            } else if (organization.isFeatureAvailable(SupportedFeature.COVID_STATUS)) {
                if (patient.hasSecurityPoint("DENYINFECTIOUSDISEASESTATUS")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            } else {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }

            return ComponentAccessResult.ACCESS_ALLOWED;

        }

        return ComponentAccessResult.NOT_AUTHENTICATED;
    }

    /**
     * Returns an onboarding host fragment when access is allowed, otherwise null
     */
    @Override
    @Nullable
    public Fragment createInfectionControlFragment(@NonNull PatientContext patientContext) {
        // A null context returns null rather than throwing, despite the annotation.
        if (patientContext != null && checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED){
            return CovidOnboardingHostFragment.newInstance(patientContext);
        }
        return null;
    }

    /**
     * Determines whether at least one of the user's linked patients has access and the health wallet security point
     */
    @Override
    public boolean isInfectionControlEnabled(@NonNull UserContext userContext){
        List<IPEPatient> patients = userContext.getPatients();
        IPEOrganization organization = userContext.getOrganization();
        IPEUser user = userContext.getUser();
        // Returns false unless there is at least one patient and both the organization and the
        // user are set. The loop returns true at the first patient that passes the base check and
        // holds COVIDHEALTHWALLET, and it skips any patient whose created context is null.
        if (patients != null && patients.size() != 0 && organization != null && user != null) {
            for (IPEPatient patient : patients) {
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(organization, user, patient);
                if (patientContext != null) {
                    if (checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED && patientContext.getPatient() != null) {
                        if (patientContext.getPatient().hasSecurityPoint("COVIDHEALTHWALLET")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a fragment that displays the InfectionControl UI directly
     */
    @Nullable
    @Override
    public Fragment createInfectionFragment(@NonNull PatientContext patientContext, @Nullable String CSN) {
        if (patientContext != null) {
            ComponentAccessResult accessResult = checkInfectionControlAccess(patientContext);
            if (accessResult == ComponentAccessResult.ACCESS_ALLOWED) {
                return CovidStatusFragment.newInstance(patientContext, CSN);
            }
        }
        return null;
    }


    /**
     * Creates the prelogin covid status widget for a fragment
     */
    @NonNull
    @Override
    public View createInfectionView(@NonNull Context context, @NonNull Fragment fragment,
                                               @NonNull IAuthenticationComponentAPI.IPhonebookEntry doorLabel,
                                               @Nullable IPETheme theme, @Nullable LiveModel model ) {
        PreloginCovidStatusWidget covidStatusWidget = new PreloginCovidStatusWidget(context);
        // ViewModelProviders returns the same instance for a given fragment on each call, so
        // widgets made for one fragment share one view model. The cast is needed because get is
        // assigned to a ViewModel variable.
        ViewModel viewModel = ViewModelProviders.of(fragment).get(InfectionControlStatusViewModel.class);
        // The model is forwarded only when it is a PreloginCovidStatusModel; any other model, or
        // null, becomes null.
        covidStatusWidget.initialize(fragment, (InfectionControlStatusViewModel) viewModel, doorLabel, theme,
                model instanceof PreloginCovidStatusModel ? (PreloginCovidStatusModel)model : null);

        return covidStatusWidget;
    }

    @Override
    public ComponentAccessResult checkInfectionFormAccess(@NonNull final PatientContext context) {
        // A failed base check is returned unchanged, and proxies are then refused. Reaching the
        // organization lookup implies the base check passed, so the organization is non-null
        // there.
        final ComponentAccessResult componentAccessResult = checkInfectionControlAccess(context);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return componentAccessResult;
        } else if (context.isPatientProxy()) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else if (!context.getOrganization().isFeatureAvailable(SupportedFeature.PRELOGIN_COVID_STATUS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @NonNull
    @Override
    public View createInfectionActivityView(@NonNull Context context, @NonNull FragmentActivity activity,
                                       @NonNull IAuthenticationComponentAPI.IPhonebookEntry doorLabel,
                                       @Nullable IPETheme theme, @Nullable LiveModel model) {
        PreloginCovidStatusWidget covidStatusWidget = new PreloginCovidStatusWidget(context);
        // Same as createInfectionView, but the view model is scoped to the activity, so every
        // widget built for that activity shares it.
        ViewModel viewModel = ViewModelProviders.of(activity).get(InfectionControlStatusViewModel.class);
        covidStatusWidget.initialize(activity, (InfectionControlStatusViewModel) viewModel, doorLabel,
                theme, model instanceof PreloginCovidStatusModel ? (PreloginCovidStatusModel)model : null);
        return covidStatusWidget;
    }

}
