/*
 * Base activity that runs the load cycle, the app bar, the loading dialog, alerts, error reporting
 * and permission requests for the library's screens. onPostCreate calls initialize, hands back
 * retained or saved state, and then refreshContent chooses between showing and loading.
 * onContentChanged re-finds the action bar and the app bar and moves the offset listener to the
 * new bar. The alert and error helpers all end in showAlert, except that a session error goes to
 * SessionUtil.handleIdleTimeout instead. A permission request keeps one pending listener, which
 * the result callback consumes once.
 */
package epic.mychart.android.library.customactivities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ActivityCallbacks;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Base of the library's activities. Subclasses set their content in onCreate and then take part in
 * one load cycle: {@link #initialize()} finds the views, retained or saved state is handed back,
 * and the content is shown when the data is there or loaded when it is not.
 */
public abstract class MyChartActivity extends AppCompatActivity implements ActivityCallbacks, AppBarLayout.OnOffsetChangedListener {

    /**
     * Results with any other request code are ignored by onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 4242;

    /**
     * The app bar of the content, if it has one.
     */
    protected AppBarLayout appBarLayout;
    protected ActionBar actionBar;
    /**
     * Starts true and changes only when onOffsetChanged sees the bar fully open or fully closed.
     */
    protected boolean isAppBarExpanded = true;
    /**
     * True from a call to expand or collapse the app bar until it has fully expanded or collapsed.
     */
    protected boolean isAppBarAnimating;

    /**
     * Created on first use, reused while it lives, and set to null when dismissed.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Only one request is tracked at a time; a second request before the result arrives replaces
     * the first listener.
     */
    private PermissionUtil.PermissionResultListener mPermissionListener;

    //region Load cycle
    /**
     * Finds the views of the content; called once the content view is set.
     */
    protected abstract void initialize();

    /**
     * @return true when the data the screen shows is present
     */
    protected abstract boolean hasData();

    /**
     * @return true when the data is already shown in the views
     */
    protected abstract boolean isContentLoaded();

    protected abstract void showContent();

    /**
     * Shows that the content could not be loaded.
     */
    protected abstract void showUnavailable();

    protected abstract void saveState(Bundle state);

    protected abstract void restoreState(Bundle state);

    /**
     * @return the data to keep across a configuration change, or null
     */
    protected abstract Object getRetainedState();

    /**
     * Takes back the data kept across a configuration change.
     *
     * @return true if the data was used
     */
    protected abstract boolean handleRetainedState(Object retainedState);

    /**
     * Starts loading the data when it is not present. Screens that load nothing show what they have.
     */
    protected void loadContent() {
        // The default treats missing data as unavailable; a screen that loads its data overrides
        // this.
        showUnavailable();
    }

    /**
     * Shows the content if the data is present, or loads it.
     */
    protected void refreshContent() {
        // hasData true and isContentLoaded false calls showContent; both true does nothing;
        // hasData false calls loadContent.
        if (hasData()) {
            if (!isContentLoaded()) {
                showContent();
            }
        } else {
            loadContent();
        }
    }

    protected boolean hasCustomActionBar() {
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Views are found before any state is handed back, so restore methods can write into them.
        initialize();
        Object retained = getLastCustomNonConfigurationInstance();
        // Retained state takes precedence: when handleRetainedState uses it, the saved bundle is
        // not read at all.
        boolean restored = retained != null && handleRetainedState(retained);
        if (!restored && savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        refreshContent();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The returned object comes back in the next instance through
        // getLastCustomNonConfigurationInstance in onPostCreate.
        return getRetainedState();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // super runs first, so the subclass writes its state into the bundle after the framework's
        // own.
        saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts exactly like back, so subclasses that override onBackPressed get the
        // same behaviour from it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed leaks its window, so it is
        // dismissed first.
        dismissProgressDialog();
        super.onDestroy();
    }
    //endregion

    //region Action bar
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs after every setContentView, so the cached action bar and app bar follow the current
        // content.
        actionBar = getSupportActionBar();
        AppBarLayout found = findAppBarLayout(findViewById(android.R.id.content));
        // The listener is moved only when the bar changes, so the same bar never gets it twice.
        if (found != appBarLayout) {
            if (appBarLayout != null) {
                appBarLayout.removeOnOffsetChangedListener(this);
            }
            appBarLayout = found;
            if (appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(this);
            }
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Keeps the cached action bar in step with a newly set toolbar.
        actionBar = getSupportActionBar();
    }

    /**
     * Depth-first search that returns the first app bar in child order; a null view returns null.
     */
    private static AppBarLayout findAppBarLayout(View view) {
        if (view instanceof AppBarLayout) {
            return (AppBarLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AppBarLayout found = findAppBarLayout(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Tracks whether the app bar is expanded; an expand or collapse ends once the bar is fully open
     * or fully closed.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        // Between the two ends neither flag changes. With a scroll range of 200, an offset of -200
        // marks the bar collapsed, while -100 leaves both flags as they were.
        if (verticalOffset == 0) {
            isAppBarExpanded = true;
            isAppBarAnimating = false;
        } else if (appBar != null && Math.abs(verticalOffset) >= appBar.getTotalScrollRange()) {
            isAppBarExpanded = false;
            isAppBarAnimating = false;
        }
        // The hook is called on every move, whether or not a flag changed.
        onAppBarOffsetChanged(appBar, verticalOffset);
    }

    /**
     * Called each time the app bar moves; verticalOffset is 0 when it is fully expanded and
     * negative while it collapses.
     */
    public void onAppBarOffsetChanged(AppBarLayout appBar, int verticalOffset) {
    }

    /**
     * Sets up the action bar with a back button.
     */
    protected void setupActionBarViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Shows the patient's name in the action bar when the user sees another patient's record.
     */
    protected void setToolbarImage(PatientAccess patient, AuthenticateResponse user) {
        if (getSupportActionBar() == null || patient == null) {
            return;
        }
        if (SessionUtil.shouldShowPatientName(patient)) {
            // The subtitle is cleared in the other case so that a name shown before does not stay.
            getSupportActionBar().setSubtitle(patient.getNickname());
        } else {
            getSupportActionBar().setSubtitle(null);
        }
    }
    //endregion

    //region Loading dialog
    @Override
    public void showLoadingDialog(String text) {
        // A finishing screen gets no dialog, since showing a window on it would fail.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            // Not cancelable, so back does not hide it; only hideLoadingDialog or onDestroy does.
            mProgressDialog.setCancelable(false);
        }
        // The message is updated even when the dialog is already showing.
        mProgressDialog.setMessage(text);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void hideLoadingDialog() {
        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even if it was not showing, so the next showLoadingDialog builds a fresh dialog.
        mProgressDialog = null;
    }
    //endregion

    //region Alerts
    /**
     * Shows an alert with an OK button.
     *
     * @param finishOnDismiss true to close the screen once the alert is dismissed
     */
    protected void showAlert(String message, String title, boolean finishOnDismiss) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.wp_generic_ok, null);
        // A null or empty title leaves the alert without one.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (finishOnDismiss) {
            // Any dismissal, whether OK, back or a touch outside, closes the screen.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        builder.show();
    }

    protected void showAlert(int messageResId, int titleResId, boolean finishOnDismiss) {
        // A title resource of 0 means no title.
        showAlert(getString(messageResId), titleResId == 0 ? null : getString(titleResId), finishOnDismiss);
    }

    protected void showAlert(int messageResId) {
        showAlert(getString(messageResId), null, false);
    }

    protected void showMessage(int messageResId) {
        showAlert(messageResId);
    }

    protected void showErrorMessage(int messageResId) {
        showAlert(getString(messageResId), getString(R.string.wp_generic_alert_title), false);
    }

    protected void showFailure(int messageResId) {
        showErrorMessage(messageResId);
    }

    /**
     * Shows an error that leaves the screen unusable; the screen closes when it is dismissed. -1 shows the generic message.
     */
    protected void showFatalError(int messageResId) {
        // -1 picks the generic server error text; any other value is used as the message resource.
        showAlert(getString(messageResId == -1 ? R.string.wp_generic_servererror : messageResId), getString(R.string.wp_generic_alert_title), true);
    }

    protected void showCustomAlert(String message, String title, boolean finishOnDismiss, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.wp_generic_ok, null);
        if (finishOnDismiss) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Asks whether to leave the screen without saving; leaving closes it.
     */
    protected void showUnsavedChangesAlert(int messageResId, int titleResId, int leaveResId, int stayResId) {
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(leaveResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leave closes the screen without saving; stay only closes the dialog.
                        finish();
                    }
                })
                .setNegativeButton(stayResId, null)
                .show();
    }

    @Override
    public void displayOkAlert(String title, String text, boolean isError) {
        showAlert(text, title, false);
    }

    @Override
    public void displayOkAlertForResources(int title, int message, boolean isError, Object... args) {
        // args fill the message resource's format arguments; a title of 0 means no title.
        showAlert(getString(message, args), title == 0 ? null : getString(title), false);
    }

    /**
     * Reports a failed web service call. A rejected session ends the session; any other error is
     * shown in an alert.
     *
     * @param useGenericMessage true to show the general server error text rather than the error's own
     */
    public void showCallResult(ServiceError error, boolean useGenericMessage) {
        if (error != null && error.isSessionError()) {
            // A session error ends the session without any alert.
            SessionUtil.handleIdleTimeout(this, true, false);
            return;
        }
        String message = null;
        if (!useGenericMessage && error != null) {
            message = error.getMessage();
        }
        // An error with an empty message falls back to the general server error text, even when
        // useGenericMessage is false.
        if (message == null || message.length() == 0) {
            message = getString(R.string.wp_generic_alert_servererror);
        }
        showAlert(message, getString(R.string.wp_generic_alert_title), false);
    }

    /**
     * Reports a failed web service call with the error's own text. A rejected session ends the
     * session.
     *
     * @param finishOnDismiss true when the screen cannot go on without the call, so it closes once
     *                        the alert is dismissed
     */
    protected void handleError(ServiceError error, boolean finishOnDismiss) {
        if (error != null && error.isSessionError()) {
            SessionUtil.handleIdleTimeout(this, true, false);
            return;
        }
        // A null error is reported with the general server error text.
        String message = error == null ? null : error.getMessage();
        if (message == null || message.length() == 0) {
            message = getString(R.string.wp_generic_alert_servererror);
        }
        showAlert(message, getString(R.string.wp_generic_alert_title), finishOnDismiss);
    }

    protected void showServiceError(ServiceError error, boolean useGenericMessage) {
        showCallResult(error, useGenericMessage);
    }

    protected void handleServiceError(ServiceError error, boolean useGenericMessage) {
        showCallResult(error, useGenericMessage);
    }

    @Override
    public void onWebServiceTaskFailed(ServiceError error, boolean showSnarkyMessage) {
        // showSnarkyMessage is passed as useGenericMessage, so true selects the general server
        // error text.
        showCallResult(error, showSnarkyMessage);
    }

    @Override
    public void finishFragment(Fragment fragment) {
        // A fragment on the back stack is popped; with an empty stack the whole screen closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    protected void handleIdleTimeout() {
        SessionUtil.handleIdleTimeout(this, true, false);
    }

    /**
     * Closes the screen without a result.
     */
    protected void exitActivity() {
        // RESULT_CANCELED is set so the caller sees no result from this screen.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Logs the user out at the user's request and returns to the login screen.
     */
    protected void performLogout() {
        SessionUtil.logout(this, false, true);
    }

    protected IPETheme getCurrentTheme() {
        return ContextProvider.getCurrentTheme();
    }
    //endregion

    //region Permissions
    /**
     * Requests the permissions and reports the outcome to the listener: granted, declined, or
     * (when the user asked not to be asked again) rationale shown.
     */
    public void requestPermissionsWithCallback(String[] permissions, PermissionUtil.PermissionResultListener listener) {
        mPermissionListener = listener;
        // The listener is stored before the request, because the result arrives later in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || mPermissionListener == null) {
            return;
        }
        PermissionUtil.PermissionResultListener listener = mPermissionListener;
        // The listener is cleared before it is called, so a new request made from inside the
        // callback keeps its own listener.
        mPermissionListener = null;
        // An empty result means the request was interrupted before the user answered.
        if (grantResults.length == 0) {
            listener.onDismissed();
            return;
        }
        boolean allGranted = true;
        boolean canAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                // Rationale is false once the user has chosen not to be asked again. With two
                // permissions, one granted and one denied with rationale true, the listener gets
                // onDeclined. If every denied one has rationale false, it gets onRationaleShown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    canAskAgain = true;
                }
            }
        }
        if (allGranted) {
            listener.onGranted();
        } else if (canAskAgain) {
            listener.onDeclined();
        } else {
            listener.onRationaleShown();
        }
    }
    //endregion
}
