package epic.mychart.android.library.geofence;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for describing a geo-fence and creating a geo-fence for Google Location Services to monitor.
 * The radius is at least 100 meters and the default loiter delay is 60 seconds.
 */
public class GeoFence {
    protected LatLng center;
    protected float radius;
    protected int loiterDelay;

    /**
     * Constructor for creating a GeoFence with a default loiter delay.
     * The delay is the amount of time the user must be in the geofence before an entering transition is
     * registered by Google Location Services.
     * @param center Latitude and Longitude of the center of the geo-fence.
     * @param radius The radius of the geo-fence in meters.
     */
    public GeoFence(LatLng center, float radius) {
        // Defaults the loiter delay to 60000 milliseconds, which is 60 seconds.
        this(center, radius, 60000);
    }

    public GeoFence(LatLng center, float radius, int loiterDelay) {
        this.center = center;
        // Radii below 100 meters are raised to 100, so a radius of 40 is stored as 100; larger
        // values pass through unchanged.
        this.radius = radius >= 100 ? radius : 100;
        this.loiterDelay = loiterDelay;
    }

    /**
     * A null object returns early and leaves center null, so getCenter, toJson and buildGeofence
     * then fail on the null center.
     */
    public GeoFence(JSONObject obj) {
        if (obj == null) {
            return;
        }

        try {
            double newLat = obj.getDouble("fence.lat");
            double newLong = obj.getDouble("fence.long");
            center = new LatLng(newLat, newLong);
            // Unlike the constructor that takes a radius, this path keeps a stored radius below
            // 100 as it is.
            radius = (float)obj.getDouble("fence.radius");
            loiterDelay = obj.getInt("fence.delay");
        } catch (JSONException e){
            // Any missing or malformed key resets all three fields, including ones already read,
            // to a center of 0,0, a 100 meter radius and a 60000 millisecond delay.
            center = new LatLng(0, 0);
            radius = 100;
            loiterDelay = 60000;
        }
    }

    public JSONObject toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("fence.lat", center.latitude);
            obj.put("fence.long", center.longitude);
            obj.put("fence.radius", radius);
            obj.put("fence.delay", loiterDelay);
        }
        catch(JSONException e){
            // Callers get null instead of a partly filled object when a put fails.
            obj = null;
        }
        return obj;
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * Builds a new geofence with the requested specifications.
     * <ul>
     *      <li>Expires: after 1 week.</li>
     *      <li>Responsiveness: 30 seconds.</li>
     *      <li>Transitions: Entering and Dwell.</li>
     * </ul>
     * @return GeofenceBuilder.
     */
    public Geofence.Builder buildGeofence(){
        // The expiration is 1000*60*60*24*7 = 604800000 milliseconds, one week, which still fits
        // in an int.
        return new Geofence.Builder().setTransitionTypes(5)
                .setCircularRegion(center.latitude, center.longitude, radius)
                .setLoiteringDelay(loiterDelay)
                .setNotificationResponsiveness(1000*30)
                .setExpirationDuration(1000 * 60 * 60 * 24 * 7);
    }

    public String getIdentifier() {
        if (center == null) {
            return null;
        }
        return center.latitude + "," + center.longitude + "," + radius;
    }

    public double getLatitude() {
        return center.latitude;
    }

    public double getLongitude() {
        return center.longitude;
    }
    public double getRadius() {
        return (double) radius;
    }

}
