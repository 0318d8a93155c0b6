/*
 * Callback for resolving an extensible link: didGetUrlString gives the URL as a string, and
 * didFailToGetUrl gives a WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Receives the URL of an extensible link, or why it could not be had.
 */
public interface IWPFDILinkListener {
    void didGetUrlString(String url);

    void didFailToGetUrl(WPAPIError error);
}
