/*
 * Reports and changes the push notification status of the current device. Both public methods
 * first check whether push notifications are enabled at all and answer NOT_SUPPORTED if not.
 * Reading the status loads the device list and reports ON or OFF. Changing it edits the status of
 * the current device object before the server answers, keeps the prior status, and puts it back on
 * each failure path. Enabling ends through a local broadcast or a Play Services callback, and
 * disabling ends through a device save callback; results reach the caller only through the
 * listener.
 */
package epic.mychart.android.library.api.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus;
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult;
import epic.mychart.android.library.api.interfaces.listeners.IWPPushNotificationsListener;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.DeviceUtil2;

/**
 * A class which controls the status of Push Notifications for this patient.
 */
public final class WPAPIPushNotifications {

    /**
     * Broadcast action for community connection updates.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";

    /**
     * Private constructor to block users from constructing an instance of this class.
     */
    private WPAPIPushNotifications() {}

    /**
     * Retrieves the status of Push Notifications for this patient.
     *
     * @param listener IWPPushNotificationsListener instance that waits for the PushNotificationsStatus enumerator value indicating the notification status of the current device.
     */
    @SuppressWarnings("WeakerAccess")
    public static void getPushNotificationsStatus(final IWPPushNotificationsListener listener) {
        // The listener is called synchronously here, before any device request is made.
        if (!DeviceSettingsHelper.isPushNotificationsEnabled()) {
            listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.NOT_SUPPORTED);
            return;
        }

        epic.mychart.android.library.accountsettings.DeviceSettingsHelper.getDevices(new epic.mychart.android.library.accountsettings.DeviceSettingsHelper.GetDevicesCallback() {
            @Override
            public void onDeviceLoaded(ItemList<Device> devices) {
                // Only the outcome of isCurrentDeviceOn on the loaded items decides the answer;
                // any other result reports OFF.
                if (AccountSettingsActivity.isCurrentDeviceOn(devices.getItems())) {
                    listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.ON);
                } else {
                    listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF);
                }
            }

            @Override
            public void onDeviceNotLoaded(ServiceError error) {
                // A failed device load is reported as OFF, so the caller cannot tell a load error
                // from notifications that are switched off.
                listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF);
            }
        });
    }

    /**
     * Change the Push Notifications enablement status on the current device.
     *
     * @param context Context required for updating registration status.
     * @param listener IWPPushNotificationsListener instance that waits for the SetPushNotificationsStatusResult enumerator value indicating the result.
     * @param enable Boolean value indicating if push notifications should be enabled for the current device.
     */
    @SuppressWarnings("WeakerAccess")
    public static void setPushNotificationsStatus(final Context context, final IWPPushNotificationsListener listener, final boolean enable) {
        if (!DeviceSettingsHelper.isPushNotificationsEnabled()) {
            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.NOT_SUPPORTED);
            return;
        }

        final Device device = DeviceUtil2.getCurrentDevice();
        // Captured before any change, so every failure callback below can restore the device to
        // this status.
        final Device.PnStatus previousStatus = device.getPnStatus();

        if (enable) {
            device.setPnStatus(Device.PnStatus.ON);

            // The ON status and the cleared opt-out flag are stored at once, before the
            // registration result is known.
            Device.storePnStatus(device.getPnStatus());
            Device.setPnOptedOut(false);

            // Registration can end here when Play Services is not found, or later through the
            // broadcast handled below.
            DeviceSettingsHelper.registerForPushNotifications(context, false, new DeviceSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound() {
                    device.setPnStatus(previousStatus);
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                }
            });

            // Register a broadcast receiver to listen for the call to continue on success or failure
            IntentFilter registrationCompleteIntentFilter = new IntentFilter();
            // The action string and the result extra read below must match what the registration
            // code broadcasts, or this receiver never fires or always sees failure.
            registrationCompleteIntentFilter.addAction("WPRegistrationComplete");
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            // The receiver is registered on the LocalBroadcastManager of the same context that was
            // passed to registerForPushNotifications, so it only hears broadcasts sent within this
            // app.
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent neither reports nor unregisters, so the receiver keeps waiting
                    // for a later broadcast.
                    if (intent != null) {
                        // A broadcast without the extra falls back to false and is treated as a
                        // failed registration.
                        boolean registrationSuccess = intent.getBooleanExtra("WPRegistrationCompleteResult", false);

                        if (registrationSuccess) {
                            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_ON);
                        } else {
                            // Only the in-memory device status is rolled back here; the values
                            // stored before registration are left as they are.
                            device.setPnStatus(previousStatus);
                            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }

                        // Registration should only be complete once, so unregister
                        broadcastManager.unregisterReceiver(this);
                    }
                }
            }, registrationCompleteIntentFilter);
        } else {
            // Turning off is applied to the device object first and then saved to the server; the
            // opt-out flag is set only once the save succeeds.
            device.setPnStatus(Device.PnStatus.OFF);

            epic.mychart.android.library.accountsettings.DeviceSettingsHelper.saveDevice(device, false, new epic.mychart.android.library.accountsettings.DeviceSettingsHelper.SaveDeviceCallback() {

                               @Override
                               public void onSave() {
                                   Device.setPnOptedOut(true);
                                   listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_OFF);
                               }

                               @Override
                               public void OnServerError(ServiceError serviceError) {
                                   // A server error and a failed save are handled the same way:
                                   // the prior status is restored and FAILED_TO_TURN_OFF is
                                   // reported.
                                   device.setPnStatus(previousStatus);
                                   listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                               }

                               @Override
                               public void onFailSave() {
                                   device.setPnStatus(previousStatus);
                                   listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                               }
                           });
        }
    }
}
