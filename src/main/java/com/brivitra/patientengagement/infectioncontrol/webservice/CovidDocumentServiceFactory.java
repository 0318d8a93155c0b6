/*
 * Builds, but never sends, every infection control web request. getInstance makes one shared
 * factory, which holds a DefaultInfectionControlWebService. Each public method forwards its
 * arguments unchanged to the matching InfectionControlWebService method and casts the returned
 * IWebService to WebService for the caller. The nested implementation creates each request through
 * WebServiceRequestFactory for the given patient, with the shared VERSION and an InfectionControl
 * endpoint path, and chains addParameter calls. The reply parses into the class passed to
 * createService, or into no body at all for Void.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.BarcodeData;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.IsolationOrdersResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionRequest;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfResponse;

import java.util.List;

/**
 * Builds the infection control requests of {@link InfectionControlWebService}.
 */
public class CovidDocumentServiceFactory {
    /**
     * Version string that every request in this class passes to createService, so changing it
     * changes them all at once.
     */
    private static final String VERSION = "2019";

    /**
     * Created by the first getInstance call and then reused, so every caller shares one
     * webService.
     */
    private static CovidDocumentServiceFactory instance;

    /**
     * Built once per factory instance. The implementation has no fields, so each call still makes
     * a fresh request object.
     */
    private final InfectionControlWebService webService = new DefaultInfectionControlWebService();

    /**
     * Returns the same instance on every call after the first.
     */
    public static CovidDocumentServiceFactory getInstance() {
        if (instance == null) {
            instance = new CovidDocumentServiceFactory();
        }
        return instance;
    }

    /**
     * Casts the interface's IWebService result to WebService so callers get the concrete request
     * type. Every public method here does the same. The two survey flags and the screening context
     * id go out as parameters of the same names.
     */
    public WebService<InfectionControlStatus> createStatusRequest(PatientContext patientContext, String screeningContextId, boolean includeActiveSurveys, boolean includeCompletedSurveys) {
        return (WebService<InfectionControlStatus>) webService.getInfectionControlStatus(patientContext, screeningContextId, includeActiveSurveys, includeCompletedSurveys);
    }

    /**
     * The reply parses into IsolationOrdersResponse, which holds whether the action worked and the
     * updated status. The action, the vaccine list and the two return flags are passed through
     * unchanged as parameters.
     */
    public WebService<IsolationOrdersResponse> reconcileVaccination(PatientContext patientContext, boolean returnHealthCards, String barcodeType, ReconActionRequest action, boolean returnVaccines, List<AdministeredVaccine> administeredVaccines) {
        return (WebService<IsolationOrdersResponse>) webService.reconcileVaccines(patientContext, returnHealthCards, barcodeType, action, returnVaccines, administeredVaccines);
    }

    /**
     * Builds the GetQueryInfo request. Its one flag is sent as is, and the reply parses into
     * QueryInfoResponse.
     */
    public WebService<QueryInfoResponse> queryImmunizationRegistry(PatientContext patientContext, boolean includePatientInfo) {
        return (WebService<QueryInfoResponse>) webService.getQueryInfo(patientContext, includePatientInfo);
    }

    /**
     * healthCardContextId is passed through unchanged, null included, beside the
     * returnHealthCardPdf flag.
     */
    public WebService<VaccinePdfResponse> getVaccinePdf(PatientContext patientContext, boolean returnHealthCardPdf, String healthCardContextId) {
        return (WebService<VaccinePdfResponse>) webService.getVaccinePdf(patientContext, returnHealthCardPdf, healthCardContextId);
    }

    /**
     * Forwards four return flags, the organization list and returnPatientInfo in argument order.
     * The reply parses into QueryAndSyncInfoResponse.
     */
    public WebService<QueryAndSyncInfoResponse> queryAndSyncVaccines(PatientContext patientContext, boolean returnVaccines, boolean returnTestResults, boolean returnHealthCards, boolean returnOrganizations, List<QueryAndSyncOrganizationInfo> organizations, boolean returnPatientInfo) {
        return (WebService<QueryAndSyncInfoResponse>) webService.getQueryAndSyncInfo(patientContext, returnVaccines, returnTestResults, returnHealthCards, returnOrganizations, organizations, returnPatientInfo);
    }

    /**
     * qrBarcodeWidth is typed as a String, not a number, so callers turn the width into text
     * before passing it.
     */
    public WebService<HealthCardsResponse> createHealthCardsRequest(PatientContext patientContext, boolean returnVaccines, String barcodeType, boolean returnSavedCards, String qrBarcodeWidth) {
        return (WebService<HealthCardsResponse>) webService.getHealthCards(patientContext, returnVaccines, barcodeType, returnSavedCards, qrBarcodeWidth);
    }

    /**
     * Same pattern as the health cards request, but the reply parses into BarcodeData and
     * healthCardContextId picks which card is meant.
     */
    public WebService<BarcodeData> createBarcodesRequest(PatientContext patientContext, boolean returnHealthCard, boolean returnHealthCardList, String qrBarcodeWidth, boolean returnPatientInfo, String healthCardContextId) {
        return (WebService<BarcodeData>) webService.getBarcodes(patientContext, returnHealthCard, returnHealthCardList, qrBarcodeWidth, returnPatientInfo, healthCardContextId);
    }

