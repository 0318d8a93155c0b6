/*
 * Loads InfectionControlStatus for a ViewModel and publishes it through one LiveData.
 * observeStatus creates the LiveData and starts the first load. refreshStatus reloads into that
 * same LiveData, and setStatus pushes a caller's value. A failed load publishes null, so observers
 * must read null as the error state.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public class InfectionControlStatusViewModel extends ViewModel {
    private MutableLiveData<InfectionControlStatus> statusLiveData;

    /**
     * Builds the status request, attaches the completion and error listeners, and only then calls
     * run, so that neither callback is missed.
     */
    private void loadStatus(PatientContext patientContext) {
        final WebService<InfectionControlStatus> service = InfectionControlStatus.fetchStatus(patientContext);
        service.setCompleteListener(new OnWebServiceCompleteListener<InfectionControlStatus>() {
            @Override
            public void onWebServiceComplete(InfectionControlStatus response) {
                // organizationInfos is not filled from the response payload, so it is copied from
                // the service here before observers receive the value.
                response.setOrganizationInfos(service.getUnlinkedCommunityLinks());
                statusLiveData.setValue(response);
            }
        });

        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException exception) {
                // Publishes null instead of keeping the previous value, so a failed refresh clears
                // any status that observers already hold.
                statusLiveData.setValue(null);
            }
        });
        service.run();
    }

    public LiveData<InfectionControlStatus> observeStatus(PatientContext patientContext) {
        // Only the first call creates the LiveData and starts a load. Later calls, for example
        // after a configuration change, return the same LiveData and its last value without
        // another request.
        if (statusLiveData == null) {
            statusLiveData = new MutableLiveData<>();
            loadStatus(patientContext);
        }

        return statusLiveData;
    }

    /**
     * Needs observeStatus to have run first, because both callbacks and setStatus write to
     * statusLiveData, which only observeStatus creates.
     */
    public void refreshStatus(PatientContext patientContext) {
        loadStatus(patientContext);
    }

    public void setStatus(InfectionControlStatus status) {
        statusLiveData.setValue(status);
    }
}
