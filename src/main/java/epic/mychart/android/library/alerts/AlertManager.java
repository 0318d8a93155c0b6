package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * AlertManager serves as a centralized source of alerts in a version-agnostic manner. Alerts are
 * loaded and stored on a per-patient basis, and can be loaded again at any time to ensure alerts
 * accurately reflects the server.
 */

public class AlertManager {

    /**
     * AlertManager is a singleton
     */
    private static final AlertManager instance = new AlertManager();

    /**
     * Map of all patients' alerts
     */
    private final SortedMap<PatientAccess, PatientAlerts> patientAlerts;

    /**
     * The list of patients awaiting alert load
     */
    private final List<PatientAccess> pendingPatients;

    /**
     * The list of registered listeners
     */
    private final SparseArray<List<WeakReference<AlertListener>>> listenersByPatient;

    /**
     * Container for a patient's alerts
     */
    private static class PatientAlerts {
        /**
         * Alerts added locally through addAlert; a server reload leaves them untouched.
         */
        List<BaseAlert> addedAlerts;
        /**
         * Server alerts after deduplication and filtering; these are what getAlerts returns.
         */
        List<BaseAlert> loadedAlerts;
        /**
         * A copy of the server list taken before deduplication; null until the first load.
         */
        List<BaseAlert> originalAlerts;
        /**
         * Cleared by markUnloaded so the next delivery triggers a reload, while the stale alerts
         * stay readable meanwhile.
         */
        boolean loaded;

        /**
         * Construct an unloaded model
         */
        private PatientAlerts() {
            this.addedAlerts = new ArrayList<>();
            this.loadedAlerts = new ArrayList<>();
            this.loaded = false;
        }

        /**
         * Construct a model with an initial set of loaded alerts
         */
        private PatientAlerts(List<BaseAlert> originalAlerts, List<BaseAlert> adjustedAlerts) {
            this();
            setLoadedAlerts(originalAlerts, adjustedAlerts);
        }

        /**
         * Add an alert to the alert list
         */
        private void addAlert(BaseAlert alert) {
            addedAlerts.add(alert);
        }

        /**
         * Remove all alerts of the given type from collection
         */
        private void removeAlertsOfType(AlertType type) {
            // Runs backwards so removing by index does not skip elements. Only locally added
            // alerts are affected; loaded server alerts of the same type stay.
            for (int i = addedAlerts.size() - 1; i >= 0; i--) {
                if (addedAlerts.get(i).getAlertType().equals(type)) {
                    addedAlerts.remove(i);
                }
            }
        }

        /**
         * Denote the model should be reloaded at earliest convenience
         */
        private void markUnloaded() {
            this.loaded = false;
        }

        /**
         * Populate the collection of loaded Alert models
         */
        private void setLoadedAlerts(List<BaseAlert> originalAlerts, List<BaseAlert> adjustedAlerts) {
            // The adjusted list is stored by reference, not copied, so later changes by the caller
            // would show through.
            this.loadedAlerts = adjustedAlerts;
            this.originalAlerts = originalAlerts;
            this.loaded = true;
        }

        /**
         * Returns the list of all alerts
         */
        public List<BaseAlert> getAlerts() {
            List<BaseAlert> alerts = new ArrayList<>();
            alerts.addAll(addedAlerts);
            // Added alerts always come before loaded ones in the combined result.
            alerts.addAll(loadedAlerts);
            return alerts;
        }

        /**
         * Returns true if alerts have been loaded
         */
        public boolean isLoaded() {
            return this.loaded;
        }

        // Helper methods for accessing model.
        static void addAlertTo(PatientAlerts patientAlerts, BaseAlert alert) {patientAlerts.addAlert(alert);}
        static void removeAlertTypeFrom(PatientAlerts patientAlerts, AlertType alertType) {patientAlerts.removeAlertsOfType(alertType);}
        static void markStale(PatientAlerts patientAlerts) {patientAlerts.markUnloaded();}
        static void setAlertLists(PatientAlerts patientAlerts, List<BaseAlert> originalAlerts, List<BaseAlert> adjustedAlerts) {patientAlerts.setLoadedAlerts(originalAlerts, adjustedAlerts);}

    }

