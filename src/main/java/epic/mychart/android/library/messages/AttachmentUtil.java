/*
 * Opens and downloads message attachments and builds the list of message viewers for display and
 * sending. openAttachment asks getViewerIntent for a viewer matched to the attachment type and
 * starts it; if there is none, a yes/no prompt can hand off to downloadAttachment, which saves the
 * bytes through DeviceUtil and reports through DownloadCallback. For viewers, getDisplayMode
 * reduces the viewer and confidentiality settings to a display mode, getViewersForMode turns the
 * available viewers into the list shown for that mode, and buildViewersString joins the chosen ids
 * with "|", expanding the "*" entry. Blank account ids fall back to the values held in
 * SessionStore.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for opening and downloading attachments and for building message viewer lists.
 */
public final class AttachmentUtil {

    /**
     * onResult gets true only after a save succeeds; it gets false on cancel, when the download
     * prompt is declined, or after a viewer opens.
     */
    public static interface DownloadCallback {
        void onResult(boolean succeeded);
    }

    /**
     * The context is cast to MyChartActivity, so any other Context type throws ClassCastException
     * here.
     */
    public static void downloadAttachment(Attachment attachment, final Context context,
                                          final DownloadCallback callback) {

        DeviceUtil.saveWithStoragePermission((MyChartActivity) context, attachment.getLabel(),
                attachment.getExtension(), attachment.getBytes(), new DeviceUtil.FileActionCallback() {
                    @Override
                    public void onSuccess() {
                        // The file is recorded as downloaded under its DCS id before the caller is
                        // told of success.
                        SessionUtil.markFileDownloaded(attachment.getDcsId());
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // On failure only the toast appears; the callback is not invoked, so
                        // callers get no result for this case.
                        ToastUtil.makeText(context, R.string.wp_file_download_error,
                                Toast.LENGTH_SHORT).show();
                    }

                });
    }


    /**
     * Image and video viewers read the file path, while the PDF viewer gets the raw bytes; any
     * other type falls through to null, which openAttachment treats as "cannot preview".
     */
    public static Intent getViewerIntent(Attachment attachment, Context context) {
        switch (attachment.getType()) {
            case IMAGE:
                return PhotoViewerActivity.createIntentWithOptions(context, attachment.getFilePath(), true, true, attachment.getDcsId(), attachment.getFileName(), attachment.getLabel());
            case VIDEO:
                return VideoPlayerActivity.createIntentWithOptions(context, attachment.getFilePath(), true, true, attachment.getDcsId());
            case PDF:
                return PdfViewerActivity.createIntent(context, attachment.getBytes(), attachment.getLabel(), true, true, attachment.getDcsId());
        }

        return null;
    }

