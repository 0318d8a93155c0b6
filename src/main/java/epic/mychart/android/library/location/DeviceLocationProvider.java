/*
 * Supplies the device location from the fused location provider in two ways: a cached lookup
 * through getLastLocation, and a listener-driven flow. startMonitoring stores a listener and
 * checks the location settings. When they are satisfied, the listener gets onConnected, and
 * fetchLocation either reports the cached fix if it is under ten minutes old, or asks the provider
 * for its last known location. If the provider has none, it falls back to a single high-accuracy
 * update request. Each new fix must pass isBetterLocation before it replaces lastLocation. The
 * single shared instance holds both the listener and the cache, so a later startMonitoring or
 * refreshWithListener replaces the earlier listener.
 */
package epic.mychart.android.library.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import epic.mychart.android.library.location.interfaces.LocationEventListener;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * This class is a singleton utility provider to get the current location of a device
 */
public class DeviceLocationProvider
{
    /**
     * Used for permission checks, the settings client and the main looper; with the singleton,
     * only the context given to the first getInstance call is kept.
     */
    private final Context context;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Created lazily by getInstance and then reused for the rest of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static DeviceLocationProvider instance;
    /**
     * Best fix seen so far; it changes only through updateLastLocation, which skips null, or
     * through handleNewLocation when isBetterLocation accepts the new fix.
     */
    private Location lastLocation;

    /**
     * May be null; every callback site checks it before calling.
     */
    private LocationEventListener listener;


    public DeviceLocationProvider(Context context)
    {
        this.context = context;
        if(fusedLocationClient == null)
        {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Synchronized so that concurrent first calls build one instance; the context argument is
     * ignored once the instance exists.
     */
    public static synchronized DeviceLocationProvider getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DeviceLocationProvider(context);
        }
        return instance;
    }

