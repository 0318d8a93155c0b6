/*
 * Yes/no listener for the rationale dialog that DisclosureFlow shows before the system permission
 * prompt: yes requests the flow's still-missing permissions with the shared callback, no reports
 * onDeclined, and dismissal reports onDismissed to the caller's listener.
 */
package epic.mychart.android.library.utilities;

import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.AlertDialogs;

class DisclosureDialogListener implements AlertDialogs.YesNoListener {
	final DisclosureFlow flow;
	final PermissionUtil.PermissionResultListener callback;

	DisclosureDialogListener(DisclosureFlow flow, PermissionUtil.PermissionResultListener callback) {
		this.flow = flow;
		this.callback = callback;
	}

	@Override
	public void onNegativeClick(DialogInterface dialog, int which) {
		flow.listener.onDeclined();
	}

	@Override
	public void onPositiveClick(DialogInterface dialog, int which) {
		flow.activity.requestPermissionsWithCallback(flow.permissionsToRequest, callback);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		flow.listener.onDismissed();
	}
}