    /**
     * Private constructor, use AlertManager.getInstance()
     */
    private AlertManager() {
        // Patients are ordered and compared by their position in the patient list, so two
        // PatientAccess objects at the same index count as the same key. A patient missing from
        // the list maps to whatever indexOfPatient returns for it, which can make distinct
        // patients collide.
        patientAlerts = new TreeMap<>(new Comparator<PatientAccess>() {
            @Override
            public int compare(PatientAccess patient1, PatientAccess patient2) {
                int index1 = ServiceLocator.indexOfPatient(patient1);
                int index2 = ServiceLocator.indexOfPatient(patient2);
                return index1 == index2 ? 0 : (index1 > index2 ? 1 : -1);
            }
        });
        pendingPatients = new LinkedList<>();
        listenersByPatient = new SparseArray<>();
    }

    /**
     * Remove listeners that have been cleared from memory
     */
    private synchronized void removeClearedListeners() {
        // Drops weak references whose listener was garbage collected; empty per-patient lists are
        // kept.
        for (int i = 0; i < listenersByPatient.size(); i++) {
            Integer patientIndex = listenersByPatient.keyAt(i);
            if (listenersByPatient.get(patientIndex) != null) {
                // Iterates backwards so remove(j) is safe.
                for (int j = listenersByPatient.get(patientIndex).size() - 1; j >= 0; j--) {
                    if (listenersByPatient.get(patientIndex).get(j).get() == null) {
                        listenersByPatient.get(patientIndex).remove(j);
                    }
                }
            }
        }
    }

    /**
     * After receiving an intent for an up-to-date alert, call this method to grab the related patient
     */
    public static IWPPatient getPatientFromIntent(Intent intent) {
        // Get patient.
        if (!intent.hasExtra("patient_intent_index_key")) {
            return null;
        }
        // The default 0 is never used, because the key's presence was checked above.
        return ServiceLocator.getPatientAccess(intent.getIntExtra("patient_intent_index_key", 0));
    }

    /**
     * Returns the instance of AlertManager
     */
    public static AlertManager getInstance() {
        return instance;
    }

    /**
     * Get all patients that a listener is subscribed for listening
     */
    private synchronized List<PatientAccess> getPatientsForListener(AlertListener listener) {
        List<Integer> patientIds = new ArrayList<>();
        // The label lets one match per patient skip the rest of that list, so each patient is
        // reported once even if the listener registered twice.
        l1:
        for (int i = 0; i < listenersByPatient.size(); i++) {
            Integer patientIndex = listenersByPatient.keyAt(i);
            if (listenersByPatient.get(patientIndex) != null) {
                for (WeakReference<AlertListener> weakReference : listenersByPatient.get(patientIndex)) {
                    AlertListener listenerForPatient = weakReference.get();
                    if (listenerForPatient != null && listenerForPatient.equals(listener)) {
                        patientIds.add(patientIndex);
                        continue l1;
                    }
                }
            }
        }

        if (patientIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<PatientAccess> patients = new ArrayList<>();
        for (Integer i : patientIds) {
            // Indexes are resolved back to PatientAccess; if the list has since changed, this may
            // return null entries.
            patients.add(ServiceLocator.getPatientAccess(i));
        }
        return patients;
    }

    /**
     * Check if alerts have been loaded for a patient
     */
    private synchronized boolean isAlertsLoaded(PatientAccess patient) {
        return patientAlerts.containsKey(patient) && patientAlerts.get(patient).isLoaded();
    }

    /**
     * Resets alerts for a patient and optionally will call for an alert refresh
     */
    private synchronized void resetPatientAlerts(Context context, PatientAccess patient, boolean retriggerLoad) {
        // Patients never loaded or added are not enqueued here; they load on the next
        // deliverAlertsTo.
        if (patientAlerts.containsKey(patient)) {
            // We already have alerts saved for the patient, but we must refresh them.
            PatientAlerts.markStale(patientAlerts.get(patient));
            // Enqueue the patient for a new load.
            enqueuePatient(context, patient);
            // Tell everyone listening for this patient that their alerts are gone and to pull again if necessary.
            broadcastAlertsInvalidated(context, patient);
        }
        // refreshAllPatients passes false and triggers a single home refresh itself instead of one
        // per patient.
        if (retriggerLoad) {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageComponentAPI != null) {
                homePageComponentAPI.refreshHome(context);
            }
        }
    }

