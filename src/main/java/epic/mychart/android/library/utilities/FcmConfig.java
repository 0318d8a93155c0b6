/*
 * Returns the process's default Firebase app, initializing it from the app's resources on first
 * use.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * The Firebase app push notifications are registered with.
 */
public final class FcmConfig {

    private FcmConfig() {
    }

    /**
     * @return the app's default Firebase app, set up from its google-services resources if needed,
     * or null when the app has no Firebase configuration
     */
    public static FirebaseApp getFirebaseApp(Context context) {
        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        // Any existing app means initialization has already run, so getInstance returns the
        // default app without initializing it twice.
        if (!apps.isEmpty()) {
            return FirebaseApp.getInstance();
        }
        return FirebaseApp.initializeApp(context);
    }
}
