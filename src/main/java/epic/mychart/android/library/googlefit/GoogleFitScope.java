/*
 * Maps each Google Fit data scope the app uses to its OAuth scope URL, and returns the list of
 * scopes to request when the user signs in.
 */
package epic.mychart.android.library.googlefit;

import java.util.Arrays;
import java.util.List;

/**
 * The Google Fit OAuth scopes the app asks for, one for each kind of data it reads.
 */
public enum GoogleFitScope {
    ACTIVITY_READ("https://www.googleapis.com/auth/fitness.activity.read"),
    LOCATION_READ("https://www.googleapis.com/auth/fitness.location.read"),
    BODY_READ("https://www.googleapis.com/auth/fitness.body.read"),
    BLOOD_PRESSURE_READ("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
    BLOOD_GLUCOSE_READ("https://www.googleapis.com/auth/fitness.blood_glucose.read");

    private final String scope;

    GoogleFitScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * The scopes to request at sign-in: steps, distance, body measurements and heart rate, blood
     * pressure and blood glucose.
     */
    public static List<GoogleFitScope> getEnabledScopes() {
        // Arrays.asList over values() gives every constant in declaration order as a fixed-size
        // list, so a new constant is requested automatically.
        return Arrays.asList(values());
    }
}
