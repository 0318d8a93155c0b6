/*
 * Shows one organization's medication list as a page, built from a CommunityMedication that
 * newInstance places in the arguments bundle. The lifecycle order matters. onAttach reads the
 * feature flags and creates the empty medications list. onCreateView unpacks the arguments and may
 * switch refill off for external organizations. onViewCreated then builds the adapter and refill
 * button before updateContent copies the medications in and picks an outcome: a failure or empty
 * message, or the list with an optional refill button, plus the admitted banner. Row taps and the
 * context menu index into that same shared list, and they pass it to the detail and refill screens
 * through ServiceLocator.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for showing medication lists.
 */
public class MedicationListFragment extends MyChartFragment implements AdapterView.OnItemClickListener {
    /**
     * Inflated layout that every view lookup in this class goes through; onCreateView must set it
     * before setUpMedicationList and updateContent run.
     */
    private View rootView;
    private CommunityMedication communityMedication;
    /**
     * The same list instance is handed to the adapter in setUpMedicationList and is refilled in
     * place by populateMedications, so it has to be cleared and refilled rather than replaced for
     * the adapter to see the new rows.
     */
    private List<Medication> medications;

    private MedicationAdapter adapter;
    /**
     * Looked up in setUpMedicationList; populateMedications, showEmptyMessage and
     * updateAdmittedBanner all change its visibility, so setup must happen before them.
     */
    private BottomButton refillButton;
    private Context context;
    /**
     * Read in onAttach; when set, external organizations lose refill, and with more than one tab
     * the empty message names the organization.
     */
    private boolean h2gEnabled;
    /**
     * True only when the server allows refills and the user holds the MEDSREFILL access key;
     * onCreateView clears it for external organizations when h2gEnabled is set.
     */
    private boolean refillEnabled;
    /**
     * Set by populateMedications when at least one medication can be refilled; the refill button
     * click reads it to choose between opening the refill screen and showing an alert.
     */
    private boolean hasRefillableMedication;
    /**
     * Replaced by the "FAILED_ORGS" argument in onCreateView; entries are matched by organization
     * ID in hasFailedOrganization.
     */
    private List<OrganizationInfo> failedOrganizations = new ArrayList<>();
    /**
     * Count of pages in the pager, defaulting to 1 when the argument is missing; above 1 (with
     * h2gEnabled) it selects the community wording of the empty message.
     */
    private int communityTabSize;
    /**
     * Taken from communityMedication and treated the same as the patient being admitted: it
     * triggers the banner and hides the refill button.
     */
    private boolean admittedForMedRefill;

