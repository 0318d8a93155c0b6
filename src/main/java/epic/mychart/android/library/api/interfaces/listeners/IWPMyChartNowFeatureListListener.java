/*
 * Callback for the MyChart Now feature list, which arrives as strings in an ArrayList, or as a
 * WPAPIError when the list cannot be fetched.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import java.util.ArrayList;
import epic.mychart.android.library.api.classes.WPAPIError;

/**
 * Receives the MyChart Now features, or why they could not be had.
 */
public interface IWPMyChartNowFeatureListListener {
    void onGetMyChartNowFeatures(ArrayList<String> features);

    void onNotGetMyChartNowFeaturesWithError(WPAPIError error);
}
