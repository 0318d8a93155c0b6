/*
 * Registers itself for activity lifecycle callbacks and counts resumed activities, so the tutorial
 * controller shows tutorials only while some screen is in the foreground. Closing a tutorial
 * stores a flag under a key built from the current user and the tutorial id, and
 * isTutorialSuppressed reads that same key. The replacement map is always empty.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brivitra.patientengagement.core.ui.tutorials.IPETutorialHost;

import java.util.HashMap;

/**
 * The app's host for the tutorials of the PETutorialController: a tutorial shows over a resumed screen, and one that
 * the user closed stays closed for that user.
 */
public class TutorialHost implements IPETutorialHost, Application.ActivityLifecycleCallbacks {
    /**
     * Placed between the user key and the tutorial id, so each flag is per user and per tutorial.
     */
    private static final String PREF_TUTORIAL_CLOSED = "Preference_Tutorial_Closed_";

    /**
     * Raised on each resume and lowered on each pause; it is above zero only while some activity
     * is between onResume and onPause.
     */
    private int resumedActivities;
    private boolean hasActiveTutorial;

    public TutorialHost(Application application) {
        // Counting starts only at registration, so activities resumed before this constructor runs
        // are not counted.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void setHasActiveTutorial(boolean hasActiveTutorial) {
        this.hasActiveTutorial = hasActiveTutorial;
    }

    @Override
    public boolean isTutorialSuppressed(String tutorialId) {
        // Reads the key that onTutorialClosed writes, so a tutorial stays suppressed for this user
        // once closed.
        return PreferenceStore.getBoolean(PreferenceStore.buildUserKey() + PREF_TUTORIAL_CLOSED + tutorialId);
    }

    @Override
    public boolean isHostAvailable() {
        return resumedActivities > 0;
    }

    @Override
    public void onTutorialClosed(String tutorialId) {
        PreferenceStore.putBooleanSync(PreferenceStore.buildUserKey() + PREF_TUTORIAL_CLOSED + tutorialId, true);
    }

    @Override
    public HashMap<String, CharSequence> getReplacements() {
        // A new empty map on every call, so tutorial text gets no substitutions.
        return new HashMap<>();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
