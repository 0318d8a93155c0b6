/*
 * Callback for building the care team fragment: onCreated hands the host the fragment to place,
 * and onFailed gives a WPAPIError instead.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import androidx.fragment.app.Fragment;
import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Receives the care team fragment, or why it could not be made.
 */
public interface IWPOnCreateCareTeamFragmentListener {
    void onCreated(Fragment fragment);

    void onFailed(WPAPIError error);
}
