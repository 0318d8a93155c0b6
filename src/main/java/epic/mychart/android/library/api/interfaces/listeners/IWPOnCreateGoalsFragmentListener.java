/*
 * Callback for building the goals fragment: onCreated hands the host the fragment to place, and
 * onFailed gives a WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import androidx.fragment.app.Fragment;
import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Receives the goals fragment, or why it could not be made.
 */
public interface IWPOnCreateGoalsFragmentListener {
    void onCreated(Fragment fragment);

    void onFailed(WPAPIError error);
}
