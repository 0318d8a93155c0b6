/*
 * Handles the answers to a yes/no dialog. A yes asks DeviceSettingsHelper to save the current
 * device with the flag set to true, and a failed or server-rejected save shows a long generic
 * server error toast. A no, a dismiss and a successful save do nothing.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.DeviceUtil2;

import java.lang.ref.WeakReference;

/**
 * Answers the prompt to turn on video visit notifications: a yes saves this device with push
 * notifications turned on.
 */
class SaveDeviceDialogListener implements AlertDialogs.YesNoListener {

    /**
     * Held weakly so that the pending save callback does not keep the Context alive; if the
     * Context has been collected by the time an error arrives, no toast is shown.
     */
    private final WeakReference<Context> contextReference;

    SaveDeviceDialogListener(FutureAppointmentFragment.VideoNotificationPrompter prompter, Context context) {
        this.contextReference = new WeakReference<>(context);
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {
        DeviceSettingsHelper.saveDevice(DeviceUtil2.getCurrentDevice(), true, new DeviceSettingsHelper.SaveDeviceCallback() {
            @Override
            public void onSave() {
            }

            @Override
            public void onFailSave() {
                showError();
            }

            @Override
            public void OnServerError(ServiceError error) {
                showError();
            }
        });
    }

    /**
     * Shared by both failure paths, so a local save failure and a server error look the same to
     * the user.
     */
    private void showError() {
        Context context = contextReference.get();
        if (context != null) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
}
