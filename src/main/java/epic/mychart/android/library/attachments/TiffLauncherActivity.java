/*
 * Shows a loading screen and a dialog that lets the user download or preview a document named by
 * query parameters in the launching intent. onCreate reads dcsId, org and useSourceEncryption from
 * the intent's parameter list, then offers Download, Preview or cancel. Download fetches the
 * attachment through AttachmentLoader, caches it and passes its bytes to DeviceUtil for saving,
 * and handleActivityResult can later write the same bytes to a chosen Uri. Preview builds a
 * deep-link URL carrying dcsId and org, starts the generic jump component and closes. The
 * attachment and downloadComplete fields carry state from the fetch callbacks to the activity
 * result.
 */
package epic.mychart.android.library.attachments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class TiffLauncherActivity extends TitledMyChartActivity {

    // Loading indicator shown while the document is fetched
    private View loadingContainer;

    /**
     * Starts empty, so the blank check in onCreate also catches a missing dcsId parameter.
     */
    private String dcsId = "";
    /**
     * Used as the extension only when the fetched attachment has none and this value is non-empty.
     */
    private String fallbackName = "";
    private String org = "";
    /**
     * Set by a successful fetch; handleActivityResult writes its bytes, so no file is written
     * before a fetch has succeeded.
     */
    private Attachment attachment;
    private boolean useSourceEncryption = false;
    /**
     * Set when DeviceUtil reports a successful save; it lets handleActivityResult close the
     * activity after writing the file.
     */
    private boolean downloadComplete;

    /**
     * Holds this activity once the intent is known to be non-null; getHostContext hands it to the
     * callbacks.
     */
    private Context context;

    @Override
    protected void handleActivityResult(int requestCode, int result, Intent resultData) {
        super.handleActivityResult(requestCode, result, resultData);
        // Only a successful result for request code 733 is acted on; any other code, or a
        // cancelled result, leaves the activity open.
        if (requestCode == 733 &&
                result == AppCompatActivity.RESULT_OK) {

            Uri uri = null;

            if (resultData != null)
                uri = resultData.getData();

            // Writing needs a destination Uri and bytes that were already fetched; if either is
            // missing, the result is ignored without any message.
            if (uri != null && attachment != null && attachment.getBytes() != null) {
                try {
                    // The Uri is opened in write mode; a FileNotFoundException shows the error
                    // toast instead of the success toast and notification.
                    DeviceUtil.writeBytes(getContentResolver().
                            openFileDescriptor(uri, "w"), attachment.getBytes());
                    int messageId = R.string.wp_file_download_success_message;
                    ToastUtil.makeText(this, messageId, Toast.LENGTH_SHORT).show();
                    // Also posts a notification whose tap opens the system downloads view.
                    NotificationUtil.sendNotification(this, getString(R.string.app_name),
                            getString(messageId), 50001,
                            new Intent("android.intent.action.VIEW_DOWNLOADS"),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // The activity closes here only if the save callback has already set
                    // downloadComplete.
                    if (downloadComplete) {
                        finish();
                    }
                } catch (FileNotFoundException ignore) {
                    ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_loading_dialog);

        loadingContainer = (View) findViewById(R.id.Loading_Container);
        ((TextView) findViewById(R.id.wp_loading_message)).setText(R.string.wp_document_loading_title);

        // Without an intent there are no parameters to read, so the activity closes at once.
        if (getIntent() == null) {
            finish();
            return;
        } else {
            context = this;
        }

        // Parameters arrive as a parcelable list under "queryparameters"; a missing list also
        // closes the activity.
        ArrayList<Parameter> params = getIntent().getParcelableArrayListExtra("queryparameters");
        if (params == null) {
            finish();
            return;
        }

        // Names match regardless of case; a repeated name keeps its last value, and unknown names
        // are skipped.
        for (Parameter param : params) {
            if ("dcsId".equalsIgnoreCase(param.getName())) {
                // Every space in the id becomes a plus sign, for example "a b" becomes "a+b".
                dcsId = param.getValue();

                // Replace spaces with plus signs
                dcsId = dcsId.replaceAll(" ", "+");
            } else if ("org".equalsIgnoreCase(param.getName())) {
                org = param.getValue();
            } else if ("useSourceEncryption".equalsIgnoreCase(param.getName())) {
                // parseBoolean gives true only for "true" in any letter case; any other text, and
                // null, give false.
                useSourceEncryption = Boolean.parseBoolean(param.getValue());
            }
        }

        // A blank dcsId, such as the default "" when the parameter is absent, closes the activity.
        if (StringUtils.isBlank(dcsId)) {
            finish();
        }

        loadingContainer.setVisibility(View.VISIBLE);
        // The download label is lowercased before it is put into the preview-or-download question.
        String message = getString(R.string.wp_generic_preview_or_download_document,
                getString(R.string.wp_generic_download).toLowerCase());
        AlertUtil.AlertDialogFragment dialog = AlertUtil.newAlertDialog(this, SessionStore.getServer(), "", message, true);
        // Download starts the fetch, Preview hands off to the deep link, and cancelling the dialog
        // closes the activity.
        dialog.setPositiveButton(getString(R.string.wp_generic_download), this::onDownloadClicked);
        dialog.setNeutralButton(getString(R.string.wp_generic_preview), this::onPreviewClicked);
        dialog.setCancelListener(this::onDialogDismissed);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    /**
     * The lifecycle hooks below are left empty or return defaults; loading here starts from the
     * dialog buttons instead.
     */
    @Override
    protected void loadData() {
    }

    @Override
    protected void initialize() {

    }

    @Override
    protected void saveState(Bundle state) {

    }

    @Override
    protected void restoreState(Bundle state) {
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
    protected void showContent() {

    }

    @Override
    protected void showUnavailable() {

    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    /**
     * Shows the loading view again before the request because the failure callback uses its
     * visibility as the guard against a second alert.
     */
    private void loadAttachment() {
        loadingContainer.setVisibility(View.VISIBLE);
        AttachmentLoader.fetchAttachment(dcsId, org, useSourceEncryption, new AttachmentLoader.AttachmentCallback() {
            @Override
            public void onFailure(WebServiceFailedException ex) {
                // Only show if the container is still visible (eg. this prevents multiple dialogs when this happens)
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    // Pressing OK and dismissing the alert both close the activity.
                    AlertDialogs.showAlertWithListener(getHostContext(TiffLauncherActivity.this), null,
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
                    // Hiding the view right after the alert is shown makes any later failure
                    // callback skip the alert.
                    loadingContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(Attachment resultAttachment) {
                // Stored so that handleActivityResult can write these bytes once the user picks a
                // location.
                attachment = resultAttachment;
                if (StringUtil.isNullOrEmpty(attachment.getExtension()) && !StringUtil.isNullOrEmpty(fallbackName)) {
                    attachment.setExtension(fallbackName);
                }

                // The attachment is cached with the extension that may just have been filled in
                // from fallbackName.
                attachment.writeToCache(getApplicationContext());
                // Make sure loading dialog is not displayed
                if (loadingContainer.getVisibility() == View.VISIBLE) {
                    loadingContainer.setVisibility(View.GONE);
                }
                // getHostContext returns this activity, so the cast relies on
                // TitledMyChartActivity being a MyChartActivity.
                DeviceUtil.saveWithStoragePermission((MyChartActivity) getHostContext(TiffLauncherActivity.this),
                        resultAttachment.getLabel(), resultAttachment.getExtension(),
                        resultAttachment.getBytes(), new DeviceUtil.FileActionCallback() {
                            // Cancelling the save closes the activity, while a failed save only
                            // shows a toast and leaves it open.
                            @Override
                            public void onCancel() {
                                finish();
                            }

                            @Override
                            public void onFailure() {
                                ToastUtil.makeText(getHostContext(TiffLauncherActivity.this),
                                        R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess() {
                                // Marks the id as downloaded and sets the flag that lets
                                // handleActivityResult close the activity afterwards.
                                SessionUtil.markDownloaded(resultAttachment.getDcsId());
                                downloadComplete = true;
                            }
                        });
            }
        });
    }

    private void onDownloadClicked(DialogInterface dialog, int which) {
        // Download the file, when complete save it to device
        loadAttachment();
    }

    private void onPreviewClicked(DialogInterface dialog, int which) {
        // Tell the document center to launch the tiff view with this dcsid
        launchPreview();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    // start the document web view with a tiff link
    private void launchPreview() {
        // This local hides the context field: the field (this activity) builds the intent, and
        // this local supplies the patient context.
        PatientContext context = SessionStore.getPatientContext();

        //Inject the dcsId into the URL parms
        HashMap<String, String> params = new HashMap<>();
        params.put("dcsId", dcsId);

        //Set down and org parms IF org exists in the link, and get and launch the core activity to process the tiff preview request.
        if (!StringUtils.isBlank(org)) {
            params.put("org", org);
        }
        Intent launchIntent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(this.context, context);
        // The URL travels as the KEY_GENERIC_LINK extra, built by DeepLinkRouter from the custom
        // scheme, the TIFF attachment feature and the params map.
        ComponentActivity.addExtra(launchIntent, "KEY_GENERIC_LINK",
                DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, params));
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
        startActivity(launchIntent);
        // The document is marked as previewed once the launch is requested, and this activity then
        // closes, leaving the started component in front.
        SessionUtil.markPreviewed(dcsId);
        finish();
    }

    /**
     * Each finish() call in this class also hides the loading view, after super.finish() has run.
     */
    @Override
    public void finish() {
        super.finish();
        // Hide the loading indicator
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * These static accessors let other code read and set the activity's fields; getHostContext
     * returns null until onCreate has seen a non-null intent.
     */
    static Context getHostContext(TiffLauncherActivity activity) {
        return activity.context;
    }

    static String getFallbackName(TiffLauncherActivity activity) {
        return activity.fallbackName;
    }

    static View getLoadingContainer(TiffLauncherActivity activity) {
        return activity.loadingContainer;
    }

    static void setAttachment(TiffLauncherActivity activity, Attachment attachment) {
        activity.attachment = attachment;
    }

    @SuppressWarnings("unused")
    static void setDownloadComplete(TiffLauncherActivity activity, boolean downloadComplete) {
        activity.downloadComplete = downloadComplete;
    }
}
