/*
 * Fetches a document attachment and hands it to either the download path or the open path of
 * `AttachmentUtil`. `onCreate` reads `dcsId`, `dcsExt`, `org` and `useSourceEncryption` from the
 * intent's `queryparameters` list, along with a skip-preview extra, and finishes if `dcsId` is
 * blank. `loadData` fetches the attachment; on success it fills in a missing extension, writes the
 * file to the cache and calls `showContent`. A successful download or open sets `finishPending`,
 * and the next activity result closes the activity. A result for request 733 first writes the
 * attachment bytes to the returned URI.
 */
package epic.mychart.android.library.attachments;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.messages.AttachmentUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
* A simple activity which downloads and launches files in an external application
*/
public class DocumentLauncherActivity extends TitledMyChartActivity {
    /**
     * Read from the `DocumentLauncherActivity.SKIP_PREVIEW` extra and defaults to false; it picks
     * download or open in `showContent`.
     */
    private boolean skipPreview;
    /**
     * Empty defaults keep the fetch and the extension fallback from seeing null when a parameter
     * is absent.
     */
    private String dcsId = "";
    private String dcsExt = "";
    private String org = "";
    private Attachment attachment;
    private Context context;
    private View loadingContainer;
    /**
     * Set when the download or open step reports success; `handleActivityResult` then finishes the
     * activity, while a failure finishes it immediately.
     */
    private boolean finishPending;
    /**
     * Parsed with `Boolean.parseBoolean`, so only "true" in any case gives true; "yes" or a
     * missing parameter leaves it false.
     */
    private boolean useSourceEncryption = false;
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

    @Override
    protected void initialize() {
        loadingContainer = findViewById(R.id.Loading_Container);
        TextView loadingLabel = (TextView) findViewById(R.id.wp_loading_message);
        loadingLabel.setText(R.string.wp_document_loading_title);
        showLoading();
    }

    @Override
    protected void showContent() {
        // Requires `attachment` to be set; it is called from the fetch success callback after the
        // attachment has been stored.
        SessionUtil.setActiveDocumentId(attachment.getDcsId());

        // A hidden container means `finish` has already run, so nothing is downloaded or opened
        // after the activity has closed.
        if(loadingContainer != null && loadingContainer.getVisibility() != View.GONE) {
            hideLoading();
            // When `skipPreview` is true, the attachment goes to `downloadAttachment` with
            // `handlePreviewResult`; otherwise it goes to `openAttachment` with
            // `handleDownloadResult`.
            if(skipPreview) {
                AttachmentUtil.downloadAttachment(attachment, context, (isSuccess) -> handlePreviewResult(isSuccess));
            }
            else {
                AttachmentUtil.openAttachment(attachment, context, (isSuccess) -> handleDownloadResult(isSuccess));
            }
        }
    }

    /**
     * On success the activity stays open until the next activity result; on failure it closes at
     * once.
     */
    private void handlePreviewResult(boolean isSuccess) {
        if(isSuccess) {
            finishPending = true;
        }
        else {
            finish();
        }
    }

    /**
     * Same rule: success defers finishing to `handleActivityResult`, failure finishes now.
     */
    private void handleDownloadResult(boolean isSuccess) {
        if(isSuccess) {
            finishPending = true;
        }
        else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent results) {
        super.handleActivityResult(requestCode, resultCode, results);
        // Only request code 733 with `RESULT_OK` writes a file; the returned URI and the
        // attachment bytes must both be non-null.
        if (requestCode == 733 && resultCode == RESULT_OK) {
            Uri uri = null;
            if (results != null) {
                uri = results.getData();
            }

            if (uri != null && attachment != null && attachment.getBytes() != null) {
                try {
                    // The URI is opened in write mode. Success shows a toast and posts a
                    // notification with id 50001 that opens the system downloads view; a
                    // `FileNotFoundException` shows an error toast instead.
                    DeviceUtil.writeToFileDescriptor(getContentResolver().openFileDescriptor(uri, "w"), attachment.getBytes());

                    ToastUtil.makeSuccessToast(this,R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();
                    NotificationUtil.sendNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message),
                            50001, new Intent (DownloadManager.ACTION_VIEW_DOWNLOADS),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (FileNotFoundException ex) {
                    ToastUtil.makeErrorToast(this, R.string.wp_file_download_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Checked for every request code and result, so once the flag is set, any returned
        // activity result closes the launcher.
        if(finishPending) {
            finish();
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

        // Without a parameter list there is no document id, so the activity closes.
        ArrayList<Parameter> queryParameters = getIntent().getParcelableArrayListExtra("queryparameters");
        if (queryParameters == null ) {
            finish();
            return;
        }

        // Names are matched ignoring case; repeated names keep the last value.
        for (Parameter parameter : queryParameters) {
            if ("dcsId".equalsIgnoreCase(parameter.getName())) {
                dcsId = parameter.getValue();
                // Spaces in the id are restored to '+' characters
                dcsId = dcsId.replaceAll(" ", "+");
            } else if ("dcsExt".equalsIgnoreCase(parameter.getName())) {
                dcsExt = parameter.getValue();
            } else if ("org".equalsIgnoreCase(parameter.getName())) {
                org = parameter.getValue();
            } else if ("useSourceEncryption".equalsIgnoreCase(parameter.getName())) {
                useSourceEncryption = Boolean.parseBoolean(parameter.getValue());
            }
        }
        // Only `dcsId` is required; the extension, org and encryption flag keep their defaults
        // when absent.
        if (StringUtils.isBlank(dcsId)) {
            finish();
            return;
        }

        context = this;
        // The skip-preview flag is read only after the parameters have passed validation.
        skipPreview = getIntent().getBooleanExtra("DocumentLauncherActivity.SKIP_PREVIEW", false);
    }

    @Override
    protected void loadData() {
        AttachmentLoader.fetchAttachment(dcsId, org, useSourceEncryption, new AttachmentLoader.AttachmentCallback() {
            @Override
            public void onFailure(WebServiceFailedException wex) {
                // The loading view is hidden before the alert; both OK and dismissal finish the
                // activity.
                hideLoading();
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
            public void onSuccess(Attachment retrievedAttachment) {
                attachment = retrievedAttachment;
                // The extension from the fetched attachment takes priority; `dcsExt` only fills it
                // in when it is empty. For example, an empty extension with `dcsExt` "pdf" becomes
                // "pdf".
                if(StringUtil.isNullOrEmpty(attachment.getExtension())
                        && !StringUtil.isNullOrEmpty(dcsExt)) {
                    attachment.setExtension(dcsExt);
                }

                // The attachment is written to the application cache before `showContent` hands it
                // to `AttachmentUtil`.
                attachment.writeToCache(getApplicationContext());
                showContent();
            }
        });
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    @Override
    protected void showUnavailable() {
    }
}
