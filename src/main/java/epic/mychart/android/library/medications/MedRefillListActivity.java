package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for implementing the rx refill selection
 *
 */
public class MedRefillListActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {
    private RelativeLayout container;
    private ArrayList<MedicationForRefill> medicationRefills;
    private CustomButton nextButton;
    private Medication selectedMedication;
    private boolean medLevelCommentsEnabled;

    /**
     * Set the next button pseudo enabled based on user selection
     *
     * @param enabled true if enabled, false otherwise
     */
    private void setNextEnabled(boolean enabled) {
        nextButton.setPseudoEnabled(enabled);
    }

    /**
     * Checks if the user has at least one medication selected for refill
     *
     * @return true if there is at least one medication selected for refill
     */
    private boolean hasSelectedRefill() {
        // In this class "refillable" means the user has selected the row, not whether the
        // medication can be refilled.
        boolean hasSelectedRefill = false;
        for (MedicationForRefill medicationForRefill : medicationRefills) {
            if (medicationForRefill.isRefillable()) {
                hasSelectedRefill = true;
                break;
            }
        }
        return hasSelectedRefill;
    }

    /**
     * Kickoff the medication refill activity to proceed through the refill journey
     */
    private void startRefillActivity() {
        ArrayList<Pharmacy> fillPharmacies = new ArrayList<>(medicationRefills.size());
        ArrayList<String> medicationIDs = new ArrayList<>(medicationRefills.size());
        ArrayList<String> medicationDetails = new ArrayList<>(medicationRefills.size());
        // The common pharmacy is sent only when every selected medication has the same pharmacy
        // with a non-blank ID. For example, pharmacies A, A, A send A. Pharmacies A, B send
        // nothing, and so does A with one medication lacking a pharmacy.
        String commonPharmacyID = null;
        boolean useCommonPharmacyID = true;

        for (MedicationForRefill medicationForRefill : medicationRefills) {
            if (medicationForRefill.isRefillable()) {

                // Adding the med ID to the list that we'll pass to the next activity
                medicationIDs.add(medicationForRefill.getRxNumber());

                // Add the comment to the list that the next activity will have
                medicationDetails.add(medicationForRefill.getDetail());

                Pharmacy pharmacy = medicationForRefill.getPharmacy();

                if (pharmacy != null && !StringUtils.isBlank(pharmacy.getId())) {
                    if (fillPharmacies.isEmpty()) {
                        // If we're the first one in our fillPharmacies list, we'll set the
                        // common pharmacy ID here.  If we're lucky, all the pharmacies will
                        // match.  If not, we'll clear it later on.
                        commonPharmacyID = pharmacy.getId();
                        fillPharmacies.add(pharmacy);
                    } else if (!fillPharmacies.contains(pharmacy)){
                        fillPharmacies.add(pharmacy);
                        useCommonPharmacyID = false;
                    }
                } else {
                    useCommonPharmacyID = false;
                }
            }
        }

        if (!medicationIDs.isEmpty()) {
            Intent intent = new Intent(this, MedRefillActivity.class);

            // The ID list and the comment list are filled in the same loop, so entry i of each
            // belongs to the same medication.
            intent.putExtra("MedicationIDsList", medicationIDs);
            intent.putExtra("RefillCommentsList", medicationDetails);
            intent.putExtra("FillPharmacies", fillPharmacies);

            if (useCommonPharmacyID) {
                intent.putExtra("CommonPharmacyID", commonPharmacyID);
            }

            startActivity(intent);
        } else {
            showMessage(R.string.wp_medicationrefill_noMedsSelected);
        }
    }

    //<editor-fold desc="Implement abstract class TitledMyChartActivity">
    @Override
    protected Object getRetainedState() {
        // we didn't load anything so there's no state to save
        return null;
    }

    @Override
    protected void saveState(Bundle savedState) {
        // Add the list of selected refillables to the bundle
        if (medicationRefills != null && medicationRefills.size() > 0) {
            // The array is indexed by list position. It is only valid while the list order is
            // rebuilt the same way in initData.
            boolean[] rfSelectedList = new boolean[medicationRefills.size()];
            for (int i = 0; i < medicationRefills.size(); i++) {
                MedicationForRefill medicationForRefill = medicationRefills.get(i);
                rfSelectedList[i] = medicationForRefill.isRefillable();
            }
            savedState.putBooleanArray("ParcelSelectedList", rfSelectedList);
        }
    }

    @Override
    protected void showContent() {
        // not needed
    }

    @Override
    protected void showUnavailable() {
        // not needed
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Set the selected refillables to those that were previously selected by the user
        if (medicationRefills != null && medicationRefills.size() > 0) {
            boolean[] rfSelectedList = savedState.getBooleanArray("ParcelSelectedList");
            // The saved flags are applied only when the length still matches. A changed medication
            // count keeps the defaults.
            if (rfSelectedList != null && rfSelectedList.length == medicationRefills.size()) {
                for (int i = 0; i < rfSelectedList.length; i++) {
                    MedicationForRefill medicationForRefill = medicationRefills.get(i);
                    medicationForRefill.setRefillable(rfSelectedList[i]);
                }
            }
        }
    }

    @Override
    protected boolean handleRetainedState(Object extraState) {
        // Nothing was loaded, so there is nothing to react to on restore
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_refill_list;
    }

