/*
 * Static helper that moves the app into Now for a bedside encounter. It looks up the Now component
 * API at call time and hands it the bedside context together with the patient's Now context ID.
 */
package com.brivitra.patientengagement.mychartnow.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Moves the app from a patient's own view into the view of one of the patient's encounters.
 */
public class BedsideUtils {

    /**
     * Private constructor, since the class holds only static methods.
     */
    private BedsideUtils() {
    }

    /**
     * Opens Now for the encounter of the bedside context.
     */
    public static void switchToBedsideContext(Context context, UserContext userContext, PatientContext patientContext, BedsideContext bedsideContext) {
        // Returns null when no Now component is registered, and the check below then makes the
        // call do nothing.
        IMyChartNowComponentAPI nowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // A null bedside context also makes the call do nothing. The patient context and its
        // patient are dereferenced without checks, so both must be non-null when the component
        // exists.
        if (nowAPI != null && bedsideContext != null) {
            // Passes the application context rather than the caller's context.
            nowAPI.openNowForEncounter(context.getApplicationContext(), bedsideContext, patientContext.getPatient().getNowContextId());
        }
    }
}
