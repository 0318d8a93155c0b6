package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.alerts.AlertLoader;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.classes.WPAPIError;
import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class with APIs pertaining to Alerts.
 */
@SuppressWarnings("JavadocReference")
public final class WPAPIAlerts {
    /**
     * A listener that will be called when alerts have been download for a patient.
     */
    public interface IWPAlertsCallback {
        /**
         * Called when downloading alerts succeeded.
         * @param alerts The downloaded alerts array.
         */
        void onAlertsReceived(@NonNull List<IWPAlert> alerts);

        /**
         * Called when downloading alerts failed.
         * @param patient The patient for whom downloading alerts failed.
         * @param error The error that occurred.
         */
        void onAlertsFailed(@NonNull IWPPatient patient, @NonNull WPAPIError error);
    }

    /**
     * The action of the broadcast that is sent when a patient's alerts have been invalidated.
     * @see WPAPIAlerts#getPatientFromInvalidateBroadcast(Intent)
     */
    public static final String PATIENT_ALERT_INVALIDATED = "WPAPIAlerts.Patient_Alert_Invalidated";

    /**
     * Holds each pending multi-patient listener from registration until it completes, giving the
     * listener a strong reference for the life of the request. Entries are removed in
     * checkCompletion once every patient has answered.
     */
    private static final Set<AlertManager.AlertListener> observers = new HashSet<>();

    private WPAPIAlerts() {}

    /**
     * Returns the given patient's access result for Alerts.
     * @param patient The patient for which to check access.
     * @return The given patient's access result for Alerts.
     */
    @NonNull
    public static WPAPIAccessResult accessResultForAlerts(@NonNull IWPPatient patient) {
        if (!SessionUtil.isLoggedIn()) {
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        }
        if (!AlertLoader.isAlertsEnabled(patient)) {
            return WPAPIAccessResult.MISSING_SECURITY;
        }
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an intent for the activity that will show the given alert.
     * @param context A context.
     * @param alert The alert for which to generate an intent.
     * @return An intent for the activity that will show the given alert.
     */
    @Nullable
    public static Intent getActivityIntent(@NonNull Context context, @NonNull IWPAlert alert) {
        if (alert instanceof BaseAlert) {
            BaseAlert baseAlert = (BaseAlert) alert;
            return baseAlert.getLaunchIntent(context);
        }
        return null;
    }

    /**
     * Gets alerts for a patient.
     * @param context A context.
     * @param patient The patient for which to download alerts.
     * @param callback A listener that will be called when alerts have been downloaded.
     */
    public static void getAlertsForPatient(@Nullable Context context, @NonNull IWPPatient patient,
                                           @NonNull IWPAlertsCallback callback) {
        getAlertsForPatients(context, Collections.singletonList(patient), callback);
    }

    /**
     * Gets alerts for multiple patients simultaneously.
     * @param context A context.
     * @param patients The patients for which to download alerts.
     * @param callback A listener that will be called when alerts have been downloaded.
     */
    public static void getAlertsForPatients(@Nullable Context context, @NonNull List<IWPPatient> patients,
                                            @NonNull IWPAlertsCallback callback) {

        // Only patients that pass the access check are sent to AlertManager. Every other patient
        // gets its own onAlertsFailed call right away, before any download starts.
        final List<IWPPatient> patientsWithAccess = new LinkedList<>();
        for (IWPPatient patient : patients) {
            WPAPIAccessResult accessResult = accessResultForAlerts(patient);
            if (accessResult == WPAPIAccessResult.ACCESS_ALLOWED) {
                patientsWithAccess.add(patient);
                // Continue on
            } else if (accessResult == WPAPIAccessResult.MISSING_SECURITY) {
                callback.onAlertsFailed(patient, new WPAPIError("Invalid security access for patient",
                        WPAPIErrorType.MISSING_SECURITY));
            } else if (accessResult == WPAPIAccessResult.NOT_AUTHENTICATED){
                callback.onAlertsFailed(patient, new WPAPIError("User not authenticated",
                        WPAPIErrorType.NOT_AUTHENTICATED));
            } else {
                callback.onAlertsFailed(patient, new WPAPIError("Invalid access for patient",
                        WPAPIErrorType.GENERIC_FAILURE));
            }
        }

        // If no patient has access, nothing is registered, and the callback gets only the
        // per-patient failures above. onAlertsReceived is never called in that case.
        if (!patientsWithAccess.isEmpty()) {
            AlertManager.AlertListener alertListener = new AlertManager.AlertListener() {
                // Set once any patient succeeds. If every patient fails, onAlertsReceived is never
                // called and the caller sees only per-patient failures.
                boolean updated = false;
                final AtomicInteger completedCount = new AtomicInteger(0);
                @Override
                public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts) {
                    // Each patient response counts once, whether it succeeds or fails. Completion
                    // is when the count equals the number of patients with access. A second
                    // response for the same patient would reach that total early.
                    completedCount.getAndIncrement();
                    updated = true;
                    checkCompletion();
                }

                @Override
                public void onAlertsFailed(PatientAccess patient) {
                    completedCount.getAndIncrement();
                    callback.onAlertsFailed(patient, new WPAPIError("Failed to retrieve alerts",
                            WPAPIErrorType.GENERIC_FAILURE));
                    checkCompletion();
                }

                private void checkCompletion() {
                    // With three patients, the third response of either kind triggers completion.
                    // Alerts are then collected from AlertManager for all three, including any
                    // patient whose load failed.
                    if (completedCount.get() == patientsWithAccess.size()) {
                        if (updated) {
                            List<IWPAlert> alerts = new ArrayList<>();
                            for (IWPPatient p : patientsWithAccess) {
                                // This cast assumes every IWPPatient passed in is a PatientAccess.
                                // Any other implementation throws ClassCastException here.
                                PatientAccess patientAccess = (PatientAccess) p;
                                alerts.addAll(AlertManager.getInstance().getAlertsForPatient(
                                        patientAccess));
                            }
                            callback.onAlertsReceived(alerts);
                        }
                        // Unregistering and dropping the listener from observers here makes
                        // completion a one-time event for this request.
                        AlertManager.getInstance().unregisterListener(this);
                        observers.remove(this);
                    }
                }
            };

            // The listener is added to observers before registration, so it is already held if
            // deliverAlertsTo answers synchronously and completes at once.
            observers.add(alertListener);
            AlertManager.getInstance().registerListenerForPatients(alertListener,
                    patientsWithAccess);
            AlertManager.getInstance().deliverAlertsTo(context, alertListener);
        }
    }

    /**
     * Returns the Patient for which alerts were invalidated from an alert invalidation broadcast.
     * @param intent The intent of the alert invalidation broadcast.
     * @return The patient for which alerts were invalidated, or null if none could be determined.
     */
    @Nullable
    public static IWPPatient getPatientFromInvalidateBroadcast(@NonNull Intent intent) {
        return AlertManager.getPatientFromIntent(intent);
    }

    /* package */
    static Set getObservers() {
        return observers;
    }
}
