/*
 * Declares the six web requests of the web session, each marked @WebRequest and returning an
 * IWebService typed by its response. They come in two kinds, URL lookups (controller, action,
 * params) and login tokens, and each kind has one variant per scope: user, patient or encounter.
 * The scope object is passed as the @Context argument.
 */
package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

interface IWebSessionWebServiceAPI {

    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrlForUser(@Context UserContext userContext, String organizationId, String controller, String action, List<Parameter> params);

    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrlForPatient(@Context PatientContext patientContext, String organizationId, String controller, String action, List<Parameter> params);

    @WebRequest
    IWebService<GetMyChartUrlResponse> getMyChartUrlForEncounter(@Context EncounterContext encounterContext, String organizationId, String controller, String action, List<Parameter> params);

    /**
     * Only the user-scoped token request takes a return URL, a launch-outside-app flag and a
     * caller. It takes no fallback location id.
     */
    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginTokenForUser(@Context UserContext userContext, String organizationId, List<Parameter> params, String returnURL, String locationId, boolean launchOutsideApp, String caller);

    /**
     * The patient and encounter token requests share one parameter list: a location id with a
     * fallback, a native-process flag and a relationship.
     */
    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginTokenForPatient(@Context PatientContext patientContext, String organizationId, List<Parameter> params, String locationId, String fallbackLocationId, boolean allowNativeEprocess, String relationship);

    @WebRequest
    IWebService<GetLoginTokenResponse> getLoginTokenForEncounter(@Context EncounterContext encounterContext, String organizationId, List<Parameter> params, String locationId, String fallbackLocationId, boolean allowNativeEprocess, String relationship);

}