    /**
     * The same object is passed to requestLocationUpdates and removeLocationUpdates, so it
     * identifies the pending request that handleNewLocation cancels.
     */
    private final LocationCallback locationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            handleNewLocation(locationResult.getLastLocation());
        }
    };

    /**
     * Usage Notes:
     * The flow to use this class will be:
     * 1. Get instance of this class
     * 2. Start monitoring location
     * 3. Handle location callbacks in the controller class
     * Alternatively, use getLastLocation() if you simply need one location
     * and the user consents.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation()
    {
        // The provider request is asynchronous and fills lastLocation later, so the first call
        // usually returns null and a later call returns the fix; no request is made without
        // location permission.
        if (lastLocation == null && PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION))
        {
            fusedLocationClient.getLastLocation().addOnSuccessListener(this::updateLastLocation);
        }

        return lastLocation;
    }

    /**
     * Skips null so that a provider with no fix cannot erase an existing cached value.
     */
    private void updateLastLocation(Location location)
    {
        if(location != null)
        {
            lastLocation = location;
        }
    }

    public void startMonitoring(LocationEventListener locationEventListener)
    {
        this.listener = locationEventListener;
        // No location is delivered until the settings check completes and handleSettingsResult
        // runs.
        checkLocationSettings();
    }

    private void checkLocationSettings()
    {
        // The complete listener fires on both success and failure; handleSettingsResult tells the
        // two apart.
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(buildLocationSettingsRequest())
                .addOnCompleteListener(task -> handleSettingsResult(task));
    }
    @SuppressLint("MissingPermission")
    private void fetchLocation() {
        // Without location permission nothing happens and the listener receives no location
        // callback at all.
        if (fusedLocationClient != null && PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION))
        {
            // Stale means null or older than ten minutes: a fix from 11 minutes ago triggers a new
            // provider lookup, while one from 3 minutes ago is reported as is.
            if (isLocationStale(lastLocation)) {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(location -> onLocationRetrieved(location))
                        .addOnFailureListener(this::onLocationFailure);
                return;
            }
            if (listener != null) {
                listener.onLocationChanged(lastLocation);
            }
        }
    }


    /**
     * A null result means the provider has no cached fix, so updates are requested every 10 s
     * (fastest 5 s) on the main looper; the first result reaches handleNewLocation, which cancels
     * the request.
     */
    private void onLocationRetrieved(@Nullable final Location location)
    {
        if (location == null)
        {
            final LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10_000)
                    .setFastestInterval(5_000);
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, context.getMainLooper());
            return;
        }

        handleNewLocation(location);
    }

    /**
     * A failed lookup is reported to the listener as a null location.
     */
    private void onLocationFailure(Exception e)
    {
        if (listener != null)
        {
            listener.onLocationChanged(null);
        }
    }

    /**
     * getResult(ApiException.class) rethrows the task's ApiException, so its status code can be
     * inspected below.
     */
    private void handleSettingsResult(@NonNull final Task<LocationSettingsResponse> task)
    {
        try
        {
            // Throws when the location settings are not satisfied
            task.getResult(ApiException.class);
            if (listener != null) {
                listener.onConnected();
            }
            // onConnected is sent before fetchLocation, so the listener hears about the connection
            // before any location.
            fetchLocation();
        }
        catch (ApiException statusCodeException)
        {
            // Handle exceptions assuming more info about why the location settings were unacceptable
            if (statusCodeException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
            {
                if (listener != null)
                {
                    // RESOLUTION_REQUIRED means the user can change settings through a resolution;
                    // the exception is handed over as a ResolvableApiException so the listener can
                    // start it.
                    listener.onConnectionFailed((ResolvableApiException) statusCodeException);
                }
            }
            else
            {
                if (listener != null)
                {
                    // Any other status code is reported as a suspended connection.
                    listener.onConnectionSuspended();
                }
            }
        }
    }

    /**
     * Removes the update request first, so one fix ends it. The listener then gets lastLocation,
     * which may still be the older fix if the new one was rejected.
     */
    private void handleNewLocation(final Location location)
    {
        if (fusedLocationClient != null)
        {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        if(isBetterLocation(location))
        {
            lastLocation = location;
        }

        if (listener != null)
        {
            listener.onLocationChanged(lastLocation);
        }
    }

    /**
     * Use this method when there is no need for a location callback, but,
     * you need to get the last known location when the user consents to compute
     * a specific workflow or event. Do NOT use this method for continuous location updates
     * For sequential location fetches, use the listener method for precision:
     * {@link #startMonitoring(LocationEventListener)}
     */
    public void refresh() {
        // Passing null keeps any listener that is already registered.
        refreshWithListener(null);
    }

    /**
     * Unlike startMonitoring, this skips the settings check and goes straight to fetchLocation.
     */
    public void refreshWithListener(LocationEventListener locationEventListener) {
        if (locationEventListener != null) {
            this.listener = locationEventListener;
        }
        fetchLocation();
    }

    /**
     * 120,000 ms, the window within which fixes are compared by accuracy instead of time.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Time wins outside two minutes, accuracy inside. For example, a fix 30 s newer with accuracy
     * 50 against a stored 20 gives a delta of 30: it is less accurate but not by more than 200, so
     * it is accepted. With a delta of 250 it is rejected. A fix 30 s older but more accurate is
     * accepted.
     */
    private boolean isBetterLocation(Location newLoc)
    {
        if (lastLocation == null)
        {
            return true;
        }

        long timeDiff = newLoc.getTime() - lastLocation.getTime();

        boolean isSignificantlyNewer = timeDiff > TWO_MINUTES;
        boolean isSignificantlyLess = timeDiff < -TWO_MINUTES;
        boolean isNewer = timeDiff > 0;

        if (isSignificantlyNewer)
        {
            return true;
        }
        if (isSignificantlyLess)
        {
            return false;
        }

        // getAccuracy is a radius, so a larger value is worse; the int cast truncates, so a 0.5
        // difference becomes 0 and counts as neither more nor less accurate.
        int accuracyDelta = (int) (newLoc.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMuchLessAccurate = accuracyDelta > 200;
        boolean isMoreAccurate = accuracyDelta < 0;

        if (isMoreAccurate)
        {
            return true;
        }
        if (isNewer && !isLessAccurate)
        {
            return true;
        }

        return isNewer && !isMuchLessAccurate;
    }

    private boolean isLocationStale(Location loc)
    {
        if(loc == null)
        {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - loc.getTime();
        // 600,000 ms, the same ten-minute limit that fetchLocation uses to decide whether to reuse
        // the cache.
        return timeDiff > (10 * (60 * 1000)); // 10 minute older location
    }

    /**
     * Both requests go into one settings request, so the settings check is made against
     * high-accuracy and balanced-power needs together.
     */
    private LocationSettingsRequest buildLocationSettingsRequest()
    {
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest mLocationRequestHighAccuracy = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10_000) // 10 seconds
                .setFastestInterval(5_000);
        LocationRequest mLocationRequestBalancedPower = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(3_600_000)  // An hour
                .setFastestInterval(60_000); // 1 minute

        builder.addLocationRequest(mLocationRequestHighAccuracy)
                .addLocationRequest(mLocationRequestBalancedPower);
        return builder.build();
    }
}
