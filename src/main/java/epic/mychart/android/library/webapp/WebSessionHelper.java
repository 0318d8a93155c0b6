package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A helper class for web session related items shared between core and the application
 *
 */
public class WebSessionHelper {
    private static UserContext getUserContext() {
        return ContextProvider.getInstance().createUserContext(SessionStore.getServer(),
                SessionStore.getUser());
    }

    private static PatientContext getPatientContext(int index) {
        return ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                SessionStore.getUser(), SessionStore.getPatientAccess(index));
    }

    /**
     * Gets the patient index of the patient loaded in the current web session.
     *
     * @return -100 if there is no web session, the patient index for a proxied patient, or -1 otherwise.
     */
    public static int getPatientIndex() {
        // Returns -100 for no session, which keeps it apart from -1, the value for the session's
        // own user.
        if (WebSessionManager.getUserContext() == null) {
            return -100; // No data found
        }

        PatientContext patientContext = WebSessionManager.getPatientContext();
        if (patientContext == null) {
            return -1;
        }
        IPEPatient patient = patientContext.getPatient();
        // Only a PatientAccess patient gives an index; any other patient type is treated as the
        // user's own, -1.
        if (patient instanceof PatientAccess) {
            // Proxied user
            return ((PatientAccess) patient).getPatientIndex();
        }

        return -1;
    }

    /**
     * Function to check if WebSessionManager has data for current context.
     *
     */
    public static boolean isWebSessionActive() {
        // Checks against a fresh context built from the current server and user in SessionStore.
        return getUserContext() != null && getUserContext().equals(WebSessionManager.getUserContext());
    }

    public static void startWebSession(Context context, int patientIndex) {
        WebSessionManager.updateContext(context, getUserContext(), getPatientContext(patientIndex),null);
    }

    public static void resetWebSession() {
        WebSessionManager.endSession();
    }

    public static void startWebSessionForPatient(Context context, int patientIndex) {

        WebSessionManager.queueContextSwitch(context, getUserContext(), getPatientContext(patientIndex),null);
    }

    public static void openWebSessionUrl(Context context, int patientIndex) {
        // The index goes through SessionStore.getPatientAccess, so it should be a valid patient
        // index.
        WebSessionManager.refreshContext(context, getUserContext(), getPatientContext(patientIndex), null);
    }

    public static void openWebSessionWithPatient(Context context, int patientIndex){
        WebSessionManager.queueContextChange(context, getUserContext(), getPatientContext(patientIndex), null);
    }
}
