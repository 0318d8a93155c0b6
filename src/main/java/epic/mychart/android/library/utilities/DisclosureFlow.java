/*
 * Completion callback for the core library's prominent-disclosure step, holding every setting of
 * one permission request so the later dialogs and callbacks can read them. When the user accepts
 * the disclosures it either shows a rationale dialog first or asks the system directly for
 * permissionsToRequest, routing the outcome through a PermissionRequestCallback built from this
 * object; declining the disclosures reaches the caller's listener as onDismissed. Resource IDs of
 * 0 mean no text and suppress the related dialog.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;

class DisclosureFlow implements IOnProminentDisclosuresCompleted {
	final PermissionUtil.PermissionDeniedListener listener;
	final int deniedTitle;
	final int deniedMessage;
	final PermissionUtil.DeniedPermissionBehaviorEnum deniedBehavior;
	final MyChartActivity activity;
	final int positiveButton;
	final int negativeButton;
	final int rationaleTitle;
	final int rationaleMessage;
	final String[] requestedPermissions;
	final String[] permissionsToRequest;

	DisclosureFlow(
		PermissionUtil.PermissionDeniedListener listener,
		int deniedTitle,
		int deniedMessage,
		PermissionUtil.DeniedPermissionBehaviorEnum deniedBehavior,
		MyChartActivity activity,
		int positiveButton,
		int negativeButton,
		int rationaleTitle,
		int rationaleMessage,
		String[] requestedPermissions,
		String[] permissionsToRequest
	) {
		this.listener = listener;
		this.deniedTitle = deniedTitle;
		this.deniedMessage = deniedMessage;
		this.deniedBehavior = deniedBehavior;
		this.activity = activity;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.rationaleTitle = rationaleTitle;
		this.rationaleMessage = rationaleMessage;
		this.requestedPermissions = requestedPermissions;
		this.permissionsToRequest = permissionsToRequest;
	}

	@Override
	public void onDeclined() {
		listener.onDismissed();
	}

	@Override
	public void onAccepted() {
		PermissionRequestCallback callback = new PermissionRequestCallback(this);
		// The rationale dialog needs at least one non-zero rationale string, and the rationale
		// check covers the full requestedPermissions, not only the ungranted ones; e.g. with both
		// IDs 0 the system prompt is shown straight away.
		if ((rationaleTitle != 0 || rationaleMessage != 0) &&
			PermissionUtil.hasPermissionRationale(activity, requestedPermissions)) {
			AlertDialogs.showYesNoFromResources(
					activity,
					rationaleTitle,
					rationaleMessage,
					positiveButton,
					negativeButton,
					new DisclosureDialogListener(this, callback)
			);
		}
		else {
			activity.requestPermissionsWithCallback(permissionsToRequest, callback);
		}
	}
}
