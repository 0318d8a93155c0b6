/*
 * Lists the pharmacies a refill can go to as radio buttons and posts an XML refill request for the
 * one that is checked. The intent supplies the medication IDs, the comments, the last-fill
 * pharmacies and a common pharmacy ID. loadData adds the preferred pharmacies to that list and
 * sets pharmaciesLoaded, which hasData reports and which gates the retained copy of the list.
 * selectedPharmacyId is shared by the radio listener, the submit check and the request builder,
 * and saveState keeps it when the activity is recreated.
 */
package epic.mychart.android.library.medications;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sends the refill request for the medications picked in the refill list, to the pharmacy the
 * patient chooses.
 */
public class MedRefillActivity extends TitledMyChartActivity {

    /**
     * buildRefillRequest pairs medicationIds.get(i) with refillComments.get(i), so the two intent
     * lists must be in the same order.
     */
    private ArrayList<String> medicationIds;
    private ArrayList<String> refillComments;
    /**
     * Filled from the intent, extended by loadData, replaced from retained state and read by
     * showContent; List.contains, and so Pharmacy.equals, decides what counts as a duplicate.
     */
    private final ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Starts as the intent's common pharmacy so that pharmacy is pre-checked; the radio listener
     * updates it, and it must not be blank when the request is submitted.
     */
    private String selectedPharmacyId;
    /**
     * Becomes true once loadData finishes, even after an error, and only then does
     * getRetainedState hand the list over.
     */
    private boolean pharmaciesLoaded;