    /**
     * Typed Void, so the request reports completion without a parsed reply body.
     */
    public WebService<Void> setQuickAccessHidden(PatientContext patientContext, boolean hideQuickAccess) {
        return (WebService<Void>) webService.setQuickAccessHidden(patientContext, hideQuickAccess);
    }

    /**
     * Implementation with no fields. Each method asks WebServiceRequestFactory for a new request
     * for the given patient and adds its arguments as parameters named after them. The endpoint
     * path is the only other thing that differs between methods.
     */
    private static class DefaultInfectionControlWebService implements InfectionControlWebService {

        @Override
        public IWebService<InfectionControlStatus> getInfectionControlStatus(PatientContext patientContext, String screeningContextId, boolean includeActiveSurveys, boolean includeCompletedSurveys) {
            // Each addParameter call returns the request type, which is what lets the calls be
            // chained and the end of the chain be returned directly.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetInfectionControlStatus", InfectionControlStatus.class)
                    .addParameter("screeningContextId", screeningContextId)
                    .addParameter("includeActiveSurveys", includeActiveSurveys)
                    .addParameter("includeCompletedSurveys", includeCompletedSurveys);
        }

        @Override
        public IWebService<IsolationOrdersResponse> reconcileVaccines(PatientContext patientContext, boolean returnHealthCards, String barcodeType, ReconActionRequest action, boolean returnVaccines, List<AdministeredVaccine> administeredVaccines) {
            // action and administeredVaccines are objects rather than plain flags or strings, so
            // they go out in whatever form addParameter gives such values.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/ReconcileVaccines", IsolationOrdersResponse.class)
                    .addParameter("returnHealthCards", returnHealthCards)
                    .addParameter("barcodeType", barcodeType)
                    .addParameter("action", action)
                    .addParameter("returnVaccines", returnVaccines)
                    .addParameter("administeredVaccines", administeredVaccines);
        }

        @Override
        public IWebService<QueryInfoResponse> getQueryInfo(PatientContext patientContext, boolean includePatientInfo) {
            // A single flag is all this request carries besides the patient, version and path.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetQueryInfo", QueryInfoResponse.class)
                    .addParameter("includePatientInfo", includePatientInfo);
        }

        @Override
        public IWebService<VaccinePdfResponse> getVaccinePdf(PatientContext patientContext, boolean returnHealthCardPdf, String healthCardContextId) {
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetVaccinePdf", VaccinePdfResponse.class)
                    .addParameter("returnHealthCardPdf", returnHealthCardPdf)
                    .addParameter("healthCardContextId", healthCardContextId);
        }

        @Override
        public IWebService<Void> markVaccinesDiscarded(PatientContext patientContext, boolean returnHealthCards) {
            // Void as the reply class means no body is parsed for this request. returnHealthCards
            // is its only parameter.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/MarkVaccinesDiscarded", Void.class)
                    .addParameter("returnHealthCards", returnHealthCards);
        }

        @Override
        public IWebService<QueryAndSyncInfoResponse> getQueryAndSyncInfo(PatientContext patientContext, boolean returnVaccines, boolean returnTestResults, boolean returnHealthCards, boolean returnOrganizations, List<QueryAndSyncOrganizationInfo> organizations, boolean returnPatientInfo) {
            // Parameters are added in the same order as the arguments. organizations is sent as
            // one list parameter.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetQueryAndSyncInfo", QueryAndSyncInfoResponse.class)
                    .addParameter("returnVaccines", returnVaccines)
                    .addParameter("returnTestResults", returnTestResults)
                    .addParameter("returnHealthCards", returnHealthCards)
                    .addParameter("returnOrganizations", returnOrganizations)
                    .addParameter("organizations", organizations)
                    .addParameter("returnPatientInfo", returnPatientInfo);
        }

        @Override
        public IWebService<HealthCardsResponse> getHealthCards(PatientContext patientContext, boolean returnVaccines, String barcodeType, boolean returnSavedCards, String qrBarcodeWidth) {
            // The barcode type and the width string are forwarded unchanged beside the two return
            // flags.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetHealthCards", HealthCardsResponse.class)
                    .addParameter("returnVaccines", returnVaccines)
                    .addParameter("barcodeType", barcodeType)
                    .addParameter("returnSavedCards", returnSavedCards)
                    .addParameter("qrBarcodeWidth", qrBarcodeWidth);
        }

        @Override
        public IWebService<BarcodeData> getBarcodes(PatientContext patientContext, boolean returnHealthCard, boolean returnHealthCardList, String qrBarcodeWidth, boolean returnPatientInfo, String healthCardContextId) {
            // Five parameters, added in argument order, and the reply parses into BarcodeData.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/GetBarcodes", BarcodeData.class)
                    .addParameter("returnHealthCard", returnHealthCard)
                    .addParameter("returnHealthCardList", returnHealthCardList)
                    .addParameter("qrBarcodeWidth", qrBarcodeWidth)
                    .addParameter("returnPatientInfo", returnPatientInfo)
                    .addParameter("healthCardContextId", healthCardContextId);
        }

        @Override
        public IWebService<Void> setQuickAccessHidden(PatientContext patientContext, boolean hideQuickAccess) {
            // Sends hideQuickAccess as the only parameter, and no reply body is parsed.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "InfectionControl/SetQuickAccessHidden", Void.class)
                    .addParameter("hideQuickAccess", hideQuickAccess);
        }
    }
}