    /**
     * Adjusts the bottom padding of the medications list view to account for
     * the presence of the admitted warning banner, if applicable. This is done
     * on global layout because it relies on getting the measured size
     * of the banner view.
     * @param rootView The fragment's rootView
     */
    private void adjustListPaddingForBanner(final View rootView) {
        // Runs after the first layout pass, when rootView.getWidth() is known, so the banner can
        // be measured at the real width.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first thing so the padding is set for just this one layout pass
                        // and not again on every later pass.
                        rootView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                        ListView medicationListView = (ListView) rootView
                                .findViewById(R.id.Medications_MedicationHeadersList);
                        TextView bannerView = (TextView) rootView
                                .findViewById(R.id.Medications_AdmittedBanner);
                        if (bannerView != null && medicationListView != null) {
                            // By this time updateAdmittedBanner has already set the text, because
                            // onViewCreated runs before layout. Measuring at the root's exact
                            // width with unbounded height gives the height of the wrapped text.
                            bannerView.measure(View.MeasureSpec.makeMeasureSpec(
                                    rootView.getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0,
                                            View.MeasureSpec.UNSPECIFIED));
                            if(MedicationListFragment.this.getContext() != null
                                    && MedicationListFragment.this.getContext().getResources() != null) {
                                final int defaultListPadding = MedicationListFragment.this
                                        .getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
                                // Bottom padding is the default double padding plus the banner
                                // height. For example, a 32px default and a 120px banner give
                                // 152px, letting the last rows scroll clear of the banner.
                                medicationListView.setPadding(
                                        medicationListView.getPaddingLeft(),
                                        medicationListView.getPaddingTop(),
                                        medicationListView.getPaddingRight(),
                                        defaultListPadding + bannerView.getMeasuredHeight());
                            }
                        }
                    }
                });
    }

    /**
     * Populates medications for the user and displays the admitted banner
     */
    private void updateContent() {
        // populateMedications may show the refill button and updateAdmittedBanner may then hide
        // it, so with this order the admitted state wins.
        populateMedications();
        updateAdmittedBanner();
    }

    /**
     * Display "Admitted" banner for the warning about taking medications
     * while admitted to the hospital
     */
    @SuppressWarnings("deprecation")
    private void updateAdmittedBanner() {
        PatientAccess currentPatient = ServiceLocator.getCurrentPatientAccess();
        // A missing current patient counts as not admitted.
        boolean isAdmitted = null != currentPatient && currentPatient.isAdmitted();
        TextView banner = (TextView) rootView.findViewById(R.id.Medications_AdmittedBanner);

        // The banner appears only when there are medications; with an empty list,
        // populateMedications has already shown the empty message instead.
        if ((isAdmitted || admittedForMedRefill) && !medications.isEmpty()) {
            String admittedWarningText;
            // Show Med Refill warning, and disable button
            if (refillEnabled) {
                // With refill on, the refill-blocked text is appended on its own line and the
                // refill button is hidden, overriding what populateMedications set.
                admittedWarningText = getAdmittedWarningText() + "\n" +
                        CustomStrings.getText(context, CustomStrings.StringType.RX_REFILL_ERROR_ADMITTED);
                refillButton.setVisibility(View.GONE);
            }
            else {
                admittedWarningText = getAdmittedWarningText();
            }
            banner.setText(admittedWarningText);
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the proxy wording with the patient's nickname when acting as a proxy with a known
     * patient, otherwise the generic warning; returns an empty string if the fragment has no
     * context.
     */
    private String getAdmittedWarningText() {
        String admittedWarningText = "";
        if (getContext() != null) {
            if (ServiceLocator.isProxyContext() && ServiceLocator.getCurrentPatientAccess() != null) {
                admittedWarningText = getString(R.string.wp_medications_admitted_dont_take_meds_warning_proxy,
                        ServiceLocator.getCurrentPatientAccess().getNickname());
            } else {
                admittedWarningText = getString(R.string.wp_medications_admitted_dont_take_meds_warning);
            }
        }

        return admittedWarningText;
    }

    /**
     * Returns if the given organization failed or not
     * @param organizationInfo The organization to check
     * @return True if the community connection has failed, false otherwise.
     */
    private boolean hasFailedOrganization(OrganizationInfo organizationInfo) {
        // Linear scan comparing organization IDs; an empty failed list gives false.
        for (OrganizationInfo org : failedOrganizations) {
            if (organizationInfo.getOrganizationId().equals(org.getOrganizationId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Instantiate a new instance of the Medications Fragment.
     * Extras are stored in the arguments bundle in place of in the intent.
     * @param cm The medications to show.
     * @param communityTabSize The number of community tabs.
     * @param failedOrganizations The organizations whose connection failed.
     * @return A new instance of the Medications Fragment.
     */
    public static MedicationListFragment newInstance(CommunityMedication cm, int communityTabSize, List<OrganizationInfo> failedOrganizations) {
        // The bundle keys written here must match the ones onCreateView reads back; the arguments
        // bundle is kept when Android recreates the fragment.
        MedicationListFragment fragment = new MedicationListFragment();
        Bundle b = new Bundle();
        b.putParcelable("MED_LIST", cm);
        b.putInt("MED_COMMUNITY_TAB_SIZE", communityTabSize);
        // Copied into an ArrayList because putParcelableArrayList needs that type; a null list
        // throws here.
        b.putParcelableArrayList("FAILED_ORGS", new ArrayList<>(failedOrganizations));
        fragment.setArguments(b);
        return fragment;
    }

    ///////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////

    /**
     * Shows the empty message for the listview
     * @param message The message to display.
     */
    @SuppressWarnings("deprecation")
    private void showEmptyMessage(String message) {
        // Replaces the list with the message and hides the refill button, so a failed or empty
        // page offers no refill.
        TextView emptyMessage = rootView.findViewById(R.id.Medications_EmptyView);
        emptyMessage.setText(message);
        emptyMessage.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.Medications_MedicationHeadersList).setVisibility(View.GONE);
        refillButton.setVisibility(View.GONE);
    }

    /**
     * Sets up the list of medications for the user.  Including the options that allow
     * a user to perform a refill on them.
     */
    private void setUpMedicationList() {
        // The adapter shares the still-empty medications list; populateMedications fills it later
        // and calls notifyDataSetChanged.
        adapter = new MedicationAdapter(context, medications, refillEnabled, admittedForMedRefill);
        refillButton = rootView.findViewById(R.id.Medications_Refill);
        // Plural label by default; populateMedications may swap in the singular label.
        refillButton.setText(CustomStrings.getText(getActivity(),
                CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION));

        ListView listView = rootView.findViewById(R.id.Medications_MedicationHeadersList);

        if (listView != null) {
            // With an empty view set, the list shows or hides that view by itself based on the
            // adapter's count.
            listView.setEmptyView(rootView.findViewById(R.id.Medications_EmptyView));
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            // Passes 300dp converted to pixels for this device's density.
            refillButton.attachToListView(listView, (int) DensityUtil.dpToPx(context, 300));
            refillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasRefillableMedication) {
                        // A null medication opens the refill screen with nothing preselected.
                        openRefillRequest(null);
                    } else {
                        displayOkAlertForFragment(R.string.wp_medicationrefill_listEmpty, 0, false);
                    }
                }
            });

            // Nested scrolling calls exist only from API 21, so older devices skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
                listView.startNestedScroll(View.SCROLL_AXIS_NONE);
            }

            // Long-pressing a row builds its menu in onCreateContextMenu and routes the choice to
            // onContextItemSelected.
            registerForContextMenu(listView);
        }
    }

    /**
     * Opens the medication body activity for a user selected medication.
     * @param medication The medication that the user wants to view.
     */
    private void openMedicationDetails(Medication medication) {
        // The detail screen reads the whole list from ServiceLocator, so the list is stored before
        // the activity starts.
        ServiceLocator.setMedicationList(medications);
        Intent intent = new Intent(getActivity(), MedicationBodyActivity.class);
        intent.putExtra("Medication", medication);
        intent.putExtra("Organization", communityMedication.getOrganizationInfo());
        // Passes the organization's admitted-for-refill flag along with the medication and its
        // organization.
        intent.putExtra(".medications.MedicationBodyActivity#isAdmittedForMedRefill", communityMedication.getAdmittedForMedRefill());
        startActivity(intent);
    }

    /**
     * Opens the request refill activity when a user selects a medication, or
     * top level refill button.
     * @param medication The selected medication for the refill request.
     */
    private void openRefillRequest(Medication medication) {
        // Stored before starting, as in openMedicationDetails, so the refill screen has the full
        // list.
        ServiceLocator.setMedicationList(medications);
        Intent intent = new Intent(getActivity(), MedRefillListActivity.class);
        if(medication != null)
            intent.putExtra("SelectMedication", medication);
        startActivity(intent);
    }

    /**
     * Populates the current Medications list with medications from the user session.
     */
    @SuppressWarnings("deprecation")
    private void populateMedications() {
        // Clearing and adding keeps the instance the adapter holds.
        medications.clear();
        medications.addAll(communityMedication.getMedications());

        // The filter warning is independent of the outcome below and can show above a list, an
        // empty message or a failure message.
        if(communityMedication.getPossiblyFiltered()) {
            TextView text = rootView.findViewById(R.id.Medications_FilterWarning);
            text.setVisibility(View.VISIBLE);
            IPETheme theme = ContextProvider.getCurrentTheme();
            if(theme != null) {
                text.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
            }
        }

        // A failed connection takes priority, so that organization shows the failure text even if
        // it has medications.
        if (hasFailedOrganization(communityMedication.getOrganizationInfo())) {
            showEmptyMessage(getString(R.string.wp_medicationbody_community_connection_failed_message));
        } else if(medications.isEmpty()) {
            Boolean isProxy = ServiceLocator.isProxyContext();
            String emptyMessage;
            // Four wordings. For example, with h2gEnabled, 3 tabs and no proxy, the message uses
            // the organization name in the "you" form; with 1 tab and a proxy, it uses the local
            // user's nickname.
            if(h2gEnabled && communityTabSize > 1) {
                if(isProxy) {
                    emptyMessage = String.format(getString(R.string.wp_medications_community_empty_proxy), ServiceLocator.getLocalUserNickname(), communityMedication.getOrganizationInfo().getOrganizationName());
                } else {
                    emptyMessage = String.format(getString(R.string.wp_medications_community_empty_you), communityMedication.getOrganizationInfo().getOrganizationName());
                }
            }else {
                if(isProxy) {
                    emptyMessage = String.format(getString(R.string.wp_medications_empty_proxy), ServiceLocator.getLocalUserNickname());
                } else {
                    emptyMessage = getString(R.string.wp_medications_empty_you);
                }
            }
            showEmptyMessage(emptyMessage);
        } else {
            // Rows appear only after this notification, since the adapter was built over the list
            // while it was still empty.
            adapter.notifyDataSetChanged();
            if(refillEnabled){
                // Counts refillable rows so the button label can be chosen below.
                int totalRefills = 0;
                for (Medication med : medications) {
                    if (med.isCanRefill()) {
                        totalRefills++;
                        hasRefillableMedication = true;
                    }
                }
                //The refill button is only shown if there are refillable medications
                if(hasRefillableMedication && medications.size() >= 1) {
                    // With 5 medications and 1 refillable, the singular label is used; with 5 and
                    // 2 refillable, the plural label from setUpMedicationList stays.
                    if (medications.size() == 1 || totalRefills == 1) {
                        refillButton.setText(CustomStrings.getText(getActivity(), CustomStrings.StringType.RX_REFILL_BUTTON_DESCRIPTION_SINGLE));
                    }
                    refillButton.setVisibility(View.VISIBLE);
                }
            } else{
                refillButton.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////
    ///////////////////////////////////////////////
    // Activity lifecycle methods
    ///////////////////////////////////////////////
    ///////////////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        // Runs before onCreateView, so the flags and the empty list exist by the time the view is
        // set up.
        super.onAttach(context);
        this.context = context;
        h2gEnabled = ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
        // Both the server-level refill setting and the user's access key are required.
        refillEnabled = ServiceLocator.isAllowRxRefill() && ServiceLocator.hasAccessKey("MEDSREFILL");
        medications = new ArrayList<>();
    }

    ///////////////////////////////////////////////
    ///////////////////////////////////////////////
    // Context menu methods
    ///////////////////////////////////////////////
    ///////////////////////////////////////////////
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Only the visible fragment handles the context menu selection
        if(getUserVisibleHint()) {
            // The row position indexes medications directly because the adapter is backed by that
            // same list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Medication med = medications.get(info.position);
            int itemId = item.getItemId();
            if (itemId == R.id.ShowDetails) {
                openMedicationDetails(med);
                return true;
            }
            if (itemId == R.id.RequestRefill) {
                openRefillRequest(med);
                return true;
            }
            return super.onContextItemSelected(item);
        }
        // Returning false leaves the menu choice for another fragment in the pager to handle.
        return false;
    }

    /**
     * Inflates the shared menu, relabels the refill item with the custom string, and removes it
     * for rows that can't be refilled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // No activity means no menu inflater, so no menu items are added.
        if (getActivity() == null) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.wp_medications, menu);

        MenuItem refillItem = menu.findItem(R.id.RequestRefill);
        if(refillItem != null) {
            refillItem.setTitle(CustomStrings.getText(getActivity(), CustomStrings.StringType.RX_REFILL_BUTTON_TEXT_ENABLED));
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Medication med = medications.get(info.position);

        //If the user does not have the refill feature enabled, or the medication is not refillable - hide the option in the menu
        if (!refillEnabled || !med.isCanRefill()) {
            menu.removeItem(R.id.RequestRefill);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; without arguments the bare layout is
        // returned and nothing is unpacked.
        rootView = inflater.inflate(R.layout.wp_med_medications, container, false);
        Bundle bundle = getArguments();
        if (bundle == null) {
            return rootView;
        }

        communityMedication = bundle.getParcelable("MED_LIST");
        communityTabSize = bundle.getInt("MED_COMMUNITY_TAB_SIZE", 1);
        failedOrganizations = bundle.getParcelableArrayList("FAILED_ORGS");

        // With h2gEnabled, external organizations never offer refills, which later hides the
        // button and the menu item.
        if(h2gEnabled && communityMedication.getOrganizationInfo().isExternal()) {
            refillEnabled = false;
        }

        // Check if user is admitted for med refill
        admittedForMedRefill = communityMedication.getAdmittedForMedRefill();

        // Display "Admitted" banner for the warning about taking medications while
        // admitted to the hospital
        PatientAccess currentPatient = ServiceLocator.getCurrentPatientAccess();
        boolean isAdmitted = null != currentPatient && currentPatient.isAdmitted();
        // Uses the same admitted check as updateAdmittedBanner, so the padding is reserved when
        // the banner may show.
        if (isAdmitted || admittedForMedRefill) {
            adjustListPaddingForBanner(rootView);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row opens its details, indexed the same way as the context menu.
        openMedicationDetails(medications.get(position));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup must come first because updateContent uses the adapter and refill button it
        // creates.
        setUpMedicationList();
        updateContent();
    }

}
