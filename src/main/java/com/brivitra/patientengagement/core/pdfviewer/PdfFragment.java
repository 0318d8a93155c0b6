package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfScrollChangeListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Fragment class which wraps the functionality of {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment}.
 * An optional custom header message is displayed on top.
 *
 */
public class PdfFragment extends Fragment implements IComponentFragment, IOnPdfLoadListener, IOnPdfScrollChangeListener, Observer<File> {

    private static final String KEY_PDF_URI = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_URI";
    private static final String KEY_TITLE = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_TITLE";
    private static final String KEY_DELETE_AFTER_DISPLAY = "com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_DELETE_AFTER_DISPLAY";
    private static final String TAG_PDF_VIEWER = "com.brivitra.patientengagement.core.pdf.PdfFragment#TAG_PDF_VIEWER";

    private View loadingView;
    private Uri pdfUri;
    private String sourceUrl;

    /**
     * Registered as a field initializer because the launcher must be registered before the
     * fragment is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    map -> PdfFragment.this.onPermissionResult(map)
            );

    /**
     * The uri may be a file or an http(s) URI. Any other scheme ends in a download-failed error.
     */
    public static PdfFragment newInstance(Uri uri, String title, boolean deleteFileAfterDisplay) {
        PdfFragment pdfFragment = new PdfFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PDF_URI, uri);
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_DELETE_AFTER_DISPLAY, deleteFileAfterDisplay);
        pdfFragment.setArguments(bundle);

        return pdfFragment;
    }

    /**
     * Generates an instance of the {@link PdfFragment} which will display the PDF in the byte array and an optional header message when the parent view is finished loading.
     *
     * @param context Application context.
     * @param pdfBytes Byte array.
     * @param title Optional title to display above the PDF.
     * @param deleteFileAfterDisplay Whether or not the file should be deleted after it is loaded into the display
     * @return {@link PdfFragment}.
     */
    public static PdfFragment newInstance(Context context, byte[] pdfBytes, String title, boolean deleteFileAfterDisplay) {
        // A second stream is passed to the copy, so this one is never read; it is only closed. If
        // the copy fails, uri is null and the fragment reports a download failure.
        ByteArrayInputStream bytesStream = new ByteArrayInputStream(pdfBytes);
        Uri uri = PdfViewModel.copyToTempFile(new ByteArrayInputStream(pdfBytes), FileUtil.getOrCreateDir(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE));
        try {
            bytesStream.close();
        } catch (IOException e) {
            // Doesn't matter what the cause is if we can't close this stream, nothing we can do.
        }

        return newInstance(uri, title, deleteFileAfterDisplay);
    }

    private PdfViewModel getViewModel() {
        return new ViewModelProvider(this).get(PdfViewModel.class);
    }

    /**
     * Configures this instance of {@link PdfFragment} to start downloading the PDF immediately.
     * Will be called whenever the {@link PdfFragment} is re-created.
     *
     * @param savedInstanceState Unused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observing comes before setting the source, so a file URI's value posted synchronously is
        // still delivered through onChanged.
        getViewModel().getPdfFile().observe(this, this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            Uri uri = bundle.getParcelable(KEY_PDF_URI);
            getViewModel().setPdfSource(uri, getContext());
            // Kept so the download-failed dialog can offer the same address in a browser. A null
            // parcelable uri leaves no address to offer.
            sourceUrl = uri == null ? null : uri.toString();
        }
    }

    /**
     * Configures this instance of {@link PdfFragment}'s view.
     *
     * @param inflater           Unused.
     * @param container          Unused.
     * @param savedInstanceState Unused.
     * @return The view that is displayed once {@link Fragment#onViewCreated(View, Bundle)} is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_fragment, container, false);
    }

    /**
     * Configures this instance of {@link PdfFragment} to display the loading views or the PDF based on the status of the current file load.
     *
     * @param view               Unused.
     * @param savedInstanceState Unused.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_pdf_display_loading);

        if (getArguments() != null && getComponentHost() != null) {
            String title = getArguments().getString(KEY_TITLE);
            if (!StringUtils.isBlank(title)) {
                getComponentHost().showMessage(title);
            }
        }

        // On re-creation the view model may already hold the file. If so, it is shown at once;
        // otherwise the spinner stays until onChanged.
        File file = getViewModel().getPdfFile().getValue();
        if (file != null && file.exists()) {
            showPdf(Uri.fromFile(file));
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initiates the display of the pdf once it has been downloaded.
     *
     * @param file the file to display.
     */
    @Override
    public void onChanged(File file) {
        // A null file means the download or the URI setup failed.
        if (file == null) { //Error downloading pdf
            onError(IOnPdfLoadListener.PdfErrorCode.DOWNLOAD_FAILED);
        } else {
            Uri uri = Uri.fromFile(file);
            if (uri != null) {
                showPdf(uri);
            }
        }
    }

    /**
     * Initializes the {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment} child fragment which will render the actual pdf.
     *
     * @param uri The uri of the file to display.
     */
    private void showPdf(Uri uri) {
        // Results arriving with no view are dropped. onViewCreated later picks up the view model's
        // current file.
        if (getView() == null) {
            return;
        }
        // Kept for the save-to-downloads action offered on the version error.
        pdfUri = uri;
        PdfViewerFragment pdfViewerFragment = findPdfViewerFragment();
        // Reusing the tagged child across re-creation avoids stacking a second viewer.
        if (pdfViewerFragment == null) {
            addPdfViewerFragment(uri);
        } else {
            pdfViewerFragment.reloadPdfFile(uri);
        }
    }

    /**
     * Attaches an instance of {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment} as a child fragment of this instance of {@link PdfFragment}.
     */
    private void addPdfViewerFragment(Uri uri) {
        PdfViewerFragment pdfViewerFragment = PdfViewerFragment.newInstance(uri);

        getChildFragmentManager().beginTransaction().add(R.id.wp_pdf_viewer, pdfViewerFragment, TAG_PDF_VIEWER).commit();
    }

    /**
     * Notifies the {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment} when it is finished loading.
     */
    @Override
    public void onLoaded() {
        if (isAdded()) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // Deletion waits until the viewer has loaded the file. A rotation after that finds no
            // file, and setPdfSource then clears the cached value.
            if (getArguments() != null && getArguments().getBoolean(KEY_DELETE_AFTER_DISPLAY)) {
                getViewModel().deleteCachedFile();
            }
        }
    }

    /**
     * Notifies the {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment} if there is an error loading the PDF.
     */
    @Override
    public void onError(IOnPdfLoadListener.PdfErrorCode errorCode) {
        if (isAdded() && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // An unsupported version offers to save the file to Downloads, which needs the storage
        // permission. A download failure instead offers the source URL in a browser, and every
        // choice in that dialog closes the activity.
        if (errorCode == PdfErrorCode.VERSION_NOT_SUPPORTED) {
            if (pdfUri != null) {
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                String chartName = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getLoginMessage(context);
                AlertUtil.AlertDialogFragment dialog = AlertUtil.newAlertDialogForOrganization(context,
                        ContextProvider.getInstance().createOrganizationContext(),
                        getString(R.string.wp_pdf_download_title),
                        getString(R.string.wp_pdf_download_message, chartName),
                        true);
                dialog.setPositiveButton(getString(R.string.wp_pdf_yes_download), (dialogInterface, i) -> requestStoragePermission(context, dialogInterface, i));
                dialog.setNegativeButton(getString(R.string.wp_generic_cancel), PdfFragment::doNothing);

                dialog.show(getParentFragmentManager(), null);
            }
        } else if (errorCode == PdfErrorCode.DOWNLOAD_FAILED && sourceUrl != null) {
            final Context context = getContext();
            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.wp_pdf_download_error))
                    .setMessage(context.getString(R.string.wp_core_mychartweb_opennewapp, sourceUrl))
                    .setPositiveButton(context.getString(R.string.wp_core_mychartweb_opennewapp_yes), (dialog, which) -> openInWebBrowser(dialog, which))
                    .setNegativeButton(context.getString(R.string.wp_core_mychartweb_opennewapp_no), (dialog, which) -> onOpenInNewAppNo(dialog, which))
                    .setOnCancelListener(this::onOpenInNewAppCancel);
            builder.create().show();
        }
    }

    private static void doNothing(DialogInterface dialogInterface, int i) {
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // Without a component host, scroll events go to the activity if it listens. With a host,
        // any downward scroll reports lost focus.
        if (getComponentHost() == null) {
            if (getActivity() instanceof IOnPdfScrollChangeListener) {
                ((IOnPdfScrollChangeListener) getActivity()).onScrollChanged(scrollY);
            }
        } else if (scrollY > 0) {
            getComponentHost().onFocusChanged(false);
        }
    }

    /**
     * Returns the existing instance of {@link com.brivitra.patientengagement.pdfviewer.PdfViewerFragment} if it exists.
     *
     * @return Instance of PdfViewerFragment if it is instantiated by this class already, otherwise null.
     */
    private PdfViewerFragment findPdfViewerFragment() {
        return (PdfViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_PDF_VIEWER);
    }

    /**
     * Checks if the back button is handled.
     *
     * @return Default value false.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void refreshComponent() {
        PdfViewerFragment pdfViewerFragment = findPdfViewerFragment();

        if (pdfViewerFragment != null) {
            pdfViewerFragment.refreshView();
        }
    }

    private IComponentHost getComponentHost() {
        // The parent fragment takes precedence over the activity as host.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }

    private void requestStoragePermission(Context context, DialogInterface dialogInterface, int i) {
        final PermissionUtil.Companion permissionUtilCompanion = PermissionUtil.Companion;
        permissionUtilCompanion.requestPermission(context, PermissionGroup.STORAGE, permissionLauncher);
    }

    private void openInWebBrowser(DialogInterface dialogInterface, int i) {
        WebUtil.openInBrowser(getActivity(), sourceUrl);

        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onOpenInNewAppNo(DialogInterface dialog, int which) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onOpenInNewAppCancel(DialogInterface dialog) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void onPermissionResult(Map<String, Boolean> results) {
        // Copies only when every requested permission was granted; any denial shows a toast
        // instead.
        if (results.containsValue(false)) {
            ToastUtil.makeText(getContext(), R.string.wp_pdf_no_permission, Toast.LENGTH_SHORT).show();
        } else {
            DeviceUtil.copyUriToDownloads(getContext(), pdfUri);
        }
    }
}
