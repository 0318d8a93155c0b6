/*
 * Callback for building a portal URL: onUrlCreated gives an IWPMyChartUrlResponse with its allowed
 * hosts and any SSO post data, and onUrlCreationFailed gives a WPAPIError.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.interfaces.IWPMyChartUrlResponse;
import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Receives a URL that opens a web page of the portal, or why it could not be made.
 */
public interface IWPCreateMyChartUrlListener {
    void onUrlCreated(IWPMyChartUrlResponse response);

    void onUrlCreationFailed(WPAPIError error);
}
