/*
 * Turns the outcome of the system permission request into calls on the caller's
 * PermissionDeniedListener, optionally showing a denied dialog first; the DisclosureFlow supplies
 * its strings, buttons and behavior, and onAccepted does nothing here.
 */
package epic.mychart.android.library.utilities;

class PermissionRequestCallback implements PermissionUtil.PermissionResultListener {
	final DisclosureFlow flow;

	PermissionRequestCallback(DisclosureFlow flow) {
		this.flow = flow;
	}

	@Override
	public void onGranted() {
		flow.listener.onGranted();
	}

	@Override
	public void onAccepted() {
	}

	@Override
	public void onDeclined() {
		// A plain denial shows a dialog without the settings option only under ALWAYS_SHOW_ERROR
		// with some denied text; e.g. SHOW_IF_NEVER_ASK_AGAIN goes straight to onDeclined.
		if ((flow.deniedTitle != 0 || flow.deniedMessage != 0) &&
			flow.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR) {
			PermissionUtil.showPermissionDialog(
					flow.activity,
					flow.deniedTitle,
					flow.deniedMessage,
					flow.positiveButton,
					flow.negativeButton,
					false,
					flow.listener
			);
		}
		else {
			flow.listener.onDeclined();
		}
	}

	@Override
	public void onDismissed() {
		flow.listener.onDismissed();
	}

	@Override
	public void onRationaleShown() {
		// Here the dialog offers the app settings screen and SHOW_IF_NEVER_ASK_AGAIN also
		// qualifies; NEVER_SHOW_ERROR, or both denied IDs 0, gives onDeclined.
		if ((flow.deniedTitle != 0 || flow.deniedMessage != 0) &&
			(flow.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR ||
				flow.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN)) {
			PermissionUtil.showPermissionDialog(
					flow.activity,
					flow.deniedTitle,
					flow.deniedMessage,
					flow.positiveButton,
					flow.negativeButton,
					true,
					flow.listener
			);
		}
		else {
			flow.listener.onDeclined();
		}
	}
}
