package epic.mychart.android.library.location.interfaces;

import android.location.Location;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * An interface that listens to location events such as location changes and
 * Google API failures.
 */
public interface LocationEventListener {
    void onLocationChanged(Location location);
    void onConnected();
    void onConnectionSuspended();
    /**
     * j is the Google API connection result passed through from a failed connection attempt.
     */
    void onConnectionFailed(ResolvableApiException connectionResult);
}
