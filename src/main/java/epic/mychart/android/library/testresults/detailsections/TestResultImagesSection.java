/*
 * Lists the scanned images and documents attached to a test result, plus an optional link that
 * launches a contextual custom feature for the order. Each scan row shows a thumbnail and the scan
 * date. Tapping a row runs openScan, which picks an in-app PDF or photo viewer, a TIFF deep link,
 * or a prompt to download the file instead. Thumbnail loading and opening share isPreviewable, so
 * they agree on which files count as viewable. The listener is held weakly and checked before
 * every callback.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FdiParameter;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestScan;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TestResultDetailSection for viewing images associated with a test result
 */

public class TestResultImagesSection extends TestResultDetailSection<TestResultDetail> {

    /**
     * Set only for external organizations. When present it is sent as the org parameter of the
     * TIFF deep link; otherwise it stays null and that parameter is left out.
     */
    private String organizationId = null;
    /**
     * Matched against the lower-cased file type, so "PNG" and "png" both match. tif and tiff are
     * listed, but isPreviewable also demands an encrypted DCS id for them.
     */
    private static final String[] SUPPORTED_EXTENSIONS = {"jpg", "jpeg", "png", "pdf", "tif", "tiff"};

    /**
     * Stays null when no listener is given; every use checks both the reference and its target
     * before calling.
     */
    private WeakReference<TestResultDetailActionListener> listener;

    public TestResultImagesSection(TestResultDetail detail, @Nullable TestResultDetailActionListener listener) {
        super(detail, listener);
        OrganizationInfo org = detail.getOrganization();
        if(org != null && org.isExternal()){
            organizationId = org.getOrganizationId();
        }
        if(listener != null){
            this.listener = new WeakReference<>(listener);
        }
    }

    @Override
    protected View createContent(Context context) {
        TestResultDetailItemRow row = new TestResultDetailItemRow(context);

        // Scan rows come first, and the feature link, if any, is appended after them. With
        // neither, the row is empty, though isAvailable then reports false.
        if (hasScans()) {
            boolean isFirstRow = true;
            LayoutInflater inflater = LayoutInflater.from(context);
            for (final TestScan scan : detail.getScans().getList()) {
                View scanRow = inflater.inflate(R.layout.wp_tes_scan_image_row, row, false);

                ImageView scanImage = scanRow.findViewById(R.id.wp_testresult_scan_image);
                loadScanThumbnail(scanImage, scan);

                TextView scanOn = scanRow.findViewById(R.id.wp_testresult_scan_on);
                scanOn.setText(formatScanDate(context, scan));

                // Arrow for row
                if(context.getResources().getBoolean(R.bool.wp_is_right_to_left)){
                    View arrow = scanRow.findViewById(R.id.wp_testresult_scan_image_arrow);
                    // Mirrors the arrow horizontally in right-to-left layouts so it points toward
                    // the reading end.
                    arrow.setScaleX(-1f);
                }

                scanRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click listener closes over its own scan, so a tap opens the scan
                        // for that row.
                        openScan(v, scan);
                    }
                });

