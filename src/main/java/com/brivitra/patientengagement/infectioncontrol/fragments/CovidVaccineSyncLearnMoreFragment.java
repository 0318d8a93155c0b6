/*
 * A screen that explains the result of a vaccine-record sync. It lists the organizations queried
 * and whether a registry was included, warns about unreconciled vaccinations and unsupported
 * organizations, and shows a success or retry message. newInstance packs the arguments.
 * onCreateView binds the views, attaches any pending close listener, then calls loadContent, which
 * reads the arguments into the flags, sets the texts, adds one row per organization and applies
 * the theme. resolveTheme provides the same theme fallback to applyTheme and
 * populateOrganizationRows.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.models.RegistryQueryAndSyncInfo;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineSyncEnabledOrganizationRow;

import java.util.List;

public class CovidVaccineSyncLearnMoreFragment extends Fragment {

    //Booleans to indicate specific information
    private boolean hasRegistry = false;
    /**
     * Taken from the sync info. With no sync info it keeps the default false.
     */
    private boolean hasUnsupportedOrgs;
    /**
     * Only ever set to true, by the scan over organizations in readArguments.
     */
    private boolean hasUnreconciled = false;

    //Strings
    private String brandName;

    //Patient Context
    private PatientContext patientContext;

    //List of queried orgs
    private List<QueryAndSyncOrganizationInfo> organizations;

    //Whether the update was successful, and whether the patient can enter details
    private boolean updateSuccessful;
    /**
     * Used together with updateSuccessful to choose which message updatedInfoText shows.
     */
    private boolean canEnterDetails;

    private View rootView;
    private LinearLayout mainView;
    private TextView titleText;
    private TextView updatedInfoText;
    private TextView updateSourcesText;
    private TextView unreconciledWarningText;
    private TextView unsupportedWarningText;
    private LinearLayout updateSourcesRows;
    private LinearLayout queryRegistryRow;
    private ImageView queryRegistryIcon;
    private TextView queryRegistryTitle;
    private ImageView closeButton;

    /**
     * Holds a listener that was set before the view existed; onCreateView attaches it once the
     * close button is found.
     */
    private View.OnClickListener closeListener;


    /**
     * Returns early when no theme can be resolved or the fragment has no context. The background
     * color goes on both the root view and the main view.
     */
    private void applyTheme(){
        IPETheme theme = resolveTheme();
        Context context = getContext();
        if (theme == null || context == null) {
            return;
        }
        int backgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
        int textColor = theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR);

        rootView.setBackgroundColor(backgroundColor);
        mainView.setBackgroundColor(backgroundColor);

        titleText.setTextColor(textColor);
    }

    /**
     * The status argument is expected to be present, since it is used without a null check.
     */
    private void readArguments(){
        Bundle args = getArguments();

        if(args != null){
            patientContext = args.getParcelable(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.KEY_PATIENT_CONTEXT");
            InfectionControlStatus status = (InfectionControlStatus) args.getSerializable(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.KEY_COVID_STATUS");
            RegistryQueryAndSyncInfo queryAndSyncInfo = status.getQueryAndSyncInfo();

            // Without sync info, organizations stays null, hasRegistry stays false and no rows are
            // added.
            if(queryAndSyncInfo != null) {
                organizations = queryAndSyncInfo.getLastQueriedOrganizations();
                hasRegistry = queryAndSyncInfo.getLastQueryIncludedRegistries();
                hasUnsupportedOrgs = queryAndSyncInfo.getLastQueryHadUnsupportedOrgs();
            }
            // The scan stops at the first organization with unreconciled vaccinations. For
            // organizations A (no), B (yes) and C (yes), the flag becomes true at B and C is not
            // checked.
            if(organizations != null && !organizations.isEmpty()){
                for(QueryAndSyncOrganizationInfo queryAndSyncOrganizationInfo : organizations){
                    if(queryAndSyncOrganizationInfo.getHasUnreconciledVaccinations()){
                        hasUnreconciled = true;
                        break;
                    }
                }
            }

            // This may be blank; setViewStrings then falls back to the organization's own brand
            // name.
            brandName = status.getOrganizationName();
            updateSuccessful = args.getBoolean(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.UPDATE_SUCCESSFUL");
            canEnterDetails = args.getBoolean(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.CAN_ENTER_DETAILS");

        }
    }


    /**
     * Each key here must match the one read in readArguments.
     */
    public static CovidVaccineSyncLearnMoreFragment newInstance(PatientContext patientContext, InfectionControlStatus covidStatus,final boolean updateSuccessful, final boolean canEnterDetails){
        CovidVaccineSyncLearnMoreFragment fragment = new CovidVaccineSyncLearnMoreFragment();
        Bundle args = new Bundle();
        args.putParcelable(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.KEY_PATIENT_CONTEXT", patientContext);
        args.putSerializable(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.KEY_COVID_STATUS", covidStatus);
        args.putBoolean(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.UPDATE_SUCCESSFUL", updateSuccessful);
        args.putBoolean(".infectioncontrol.CovidVaccineSyncLearnMoreFragment.CAN_ENTER_DETAILS", canEnterDetails);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null only when the patient context has no theme, there is no current theme, and no
     * component API is available.
     */
    private IPETheme resolveTheme() {
        //use the organization theme from the patient context, then the current theme, then the MyChartRef theme
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            return patientContext.getOrganization().getTheme();
        } else if (ContextProvider.getCurrentTheme() != null) {
            return ContextProvider.getCurrentTheme();
        }

        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefApi != null) {
            return myChartRefApi.getPETheme();
        }

        return null;
    }


    /**
     * The arguments are read first because every later step depends on the flags and lists they
     * fill in. The theme is applied last.
     */
    private void loadContent() {
        readArguments();
        setViewStrings();
        populateOrganizationRows();
        applyTheme();
    }


    /**
     * The registry row is shown only when the last query included registries. Each organization
     * gets one new row appended to the container; nothing is removed first, so each call adds
     * rows.
     */
    private void populateOrganizationRows(){
        queryRegistryRow.setVisibility(hasRegistry ? View.VISIBLE : View.GONE);
        Context ctx = getContext();
        if(organizations != null && ctx != null){
            IPETheme theme = resolveTheme();
            for(QueryAndSyncOrganizationInfo org : organizations){
                VaccineSyncEnabledOrganizationRow row = new VaccineSyncEnabledOrganizationRow(ctx);
                row.bind(org);
                updateSourcesRows.addView(row);
                row.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setViewStrings() {
        Context context = getContext();
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // With no context, no component API, no patient context or no organization, the method
        // returns before setting any text or visibility, so everything keeps its layout defaults.
        if (context == null || myChartRefApi == null || patientContext == null || patientContext.getOrganization() == null) {
            return;
        }

        // For example, when brandName is "" or blank, the organization's configured brand name is
        // used in its place.
        String organizationName = StringUtils.isBlank(brandName) ? patientContext.getOrganization().getMyChartBrandName() : brandName;
        String appName = myChartRefApi.getLoginMessage(context);
        titleText.setText(context.getString(R.string.wp_infection_control_vaccine_sync_learn_more_title, appName));
        updateSourcesText.setText(context.getString(R.string.wp_infection_control_update_sources_text, appName));


        if(hasRegistry){
            String registryName = patientContext.getOrganization().getCustomString(context,
                    IPEOrganization.OrganizationCustomString.COVID_STATE_REGISTRY_NAME);
            // A non-blank custom registry name is shown as it is; otherwise a generic title is
            // formatted with organizationName.
            queryRegistryTitle.setText(StringUtils.isBlank(registryName) ? context.getString(R.string.wp_infection_control_update_sources_query_registry, organizationName) : registryName);
            queryRegistryIcon.setImageResource(R.drawable.wp_icon_circle_check_outline);
        }else{
            queryRegistryTitle.setText("");
        }

        if(hasUnreconciled){
            unreconciledWarningText.setText(R.string.wp_infection_control_learn_more_warning_unreconciled_vaccines);
            unreconciledWarningText.setVisibility(View.VISIBLE);
        }else{
            unreconciledWarningText.setText("");
            unreconciledWarningText.setVisibility(View.GONE);
        }

        // Each warning is cleared and set to GONE when its flag is off, not just left with its old
        // text.
        if(hasUnsupportedOrgs){
            unsupportedWarningText.setText(R.string.wp_infection_control_learn_more_warning_unsupported_orgs);
            unsupportedWarningText.setVisibility(View.VISIBLE);
        }else{
            unsupportedWarningText.setText("");
            unsupportedWarningText.setVisibility(View.GONE);
        }
        if(updateSuccessful) {
            updatedInfoText.setText(context.getString(R.string.wp_infection_control_vaccine_sync_updated_information_text, organizationName));
        }else{
            // After a failed update, the message suggests entering details when canEnterDetails is
            // true and contacting the provider when it is false.
            updatedInfoText.setText(context.getString(canEnterDetails ? R.string.wp_infection_control_vaccine_sync_try_again_or_enter_details : R.string.wp_infection_control_vaccine_sync_try_again_or_contact_provider));
        }

        closeButton.setContentDescription(context.getString(R.string.wp_core_mychartweb_close));
    }

    /**
     * Applies the listener directly once the view exists; before that it is stored for
     * onCreateView. A listener applied directly is not stored, so a view created later reuses the
     * one stored earlier.
     */
    public void setCloseClickListener(View.OnClickListener closeListener){
        if(closeButton != null) {
            closeButton.setOnClickListener(closeListener);
        }else{
            this.closeListener = closeListener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vaccine_sync_learn_more_fragment, container, false);
        mainView = (LinearLayout) rootView.findViewById(R.id.covid_vaccine_sync_learn_more_main_view);
        titleText = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_learn_more_title);
        updatedInfoText = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_more_info_text);
        updateSourcesText = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_update_sources_text);
        unreconciledWarningText = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_unreconciled_warning_text);
        updateSourcesRows = (LinearLayout) rootView.findViewById(R.id.covid_vaccine_sync_update_sources_rows);
        queryRegistryRow = (LinearLayout) rootView.findViewById(R.id.covid_vaccine_sync_query_registry_row);
        queryRegistryIcon = (ImageView) rootView.findViewById(R.id.covid_vaccine_sync_query_registry_row_icon);
        queryRegistryTitle = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_query_registry_row_title);
        unsupportedWarningText = (TextView) rootView.findViewById(R.id.covid_vaccine_sync_unsupported_warning_text);
        closeButton = (ImageView) rootView.findViewById(R.id.covid_vaccine_sync_learn_more_close);
        // Attaches a listener that was set before the view existed.
        if(closeListener != null){
            closeButton.setOnClickListener(closeListener);
        }

        // Runs after all view lookups because every content step writes into these views.
        loadContent();


        return rootView;
    }

}
