/*
 * Result of changing a patient's color: onSucceeded carries nothing, and onFailed carries a
 * WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Told whether the color of a patient was changed.
 */
public interface IWPOnChangeColorListener {
    void onSucceeded();

    void onFailed(WPAPIError error);
}