    @Override
    protected void initialize() {
        setTitle(CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_LIST_HEADER));

        container = (RelativeLayout) findViewById(R.id.medicationrefilllist_container);
        nextButton = (CustomButton) findViewById(R.id.medicationrefilllist_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick(v);
            }
        });

        // Throws if initData has not run first, because medicationRefills would still be null.
        if (medicationRefills.size() == 0) {
            TextView emptyTextView = (TextView) findViewById(R.id.medicationrefilllist_empty);
            emptyTextView.setText(CustomStrings.getString(this, CustomStrings.StringType.RX_REFILL_LIST_EMPTY_MESSAGE));
            emptyTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.medicationrefilllist_list).setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            MedRefillRowAdapter refillListAdapter = new MedRefillRowAdapter(this, R.layout.wp_med_refill_row, medicationRefills);
            ListView listView = (ListView) findViewById(R.id.medicationrefilllist_list);
            listView.setAdapter(refillListAdapter);
            listView.setOnItemClickListener(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
                // Starting a nested scroll on the none axis makes the list take part in the
                // collapsing app bar from the start.
                listView.startNestedScroll(View.SCROLL_AXIS_NONE);
            }

            // The next button is pseudo-disabled rather than hidden. Clicks still reach
            // startRefillActivity, which shows a message when nothing is selected.
            setNextEnabled(hasSelectedRefill());
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            container.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }
    //</editor-fold>

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If a medication was received in the intent, we'll keep track of the object here
        Bundle args = getIntent().getExtras();
        if (args != null) {
            selectedMedication = args.getParcelable("SelectMedication");
        }

        // Builds the rows only from medications that can be refilled. The selected medication is
        // pre-checked and moved to position 0.
        List<Medication> medList = SessionStore.getMedicationList();
        this.medicationRefills = new ArrayList<>(medList.size());

        // Determine if the medication level comment fields in the refill process are enabled
        medLevelCommentsEnabled = SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS);

        // Create a list of the medications that are refillable for the user to go through
        for (Medication medication : medList) {
            if (medication.isCanRefill()) {
                MedicationForRefill medicationForRefill = new MedicationForRefill(medication, this);
                if (selectedMedication != null && selectedMedication.equals(medication)) {
                    medicationForRefill.setRefillable(true);
                    // Always put the selected medication first in the list
                    medicationRefills.add(0, medicationForRefill);
                } else {
                    medicationRefills.add(medicationForRefill);
                }
            }
        }

        // If there was only one refillable, select it; without comment fields, take them straight to the next page
        if (medicationRefills.size() == 1) {
            // With exactly one refillable medication it is auto-selected. Without comment fields
            // the user goes straight on to the next activity from inside initData.
            medicationRefills.get(0).setRefillable(true);
            if (!medLevelCommentsEnabled) {
                startRefillActivity();
            }
        }
    }

    /**
     * Event fired when the row is clicked
     *
     * @param adapterView The AdapterView where the click happened
     * @param row         The view of the clicked refill row
     * @param pos         The position of the refill row that was clicked
     * @param id          The row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View row, int pos, long id) {
        // toggle the checkbox on the row item
        CheckBox topCheckBox = (CheckBox) row.findViewById(R.id.medicationrefillrow_selectCheckBox);
        topCheckBox.toggle();
        TextView addCommentButton = (TextView) row.findViewById(R.id.medicationrefillrow_addCommentButton);
        TextView enteredCommentText = (TextView) row.findViewById(R.id.medicationrefillrow_enteredCommentText);

        // set the medication refill
        MedicationForRefill medicationForRefill = medicationRefills.get(pos);
        // Reads the row by adapter position, so the list must not be reordered while the adapter
        // shows it.
        if (medicationForRefill != null) {
            if (topCheckBox.isChecked()) {
                medicationForRefill.setRefillable(true);
                setNextEnabled(true);
                if (medLevelCommentsEnabled) {
                    addCommentButton.setVisibility(View.VISIBLE);
                    // An existing comment is shown again only when comments are enabled and the
                    // text is not empty.
                    if (!StringUtil.isNullOrEmpty(medicationForRefill.getDetail())){
                        enteredCommentText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    addCommentButton.setVisibility(View.GONE);
                    enteredCommentText.setVisibility(View.GONE);
                }
            } else {
                medicationForRefill.setRefillable(false);
                setNextEnabled(hasSelectedRefill());
                // Hides comment button when the refill item isn't selected
                addCommentButton.setVisibility(View.GONE);
                enteredCommentText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Event fired when the next button is clicked
     *
     * @param v The next button
     */
    public void onNextButtonClick(View v) {
        startRefillActivity();
    }

    /**
     * Update the margins around to container to prevent content from being hidden by the bottom button bar
     *
     * @param appBar AppBar containing the bottom button bar
     * @param verticalOffset vertical offset for collapsing top bar
     */
    @Override
    public void onAppBarOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        super.onAppBarOffsetChanged(appBar, verticalOffset);
        if (container != null && appBar != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

            int actionBarHeight = appBar.getMeasuredHeight();

            // The bottom margin follows the app bar as it collapses. For example, a height of 150
            // with an offset of -50 leaves a margin of 100.
            int viewOffset = actionBarHeight + verticalOffset;
            layoutParams.setMargins(0, 0, 0, viewOffset);
            container.requestLayout();
        }
    }
}
