/*
 * Shows one advisory's name, status and optional detail, lets the patient pick a completion date
 * no later than today, and sends it. initialize reads the extras placed by buildAvailableIntent
 * and wires the button. submit formats the date, shows the loading view and calls
 * HealthAdvisoryRequests.markComplete. A success sets RESULT_OK and finishes; a failure hides the
 * loading view, re-enables the button and shows a toast.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lets the patient tell the organization that a health advisory was done, and on which date.
 */
public class HealthAdvisoryMarkCompleteActivity extends TitledMyChartActivity {
    /**
     * Extra keys shared by buildAvailableIntent and initialize; both must use the same names.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_DETAIL = "detail";
    private static final String EXTRA_TOPIC_ID = "topicId";

    private String topicId;
    private DatePicker datePicker;
    private Button markCompleteButton;
    private View loadingView;

    public static Intent buildAvailableIntent(Context context, String title, String status, String detail, String topicId) {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_DETAIL, detail);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        return intent;
    }

    /**
     * No state is saved; topicId and the texts are read from the intent again in initialize.
     */
    @Override
    protected void restoreState(Bundle state) {
    }

    @Override
    protected void saveState(Bundle state) {
    }

    /**
     * There is nothing to fetch, so loading only hides the loading view.
     */
    @Override
    protected void loadData() {
        showContent();
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        // False before initialize assigns loadingView, then true whenever the loading view is
        // gone.
        return loadingView != null && loadingView.getVisibility() == View.GONE;
    }

    @Override
    protected void showContent() {
        // Assumes initialize has already set loadingView.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void showUnavailable() {
        // Treated the same as available content, since no data is loaded.
        showContent();
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_had_mark_complete;
    }

    @Override
    protected void initialize() {
        setTitle(getString(R.string.wp_advisory_mark_complete_title));
        Intent intent = getIntent();
        topicId = intent.getStringExtra(EXTRA_TOPIC_ID);

        ((TextView) findViewById(R.id.wp_advisory_mark_complete_name)).setText(intent.getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.wp_advisory_mark_complete_status)).setText(intent.getStringExtra(EXTRA_STATUS));
        TextView detailView = findViewById(R.id.wp_advisory_mark_complete_detail);
        String detail = intent.getStringExtra(EXTRA_DETAIL);
        // A blank or missing detail hides its view instead of showing an empty line.
        if (StringUtils.isBlank(detail)) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setText(detail);
        }

        loadingView = findViewById(R.id.wp_advisory_mark_complete_loading);
        datePicker = findViewById(R.id.wp_advisory_mark_complete_date);
        // Future dates cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        markCompleteButton = findViewById(R.id.wp_advisory_mark_complete_submit);
        markCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are replaced; DatePicker's zero-based month matches Calendar's.
        // The time of day is dropped by the format below.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // Locale.US keeps the digits ASCII, giving a zero-padded year-month-day text whatever the
        // device locale.
        String dateCompleted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());

        // Disabling the button blocks a second submit while the request is pending.
        markCompleteButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        HealthAdvisoryRequests.markComplete(topicId, dateCompleted, new HealthAdvisoryRequests.MarkCompleteListener() {
            @Override
            public void onMarkComplete(MarkCompleteResponse markCompleteResponse) {
                loadingView.setVisibility(View.GONE);
                if (markCompleteResponse.isSuccess()) {
                    // Reports success to the caller through RESULT_OK before closing.
                    setResult(RESULT_OK, new Intent(HealthAdvisoryMarkCompleteActivity.this, HealthAdvisoriesActivity.class));
                    finish();
                } else {
                    markCompleteButton.setEnabled(true);
                    // The server's message is shown when it is not blank; otherwise the generic
                    // error string is used.
                    String message = markCompleteResponse.getErrorMessage();
                    Toast.makeText(HealthAdvisoryMarkCompleteActivity.this,
                            StringUtils.isBlank(message) ? getString(R.string.wp_advisory_mark_complete_error) : message,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ServiceError error) {
                loadingView.setVisibility(View.GONE);
                markCompleteButton.setEnabled(true);
                Toast.makeText(HealthAdvisoryMarkCompleteActivity.this, R.string.wp_advisory_mark_complete_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
