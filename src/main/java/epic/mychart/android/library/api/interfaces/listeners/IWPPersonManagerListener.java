/*
 * Reports the outcome of changing a person's color, nickname or photo. Each callback receives the
 * person that was changed and a WPAPIError describing any failure.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Told whether a change to a person's color, nickname or photo succeeded.
 */
public interface IWPPersonManagerListener {
    void onColorSetForPerson(IWPPerson person, WPAPIError error);

    void onNicknameSetForPerson(IWPPerson person, WPAPIError error);

    void onPhotoSetForPerson(IWPPerson person, WPAPIError error);
}
