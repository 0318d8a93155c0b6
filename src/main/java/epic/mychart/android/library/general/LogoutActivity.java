/*
 * Shows a logout progress screen with the theme's branded background and blocks the back button
 * until a local broadcast tells it to close. On create it registers a receiver for the finish
 * action, then announces its launch with a second local broadcast. createFinishIntent builds the
 * message that ends it. A finish request closes it at once or, when delayed, sets
 * finishAfterResume, so the next onResume completes the logout through SessionUtil and then
 * finishes.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An activity that shows the user that logging out is in progress.
 * It is finished by broadcasting the intent from {@link #createFinishIntent(boolean)}.
 */
public class LogoutActivity extends MyChartActivity {
    private static final String LOGOUT_FINISH_ACTION = "epic.mychart.android.library.general.LOGOUT_FINISH_ACTIVITY";
    private static final String END_ACTIVITY_DELAY_KEY = "delay_finish";
    /**
     * Set only by a delayed finish request through setDelayedFinish, and read in onResume.
     */
    private boolean finishAfterResume = false;

    // Listens for the broadcast that asks this activity to finish.
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action becomes empty because a switch on a null String throws
            // NullPointerException.
            String action = (intent.getAction() == null ? "" : intent.getAction());

            switch (action) {
                case LOGOUT_FINISH_ACTION:

                    // A delayed finish happens on the next resume of this activity.
                    if (intent.getBooleanExtra(END_ACTIVITY_DELAY_KEY, false)) {
                        // Only the delayed path reaches SessionUtil.completeLogout, in onResume.
                        // An immediate finish closes the activity without calling it.
                        setDelayedFinish(LogoutActivity.this, true);
                    } else {
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Creates an {@link Intent} to pass to {@link android.app.Activity#startActivity(android.content.Intent)}.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // CLEAR_TOP removes any activities above an existing instance in the task rather than
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Creates an {@link Intent} that can be broadcast to cause the LogoutActivity to finish.
     */
    public static Intent createFinishIntent(boolean delayFinish) {
        // Must be sent through LocalBroadcastManager, because the receiver is registered there and
        // not with the system.
        Intent intent = new Intent(LOGOUT_FINISH_ACTION);
        intent.putExtra(END_ACTIVITY_DELAY_KEY, delayFinish);
        return intent;
    }

    /**
     * Handles the creation of this activity.
     * Sets up the local broadcast receiver to listen for {@link #LOGOUT_FINISH_ACTION}.
     * @param savedInstanceState The saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_logout);
        View background = findViewById(R.id.wp_logout_background);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // Either value can be null, in which case the layout's own background is kept.
        if (background != null && theme != null) {
            background.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Setup broadcast receiver to listen for LOGOUT_FINISH_ACTION
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOGOUT_FINISH_ACTION);
        // Registering before the launch announcement below means a finish broadcast sent in
        // response to it reaches this receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, filter);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epic.mychart.android.library.general.LOGOUT_ACTIVITY_LAUNCHED"));
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same application-context manager used in onCreate, so the receiver
        // does not outlive the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Disable the back button while logging out
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishAfterResume) {
            SessionUtil.completeLogout();
            finish();
        }
    }

    /**
     * Static and package-visible, and used by the receiver. Passing false clears a pending delayed
     * finish.
     */
    static void setDelayedFinish(LogoutActivity activity, boolean delay) {
        activity.finishAfterResume = delay;
    }

    /**
     * These hooks are empty or return fixed values because the screen has no data to load, save or
     * restore.
     */
    @Override
    protected void initialize() {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected void showUnavailable() {

    }

    @Override
    protected void showContent() {

    }
}