    /**
     * Load alerts for the next pending patient, or skip it if loading is not needed
     */
    private synchronized void processNextPendingPatient(final Context context) {
        // Callers must ensure the queue is non-empty. The head stays in the queue while its load
        // is in flight, which is how enqueuePatient knows a load is running.
        final PatientAccess patient = pendingPatients.get(0);
        // Patients already loaded, or lacking the ALERTS access key, are skipped without a network
        // call.
        if (!isAlertsLoaded(patient) && AlertLoader.isAlertsEnabled(patient)) {
            AlertLoader.loadAlerts(context, patient, new AlertLoader.AlertLoadCallback() {
                @Override
                public void onLoaded(final List<BaseAlert> alerts) {
                    storeLoadedAlerts(context, alerts, patient);
                }

                @Override
                public void onFailed(IWPPatient failedPatient, ServiceError error) {
                    // A null list marks failure; storeLoadedAlerts then keeps the old alerts and
                    // reports onAlertsFailed.
                    storeLoadedAlerts(context, null, patient);
                }
            });
        } else {
            pendingPatients.remove(0);
            // A skipped patient is reported to listeners as failed, even if its alerts were
            // already loaded.
            notifyListeners(context, patient, false);
            if (pendingPatients.size() > 0) {
                // Recursion works through the skipped patients one by one; a long run of skips
                // deepens the stack.
                processNextPendingPatient(context);
            }
        }
    }

