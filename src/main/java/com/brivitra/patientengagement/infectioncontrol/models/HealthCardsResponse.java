/*
 * Holds the single string field returned by the health-cards request. fetchHealthCards is a static
 * helper that builds that request through the shared CovidDocumentServiceFactory instance.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HealthCardsResponse implements Serializable {
    @SerializedName("JsonWrappedHealthCards")
    private String jsonWrappedHealthCards;

    /**
     * Every argument goes to the factory unchanged. The jsonWrappedHealthCards parameter goes out
     * with the request, apart from the field of the same name that the response fills.
     */
    public static WebService<HealthCardsResponse> fetchHealthCards(PatientContext patientContext, boolean hasUserActivity, String jsonWrappedHealthCards, boolean useSqlCache, String requestTag) {
        return CovidDocumentServiceFactory.getInstance().createHealthCardsRequest(patientContext, hasUserActivity, jsonWrappedHealthCards, useSqlCache, requestTag);
    }

    public String getJsonWrappedHealthCards() {
        return jsonWrappedHealthCards;
    }
}
