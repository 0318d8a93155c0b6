/*
 * Downloads one billing statement as a PDF, writes it to a temporary file and shows it in a child
 * PDF viewer. The statement arrives through the arguments bundle; onViewCreated reads it, titles
 * the activity with its date and starts the download unless an earlier load left a file behind.
 * The reply is parsed into a blob and written to the temp file. notifyPdfReady then tells the host
 * and adds or reloads the viewer. The temp file is deleted once the viewer reports it loaded, and
 * again on destroy. If the viewer cannot read the PDF version, the user can copy it to Downloads
 * after granting storage permission.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Fragment for displaying a statement PDF.
 */
public class StatementPdfFragment extends MyChartFragment implements IOnPdfLoadListener {

    /**
     * accountId and accountType are copied from the statement in onViewCreated and used to build
     * the request.
     */
    private BillSummary.BillingAccountType accountType;
    private Statement statement;
    private String accountId;

    /**
     * Set only when the attached context implements PdfDisplayCallback; otherwise it stays null
     * and is skipped.
     */
    private PdfDisplayCallback callback;

    /**
     * pdfLoaded survives recreation through onSaveInstanceState. pdfDisplayed does not; it keeps
     * the viewer from being shown twice by this instance.
     */
    private boolean pdfLoaded;
    private boolean pdfDisplayed;
    private View loadingView;
    /**
     * Created on the first write and reused by later writes. It is not saved in the instance
     * state.
     */
    private File pdfFile;

    /**
     * Instantiates a {@link StatementPdfFragment} with the given {@link Statement}
     *
     * @param statement The corresponding {@link Statement}
     * @return A {@link StatementPdfFragment}
     */
    static StatementPdfFragment newInstance(Statement statement) {
        StatementPdfFragment fragment = new StatementPdfFragment();

        Bundle args = new Bundle();
        // A null statement leaves the bundle empty. onViewCreated then neither sets the title nor
        // requests anything.
        if (statement != null) {
            args.putParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement", statement);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Notifies the subscriber that the PDF is ready to display
     */
    public interface PdfDisplayCallback {
        void onPdfReady();
    }

    /**
     * Registers the context as the callback if it implements {@link PdfDisplayCallback}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PdfDisplayCallback) {
            callback = (PdfDisplayCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(epic.mychart.android.library.R.layout.wp_pdf_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(epic.mychart.android.library.R.id.wp_pdf_display_loading);

        Bundle args = getArguments();
        if (args != null) {
            statement = args.getParcelable("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement");
            if (statement != null) {
                accountId = statement.getAccountId();
                accountType = statement.getAccountType();
            }
        }

        if (statement != null && getActivity() != null) {
            String dateString = DateUtil.getDateString(getActivity(), statement.getDate());
            getActivity().setTitle(dateString);
        }

        // The restored flag only says a download finished earlier. The file itself is known only
        // if this fragment instance still holds pdfFile.
        if (savedInstanceState != null) {
            pdfLoaded = savedInstanceState.getBoolean(SAVE_PDF_LOADED, false);
        }

        // The download is skipped only when a load finished and the file reference is still held.
        // For example, a recreated fragment with pdfLoaded true but pdfFile null requests the
        // statement again.
        if (!pdfLoaded) {
            loadStatement();
        } else {
            if (pdfFile != null) {
                notifyPdfReady();
            } else {
                loadStatement();
            }
        }
    }


    private void loadStatement() {
        // Requires a statement and a host activity of the type the task and error display need.
        // Otherwise nothing is requested and the loading view stays visible.
        if (statement != null && getActivity() instanceof MyChartActivity) {
            CustomAsyncTask task = new CustomAsyncTask<>((MyChartActivity) getActivity(), new ResponseCallback<String>() {
                @Override
                public void onError(ServiceError error) {
                    // The host is checked again because the fragment may be detached by the time
                    // the reply arrives.
                    if (getActivity() instanceof MyChartActivity) {
                        ((MyChartActivity) getActivity()).showCallResult(error, true);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    BillingStatementResponse statementResponse = XmlUtil.parseSingleObject(response,
                            "BillingStatementResponse", BillingStatementResponse.class);
                    // The file receives exactly the bytes of the blob returned under
                    // BillingStatementResponse.
                    writePdfFile(statementResponse.getStatementBlob());
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            task.postWithTimeout("billing/statement", buildStatementRequest(statement), -1);
        }
    }

    /**
     * Builds the request to view a bill
     */
    private String buildStatementRequest(Statement stmt) {
        String request = "";
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2012_Service);
            builder.startDocument();
            builder.startElement("BillingStatementRequest");

            builder.addElement("BillingAccountID", accountId);
            // As in markStatementViewed, the account type is sent as its enum ordinal. The element
            // name here is spelled BillingAccountID.
            builder.addElement("BillingAccountType", Integer.toString(accountType.ordinal()));
            builder.addElement("BillingPatientIndex",
                    ServiceLocator.isUserProxy() ? "" : Integer.toString(ServiceLocator.getLocalUserIndex()));
            builder.addElement("BillNumber", stmt.getBillNumber());

            builder.endElement("BillingStatementRequest");
            builder.endDocument();
            request = builder.toString();
        } catch (IOException e) {
            // The request stays empty
        }
        return request;
    }