    /**
     * Broadcasts that alerts for a patient are obsolete, listen to this in-app or at the app level.
     */
    private synchronized void broadcastAlertsInvalidated(Context context, PatientAccess patient) {
        Intent intent = new Intent("WPAPIAlerts.Patient_Alert_Invalidated");
        intent.putExtra("patient_intent_index_key", patient.getPatientIndex());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Notify listeners an update has taken place
     */
    private synchronized void notifyListeners(Context context, final PatientAccess patient, boolean loadSucceeded) {
        if (patient != null) {
            int key = patient.getPatientIndex();
            if (listenersByPatient.get(key) != null) {
                for (int i = 0; i < listenersByPatient.get(key).size(); i++) {
                    final WeakReference<AlertListener> listenerReference = listenersByPatient.get(key).get(i);
                    final AlertListener listener = listenerReference.get();
                    if (listener != null) {
                        // getAlertsForPatient hands out a fresh copy to each listener, so one
                        // listener's changes do not affect another.
                        if (loadSucceeded) {
                            listener.onAlertsUpdated(patient, getAlertsForPatient(patient));
                        } else {
                            listener.onAlertsFailed(patient);
                        }
                    }
                }
            }
            // The broadcast is sent after every notification, success or failure, not only on
            // invalidation.
            broadcastAlertsInvalidated(context, patient);
        }
        removeClearedListeners();
    }

    /**
     * Apply the given alert collection to the patient's alert collection and notify any registered
     * AlertListeners
     */
    private synchronized void storeLoadedAlerts(Context context, List<BaseAlert> alerts, PatientAccess patient) {
        if (alerts != null) {

            // Snapshot taken before the in-place deduplication and filtering below change alerts.
            List<BaseAlert> originalAlerts = new ArrayList<>(alerts);

            AlertHelper.removeDuplicateAppointmentAlerts(alerts);
            // Without the 2016 alerts feature, alerts flagged as hidden from the springboard are
            // removed here; the patient set that is returned is discarded.
            if (!AlertLoader.isAlertsFeatureAvailable()) {
                AlertHelper.extractAndRemoveCompletedIds(alerts);
            }

            if (patientAlerts.containsKey(patient)) {
                // We already have alerts for the patient, but they aren't loaded. Let's take care of that
                PatientAlerts.setAlertLists(patientAlerts.get(patient), originalAlerts, alerts);
            } else {
                // We have no alerts for this patient, let's add them
               patientAlerts.put(patient, new PatientAlerts(originalAlerts, alerts));
            }
        }
        // Removes the patient even after a failure, so a failed load is not retried until it is
        // enqueued again.
        pendingPatients.remove(patient);
        notifyListeners(context, patient, alerts != null);
        if (pendingPatients.size() > 0) {
            processNextPendingPatient(context);
        }
    }

    /**
     * Add a patient to the list of accounts that need alerts
     */
    private synchronized void enqueuePatient(Context context, PatientAccess patient) {
        // Read before adding: only an empty queue starts processing, since a non-empty one already
        // has a load chaining onward.
        boolean needsStart = pendingPatients.isEmpty();
        if (!pendingPatients.contains(patient)) {
            pendingPatients.add(patient);
        }
        if (needsStart) {
            processNextPendingPatient(context);
        }
    }

    /**
     * Add an alert to the AlertManager. When calling this, be sure to set the correct patient index of the supplied alert.
     */
    public synchronized void addAlert(Context context, BaseAlert alert) {
        // The patient comes from the alert's own index, so an alert with a wrong index goes to the
        // wrong patient; an unknown index is ignored.
        PatientAccess patient = ServiceLocator.getPatientAccess(alert.getPatientIndex());
        if (patient != null) {
            if (!patientAlerts.containsKey(patient)) {
                // Created unloaded, so a later deliverAlertsTo will still trigger a server load.
                patientAlerts.put(patient, new PatientAlerts());
            }
            PatientAlerts.addAlertTo(patientAlerts.get(patient), alert);
            notifyListeners(context, patient, true);
        }
    }

    /**
     * Remove alerts of the given type for the given patient and notify listeners.
     *
     * @param context The context to handle the forced refresh.
     * @param patient The patient to remove alerts for.
     * @param alertType The type of alert to remove.
     */
    public synchronized void removeAlertsOfType(final Context context, final PatientAccess patient, final AlertType alertType) {
        if (patientAlerts.containsKey(patient)) {
            PatientAlerts.removeAlertTypeFrom(patientAlerts.get(patient), alertType);
            notifyListeners(context, patient, true);
        }
    }

    /**
     * Return all alerts across all patients that the user has access to, returns empty list if no
     * alert loads have completed.
     */
    public synchronized List<BaseAlert> getAllAlerts() {
        List<BaseAlert> alerts = new ArrayList<>();
        // Patients come out in patient-list order because of the map's comparator.
        for (Iterator<Map.Entry<PatientAccess, PatientAlerts>> iterator = patientAlerts.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<PatientAccess, PatientAlerts> entry = iterator.next();
            PatientAccess patient = entry.getKey();
            alerts.addAll(patientAlerts.get(patient).getAlerts());
        }
        return alerts;
    }

    /**
     * Return all alerts for the given patient
     */
    public synchronized List<BaseAlert> getAlertsForPatient(PatientAccess patient) {
        if (patientAlerts.containsKey(patient)) {
            return new ArrayList<>(patientAlerts.get(patient).getAlerts());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Indicate to the alert manager every patient's alerts should be refreshed from the server.
     * This can be called to enqueue alert loads and then again once loading completes to invalidate
     * all patients with slow requests.
     */
    public synchronized void refreshAllPatients(Context context) {
        // A null context returns immediately and does not even refresh the home page.
        if (context == null) {
            return;
        }
        // Only patients already in the map are reset; resetting enqueues them, and that does not
        // change the map's keys while it is iterated.
        for (PatientAccess key : patientAlerts.keySet()) {
            resetPatientAlerts(context, key, false);
        }

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI != null) {
            homePageComponentAPI.refreshHome(context);
        }
    }

    /**
     * Indicate to the alert manager alerts should be loaded for THIS patient.
     */
    public synchronized void refreshPatient(Context context, PatientAccess patient) {
        resetPatientAlerts(context, patient, true);
    }

    /**
     * Whether currently loading alerts for any patient.
     */
    public synchronized boolean hasPendingLoads() {
        return pendingPatients.size() > 0;
    }

    /**
     * Check whether currently loading alerts for this listener.
     */
    public synchronized boolean hasPendingForListener(AlertListener listener) {
        List<PatientAccess> listeningPatients = getPatientsForListener(listener);
        for (PatientAccess patient : listeningPatients) {
            if (pendingPatients.contains(patient)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deliver alerts to the listener.
     */
    public synchronized void deliverAlertsTo(Context context, AlertListener listener) {
        List<PatientAccess> listeningPatients = getPatientsForListener(listener);
        for (PatientAccess patientAccess : listeningPatients) {
            // Unloaded or unknown patients are queued for loading; the listener hears about them
            // later through notifyListeners.
            if (patientAlerts.containsKey(patientAccess) && patientAlerts.get(patientAccess).isLoaded()) {
                listener.onAlertsUpdated(patientAccess, getAlertsForPatient(patientAccess));
            } else {
                enqueuePatient(context, patientAccess);
            }
        }
    }

    /**
     * Clear all alerts from the manager.
     */
    public synchronized void clearAll() {
        patientAlerts.clear();
        pendingPatients.clear();
        // Registered listeners are dropped as well, so they must register again after this.
        listenersByPatient.clear();
    }

    /**
     * Register an AlertListener to the manager for all patients.
     */
    public synchronized void registerListener(AlertListener listener) {
        registerListenerForPatient(listener, null);
    }

    /**
     * Register an AlertListener to the manager for a specific patient, or for all patients if none is given.
     */
    public synchronized void registerListenerForPatient(AlertListener listener, PatientAccess patient) {
        List<Integer> patientIndexes = new ArrayList<>();
        // A null patient means every patient known at this moment; patients added later are not
        // covered.
        if (patient == null) {
            for (PatientAccess currentPatient : ServiceLocator.getPatientAccessList()) {
                patientIndexes.add(currentPatient.getPatientIndex());
            }
        } else {
            patientIndexes = Collections.singletonList(patient.getPatientIndex());
        }

        for (Integer i : patientIndexes) {
            if (listenersByPatient.get(i) == null) {
                List<WeakReference<AlertListener>> listeners = new ArrayList<>();
                listenersByPatient.put(i, listeners);
            }
            // No duplicate check: registering twice makes the listener get each notification
            // twice.
            listenersByPatient.get(i).add(new WeakReference<>(listener));
        }
    }

    /**
     * Register an AlertListener to the manager for specific patients.
     */
    public synchronized void registerListenerForPatients(AlertListener listener, List<IWPPatient> patients) {
        for (IWPPatient patient : patients) {
            // Matching uses the patient list's equals, so a patient not found in it is skipped
            // silently.
            int index = ServiceLocator.getPatientAccessList().indexOf(patient);
            if (index >= 0) {
                registerListenerForPatient(listener, ServiceLocator.getPatientAccessList().get(index));
            }
        }
    }

    /**
     * Unregister an listener from all patients, does nothing if not registered.
     */
    public synchronized void unregisterListener(AlertListener listener) {
        for (int i = 0; i < listenersByPatient.size(); i++) {
            int patientKey = listenersByPatient.keyAt(i);
            if (listenersByPatient.get(patientKey) != null) {
                // Iterates backwards so remove(j) is safe; every registration of the listener is
                // removed.
                for (int j = listenersByPatient.get(patientKey).size() - 1; j >= 0; j--) {
                    WeakReference<AlertListener> listenerReference = listenersByPatient.get(patientKey).get(j);
                    AlertListener listenerForPatient = listenerReference.get();
                    if (listenerForPatient != null && listenerForPatient.equals(listener)) {
                        listenersByPatient.get(patientKey).remove(j);
                    }
                }
            }
        }
    }

    /**
     * AlertListener is the interface for classes who require a notification when the AlertManager is updated
     */
    public interface AlertListener {
        /**
         * Called when the alert loader has successfully loaded alerts onto the AlertManager
         */
        void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts);

        /**
         * Called when the alert loader has failed loading alerts
         */
        void onAlertsFailed(PatientAccess patient);
    }
}
