/*
 * Lets the host app replace the logout screen: shouldUseCustomUI opts in, onLogoutStarted hands
 * over the activity, and canDismissUI says when the host's screen may go away.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import android.app.Activity;

/**
 * Lets the host app show its own screen while the library logs out.
 */
public interface IWPOnLogoutListener {
    boolean shouldUseCustomUI();

    void onLogoutStarted(Activity activity);

    void canDismissUI();
}
