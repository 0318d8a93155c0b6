package epic.mychart.android.library.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.alerts.AlertHelper;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.FcmConfig;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A JobIntentService that handles push notification registration with the MyChart server.
 */
public class RegistrationIntentService extends JobIntentService {
    /**
     * Every enqueueWork call for this service must pass the same job ID, so this value has to stay
     * fixed and not clash with any other job in the app.
     */
    public static final int JOB_ID = 1293831120;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, intent);
    }

    /**
     * Helper function that performs actions based on the result of the FCM token request.
     */
    private void handleTokenTask(Task<String> task) {
        // Without a successful task and a non-empty token, registration failed.
        if (!task.isSuccessful() || StringUtil.isNullOrEmpty(task.getResult())) {
            updateTokenSentStatus(false);
        } else {
            registerTokenWithServer(task.getResult());
        }
    }

    /**
     * Helper function that records and broadcasts whether or not the token was sent to the server
     * successfully.
     */
    private void updateTokenSentStatus(boolean sentToServer) {
        // The alert is dismissed and system alerts re-registered only on a change from not sent to
        // sent, so repeated successful registrations do nothing here.
        if (sentToServer && !PreferenceStore.getBoolean("WPSentTokenToServer")) {
            AlertManager.getInstance().removeAlertsOfType(getApplicationContext(), SessionStore.getPatient(0), AlertType.PUSH_NOTIFICATION_REGISTRATION);
            AlertManager.getInstance().refreshAllPatients(getApplicationContext());
        }
        // Save whether or not the token was sent to the server
        PreferenceStore.setBoolean("WPSentTokenToServer", sentToServer);

        // Broadcast whether or not the token was able to be sent to the server to any observers
        broadcastRegistrationResult(sentToServer);
    }

    /**
     * Helper function that broadcasts the result of the FCM token registration to any listening observers.
     */
    private void broadcastRegistrationResult(final boolean sentToServer) {
        Intent intent = new Intent("WPRegistrationComplete");
        intent.putExtra("WPRegistrationCompleteResult", sentToServer);
        // The broadcast stays inside this app's process and carries the same result that was just
        // saved.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void requestFcmToken() {
        FirebaseApp app = FcmConfig.getFirebaseApp(this);
        // Without a configured Firebase app no token can be fetched, so the failure is recorded
        // and broadcast at once.
        if (app == null) {
            updateTokenSentStatus(false);
            return;
        }

        FirebaseMessaging messaging = app.get(FirebaseMessaging.class);
        if (messaging == null) {
            updateTokenSentStatus(false);
            return;
        }

        // The token arrives asynchronously; handleTokenTask runs once the task completes, after
        // onHandleWork may already have returned.
        messaging.getToken()
            .addOnCompleteListener(task -> handleTokenTask(task));
    }

    private void registerTokenWithServer(String token) {
        DeviceUtil2.getDevice().setPushToken(token);
        // This value is read before saving, so onSave can tell whether push notifications were
        // enabled before the save.
        final boolean pnEnabled = Device.isPnEnabled();
        //Need a callback to check if the device's push notification status needs to be persisted
        DeviceSettingsHelper.saveDevice(DeviceUtil2.getDevice(), pnEnabled, new DeviceSettingsHelper.SaveDeviceCallback() {
            @Override
            public void OnServerError(ServiceError error) {
                updateTokenSentStatus(false);
            }

            @Override
            public void onFailSave() {
                updateTokenSentStatus(false);
            }

            @Override
            public void onSave() {
                // Push notifications are marked enabled only after the server has accepted the
                // device with its token.
                if (!pnEnabled) {
                    Device.setPnEnabled(true);
                }
                updateTokenSentStatus(true);
            }
        });
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Leave when the device has no ID.
        if (StringUtil.isNullOrEmpty(DeviceUtil2.getDevice().getDeviceId())) return;

        // The in-memory status is loaded from the saved one, and an UNKNOWN status becomes ON, is
        // saved, and refreshes the phonebook cache.
        DeviceUtil2.getDevice().setPnStatus(Device.getSavedPnStatus());
        if (DeviceUtil2.getDevice().getPnStatus() == Device.PnStatus.UNKNOWN) {
            DeviceUtil2.getDevice().setPnStatus(Device.PnStatus.ON);
            Device.savePnStatus(Device.PnStatus.ON);
            PhonebookCache.clear();
        }
        // The old token is cleared first, so a device saved after this point carries only the
        // token found in this run.
        DeviceUtil2.getDevice().setPushToken("");

        // A token passed in the intent is used directly; a missing or empty one falls back to
        // asking Firebase for the current token.
        if (intent.hasExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN)) {
            String firebaseToken = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);
            if (!StringUtil.isNullOrEmpty(firebaseToken)) {
                registerTokenWithServer(firebaseToken);
                return;
            }
        }

        requestFcmToken();
    }
}
