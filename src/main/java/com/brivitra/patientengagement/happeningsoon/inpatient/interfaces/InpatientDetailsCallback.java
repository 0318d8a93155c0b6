/*
 * Reports a loaded ProviderInfo to whoever asked for provider details.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.interfaces;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;

public interface InpatientDetailsCallback {
    void onDetailsLoaded(ProviderInfo providerInfo);
}
