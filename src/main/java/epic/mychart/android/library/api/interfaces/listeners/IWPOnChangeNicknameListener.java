/*
 * Result of changing a patient's nickname: onSucceeded carries nothing, and onFailed carries a
 * WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Told whether the nickname of a patient was changed.
 */
public interface IWPOnChangeNicknameListener {
    void onSucceeded();

    void onFailed(WPAPIError error);
}
