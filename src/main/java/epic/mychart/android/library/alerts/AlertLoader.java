package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.EncryptionUtil;

import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.RecentEncounterAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * AlertLoader is a utility class that pre-populates alert models but does not actually create
 * the views. This is intended to separate logic from presentation.
 */
public final class AlertLoader {

    /**
     * Callback used to pass loaded alerts back to the calling method
     */
    public interface AlertLoadCallback {
        /**
         * Called when alerts have successfully loaded
         */
        void onLoaded(List<BaseAlert> alerts);

        /**
         * Called when alerts have failed loading
         */
        void onFailed(IWPPatient patient, ServiceError error);
    }



    /**
     * Adds new feature alerts to the front of the springboard alerts.
     */
    private static void addNewFeatureAlerts(List<BaseAlert> alerts, Context context) {
        IWPNewFeatureAlert.WPAPINewFeatureKey key;

        // HappyTogether is inserted first and FamilyAccess second, both at index 0, so
        // FamilyAccess ends up ahead of it.
        key = IWPNewFeatureAlert.WPAPINewFeatureKey.HappyTogether;
        if (AlertHelper.shouldShowNewFeatureAlert(key)) {
            BaseAlert featureAlert = AlertHelper.createNewFeatureAlert(context, key);
            if (featureAlert != null) {
                // Insertion at index 0 puts feature alerts before the expiring-access alert and
                // the server alerts.
                alerts.add(0, featureAlert);
            }
        }

        key = IWPNewFeatureAlert.WPAPINewFeatureKey.FamilyAccess;
        if (AlertHelper.shouldShowNewFeatureAlert(key)) {
            BaseAlert featureAlert = AlertHelper.createNewFeatureAlert(context, key);
            if (featureAlert != null) {
                alerts.add(0, featureAlert);
            }
        }
    }

    /**
     * Create and add an alert for a patient whose access is expiring soon.
     */
    private static void addExpiringSoonAlert(final Context context, final int patientIndex, final List<BaseAlert> alerts) {
        PatientAccess patient = ServiceLocator.getPatientAccess(patientIndex);
        // The status is compared with equals so a null status cannot throw.
        if (patient != null && patient.getStatus() != null && patient.getStatus().equals(AccessStatus.EXPIRING_SOON)) {
            alerts.add(0, AlertHelper.createExpiringAccessAlert(patientIndex, patient.getFormattedTillDate(context)));
        }
    }

    /**
     * For a given server response, extract alerts.
     */
    private static List<DummyAlert> extractAlerts(ItemList<DummyAlert> serverResponse, int patientIndex) {
        List<DummyAlert> alertJsons = serverResponse.getItems();
        // The server items are changed in place so that each created alert carries the patient
        // index.
        assignPatientIndex(patientIndex, alertJsons);
        return alertJsons;
    }

    /**
     * Remove clickable alerts from the list.
     */
    private static void removeCompletedAlerts(List<BaseAlert> joinedArrangements) {
        for (int i = joinedArrangements.size() - 1; i >= 0; i--) {
            BaseAlert alert = joinedArrangements.get(i);
            // Without the 2016 alerts feature, clickable alerts are treated as completed and
            // dropped.
            if (alert.isClickable()) {
                joinedArrangements.remove(i);
            }
        }
    }

    /**
     * Return true if alerts should be loaded for the patient.
     */
    public static boolean isAlertsEnabled(IWPPatient wpPatient) {
        return ServiceLocator.hasAccessKeyForPatient("ALERTS", wpPatient);
    }

    /**
     * Returns if its supported to request the 2016 alerts
     */
    public static boolean isAlertsFeatureAvailable() {
        return ServiceLocator.hasFeature2016(AuthenticateResponse.Available2016Features.ALERTS);
    }

