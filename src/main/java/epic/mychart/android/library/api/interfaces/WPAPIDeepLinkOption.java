/*
 * The options a host app can set on a deep link; SwitchPersonContext is the only one.
 */
package epic.mychart.android.library.api.interfaces;

/**
 * Options a host app can give a deep link.
 */
public enum WPAPIDeepLinkOption {
    SwitchPersonContext
}
