/*
 * Fetches either a test-result file or a document-center attachment for the session's current
 * patient and hands the outcome to a caller's callback. Each public fetch method builds a
 * PatientContext from the server, user and current patient access in SessionStore. It then asks
 * the service from AttachmentServiceProvider for the matching request, wires the complete and
 * error listeners to the private deliver methods, and calls run. The deliver methods drop the
 * outcome when the callback is null. A result without bytes, or for test results a non-PDF
 * extension, becomes onFailure with a null exception, so callers must accept a null argument
 * there.
 */
package epic.mychart.android.library.attachments;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.documentcenter.DocumentResult;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.testresults.TestResult;
import epic.mychart.android.library.utilities.SessionStore;

public final class AttachmentLoader {

    /**
     * Receives a document-center attachment; onFailure gets null when the request succeeded but
     * the attachment held no bytes.
     */
    public interface AttachmentCallback {
        void onSuccess(Attachment attachment);

        void onFailure(WebServiceFailedException exception);
    }

    /**
     * Receives the raw bytes of a test-result PDF; onFailure gets null when the result had no
     * bytes or was not a PDF.
     */
    public interface PdfCallback {
        void onSuccess(byte[] bytes);

        void onFailure(WebServiceFailedException exception);
    }

    /**
     * The three identifiers go unchanged into the test-result request; a null callback is allowed
     * and simply receives nothing.
     */
    public static void fetchTestResultPdf(String orderProcedureId, String orderProcedureKey,
                                          String resultRecordId, PdfCallback callback) {
        PatientContext pc = ContextProvider.getInstance()
                .createPatientContext(SessionStore.getServer(), SessionStore.getUser(),
                        SessionStore.getCurrentPatientAccess());

        AttachmentServiceProvider.getService()
                .getTestResultAttachment(pc, orderProcedureId, orderProcedureKey, resultRecordId)
                .setCompleteListener(testResult -> deliverPdfResult(callback, testResult))
                .setErrorListener(failure -> deliverPdfFailure(callback, failure))
                .run();
    }

    private static void deliverPdfResult(PdfCallback callback, TestResult testResult) {
        if (callback == null) {
            return;
        }
        // The extension check ignores case, so "PDF" and "pdf" both pass, while a result with
        // bytes and extension "tiff" still goes to onFailure(null).
        if (testResult.getBytes() == null || !"pdf".equalsIgnoreCase(testResult.getExtension())) {
            callback.onFailure(null);
        } else {
            callback.onSuccess(testResult.getBytes());
        }
    }

    private static void deliverPdfFailure(PdfCallback callback, WebServiceFailedException failure) {
        if (callback != null) {
            callback.onFailure(failure);
        }
    }

    public static void fetchAttachment(String dcsId, String org, boolean useSourceEncryption,
                                       AttachmentCallback callback) {
        // Organization data is requested only when org has non-blank text: "" or "  " gives false,
        // "123" gives true.
        boolean includeOrgData = !StringUtils.isBlank(org);

        PatientContext pc = ContextProvider.getInstance()
                .createPatientContext(SessionStore.getServer(), SessionStore.getUser(),
                        SessionStore.getCurrentPatientAccess());

        AttachmentServiceProvider.getService()
                .getDocumentAttachment(pc, dcsId, org, includeOrgData, useSourceEncryption)
                .setCompleteListener(documentResult -> deliverAttachmentResult(callback, documentResult))
                .setErrorListener(failure -> deliverAttachmentFailure(callback, failure))
                .run();
    }

    private static void deliverAttachmentResult(AttachmentCallback callback, DocumentResult documentResult) {
        if (callback == null) {
            return;
        }
        documentResult.getAttachment().setExtension(documentResult.getAttachment().getExtension());
        // A document with no bytes counts as a failure even though the web request itself
        // completed.
        if (documentResult.getAttachment().getBytes() == null) {
            callback.onFailure(null);
        } else {
            callback.onSuccess(documentResult.getAttachment());
        }
    }

    private static void deliverAttachmentFailure(AttachmentCallback callback,
                                                 WebServiceFailedException failure) {
        if (callback != null) {
            callback.onFailure(failure);
        }
    }
}