                // Hides the separator on the first scan row only, so separators fall between rows
                // and not above the list.
                if(isFirstRow) {
                    scanRow.findViewById(R.id.wp_testresult_scan_image_separator).setVisibility(View.GONE);
                    isFirstRow = false;
                }
                row.addItemView(scanRow);
            }
        }

        if (hasFdiLink()) {
            TextView fdiLinkView = createFdiLinkView(context);
            fdiLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchFdiFeature(context);
                }
            });
            row.addItemView(fdiLinkView);
        }

        return row;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_images_row_title);
    }

    @Override
    public boolean isAvailable() {
        // Example: a blank FDI id with two scans and the scans flag set gives true, and an FDI id
        // with the flag unset still gives true through the link.
        return hasFdiLink() || hasScans();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }

    private String formatScanDate(Context context, TestScan scan) {
        String formatted = DateUtil.formatDate(context, scan.getScanDateTime(), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
        // Wraps the medium date-and-time text in a localized label; the same label later serves as
        // the viewer title and the download file name.
        return context.getString(R.string.wp_test_results_scanned_image_date, formatted);
    }

    private TextView createFdiLinkView(final Context context) {
        TextView fdiLinkView = new TextView(context);
        fdiLinkView.setTextAppearance(context, R.style.WP_Text_Body);
        fdiLinkView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        fdiLinkView.setText(CustomStrings.getString(context, CustomStrings.StringType.TEST_RESULT_DETAIL_FDI_ROW_BODY));
        fdiLinkView.setTextColor(ColorUtil2.getColor(context, R.color.wp_text_link));
        // OR-ing in the underline flag keeps the view's existing paint flags.
        int fdiLinkPaintFlags = fdiLinkView.getPaintFlags();
        fdiLinkView.setPaintFlags(fdiLinkPaintFlags | Paint.UNDERLINE_TEXT_FLAG);
        return fdiLinkView;
    }

    private void launchFdiFeature(Context context) {
        // Two parameters are sent: ORD with the result id and DAT with its date string, each built
        // with "1" as its first argument.
        List<FdiParameter> params = new ArrayList<>(2);
        FdiParameter ordFdiParam = new FdiParameter("1", "ORD", detail.getId());
        FdiParameter datFdiParam = new FdiParameter("1", "DAT", detail.getDateString());
        params.add(ordFdiParam);
        params.add(datFdiParam);

        CustomFeature feature = new CustomFeature();
        feature.setFdi(detail.getFdiId(), false);
        feature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
        // The context is cast to Activity, so calling this from a non-Activity context throws
        // ClassCastException. The detail's organization is passed along with the parameters.
        feature.launch((Activity) context, params, detail.getOrganization());
    }

    private boolean hasFdiLink() {
        return !StringUtil.isNullOrEmpty(detail.getFdiId());
    }

    private boolean hasScans() {
        // Requires the flag and a non-null, non-empty list. MoreDataSection covers the case where
        // the flag is set but the list is empty or missing.
        return detail.hasScansFlag() && detail.getScans() != null &&
                detail.getScans().getList() != null && !detail.getScans().getList().isEmpty();
    }

    private void loadScanThumbnail(ImageView scanImage, TestScan scan) {
        // Non-previewable scans get no image set, leaving whatever the inflated layout provides.
        if ((isPreviewable(scan))) {
            String fileType = StringUtil.toLowerCaseOrEmpty(scan.getFileType());
            switch (fileType) {
                case "pdf":
                    scanImage.setImageResource(R.drawable.wp_pdf_icon);
                    break;
                case "tiff":
                case "tif":
                    scanImage.setImageResource(R.drawable.wp_tiff_icon);
                    break;
                default:
                    // Decodes the raw bytes scaled to the thumbnail dimension rounded to whole
                    // pixels. If decoding returns null, the image view is left unchanged.
                    final int sizeInPx = Math.round(scanImage.getResources().getDimension(R.dimen.wp_testdetail_scan_image_width_height));
                    byte[] rawScanData = scan.getData();
                    Bitmap bm = BitmapUtil.decodeScaledBitmap(rawScanData, sizeInPx);
                    if (bm != null) {
                        scanImage.setImageBitmap(bm);
                    }
                    break;
            }
        }
    }

    private boolean isPreviewable(TestScan scan) {
        // The type is lower-cased before matching, so "JPG" is previewable and "docx" is not.
        // "tif" is previewable only with a non-empty encrypted DCS id, even though it is also in
        // the list.
        String fileType = StringUtil.toLowerCaseOrEmpty(scan.getFileType());
        if (fileType.equals("tiff") || fileType.equals("tif")) {
                return !StringUtil.isNullOrEmpty(scan.getEncryptedDcsId());
        }
        return (Arrays.asList(SUPPORTED_EXTENSIONS).contains(fileType));
    }

    private void openScan(final View scanRow, final TestScan scan) {
        if (!isPreviewable(scan)) {
            // Counts as a failed load only when the scan has neither data nor a file type. Any
            // other unviewable scan is passed to onScanLoaded and offered for download.
            if ((scan.getData() == null || scan.getData().length == 0) && StringUtil.isNullOrEmpty(scan.getFileType())) {
                if (listener != null && listener.get() != null) {
                    listener.get().onScanLoadFailed();
                }
            } else {
                // The file type can't be previewed: notify the listener and offer to download the file instead.
                if(listener != null && listener.get() != null){
                    listener.get().onScanLoaded(scan);
                }
                showPreviewUnavailableDialog(scanRow, scan);
            }
        } else {
            String fileType = StringUtil.toLowerCaseOrEmpty(scan.getFileType());
            if (fileType.equals("tiff") || fileType.equals("tif")) {
                WebServer server = SessionStore.getServer();
                // Without a server, or when the server does not report the licence flag, a
                // previewable TIFF falls back to the same notify-and-offer-download path as an
                // unviewable file.
                if (server != null && server.getHasAcordexLicense()) {
                    HashMap<String, String> queryMap = new HashMap<>();
                    queryMap.put("dcsID", scan.getEncryptedDcsId());
                    if (!StringUtils.isBlank(organizationId)) {
                        queryMap.put("org", organizationId);
                    }
                    // Builds a deep link for the TIFF attachment feature carrying the encrypted
                    // DCS id and, for external organizations, the org id, then hands it to the
                    // router to run.
                    String deepLink = DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, queryMap);
                    DeepLinkRouter.executeUrl(scanRow.getContext(), deepLink);
                } else {
                    if(listener != null && listener.get() != null){
                        listener.get().onScanLoaded(scan);
                    }
                    showPreviewUnavailableDialog(scanRow, scan);
                }
            } else {
                // The viewer title falls back to the file name when the scan's date label is
                // blank.
                String scanLabel = formatScanDate(scanRow.getContext(), scan);
                String finalPageTitle = StringUtils.isBlank(scanLabel) ? scan.getFileName() : scanLabel;
                if (fileType.equals("pdf")) {
                    // The PDF viewer receives the raw bytes directly, while images below go
                    // through a temporary file. In both cases the view is recorded only after the
                    // viewer activity is started.
                    Intent intent = PdfViewerActivity.createIntent(scanRow.getContext(), scan.getData(), finalPageTitle, true, true, scan.getDcsId());
                    scanRow.getContext().startActivity(intent);
                    SessionUtil.onDocumentViewed(scan.getDcsId());
                } else {
                    Uri filePath = SessionUtil.writeTempFile(scanRow.getContext(), scan.getData());
                    // If the temp file cannot be written, nothing opens and no view is recorded,
                    // and the user sees no message.
                    if (filePath != null) {
                        Intent intent = PhotoViewerActivity.createIntentWithDownload(scanRow.getContext(), filePath.getPath(), true, true, scan.getDcsId(), finalPageTitle);
                        scanRow.getContext().startActivity(intent);
                        SessionUtil.onDocumentViewed(scan.getDcsId());
                    }
                }
            }
        }
    }

    private void downloadScan(final View scanRow, final TestScan scan) {
        // Runs only when the row's context is a MyChartActivity; from any other context the
        // download is skipped silently.
        if (scanRow.getContext() instanceof MyChartActivity) {
            final String scanLabel = formatScanDate(scanRow.getContext(), scan);
            // Uses the same title rule as the viewer: the date label, or the stored file name if
            // the label is blank.
            final String fileName = StringUtils.isBlank(scanLabel) ? scan.getFileName() : scanLabel;
            DeviceUtil.saveWithStoragePermission((MyChartActivity)scanRow.getContext(), fileName, scan.getFileType(), scan.getData(), new DeviceUtil.FileActionCallback() {
                // Only success is recorded. Cancel does nothing, and failure shows a short
                // snackbar anchored on the tapped row.
                @Override
                public void onCancel() {
                    // No action needed
                }

                @Override
                public void onSuccess() {
                    SessionUtil.onDocumentDownloaded(scan.getDcsId());
                }

                @Override
                public void onFailure() {
                    Snackbar snackbar = Snackbar.make(scanRow, R.string.wp_file_download_error, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            });
        }
    }

    private void showPreviewUnavailableDialog(final View scanRow, final TestScan scan) {
        Context activity = scanRow.getContext();
        // Returns without showing anything when the context is not a FragmentActivity, because
        // showing the dialog needs its support fragment manager.
        if (!(activity instanceof FragmentActivity)) return;
        WebServer server = SessionStore.getServer();
        // The dialog has an empty title, and its message offers to download the file instead.
        AlertUtil.AlertDialogFragment alert = AlertUtil.newAlertDialog(activity, server, "",
                activity.getString(R.string.wp_generic_unable_to_preview_document_android), true);

        // Yes starts downloadScan. No is given a null listener, so it triggers no download.
        alert.setPositiveButton(activity.getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDownloadConfirmed(scanRow, scan, dialog, which);
            }
        });
        alert.setNegativeButton(activity.getString(R.string.wp_generic_no), null);
        alert.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    /**
     * The dialog and button arguments are not used; confirming simply starts the download for the
     * row's scan.
     */
    private void onDownloadConfirmed(final View scanRow, final TestScan scan, DialogInterface dialog, int which) {
        downloadScan(scanRow, scan);
    }
}
