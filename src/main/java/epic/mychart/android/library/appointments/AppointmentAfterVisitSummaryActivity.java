/*
 * Shows the after visit summary of a past visit as a PDF. onCreate reads the extras that
 * createAvsIntent packed, sets the title, and asks AppointmentService for the visit's details,
 * with this activity as the listener. onSuccess places the first summary PDF in a PdfFragment. A
 * missing key, an empty result or a service failure all end in the message view instead.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AvsPdf;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * The after visit summary of a past visit: the visit's details are loaded and its summary document
 * is shown.
 */
public class AppointmentAfterVisitSummaryActivity extends AppCompatActivity implements AppointmentService.PastAppointmentDetailsListener {
    private static final String EXTRA_DAT = "epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity#dat";
    private static final String EXTRA_ORGANIZATION_INFO = "epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity#organizationInfo";
    private static final String EXTRA_IS_ADMISSION = "epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity#isAdmission";
    private static final String EXTRA_IS_CLINICAL_INFO_AVAILABLE = "epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity#isClinicalInfoAvailable";

    private View loadingView;
    private TextView messageView;

    public static Intent createAvsIntent(Context context, String dat, OrganizationInfo organizationInfo,
                                         boolean isAdmission, boolean isClinicalInformationAvailable) {
        Intent intent = new Intent(context, AppointmentAfterVisitSummaryActivity.class);
        intent.putExtra(EXTRA_DAT, dat);
        intent.putExtra(EXTRA_ORGANIZATION_INFO, organizationInfo);
        intent.putExtra(EXTRA_IS_ADMISSION, isAdmission);
        intent.putExtra(EXTRA_IS_CLINICAL_INFO_AVAILABLE, isClinicalInformationAvailable);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_apt_after_visit_summary);
        loadingView = findViewById(R.id.wp_avs_loading);
        messageView = findViewById(R.id.wp_avs_message);

        Intent intent = getIntent();
        // The title is set before the early returns below, so every path shows the right title,
        // including a restore that already has its fragment; a missing extra means false and gives
        // the plain title.
        setTitle(intent.getBooleanExtra(EXTRA_IS_ADMISSION, false)
                ? R.string.wp_appointment_avs_title_admission : R.string.wp_appointment_avs_title);

        // After recreation the fragment manager restores the PdfFragment itself, so only the
        // spinner is hidden and the details are not fetched again. If the state was saved before
        // the fragment was committed, this check fails and the request runs again.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.wp_avs_container) != null) {
            loadingView.setVisibility(View.GONE);
            return;
        }

        String dat = intent.getStringExtra(EXTRA_DAT);
        if (dat == null) {
            showMessage(R.string.wp_appointment_avs_not_available);
            return;
        }
        OrganizationInfo organizationInfo = intent.getParcelableExtra(EXTRA_ORGANIZATION_INFO);
        // The answer comes back through onSuccess or onFailure on this activity.
        AppointmentService.getPastAppointmentDetails(dat, null, organizationInfo, null, this);
    }

    @Override
    public void onSuccess(PastAppointment pastAppointment) {
        // The answer can arrive after the user has left, so a finishing activity skips touching
        // its views and committing a fragment.
        if (isFinishing()) {
            return;
        }
        List<AvsPdf> avsPdfs = pastAppointment == null ? null : pastAppointment.getAvsPdfs();
        // Only the first PDF is checked and used. With two summaries, the first is shown; a null
        // list, an empty list, or a first entry without a blob shows the not-available message.
        if (avsPdfs == null || avsPdfs.isEmpty() || avsPdfs.get(0).getFileBlob() == null) {
            showMessage(R.string.wp_appointment_avs_not_available);
            return;
        }
        AvsPdf avsPdf = avsPdfs.get(0);
        loadingView.setVisibility(View.GONE);
        PdfFragment pdfFragment = PdfFragment.newInstance(this, avsPdf.getFileBlob(), avsPdf.getFileName(), true);
        // replace keeps repeat deliveries from stacking fragments. commitAllowingStateLoss lets
        // the commit go through after onSaveInstanceState, where a plain commit would throw; if
        // the transaction is then lost, onCreate fetches the details again.
        getSupportFragmentManager().beginTransaction().replace(R.id.wp_avs_container, pdfFragment).commitAllowingStateLoss();
    }

    @Override
    public void onFailure(ServiceError error) {
        if (isFinishing()) {
            return;
        }
        // Every service error maps to the generic server message, and the error's own details are
        // not shown.
        showMessage(R.string.wp_generic_servererror);
    }

    /**
     * The shared end state for every failure path: the spinner is hidden and the given string
     * resource takes the document's place.
     */
    private void showMessage(int messageId) {
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(messageId);
    }
}
