/*
 * Declares the two annotated web requests that fetch attachment data, each returning an
 * IWebService that callers configure with complete and error listeners and then run. The
 * PatientContext argument is marked with @Context, which sets the session context apart from the
 * request's own parameters.
 */
package epic.mychart.android.library.attachments;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.documentcenter.DocumentResult;
import epic.mychart.android.library.testresults.TestResult;

public interface AttachmentService {
    /**
     * Yields a TestResult whose bytes and extension AttachmentLoader checks before treating it as
     * a PDF.
     */
    @WebRequest
    IWebService<TestResult> getTestResultAttachment(@Context PatientContext patientContext,
                                                    String orderProcedureId,
                                                    String orderProcedureKey,
                                                    String resultRecordId);

    /**
     * Both booleans pass straight through; AttachmentLoader sets includeOrganizationData from
     * whether the organization id is non-blank.
     */
    @WebRequest
    IWebService<DocumentResult> getDocumentAttachment(@Context PatientContext patientContext,
                                                      String documentId,
                                                      String organizationId,
                                                      boolean includeOrganizationData,
                                                      boolean useSourceIdentifier);
}