    /**
     * Loads alerts for a specific patient and passes them through a callback
     */
    public static void loadAlerts(final Context context, final IWPPatient wpPatient, final AlertLoadCallback callback) {
        final CustomAsyncTask<ItemList<DummyAlert>> task = new CustomAsyncTask<ItemList<DummyAlert>>(new ResponseCallback<ItemList<DummyAlert>>() {
            @Override
            public void onSuccess(final ItemList<DummyAlert> serverResults) {
                // The callback is called without a null check here, unlike in onError.
                callback.onLoaded(buildAlertList(context, serverResults, wpPatient));
            }

            @Override
            public void onError(final ServiceError e) {
                // Errors that were already handled are not reported as failures
                if (callback != null && !e.isHandled()) {
                    callback.onFailed(wpPatient, e);
                }
            }
        });
        if (isAlertsFeatureAvailable()) {
            // Without the 2016 feature, the task's default namespace is used.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        }
        task.setRequireSession(true);
        task.getListAsync("alerts", null, DummyAlert.class, "Alert", ServiceLocator.indexOfPatient(wpPatient), true);
    }

    /**
     * Build a list of alerts from a {@link ItemList} of {@link DummyAlert}s
     *
     * @param context The context to perform these operations in
     * @param serverResponse  The list of alerts from the server
     * @param wpPatient The patient that we are getting alerts for.
     */
    private static List<BaseAlert> buildAlertList(Context context, ItemList<DummyAlert> serverResponse, IWPPatient wpPatient) {
        // A null server response gives an empty list, and the locally generated alerts below are
        // still added.
        List<BaseAlert> alertList = AlertHelper.createAlerts(context, serverResponse == null ? new ArrayList<DummyAlert>() : extractAlerts(serverResponse, ServiceLocator.indexOfPatient(wpPatient)));
        if (!isAlertsFeatureAvailable()) {
            removeCompletedAlerts(alertList);
        }

        // Without the recent encounter alert feature, filter out the encounter alerts that were already viewed.
        if (!ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.RECENT_ENCOUNTER_ALERT)) {
            alertList = filterViewedEncounterAlerts(alertList, wpPatient);
        }

        // The expiring-access alert is added after encounter filtering, so it is never filtered
        // itself.
        addExpiringSoonAlert(context, ServiceLocator.indexOfPatient(wpPatient), alertList);
        if (!LoginTokenManager.isMobileOptimizedWebAvailable()) {
            // Community connection alerts are dropped when there is no mobile web to open them.
            removeCommunityConnectionAlerts(alertList);
        }
        // New feature alerts are attached only to the patient at index 0, so they appear once
        // across all patients.
        if (ServiceLocator.indexOfPatient(wpPatient) == 0) {
            addNewFeatureAlerts(alertList, context);
        }
        return alertList;
    }

    private static void removeCommunityConnectionAlerts(List<BaseAlert> alerts) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert alert = alerts.get(i);
            if (alert.getAlertType() == AlertType.NEW_COMMUNITY_CONNECTION) {
                alerts.remove(i);
            }
        }
    }

    /**
     * Take the list of visit dates that the user has viewed in the past and filter through the
     * alerts, filtering out old Recent Encounter alerts. Also, filter out the visit dates that
     * aren't in the current list of alerts.
     *
     * @param alerts Current list of alerts
     * @param patient Patient information for the current users view of the alerts.
     */
    private static List<BaseAlert> filterViewedEncounterAlerts(List<BaseAlert> alerts, IWPPatient patient) {
        // See if we have any viewed visits
        String storedVisitDatsKey = "AVS_Alert_Viewed";
        // The key combines the org ID, local account ID and patient account ID, so each patient on
        // each server has its own viewed set.
        String storedVisitDatsKeyFormat = "%s-%s-%s-%s";
        String keyText = String.format(storedVisitDatsKeyFormat, ServiceLocator.getServer().getOrgId(), ServiceLocator.getLocalAccountId(), patient.getAccountId(), storedVisitDatsKey);
        // The stored preference key is the encrypted form of this text, so the same text must
        // produce the same key on every run.
        String key = EncryptionUtil.encryptWithKeyBytes(keyText, EncryptionUtil.defaultKey);
        Set<String> viewedVisitDats = PreferenceStore.getStringSet(key);

        // If we have no viewed visits, then just return the list of alerts as it.
        if (viewedVisitDats.isEmpty()) {
            // An empty viewed set is returned as is, and the stored set is not rewritten.
            return alerts;
        }

        Set<String> filteredViewedVisitDates = new HashSet<>();
        List<BaseAlert> filteredAlerts = new LinkedList<>();

        // Run through each alert
        for (BaseAlert alert : alerts) {

            // If it's any other type of alert, just add it to the list.
            if (alert.getAlertType() != AlertType.RECENT_ENCOUNTER) {
                filteredAlerts.add(alert);
                continue;
            }

            // Otherwise, see if it's in our viewed list
            String visitDat = ((RecentEncounterAlert) alert).getVisitDAT();

            // If it's not in our filtered list, then add it to the filtered list of alerts and continue on to the next alert.
            if (!viewedVisitDats.contains(visitDat)) {
                // Encounter alerts that have not been viewed are kept.
                filteredAlerts.add(alert);
                continue;
            }

            // Otherwise, add it to our filteredViewedVisitDates list. This will be filter so that only visits dates that still exist will be kept.
            filteredViewedVisitDates.add(visitDat);
        }

        // Save the filtered list of visit dates.
        PreferenceStore.putStringSet(key, filteredViewedVisitDates);

        // Return the updated list of alerts.
        return filteredAlerts;
    }

    /**
     * Set the patient index for each alert in the list.
     *
     * @param patientIndex Index to set.
     * @param alerts Alerts to set index on.
     */
    private static void assignPatientIndex(int patientIndex, Iterable<? extends DummyAlert> alerts) {
        for (DummyAlert alert : alerts) {
            alert.setPatientIndex(patientIndex);
        }
    }
}