    /**
     * Any mode other than SPECIFIC_NAMES or GENERIC, such as HIDE, returns an empty list.
     */
    private static ArrayList<MessageViewer> getViewersForMode(Context context, List<MessageViewer> availableViewers, GetMessageViewersResponse.MessageViewerSetting viewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String myAcctId, String ptAcctId) {

        if (StringUtil.isNullOrEmpty(myAcctId)) {
            myAcctId = SessionStore.getUser().getAccountId();
        }

        GetMessageViewersResponse.MessageViewerDisplayMode viewerDisplayMode = getDisplayMode(confidentialitySetting, viewerSetting);
        ArrayList<MessageViewer> recipients = new ArrayList<>();

        switch (viewerDisplayMode) {
            case SPECIFIC_NAMES:
                // Add all of the viewers to the recipients list, labeling my own account as myself
                for (MessageViewer viewer : availableViewers) {
                    // My own entry is swapped for a "myself" label that keeps my account id, so
                    // later id matching still works; a viewer with a null id throws
                    // NullPointerException.
                    if (viewer.getObjectId().equals(myAcctId)) {
                        recipients.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), myAcctId));
                    } else {
                        recipients.add(viewer);
                    }
                }
                break;
            case GENERIC:
                // Add myself, the patient when in a proxy context, and a single entry for everyone else with access.
                recipients.add(new MessageViewer(context.getString(R.string.wp_viewers_myself), myAcctId));

                // Outside a proxy context the GENERIC list is just [myself, others]; in a proxy
                // context it becomes [myself, patient, others] when the patient is among the
                // available viewers.
                if (SessionStore.isProxyContext()) {
                    if (StringUtil.isNullOrEmpty(ptAcctId)) {
                        ptAcctId = SessionStore.getCurrentPatientAccess().getAccountId();
                    }
                    for (MessageViewer viewer : availableViewers) {
                        if (viewer.getObjectId().equals(ptAcctId)) {
                            recipients.add(new MessageViewer(viewer.getName(), ptAcctId));
                            // Stopping at the first match adds the patient at most once, even if
                            // their id appears twice.
                            break;
                        }
                    }
                }
                // The "*" id is a placeholder that buildViewersString expands into the individual
                // ids of everyone other than me and the patient.
                recipients.add(new MessageViewer(context.getString(R.string.wp_msgs_viewers_others_with_access), "*"));

                break;
            default:
                break;
        }

        return recipients;
    }

    public static ArrayList<MessageViewer> getViewers(Context context, List<MessageViewer> availableViewers, GetMessageViewersResponse.MessageViewerSetting viewerSetting, GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, String myAcctId, String ptAcctId) {
        return getViewersForMode(context, availableViewers, viewerSetting, confidentialitySetting, myAcctId, ptAcctId);
    }

    /**
     * With a null confidentiality setting, only ALL_VIEWERS yields SPECIFIC_NAMES; UNSPECIFIED no
     * longer matches the UNSPECIFIED pair, so it and the rest give HIDE and an empty list.
     */
    public static ArrayList<MessageViewer> getViewersWithoutConfidentiality(Context context, List<MessageViewer> availableViewers, GetMessageViewersResponse.MessageViewerSetting viewerSetting, String myAcctId, String ptAcctId) {
        return getViewersForMode(context, availableViewers, viewerSetting, null, myAcctId, ptAcctId);
    }

    /**
     * Examples traced: ALL_VIEWERS with any confidentiality gives SPECIFIC_NAMES; UNSPECIFIED with
     * UNSPECIFIED gives SPECIFIC_NAMES; NO_VIEWERS with YES gives GENERIC; every other pair,
     * NO_VIEWERS with UNSPECIFIED among them, stays HIDE.
     */
    public static GetMessageViewersResponse.MessageViewerDisplayMode getDisplayMode(GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting, GetMessageViewersResponse.MessageViewerSetting viewerSetting) {
        GetMessageViewersResponse.MessageViewerDisplayMode viewerDisplayMode = GetMessageViewersResponse.MessageViewerDisplayMode.HIDE;

        if ((viewerSetting == GetMessageViewersResponse.MessageViewerSetting.ALL_VIEWERS) ||
                (viewerSetting == GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED && confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED)) {
            viewerDisplayMode = GetMessageViewersResponse.MessageViewerDisplayMode.SPECIFIC_NAMES;
        } else if (confidentialitySetting == GetMessageViewersResponse.ConfidentialitySetting.YES && viewerSetting == GetMessageViewersResponse.MessageViewerSetting.NO_VIEWERS){
            viewerDisplayMode = GetMessageViewersResponse.MessageViewerDisplayMode.GENERIC;
        }

        return viewerDisplayMode;
    }

    /**
     * selectedViewers must be non-null; an empty selection means everyone in allViewers. Example:
     * selected [me, "*"] with allViewers [me, B, C] gives "me|B|C", because "*" adds B and C but
     * skips my own id.
     */
    public static String buildViewersString(ArrayList<MessageViewer> selectedViewers, ArrayList<MessageViewer> allViewers, String myAcctId, String ptAcctId){
        if (StringUtil.isNullOrEmpty(myAcctId)) {
            myAcctId = SessionStore.getUser().getAccountId();
        }
        if (StringUtil.isNullOrEmpty(ptAcctId)) {
            // When there is no current patient access, ptAcctId stays null, and since equals(null)
            // is false the "*" expansion then excludes only my own id.
            ptAcctId = (SessionStore.getCurrentPatientAccess() == null) ? null : SessionStore.getCurrentPatientAccess().getAccountId();
        }

        StringBuilder buffer = new StringBuilder();
        ArrayList<MessageViewer> viewersToUse = (selectedViewers.size() == 0 ? allViewers : selectedViewers);

        for (MessageViewer viewer : viewersToUse) {
            if (viewer.getObjectId().equals("*")) {
                for (MessageViewer allViewer : allViewers) {
                    if (!allViewer.getObjectId().equals(myAcctId) && !allViewer.getObjectId().equals(ptAcctId)) {
                        // The separator goes in only once something has been written, so the
                        // result never starts with "|"; an empty list of viewers yields "".
                        if (buffer.length() != 0) {
                            buffer.append("|");
                        }

                        buffer.append(allViewer.getObjectId());
                    }
                }
            } else {
                if (buffer.length() != 0) {
                    buffer.append("|");
                }
                buffer.append(viewer.getObjectId());
            }
        }

        return buffer.toString();
    }

    /**
     * When a viewer opens, the callback reports false because nothing was saved; otherwise the
     * user is asked whether to download the attachment instead.
     */
    public static void openAttachment(final Attachment attachment, final Context context, final DownloadCallback callback) {
        Intent viewerIntent = AttachmentUtil.getViewerIntent(attachment, context);
        if (viewerIntent != null) {
            context.startActivity(viewerIntent);
            if (callback !=null) {
                callback.onResult(false);
            }
        } else {
            //Unable to preview doc
            AlertDialogs.showYesNoFromResourcesCancelable(context, 0, R.string.wp_generic_unable_to_preview_document_android, R.string.wp_generic_yes, R.string.wp_generic_no, false, new AlertDialogs.YesNoListener() {
                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // Choosing yes runs the same save flow as a direct download, so the callback's
                    // result comes from downloadAttachment.
                    AttachmentUtil.downloadAttachment(attachment, context, callback);
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    if(callback!=null) {
                        callback.onResult(false);
                    }
                }

                // Dismissing the dialog by itself leaves the callback uncalled.
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
    }
}
