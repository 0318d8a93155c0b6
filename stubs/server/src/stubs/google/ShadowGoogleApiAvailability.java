/*
 * Stand-in (stubs/): Google Play services on the device, for GoogleApiAvailability under Robolectric. The real
 * check looks for the Play services app, signed by Google, among the device's packages, which no Robolectric
 * device has; Robolectric's own shadow for it (shadows-playservices) is served only up to 4.13, which does not
 * load with the Robolectric in use. A test that names this shadow runs on a device with current Play services;
 * everything else of the library is real.
 */
package stubs.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
