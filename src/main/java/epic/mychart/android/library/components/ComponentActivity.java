/*
 * Runs from an intent that stores a fragment's class name, a copy of its arguments and three
 * display flags. onCreate applies the full-screen flag and the orientation before the base
 * onCreate, then sets up or hides the action bar. On first creation only, it builds the fragment
 * through the fragment factory and places it in the container, and it finishes the screen when no
 * class name was given. After that the activity acts as IComponentHost: hosted fragments call
 * navigateTo and the other host methods to swap fragments, show dialogs and show loading or
 * messages. Back presses go first to the current fragment when it is an IComponentFragment.
 */
package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * A screen that hosts one component fragment. The fragment is named in the intent by its class
 * and its arguments, and is made again from them when the screen is created.
 */
public class ComponentActivity extends MyChartActivity implements IComponentHost {

    private static final String EXTRA_FRAGMENT_CLASS = "epic.mychart.android.library.components.ComponentActivity#fragmentClass";
    /**
     * createIntentWithOptions, addExtra and createFragment all read or write this key, and all of
     * them treat its value as a Bundle.
     */
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "fragmentArguments";
    private static final String EXTRA_SHOW_ACTION_BAR = "epic.mychart.android.library.components.ComponentActivity#showActionBar";
    private static final String EXTRA_FULL_SCREEN = "epic.mychart.android.library.components.ComponentActivity#fullScreen";
    private static final String EXTRA_LOCK_PORTRAIT = "epic.mychart.android.library.components.ComponentActivity#lockPortrait";

    //region Intents
    /**
     * @return an intent that shows the fragment with an action bar
     */
    public static Intent createIntent(Context context, Fragment fragment) {
        return createIntentWithOptions(context, fragment, true, false, false);
    }

    /**
     * @param showActionBar true to show the action bar with a back button
     * @param fullScreen true to hide the status bar
     * @param lockPortrait true to keep the screen upright
     */
    public static Intent createIntentWithOptions(Context context, Fragment fragment, boolean showActionBar, boolean fullScreen, boolean lockPortrait) {
        Intent intent = new Intent(context, ComponentActivity.class);
        // Only the class name is stored, not the instance, so any state outside the arguments is
        // lost. The class also needs a public no-argument constructor for the fragment factory to
        // build it.
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getClass().getName());
        Bundle arguments = fragment.getArguments();
        // The Bundle is copied, so later changes through addExtra do not touch the original
        // fragment's arguments. A fragment with no arguments gets an empty bundle instead of null.
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments != null ? new Bundle(arguments) : new Bundle());
        intent.putExtra(EXTRA_SHOW_ACTION_BAR, showActionBar);
        intent.putExtra(EXTRA_FULL_SCREEN, fullScreen);
        intent.putExtra(EXTRA_LOCK_PORTRAIT, lockPortrait);
        return intent;
    }

    /**
     * Gives the same result as createIntent; makeIntentWithOptions likewise equals
     * createIntentWithOptions.
     */
    public static Intent makeIntent(Context context, Fragment fragment) {
        return createIntent(context, fragment);
    }

    public static Intent makeIntentWithOptions(Context context, Fragment fragment, boolean showActionBar, boolean fullScreen, boolean lockPortrait) {
        return createIntentWithOptions(context, fragment, showActionBar, fullScreen, lockPortrait);
    }

    /**
     * Adds a value to the arguments the hosted fragment is made with.
     *
     * @return the intent
     */
    public static Intent addExtra(Intent intent, String key, String value) {
        // A null intent is returned as null, so callers can pass a result through without checking
        // it first.
        if (intent == null) {
            return null;
        }
        // The bundle is read, changed and stored back. For example, addExtra(intent, "id", "42")
        // leads the hosted fragment's getArguments().getString("id") to return "42".
        Bundle arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString(key, value);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
        return intent;
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Both window settings are applied before super.onCreate and setContentView, so they are
        // in place before the screen is first laid out.
        if (intent.getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (intent.getBooleanExtra(EXTRA_LOCK_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_component_activity);
        if (getSupportActionBar() != null) {
            // The default of true matches createIntent, so an intent that lacks the extra still
            // shows the bar. Nothing is set up or hidden when the activity has no support action
            // bar.
            if (intent.getBooleanExtra(EXTRA_SHOW_ACTION_BAR, true)) {
                setupActionBarViews();
            } else {
                getSupportActionBar().hide();
            }
        }
        // On recreation the fragment manager restores the fragment already in the container, so
        // building a new one here would add a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(intent);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.wp_component_container, fragment)
                        .commit();
            } else {
                // An intent without a fragment class leaves nothing to show, so the screen closes
                // instead of staying empty.
                finish();
            }
        }
    }

    private Fragment createFragment(Intent intent) {
        String className = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (className == null) {
            return null;
        }
        // The fragment factory throws if the class cannot be loaded or instantiated, so a bad
        // class name ends onCreate with an exception rather than reaching finish.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        Bundle arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        // An empty bundle is skipped. So createIntent with a fragment that had no arguments
        // produces a fragment whose getArguments() is null rather than an empty bundle.
        if (arguments != null && !arguments.isEmpty()) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.wp_component_container);
        // When the fragment returns true, the press is consumed. Otherwise the default handling
        // pops the fragment back stack first and finishes the activity when the stack is empty.
        if (current instanceof IComponentFragment && ((IComponentFragment) current).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    //region Load cycle: the hosted fragment loads its own content
    @Override
    protected void initialize() {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return true;
    }

    @Override
    protected void showContent() {
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void saveState(Bundle state) {
    }

    @Override
    protected void restoreState(Bundle state) {
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }
    //endregion

    //region IComponentHost
    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // An ALERT with a DialogFragment is shown on top of the current fragment, with no tag and
        // no back-stack entry. An ALERT with any other fragment falls through to a normal
        // replacement.
        if (navigationType == NavigationType.ALERT && fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), null);
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.wp_component_container, fragment);
        // A REPLACEMENT transaction is left off the back stack, so Back never returns to the
        // fragment it replaced.
        if (navigationType != NavigationType.REPLACEMENT) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (sharedElements != null) {
            for (Pair<View, String> element : sharedElements) {
                transaction.addSharedElement(element.first, element.second);
            }
        }
        transaction.replace(R.id.wp_component_container, fragment);
        if (navigationType != NavigationType.REPLACEMENT) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            // Shows or hides the base activity's loading dialog with the standard loading text.
            showLoadingDialog(getString(R.string.wp_loading_dialog_message));
        } else {
            hideLoadingDialog();
        }
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        // Every service error gets the same generic server-error alert: the exception is not
        // inspected, and returning true tells the caller that the error was handled.
        showAlert(getString(R.string.wp_generic_alert_servererror), getString(R.string.wp_generic_alert_title), false);
        return true;
    }

    @Override
    public boolean handleError(WebServiceFailedException ex) {
        // General errors go through the same path as service errors.
        return handleServiceError(ex);
    }
    //endregion
}
