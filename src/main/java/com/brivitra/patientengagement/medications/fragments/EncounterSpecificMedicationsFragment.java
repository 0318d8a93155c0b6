/*
 * Shows the medications for one encounter as a list with a warning view and a bottom banner.
 * newInstance puts the encounter context in the arguments; onCreate reads it back; onCreateView
 * inflates the views and builds the adapter only when an organization is present. onViewCreated
 * shows the loading view and starts the request. The completion callback hides loading and calls
 * showMedications, which shows either the empty-list text or the filled list with the banner.
 * Errors go to a context host first and fall back to a toast.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.MedicationsWebServiceBuilder;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.service.EncounterMedications;
import com.brivitra.patientengagement.medications.viewadapters.EncounterSpecificMedicationsRecyclerViewAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * A fragment displaying encounter-specific medications information.
 */

public class EncounterSpecificMedicationsFragment extends Fragment {
    /**
     * Prefixed with the class name so the key cannot collide with other argument keys in the same
     * Bundle.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = EncounterSpecificMedicationsFragment.class.getName() + ".KEY_ENCOUNTER_CONTEXT";

    private RecyclerView recyclerView;
    private TextView emptyListTextView;
    private TextView bottomWarningTextView;
    private View loadingView;
    private EncounterSpecificMedicationsRecyclerViewAdapter medicationsAdapter;
    private EncounterContext encounterContext;
    private View warningView;

    /**
     * Returns the banner text for display at the bottom of the screen. The text is sourced from the organization's
     * custom strings if available and from static localized text otherwise.
     */
    private String getBannerText() {
        // Stays empty when there is no encounter context, so the banner is blank in that case.
        String text = "";
        if (encounterContext == null) {
            return text;
        }
        IPEOrganization org = encounterContext.getOrganization();
        // Proxy branch: the organization string gets the patient's nickname as PatientNickname,
        // and the localized fallback formats the same nickname when no organization exists or its
        // string is blank.
        if(encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
            if(org != null) {
                Map<String, String> stringParams = new HashMap<>();
                stringParams.put("PatientNickname", encounterContext.getPatient().getNickname());
                text = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT, stringParams);
            }
            if (StringUtils.isBlank(text)) {
                text = getString(R.string.wp_medications_encounterspecific_administer_warning_label_proxy, encounterContext.getPatient().getNickname());
            }
        } else {
            if (org != null) {
                text = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT);
            }
            // Self branch falls back the same way, without a nickname.
            if (StringUtils.isBlank(text)) {
                text = getString(R.string.wp_medications_encounterspecific_administer_warning_label);
            }
        }
        return text;
    }

    /**
     * Prefers a host parent fragment over a host context and returns null when neither implements
     * IComponentHost.
     */
    private IComponentHost getComponentHost() {
        IComponentHost componentHost = null;

        if (getParentFragment() instanceof IComponentHost) {
            componentHost = (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            componentHost = (IComponentHost) getContext();
        }

        return componentHost;
    }

    private EncounterContext getEncounterContextArgument() {
        EncounterContext encounterContext = null;
        // Returns null when there are no arguments or the key is absent.
        if(getArguments() != null) {
            if(getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
                encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            }
        }
        return encounterContext;
    }

    private void loadMedications(EncounterContext encounterContext,
                                 OnWebServiceCompleteListener<EncounterMedications> webServiceResultListener,
                                 OnWebServiceErrorListener errorListener) {
        // Without an encounter no request is made, and neither listener is called.
        if (encounterContext == null || encounterContext.getEncounter() == null) {
            return;
        }
        // The encounter's identifier and UCI are sent as the NowEncounterCSN and NowEncounterUCI
        // parameters; the result or failure arrives through the given listeners.
        MedicationsWebServiceBuilder.getWebService().
                getEncounterMedications(encounterContext).
                addParameter("NowEncounterCSN", encounterContext.getEncounter().getIdentifier()).
                addParameter("NowEncounterUCI", encounterContext.getEncounter().getUci()).
                setCompleteListener(webServiceResultListener).
                setErrorListener(errorListener).
                run();
    }

    private void showMedications(EncounterMedications medicationModels, EncounterContext encounterContext){
        // Callbacks can arrive after the fragment has detached; a null context skips all view
        // updates.
        if(encounterContext == null || getContext() == null){
            return;
        }

        // The top warning depends only on the response's own flag and is hidden for a null
        // response.
        if(medicationModels != null && medicationModels.shouldShowWarning()) {
            warningView.setVisibility(View.VISIBLE);
        } else {
            warningView.setVisibility(View.GONE);
        }

        // With medications, the list and banner are shown through showBottomWarning; a null or
        // empty response shows the empty-list text instead.
        if(medicationModels != null && medicationModels.hasMedications()) {
            emptyListTextView.setVisibility(View.GONE);
            showBottomWarning(medicationModels);
        } else {
            // Proxy users get the nickname-formatted empty text and other users get the plain one.
            if(encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label_proxy, encounterContext.getPatient().getNickname()));
            }
            else {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label));
            }
            emptyListTextView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The context travels as a Parcelable argument so it is restored together with the fragment's
     * arguments.
     */
    public static EncounterSpecificMedicationsFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificMedicationsFragment encounterSpecificMedicationsFragment = new EncounterSpecificMedicationsFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        encounterSpecificMedicationsFragment.setArguments(args);
        return encounterSpecificMedicationsFragment;
    }


    private void showGenericErrorAlert() {
        if(getContext() != null) {
            // A short toast is the fallback when no host handled the error.
            Toast toast = Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void showBottomWarning(EncounterMedications medicationModels) {
        // Does nothing when setupRecyclerView never ran (no organization) or the fragment is
        // detached, leaving the list hidden.
        if(medicationsAdapter != null && getContext() != null) {
            medicationsAdapter.loadMedications(getContext(), medicationModels);
            medicationsAdapter.notifyDataSetChanged();

            bottomWarningTextView.setText(getBannerText());
            bottomWarningTextView.setVisibility(View.VISIBLE);

            // Measures the banner at the parent's exact width with unbounded height, giving the
            // full wrapped text height before layout places it.
            bottomWarningTextView.measure(
                    View.MeasureSpec.makeMeasureSpec(((View) bottomWarningTextView.getParent()).getWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            // Pads the list bottom by the banner height plus 12 so the last row can scroll clear
            // of the banner; a 84-pixel banner gives 96 pixels of padding.
            recyclerView.setPadding(0, 0, 0, bottomWarningTextView.getMeasuredHeight() + 12);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecyclerView(IPETheme theme) {
        if(getContext() == null) {
            return;
        }

        // The adapter starts with an empty EncounterMedications, so the list has no rows until the
        // response is loaded.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        medicationsAdapter = new EncounterSpecificMedicationsRecyclerViewAdapter(getContext(), encounterContext, new EncounterMedications(), getComponentHost(), this);
        recyclerView.setAdapter(medicationsAdapter);

        if(theme != null) {
            recyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here, then shared by the view setup, the request and the callbacks.
        encounterContext = getEncounterContextArgument();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_med_encounterspecific_list_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.wp_recyclerview);
        // Hidden until showBottomWarning reveals it after medications arrive.
        recyclerView.setVisibility(View.GONE);
        emptyListTextView = rootView.findViewById(R.id.wp_emptylist_textview);
        loadingView = rootView.findViewById(R.id.wp_loadingview);
        bottomWarningTextView = rootView.findViewById(R.id.wp_bottom_warning_textview);
        warningView = rootView.findViewById(R.id.wp_warningview);

        // Theming and adapter creation need an organization; without one no adapter exists, so a
        // later response cannot fill the list.
        if(encounterContext != null && encounterContext.getOrganization() != null) {
            IPETheme theme = encounterContext.getOrganization().getTheme();
            setupRecyclerView(theme);
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            warningView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Stays visible until one of the two listeners runs.
        loadingView.setVisibility(View.VISIBLE);
        loadMedications(this.encounterContext, new OnWebServiceCompleteListener<EncounterMedications>() {
                @Override
                public void onWebServiceComplete(EncounterMedications medications) {
                    loadingView.setVisibility(View.GONE);
                    showMedications(medications, encounterContext);
                }
            },
            new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    loadingView.setVisibility(View.GONE);
                    // Only the context is checked as a host here, unlike getComponentHost, which
                    // checks the parent fragment first.
                    IComponentHost componentHost = (getContext() instanceof IComponentHost ?
                            (IComponentHost) getContext() :
                            null);
                    // A host returning false from handleServiceError means it did not handle the
                    // error, so the toast is shown.
                    if (componentHost == null || !componentHost.handleServiceError(error)) {
                        showGenericErrorAlert();
                    }
                }
            }
        );
    }
}
