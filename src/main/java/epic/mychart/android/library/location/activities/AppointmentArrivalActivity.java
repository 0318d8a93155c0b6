/*
 * Base activity for the arrival screens. It fills the framework hooks with no-op defaults and acts
 * as the component host that swaps fragments inside one frame. onCreate reads the intent through
 * the subclass, sets the layout and tints the status and action bars from the organization theme.
 * On a fresh start it then adds the subclass's content fragment without a back-stack entry.
 * navigateTo maps each navigation type to a fragment transaction. A back press with an empty back
 * stack calls onCheckInCancelled before the default handling.
 */
package epic.mychart.android.library.location.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;

/**
 * Abstract class for presenting Arrival activities.
 */

public abstract class AppointmentArrivalActivity extends PostLoginMyChartActivity implements IComponentHost
{
    /**
     * Called once from onCreate, after readIntent, so subclass fields from the intent are already
     * set.
     */
    public abstract Fragment createContentFragment();
    /**
     * Runs before setContentView; it is not called at all when getIntent returns null.
     */
    public abstract void readIntent(Intent intent);
    /**
     * May return null, in which case onCreate skips branded theming.
     */
    public abstract UserContext getUserContext();
    /**
     * Invoked when back is pressed with nothing on the back stack, that is, when leaving the first
     * screen.
     */
    public abstract void onCheckInCancelled();

    @Override
    protected void saveState(Bundle intentExtras) {}

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    protected void applyTheme(IPETheme theme) {}

    @Override
    protected void showContent() {}

    @Override
    protected void restoreState(Bundle savedState) {}

    @Override
    protected boolean handleRetainedState(Object backgroundTaskResult)
    {
        return false;
    }

    @Override
    protected void loadData() {}

    @Override
    protected boolean hasData()
    {
        return false;
    }
    @Override
    protected boolean shouldRefreshOnResume()
    {
        return false;
    }
    @Override
    protected void showUnavailable() {}

    @Override
    protected void initialize() {}

    @Override
    protected boolean isContentLoaded()
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        // The layout must contain wp_fragment_frame, which addFragment replaces into.
        return R.layout.wp_apt_arrival_setup_activity;
    }

    @Override
    protected boolean requiresLogin()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean handleError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public void setLoading(boolean loading)
    {
    }

    @Override
    public void setTitle(int title) { }

    @Override
    public void setComponentTitle(String title) { }

    /**
     * Shows the message as the action bar title and hides the home and custom views; it does
     * nothing when there is no action bar.
     */
    @Override
    public void showMessage(String msg)
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null)
        {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        // This call resolves to the CharSequence overload of setTitle, not the no-op int override
        // above.
        setTitle(msg);
    }

    @Override
    public boolean canGoBack()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // The count is read before super.onBackPressed pops anything, so zero means this press
        // will leave the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            onCheckInCancelled();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no intent the activity stays without a layout or content fragment.
        if(intent == null)
        {
            return;
        }
        readIntent(intent);
        setContentView(R.layout.wp_apt_arrival_setup_activity);
        if(getUserContext() != null && getUserContext().getOrganization() != null && getUserContext().getOrganization().getTheme() != null)
        {
            applyBrandedTheme(getUserContext().getOrganization().getTheme());
        }
        // On recreation the fragment manager restores the existing fragment; adding again would
        // replace it with a fresh instance.
        if (savedInstanceState != null) {
            return;
        }
        Fragment contentFragment = createContentFragment();
        addFragment(contentFragment, /* addToBackStack */ false);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // appBarLayout comes from the superclass and may not exist, so the call is skipped then.
        if(appBarLayout == null)
        {
            return;
        }
        if(visible)
        {
            appBarLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            appBarLayout.setVisibility(View.GONE);
        }
    }

    private void applyBrandedTheme(IPETheme theme)
    {
        final int foregroundColor = getResources().getColor(R.color.wp_Black);
        final int headerColor = theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR);
        // Blends the header color 20% toward the foreground color to get a darker shade for the
        // status and action bars.
        final int primaryDarkColor = ColorUtils.blendARGB(headerColor, foregroundColor, 0.2f);
        getWindow().setStatusBarColor(primaryDarkColor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryDarkColor));
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType type, Pair<View, String>... sharedElements)
    {
        // Shared elements are ignored; navigation goes through navigateTo without transitions.
        navigateTo(fragment, type);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType type)
    {
        switch (type)
        {
            case DRILLDOWN:
                addFragment(fragment, true);
                break;
            case REPLACEMENT:
                // Flag 1 is POP_BACK_STACK_INCLUSIVE with a null name, so the whole back stack is
                // cleared and the new fragment becomes the root.
                getSupportFragmentManager().popBackStack(null, 1);
                addFragment(fragment, false);
                break;
            case ALERT:
                // Only DialogFragments are shown for ALERT; any other fragment is silently
                // dropped.
                if(fragment instanceof DialogFragment)
                {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), "");
                }
                break;
        }
    }

    /**
     * Null fragments are ignored. A fragment that is already added leaves the transaction empty,
     * so nothing is committed.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack)
    {
        if(fragment == null)
        {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(!fragment.isAdded()) {
            fragmentTransaction.replace(R.id.wp_fragment_frame, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if(addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
        }

        if(!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }
    }
}