    private RadioGroup pharmacyGroup;
    private TextView summaryText;
    private Button submitButton;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields are filled before super.onCreate runs, so any hook it calls, such as
        // initialize reading medicationIds.size(), sees them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            medicationIds = extras.getStringArrayList("MedicationIDsList");
            refillComments = extras.getStringArrayList("RefillCommentsList");
            ArrayList<Pharmacy> fillPharmacies = extras.getParcelableArrayList("FillPharmacies");
            if (fillPharmacies != null) {
                pharmacies.addAll(fillPharmacies);
            }
            selectedPharmacyId = extras.getString("CommonPharmacyID");
        }
        // When the extras or the list are missing, an empty list is used, so the summary shows a
        // count of 0 and no null is read later.
        if (medicationIds == null) {
            medicationIds = new ArrayList<>();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_refill;
    }

    @Override
    protected void initialize() {
        setTitle(R.string.wp_medicationrefill_title);
        summaryText = findViewById(R.id.wp_medrefill_summary);
        pharmacyGroup = findViewById(R.id.wp_medrefill_pharmacies);
        loadingView = findViewById(R.id.wp_medrefill_loading);
        submitButton = findViewById(R.id.wp_medrefill_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefill();
            }
        });
        // The count is passed twice, once to choose the plural form and once as the format
        // argument; in English, 3 IDs choose the plural form and fill it with 3.
        summaryText.setText(getResources().getQuantityString(R.plurals.wp_medicationrefill_summary, medicationIds.size(), medicationIds.size()));
    }

    @Override
    protected boolean hasData() {
        return pharmaciesLoaded;
    }

    @Override
    protected boolean isContentLoaded() {
        // Content counts as loaded only once showContent has added at least one radio button, so
        // an empty pharmacy list never counts as loaded.
        return pharmacyGroup.getChildCount() > 0;
    }

    /**
     * Adds the preferred pharmacies of the patient to the ones the medications were last filled
     * at.
     */
    @Override
    protected void loadData() {
        loadingView.setVisibility(View.VISIBLE);
        PreferredPharmaciesRequest request = new PreferredPharmaciesRequest(medicationIds);
        // Both callbacks set pharmaciesLoaded and show content, so after an error the intent's
        // pharmacies are still listed and a refill can still be sent.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                pharmaciesLoaded = true;
                showContent();
            }

            @Override
            public void onSuccess(String response) {
                // A null or empty response is not parsed, which leaves the list unchanged.
                PharmacySettings settings = StringUtils.isNullOrEmpty(response) ? null
                        : XmlUtil.parseObject(response, "PharmacySettings", PharmacySettings.class);
                if (settings != null && settings.getPharmacies() != null) {
                    for (Pharmacy pharmacy : settings.getPharmacies()) {
                        // Skips pharmacies already in the list, such as a last-fill pharmacy that
                        // is also preferred, so no radio button appears twice.
                        if (!pharmacies.contains(pharmacy)) {
                            pharmacies.add(pharmacy);
                        }
                    }
                }
                pharmaciesLoaded = true;
                showContent();
            }
        });
        // The namespace comes from the request; a null body sends it through get2 with no body
        // instead of executeXmlRequest, and both go to the same path.
        task.setNamespace(request.getNamespace());
        String body = request.buildRequestXml();
        if (body == null) {
            task.get2(request.getPreferredPharmaciesPath(), null);
        } else {
            task.executeXmlRequest(request.getPreferredPharmaciesPath(), body, ServiceLocator.getCurrentServer());
        }
    }

    @Override
    protected void showContent() {
        loadingView.setVisibility(View.GONE);
        // Clears the group first because showContent can run more than once (showUnavailable also
        // calls it); otherwise the buttons would pile up.
        pharmacyGroup.removeAllViews();
        for (Pharmacy pharmacy : pharmacies) {
            RadioButton button = new RadioButton(this);
            // Unique IDs let the RadioGroup keep a single button checked and let the listener find
            // the checked button by checkedId.
            button.setId(View.generateViewId());
            String label = pharmacy.getName();
            if (!StringUtils.isBlank(pharmacy.getAddress())) {
                label = label + "\n" + pharmacy.getAddress();
            }
            button.setText(label);
            // The tag carries the pharmacy ID, which the listener reads back as the selection.
            button.setTag(pharmacy.getId());
            pharmacyGroup.addView(button);
            // Pre-checks the button whose ID matches the selection from the intent or from
            // restored state; a null pharmacy ID never matches.
            if (pharmacy.getId() != null && pharmacy.getId().equals(selectedPharmacyId)) {
                button.setChecked(true);
            }
        }
        pharmacyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View checked = group.findViewById(checkedId);
                // A checkedId of -1, which RadioGroup sends when the check is cleared, finds no
                // view and resets the selection to null.
                selectedPharmacyId = checked == null ? null : (String) checked.getTag();
            }
        });
    }

    @Override
    protected void showUnavailable() {
        // An unavailable state still lists the pharmacies already known, so the patient can pick
        // from the intent's list.
        showContent();
    }

    @Override
    protected void saveState(Bundle state) {
        state.putString("SelectedPharmacyID", selectedPharmacyId);
    }

    @Override
    protected void restoreState(Bundle state) {
        // Keeps the current value, which is the intent's common pharmacy, when the bundle has no
        // saved ID.
        selectedPharmacyId = state.getString("SelectedPharmacyID", selectedPharmacyId);
    }

    @Override
    protected Object getRetainedState() {
        // A copy is handed over only after loading, so a recreated activity never takes a
        // half-filled list as loaded.
        return pharmaciesLoaded ? new ArrayList<>(pharmacies) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleRetainedState(Object retainedState) {
        if (retainedState == null) {
            return false;
        }
        pharmacies.clear();
        // An unchecked cast: retainedState must be the ArrayList of Pharmacy that getRetainedState
        // made.
        pharmacies.addAll((ArrayList<Pharmacy>) retainedState);
        pharmaciesLoaded = true;
        return true;
    }

    private void submitRefill() {
        // Stops with a message, before any XML is built, when no pharmacy is checked.
        if (StringUtils.isBlank(selectedPharmacyId)) {
            showMessage(R.string.wp_medicationrefill_no_pharmacy);
            return;
        }
        String body;
        try {
            // A failure while writing the XML is shown as a service error, and nothing is sent.
            body = buildRefillRequest();
        } catch (IOException e) {
            showServiceError(new ServiceError(e), true);
            return;
        }
        // The button stays disabled while the request runs so it cannot be sent twice; every
        // outcome except success enables it again.
        submitButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                loadingView.setVisibility(View.GONE);
                submitButton.setEnabled(true);
                showServiceError(error, true);
            }

            @Override
            public void onSuccess(String response) {
                loadingView.setVisibility(View.GONE);
                MedicationRefillResponse refillResponse = StringUtils.isNullOrEmpty(response) ? null
                        : XmlUtil.parseObject(response, "MedicationRefillResponse", MedicationRefillResponse.class);
                // Only a status equal to SUCCESS, ignoring case, counts as success; an empty
                // response, an unparsed one or any other status shows the failure alert and allows
                // a retry.
                if (refillResponse != null && "SUCCESS".equalsIgnoreCase(refillResponse.getStatus())) {
                    // RESULT_OK tells the calling screen that the refill was sent.
                    setResult(Activity.RESULT_OK);
                    showAlert(getString(R.string.wp_medicationrefill_success), getString(R.string.wp_medicationrefill_title), true);
                } else {
                    submitButton.setEnabled(true);
                    showAlert(R.string.wp_medicationrefill_failed, R.string.wp_medicationrefill_title, false);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        task.executeXmlRequest("medications/RequestRefill", body, ServiceLocator.getCurrentServer());
    }

    private String buildRefillRequest() throws IOException {
        // Every element opened here is closed in reverse order, and endDocument finishes the body
        // before toString reads it.
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2012_Service);
        builder.beginDocument();
        builder.openElement("MedicationRefillRequest");
        builder.addElement("PharmacyID", selectedPharmacyId);
        builder.openElement("Medications");
        // Writes one MedicationForRefill per ID; a missing comment list, or no comment at index i,
        // sends an empty Comment. For example, IDs [A, B] with comments [x] give A with x and B
        // with "".
        for (int i = 0; i < medicationIds.size(); i++) {
            builder.openElement("MedicationForRefill");
            builder.addElement("OrderID", medicationIds.get(i));
            String comment = refillComments != null && i < refillComments.size() ? refillComments.get(i) : "";
            builder.addElement("Comment", comment);
            builder.closeElement("MedicationForRefill");
        }
        builder.closeElement("Medications");
        builder.closeElement("MedicationRefillRequest");
        builder.endDocument();
        return builder.toString();
    }
}
