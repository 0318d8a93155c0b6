/*
 * Hands out one shared AttachmentService that builds, without sending, web service requests for
 * two kinds of attachment: a test result's scanned blob and a document. Each method gets a service
 * for the patient context from the request factory, with a service version, path and response
 * type. It adds the identifiers as parameters and returns the service for the caller to run.
 */
package epic.mychart.android.library.attachments;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import epic.mychart.android.library.documentcenter.DocumentResult;
import epic.mychart.android.library.testresults.TestResult;

public class AttachmentServiceProvider {

    /**
     * Created on the first getService call and returned by every later call.
     */
    private static AttachmentService instance;

    public static AttachmentService getService() {
        if (instance == null) {
            instance = new DefaultAttachmentService();
        }
        return instance;
    }

    private static class DefaultAttachmentService implements AttachmentService {
        @Override
        public IWebService<TestResult> getTestResultAttachment(PatientContext patientContext, String orderProcedureId,
                                                               String orderProcedureKey, String resultRecordId) {
            // All three identifiers are always added, null or not; this method does no checking of
            // them.
            WebService<TestResult> service = WebServiceRequestFactory.createService(patientContext, "2017", "TestResults/getBlobScan", TestResult.class);
            service.addParameter("OrderProcedureID", orderProcedureId);
            service.addParameter("OrderProcedureKey", orderProcedureKey);
            service.addParameter("ResultRecordID", resultRecordId);
            return service;
        }

        @Override
        public IWebService<DocumentResult> getDocumentAttachment(PatientContext patientContext, String documentId, String organizationId,
                                                                 boolean includeOrganizationData, boolean useSourceIdentifier) {
            WebService<DocumentResult> service = WebServiceRequestFactory.createService(patientContext, "2019", "Document/getDocument", DocumentResult.class);
            service.addParameter("DocumentID", documentId);
            // OrganizationID is added only when includeOrganizationData is true, while
            // UseSourceIdentifier is always sent.
            if (includeOrganizationData) {
                service.addParameter("OrganizationID", organizationId);
            }
            service.addParameter("UseSourceIdentifier", useSourceIdentifier);
            return service;
        }
    }
}