    private void writePdfFile(byte[] fileData) {
        // The flag and the hidden loading view are set before writing, so they still hold when the
        // write fails and an alert is shown.
        pdfLoaded = true;
        loadingView.setVisibility(View.GONE);

        FileOutputStream outstream = null;
        try {
            if (pdfFile == null) {
                pdfFile = PdfViewerActivity.createTempPdfFile(getContext());
            }
            outstream = new FileOutputStream(pdfFile);
            outstream.write(fileData);
            outstream.flush();
            notifyPdfReady();
        } catch (OutOfMemoryError ex) {
            displayOkAlertForFragment(epic.mychart.android.library.R.string.wp_billing_insufficientmemoryerror, 0, true);
        } catch (Exception ex) {
            displayOkAlertForFragment(epic.mychart.android.library.R.string.wp_billing_statementloadingerror, 0, true);
        } finally {
            // Runs on every path. outstream is still null if the file could not be created or
            // opened.
            StreamUtil.closeQuietly(outstream);
        }
    }

    private void notifyPdfReady() {
        // The host is notified on every call, while the viewer is shown only the first time.
        if (callback != null) {
            callback.onPdfReady();
        }

        if (!pdfDisplayed) {
            showPdfViewer();
            pdfDisplayed = true;
        }
    }

    private void showPdfViewer() {
        FragmentManager fm = getChildFragmentManager();

        // Looks up the viewer by tag first, so an existing child, such as one restored by the
        // child fragment manager, is reused instead of a second one being added.
        PdfViewerFragment fragment = (PdfViewerFragment) fm.findFragmentByTag(PDF_VIEWER_TAG);
        if (fragment == null) {
            fragment = PdfViewerFragment.newInstance(Uri.fromFile(pdfFile));
        }

        // A new viewer is added into the wp_pdf_viewer container; one already added just reloads
        // the current file.
        if (!fragment.isAdded()) {
            fm.beginTransaction().add(epic.mychart.android.library.R.id.wp_pdf_viewer, fragment, PDF_VIEWER_TAG).commit();
        } else {
            fragment.reloadPdfFile(Uri.fromFile(pdfFile));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVE_PDF_LOADED, pdfLoaded);
    }

    private static final String SAVE_PDF_LOADED = "epic.mychart.loaded_pdf";
    private static final String PDF_VIEWER_TAG = "BillingStatementPdfFragment#PDFVIEWER";

    @Override
    public void onError(PdfErrorCode error) {
        View view = getView();
        if (view != null) {
            // Both error kinds leave an indefinite snackbar on the view. Only the
            // unsupported-version case also offers the download.
            if (error == PdfErrorCode.VERSION_NOT_SUPPORTED) {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_version_error, Snackbar.LENGTH_INDEFINITE).show();
            } else {
                Snackbar.make(view, com.brivitra.patientengagement.pdfviewer.R.string.wp_pdf_viewer_load_error, Snackbar.LENGTH_INDEFINITE).show();
            }
        }

        // Prompt the user to download if the PDF version is not supported
        if (error == PdfErrorCode.VERSION_NOT_SUPPORTED && pdfFile != null) {
            // The positive button leads to the storage permission request and copy, while the
            // negative button only closes the dialog.
            AlertUtil.AlertDialogFragment fragment = AlertUtil.newAlertDialogForOrganization(
                    getContext(),
                    ContextProvider.getInstance().createOrganizationContext(),
                    getString(R.string.wp_pdf_download_title),
                    getString(R.string.wp_pdf_download_message, MyChartManager.getApplicationName(getContext())),
                    true
            );
            fragment.setPositiveButton(getString(R.string.wp_pdf_yes_download), this::requestStoragePermission);
            fragment.setNegativeButton(getString(R.string.wp_generic_cancel), StatementPdfFragment::ignoreDialog);
            fragment.show(getParentFragmentManager(), null);
        }
    }

    @Override
    public void onLoaded() {
        // Remove the PDF if it's still there because the PDF has been loaded
        deletePdfFile(pdfFile);
    }

    @Override
    public void onDestroy() {
        // Removes any temp file still present, for example when the viewer never reported a
        // successful load.
        deletePdfFile(pdfFile);
        super.onDestroy();
    }

    private void deletePdfFile(File file) {
        if (file != null && file.exists()) {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static void ignoreDialog(DialogInterface dialog, int which) {
        // Ignore the result
    }

    /**
     * The permission result decides between copying pdfFile to Downloads and showing a short
     * toast. onAccepted and onDismissed take no action.
     */
    private void requestStoragePermission(DialogInterface d, int which) {
        PermissionUtil.requestPermissionsSimple(
                (MyChartActivity) getActivity(),
                PermissionGroup.STORAGE,
                new PermissionUtil.PermissionDeniedListener() {
                    @Override
                    public void onDeclined() {
                        ToastUtil.makeText(getContext(), R.string.wp_pdf_no_permission, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onGranted() {
                        DeviceUtil.copyToDownloads(requireContext(), pdfFile);
                    }

                    @Override
                    public void onAccepted() {
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
    }

}
