/*
 * Downloads a stored PDF and passes it to the in-app PDF viewer. `onCreate` reads `blobKey`,
 * `eordId`, `displayName` and `h2g_org_id` from the intent's `queryparameters` list, and finishes
 * right away if the intent, the list, or either required key is missing. `initialize` shows the
 * loading view, and `loadData` starts the fetch. On success the viewer is opened and this activity
 * finishes; on failure an alert is shown and the activity finishes once it closes. Because
 * `finish` hides the loading container, the callbacks treat a hidden container as meaning the
 * activity has ended.
 */
package epic.mychart.android.library.attachments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class BlobScanLauncherActivity extends TitledMyChartActivity {

    private String blobKey;
    private String eordId;
    /**
     * Defaults to an empty string, so the fetch receives a non-null organization id when the
     * parameter is absent.
     */
    private String orgId = "";
    private String displayName;
    /**
     * Assigned only after all parameters are valid; the failure alert uses it as its context.
     */
    private Context context;
    private View loadingContainer;

    /**
     * Nothing is saved or retained across recreation; the parameters are read again from the
     * intent in `onCreate`.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object state) {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {}

    public boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected void initialize() {
        loadingContainer = findViewById(R.id.Loading_Container);
        TextView loadingLabel = (TextView) findViewById(R.id.wp_loading_message);
        loadingLabel.setText(R.string.wp_document_loading_title);
        showLoading();
    }

    @Override
    public void finish() {
        // Hiding the container marks the activity as finished for the fetch callbacks, which check
        // its visibility.
        super.finish();

        // Hide the loading screen once the activity is finishing
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showContent() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }

        // Without a parameter list there is nothing to fetch, so the activity closes.
        ArrayList<Parameter> queryParameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if (queryParameters == null ) {
            finish();
            return;
        }

        // Names are matched ignoring case; if a name appears more than once, the last value wins,
        // and unknown names are ignored.
        for (Parameter parameter : queryParameters) {
            String parameterName = parameter.getName();
            if ("blobKey".equalsIgnoreCase(parameterName)) {
                blobKey = parameter.getValue();
            } else if ("eordId".equalsIgnoreCase(parameterName)) {
                eordId = parameter.getValue();
            } else if ("displayName".equalsIgnoreCase(parameterName)) {
                displayName = parameter.getValue();
            } else if ("h2g_org_id".equalsIgnoreCase(parameterName)) {
                orgId = parameter.getValue();
            }
        }

        // `blobKey` and `eordId` are required; `displayName` may stay null, and `orgId` keeps its
        // empty default.
        if (StringUtils.isBlank(blobKey) || StringUtils.isBlank(eordId)) {
            finish();
            return;
        }

        context = this;
    }

    @Override
    protected void loadData() {
        fetchBlob();
    }

    private void fetchBlob() {
        // Both callbacks check the loading container first, so a response that arrives after
        // `finish` does nothing.
        AttachmentLoader.PdfCallback callback = new AttachmentLoader.PdfCallback() {
            @Override
            public void onFailure(WebServiceFailedException wex) {

                // Skip the load error once the activity has already finished
                if (loadingContainer != null && loadingContainer.getVisibility() != View.GONE) {
                    showLoadError();
                }
            }

            @Override
            public void onSuccess(byte[] bytes) {

                // Skip opening the PDF once the activity has already finished
                if (loadingContainer != null && loadingContainer.getVisibility() != View.GONE) {
                    // The loading view is hidden before the viewer starts, the active document id
                    // is set to an empty string, and the launcher finishes so only the viewer
                    // remains.
                    hideLoading();
                    startActivity(PdfViewerActivity.createIntent(getBaseContext(), bytes, displayName, true, true, ""));
                    SessionUtil.setActiveDocumentId("");
                    finish();
                }
            }
        };

        // The fetch receives the org id as read from the parameters, or the empty default.
        AttachmentLoader.fetchTestResultPdf(blobKey, eordId, orgId, callback);
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    private void showLoadError() {
        hideLoading();
        // Both pressing OK and dismissing the alert call `finish`, so the activity closes either
        // way once the error is acknowledged.
        AlertDialogs.showAlertWithListener(context, null,
                getString(R.string.wp_document_center_load_Failed, SessionStore.getBrandName()),
                getString(R.string.wp_generic_ok), new AlertDialogs.OkListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        finish();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    @Override
    protected void showUnavailable() {
    }
}
