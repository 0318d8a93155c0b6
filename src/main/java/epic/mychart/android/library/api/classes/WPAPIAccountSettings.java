package epic.mychart.android.library.api.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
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
 * A class containing Account Settings-related APIs.
 */
@SuppressWarnings("deprecation")
@Deprecated
public final class WPAPIAccountSettings {
    private WPAPIAccountSettings() {}

    /**
     * Requests the status of push notifications for the current device.
     * @param listener A listener to be notified of the push notification status.
     */
    public static void getPushNotificationsStatus(@NonNull final IWPPushNotificationsListener listener) {
        //If push notifications aren't enabled, we shouldn't contact the server.
        if (!DeviceSettingsHelper.isPushNotificationsEnabled()) {
            listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.NOT_SUPPORTED);
        }
        else {
            DeviceSettingsHelper.getDevices(new DeviceSettingsHelper.GetDevicesCallback() {

                @Override
                public void onDeviceLoaded(ItemList<Device> devices) {
                    if (AccountSettingsActivity.isCurrentDeviceOn(devices.getItems())) {
                        listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.ON);
                    } else {
                        listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF);
                    }
                }

                @Override
                public void onDeviceNotLoaded(ServiceError error) {
                    listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF);
                }
            });
        }
    }

    /**
     * Sets the status of push notifications for the current device.
     * @param context A context to be used by the operation.
     * @param listener A listener to be notified when the push notification status is set.
     * @param onOrOff Whether push notifications should be on or off for the current device.
     */
    public static void setPushNotificationsStatus(
            @NonNull final Context context,
            @NonNull final IWPPushNotificationsListener listener,
            boolean onOrOff ) {
        //If push notifications aren't enabled, we shouldn't contact the server.
        if (!DeviceSettingsHelper.isPushNotificationsEnabled()) {
            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.NOT_SUPPORTED);
            return;
        }

        final Device device = DeviceUtil2.getCurrentDevice();

        // The status is captured before any change, so each failure path below can roll the device
        // back to it.
        final Device.PnStatus previousStatus = device.getPnStatus();

        if (onOrOff) {
            //Set the status to ON before registering.
            device.setPnStatus(Device.PnStatus.ON);
            // The global status is set to ON at the same time as the device. The failure paths
            // restore only the device status, not this global value or the push-disabled flag.
            Device.setGlobalPnStatus(device.getPnStatus());
            Device.setPushDisabled(false);

            DeviceSettingsHelper.registerForPushNotifications(context, false, new DeviceSettingsHelper.PlayServicesCallback() {
                @Override
                public void onPlayServicesNotFound() {
                    //Without Google Play Services, restore the previous status.
                    device.setPnStatus(previousStatus);
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                }
            });

            // The registration outcome arrives as a local "WPRegistrationComplete" broadcast, not
            // through the Play Services callback. That callback only reports a missing Play
            // Services.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("WPRegistrationComplete");

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(
                            context);

            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Make sure we have a non-null intent
                    if (intent != null) {
                        boolean registrationResult = intent.getBooleanExtra("WPRegistrationCompleteResult", false);

                        if (registrationResult) {
                            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_ON);
                        }
                        else {
                            device.setPnStatus(previousStatus);
                            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                        }

                        // The receiver unregisters itself after the first non-null result, so it
                        // answers only one registration. If no broadcast ever arrives, it stays
                        // registered.
                        localBroadcastManager.unregisterReceiver(this);
                    }
                }
            };
            // The receiver is registered after registerForPushNotifications is called, so a
            // broadcast sent synchronously inside that call would be missed.
            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
        else {
            //Need to update the device to disable push notifications.
            device.setPnStatus(Device.PnStatus.OFF);
            DeviceSettingsHelper.saveDevice(device, false, new DeviceSettingsHelper.SaveDeviceCallback() {
                @Override
                public void onSave() {
                    // The push-disabled flag is set only after the server confirms the save. Both
                    // failure paths leave it as it was and restore the previous device status.
                    Device.setPushDisabled(true);
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_OFF);
                }

                @Override
                public void OnServerError(ServiceError error) {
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
