/*
 * Declares the infection-control requests as an interface whose methods each carry @WebRequest,
 * take the patient context through a @Context parameter and return an IWebService typed with the
 * response model rather than the response itself. The other parameters are per-call flags and
 * identifiers, mostly booleans choosing which parts of the response to include.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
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
 * This interface contain all needed web services related to infection control.
 */
public interface InfectionControlWebService {

    /**
     * The two survey flags pick active and completed surveys independently, so both may be true or
     * both false for one screening context id.
     */
    @WebRequest
    IWebService<InfectionControlStatus> getInfectionControlStatus(@Context PatientContext patientContext, String screeningContextId, boolean includeActiveSurveys, boolean includeCompletedSurveys);

    /**
     * Takes the list of administered vaccines together with the action to apply, and its flags
     * choose whether health cards and vaccines come back in the IsolationOrdersResponse.
     */
    @WebRequest
    IWebService<IsolationOrdersResponse> reconcileVaccines(@Context PatientContext patientContext, boolean returnHealthCards, String barcodeType, ReconActionRequest action, boolean returnVaccines, List<AdministeredVaccine> administeredVaccines);

    @WebRequest
    IWebService<QueryInfoResponse> getQueryInfo(@Context PatientContext patientContext, boolean includePatientInfo);

    @WebRequest
    IWebService<VaccinePdfResponse> getVaccinePdf(@Context PatientContext patientContext, boolean returnHealthCardPdf, String healthCardContextId);

    /**
     * The Void type argument means the request completes without a response model.
     */
    @WebRequest
    IWebService<Void> markVaccinesDiscarded(@Context PatientContext patientContext, boolean returnHealthCards);

    /**
     * The organizations list is sent alongside returnOrganizations, and each return flag selects
     * one category of data for the combined response.
     */
    @WebRequest
    IWebService<QueryAndSyncInfoResponse> getQueryAndSyncInfo(@Context PatientContext patientContext, boolean returnVaccines, boolean returnTestResults, boolean returnHealthCards, boolean returnOrganizations, List<QueryAndSyncOrganizationInfo> organizations, boolean returnPatientInfo);

    /**
     * qrBarcodeWidth is passed as a String, not a number, together with the barcode type.
     */
    @WebRequest
    IWebService<HealthCardsResponse> getHealthCards(@Context PatientContext patientContext, boolean returnVaccines, String barcodeType, boolean returnSavedCards, String qrBarcodeWidth);

    @WebRequest
    IWebService<BarcodeData> getBarcodes(@Context PatientContext patientContext, boolean returnHealthCard, boolean returnHealthCardList, String qrBarcodeWidth, boolean returnPatientInfo, String healthCardContextId);

    /**
     * Like markVaccinesDiscarded, this yields no response model; hideQuickAccess carries the whole
     * request.
     */
    @WebRequest
    IWebService<Void> setQuickAccessHidden(@Context PatientContext patientContext, boolean hideQuickAccess);
}
