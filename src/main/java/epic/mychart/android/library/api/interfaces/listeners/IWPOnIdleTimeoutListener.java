/*
 * Two callbacks for idle logout: onIdleTimeout for the timeout itself, and onIdleTimeoutComplete
 * for when it has finished.
 */
package epic.mychart.android.library.api.interfaces.listeners;

/**
 * Told when the user has been idle long enough to be logged out.
 */
public interface IWPOnIdleTimeoutListener {
    void onIdleTimeout();

    void onIdleTimeoutComplete();
}
