package epic.mychart.android.library.alerts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.DummyAlert;
import epic.mychart.android.library.alerts.models.ExpiringAccessAlert;
import epic.mychart.android.library.alerts.models.UpcomingAppointmentAlert;
import epic.mychart.android.library.alerts.models.NewFeatureAlert;
import epic.mychart.android.library.alerts.models.PushNotificationRegistrationAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.alerts.models.WebOnlyAlert;
import epic.mychart.android.library.api.alerts.IWPNewFeatureAlert;
import epic.mychart.android.library.community.CommunityOnboardingActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.UrlEncoder;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Primary class responsible for alert creation and processing.
 */
public final class AlertHelper {

    /**
     * Filter out duplicate FutureApptDep and Telemedicine alerts that correlate to the same appointment, favoring the Telemedicine alerts.
     */
    static void removeDuplicateAppointmentAlerts(final List<? extends BaseAlert> alerts) {
        // The map is keyed by appointment ID; it holds at most one surviving
        // single-appointment alert per ID while the list is scanned.
        Map<String, BaseAlert> appointmentIdToAlert = new HashMap<>(); // Map to store Appointment ID keys, mapping them to their associated alerts (FutureApptDep and TelemedicineAlert).

        // Iterate over each alert in the list, starting with the last.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert baseAlert = alerts.get(i);
            if (baseAlert instanceof UpcomingAppointmentAlert) {
                // For FutureApptDep Alerts, we arent concerned unless the alert is a single item (count of one).
                UpcomingAppointmentAlert futureApptDepAlert = (UpcomingAppointmentAlert) baseAlert;
                // Grouped alerts covering several appointments have no single appointment ID, so
                // they are never deduplicated.
                if (futureApptDepAlert.getCount() != 1) {
                    continue;
                }

                // If the map already contains the Appointment ID key, then remove this alert from the list and move on.
                // Otherwise add this alert to the map, using the alert's Appointment ID.
                String id = futureApptDepAlert.getAppointmentId();
                // Alerts without an appointment ID cannot collide with another alert and are
                // always kept.
                if (UrlEncoder.isNullOrEmpty(id)) {
                    continue;
                }
                if (appointmentIdToAlert.containsKey(id)) {
                    // A later FutureApptDep alert for an ID already seen is dropped, so among
                    // duplicates the one nearest the end of the list survives. Removal is by
                    // object, which removes the first equal element in the list.
                    alerts.remove(baseAlert);
                } else {
                    appointmentIdToAlert.put(id, baseAlert);
                }
            } else if (baseAlert instanceof TelemedicineAlert) {
                // Process the Telemedicine alert similar to the UpcomingAppointmentAlert above, but the
                // TelemedicineAlert replaces the alert already mapped for the same appointment.
                TelemedicineAlert telemedicineAlert = (TelemedicineAlert) baseAlert;
                if (telemedicineAlert.getCount() != 1) {
                    continue;
                }

                String id = telemedicineAlert.getAppointmentId();
                if (UrlEncoder.isNullOrEmpty(id)) {
                    continue;
                }
                // Whatever is mapped for this ID, whether a FutureApptDep or an earlier-seen
                // Telemedicine alert, is dropped in favour of this one. Because the scan runs
                // backwards, the removed element sits at a higher index than i, so the loop index
                // stays correct.
                if (appointmentIdToAlert.containsKey(id)) {
                    alerts.remove(appointmentIdToAlert.get(id));
                }
                appointmentIdToAlert.put(id, baseAlert);
            }
        }
    }

    /**
     * For each alert json, create and add an alert.
     */
    static List<BaseAlert> createAlerts(Context context, List<DummyAlert> alertJsons) {
        List<BaseAlert> alerts = new LinkedList<>();
        // With no context nothing can be built, so an empty list is returned rather than null;
        // callers may still add to the LinkedList.
        if (context == null) return alerts;

        for (DummyAlert alertJson : alertJsons) {
            // Each alert type's factory may return null to skip an entry; those are dropped
            // silently.
            BaseAlert alert = alertJson.getAlertType().createAlert(context, alertJson);
            if (alert != null) {
                alerts.add(alert);
            }
        }
        return alerts;
    }

    /**
     * Create an alert telling that the patient's access is expiring soon.
     */
    static BaseAlert createExpiringAccessAlert(int patientIndex, String date) {
        return new ExpiringAccessAlert(patientIndex, date);
    }

    /**
     * Return an alert for a combined summary
     */
    public static BaseAlert createSummaryAlert(Context context, List<String> patientIds, int patientIndex) {
        // The count passed is the number of patient IDs, so an empty list gives a summary with a
        // count of 0.
        return new WebOnlyAlert(UrlEncoder.formatList(context, patientIds), patientIds.size(), patientIndex);
    }

    /**
     * Create an alert based on the supplied key that can be presented in the springboard.
     *
     * @param context
     * @param newFeatureAlertKey
     * @return An alert informing the user of a new feature
     */
    static BaseAlert createNewFeatureAlert(Context context, IWPNewFeatureAlert.WPAPINewFeatureKey newFeatureAlertKey) {
        BaseAlert alert;

        switch (newFeatureAlertKey) {
            case HappyTogether:
                boolean is2017OnboardingAvailable = ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
                Intent communityOnboardingIntent;
                // The manage-external-accounts feature takes precedence over the H2G onboarding
                // check, and in that branch the dismissed flag is not consulted.
                if (ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)) {
                    // Go to the manage external accounts page when available, otherwise to the onboarding page for the website
                    communityOnboardingIntent = !LoginTokenManager.isNppMobileOptimizedJumpAvailable(ServiceLocator.isUserProxy())
                            ? CommunityOnboardingActivity.createIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website)
                            : WebCommunityManageMyAccountsActivity.createIntentWithToast(context, true);
                } else if (is2017OnboardingAvailable && !DeviceUtil2.isFeatureAlertDismissed(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED))) {
                    communityOnboardingIntent = CommunityOnboardingActivity.createIntent(context, R.string.wp_community_onboarding_title_generic, R.string.wp_community_onboarding_go_to_website);
                } else {
                    // A null intent here means no alert is produced for this key.
                    communityOnboardingIntent = null;
                }

                if (communityOnboardingIntent != null) {
                    // Falls back to the app name when the brand name is null or empty.
                    String orgName = !UrlEncoder.isNullOrEmpty(ServiceLocator.getBrandName()) ? ServiceLocator.getBrandName() : context.getString(R.string.app_name);
                    // The -1 is passed through unchanged to NewFeatureAlert; its meaning is
                    // defined there.
                    alert = new NewFeatureAlert(context.getString(R.string.wp_alert_happy_together_onboarding, orgName), R.drawable.wp_colored_external_data_icon, communityOnboardingIntent, -1, newFeatureAlertKey);
                } else {
                    alert = null;
                }
                break;
            case FamilyAccess:
                // The dismissed check uses the key's string value, while the HappyTogether branch
                // uses the H2G feature's string value.
                if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled() && !DeviceUtil2.isFeatureAlertDismissed(String.valueOf(newFeatureAlertKey))) {
                    Intent familyAccessIntent = WebFamilyAccessActivity.createIntent(context);
                    // The activity factory may return null, in which case no alert is shown.
                    if (familyAccessIntent != null) {
                        String orgName = !UrlEncoder.isNullOrEmpty(ServiceLocator.getBrandName()) ? ServiceLocator.getBrandName() : context.getString(R.string.app_name);
                        alert = new NewFeatureAlert(context.getString(R.string.wp_family_access_onboarding_alert_text, orgName), R.drawable.wp_icon_familyaccess_colored, familyAccessIntent, -1, newFeatureAlertKey);
                    } else {
                        alert = null;
                    }
                } else {
                    alert = null;
                }
                break;
            default:
                alert = null;
                break;
        }
        return alert;
    }

    /**
     * Create an empty alert.
     *
     * @return An empty alert.
     */
    public static BaseAlert createEmptyAlert() {
        // The 0 is passed to the PushNotificationRegistrationAlert constructor unchanged.
        return new PushNotificationRegistrationAlert(0);
    }

    /**
     * Pull out any alerts that will result in the completion of the task being hidden from the
     * springboard and remove them from the supplied list of alerts.
     *
     * @param alerts The list of alerts to process
     * @return A set of patient indexes for patients with alerts that caused hiding a task
     */
    public static Set<Integer> extractAndRemoveCompletedIds(List<BaseAlert> alerts) {
        Set<Integer> completedTasks = new HashSet<>();
        // Iterates backwards so remove(i) does not skip the element after a removed one.
        for (int i = alerts.size() - 1; i >= 0; i--) {
            BaseAlert alert = alerts.get(i);
            if (alert.isHiddenFromSpringboard()) {
                // Several hidden alerts for the same patient collapse into one entry in the set.
                completedTasks.add(alert.getPatientIndex());
                alerts.remove(i);
            }
        }
        return completedTasks;
    }

    /**
     * Whether the new feature alert should appear on the springboard.
     */

    static boolean shouldShowNewFeatureAlert(IWPNewFeatureAlert.WPAPINewFeatureKey newFeatureAlertKey) {
        boolean showAlert;

        switch (newFeatureAlertKey) {
            case HappyTogether:
                // Always false, so the alert depends solely on the three conditions below.
                boolean overrideConditions = false;
                final boolean newUser = ServiceLocator.getCommunityConsentStatus() == CommunityUtil.CommunityConsentStatus.Prompt;
                // Throws if there is no current user; the access-key check is case sensitive.
                final boolean hasManageExternalAccountsKey = ServiceLocator.getUser().getAccessKeys().contains("MANAGEEXTERNALACCOUNTS");
                final boolean hasCommunityConnectionAlert = ServiceLocator.hasFeature2019(AuthenticateResponse.Available2019Features.NewCommunityConnectionAlert);
                // Shown only to users still at the consent prompt who may manage external
                // accounts, and only when the server does not send its own community connection
                // alert.
                showAlert = overrideConditions || (newUser && hasManageExternalAccountsKey && !hasCommunityConnectionAlert);
                break;
            case FamilyAccess:
                showAlert = BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled();
                break;
            default:
                showAlert = false;
                break;
        }

        return showAlert;
    }
}
