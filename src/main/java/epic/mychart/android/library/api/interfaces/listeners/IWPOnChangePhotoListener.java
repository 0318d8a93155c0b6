/*
 * Result of changing a patient's photo: onSucceeded carries nothing, and onFailed carries a
 * WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Told whether the photo of a patient was changed.
 */
public interface IWPOnChangePhotoListener {
    void onSucceeded();

    void onFailed(WPAPIError error);
}
