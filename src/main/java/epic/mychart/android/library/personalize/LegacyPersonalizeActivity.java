/*
 * Hosts a LegacyPersonalizeFragment inside a titled activity shell and turns its saves into an
 * activity result. onCreate reuses the fragment the fragment manager restored under a fixed tag,
 * or creates a new one. initialize then adds it to the layout root under that same tag, but only
 * when it is not already added. Each save reported through onPersonalizeSaved is merged into a
 * running set of changed indexes, and the activity result is replaced with that set. Back presses
 * and the logout prompt depend on whether the fragment still has unsaved changes, and the base
 * class's data-loading hooks are left as no-ops.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.ArrayList;
import java.util.HashSet;

public class LegacyPersonalizeActivity extends TitledMyChartActivity implements LegacyPersonalizeFragment.PersonalizeListener
{
    private LegacyPersonalizeFragment _personalizeFragment;
    /**
     * Set of indexes collected across every save while this activity lives; the set drops
     * duplicates. For example, saves of {0,2} and then {2,3} leave {0,2,3}. Its initial capacity
     * is sized from the patient access count.
     */
    private HashSet<Integer> _changedIndexes = new HashSet<>(ServiceLocator.getPatientAccessCount());
    
    public static Intent createIntent(Context context)
    {
        return new Intent(context, LegacyPersonalizeActivity.class);
    }
    
    @Override
    protected void loadData()
    {
        setTitle(getString(R.string.wp_personalize_title));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (_personalizeFragment == null)
        {
            // This tag must match the one used in initialize. Otherwise a recreated activity would
            // not find the restored fragment and would create a second one.
            _personalizeFragment = (LegacyPersonalizeFragment) getSupportFragmentManager().findFragmentByTag(".springboard.WPPersonalizeActivity#_personalizeFragment");
        }
        
        if (_personalizeFragment == null)
        {
            // A new fragment is created only when none was restored. It is attached later, in
            // initialize.
            _personalizeFragment = LegacyPersonalizeFragment.newInstance();
        }
    }
    
    @Override
    public void onPersonalizeSaved(HashSet<Integer> changedProxyIndexes)
    {
        _changedIndexes.addAll(changedProxyIndexes);
        
        Intent intent = new Intent();
        // The result carries the whole cumulative set, not just the latest save. HashSet iteration
        // order is not defined, so the list order is arbitrary.
        intent.putIntegerArrayListExtra(".springboard.LegacyPersonalizeFragment#changedPtNdxs", new ArrayList<>(_changedIndexes));
        setResult(Activity.RESULT_OK, intent);
    }
    
    @Override
    protected void showUnavailable() {}
    
    @Override
    protected boolean isContentLoaded() { return false; }
    
    @Override
    protected void showContent() {}
    
    @Override
    protected boolean hasData() { return false; }
    
    protected boolean canLogoutWithoutPrompt()
    {
        // A missing or unattached fragment means the user is prompted before logout.
        if (_personalizeFragment == null || !_personalizeFragment.isAdded())
        {
            return false;
        }
        
        return !_personalizeFragment.hasUnsavedChanges();
    }
    
    @Override
    public void onBackPressed()
    {
        if (_personalizeFragment == null || !_personalizeFragment.isAdded())
        {
            super.onBackPressed();
            return;
        }
        
        // handleUnsavedChanges decides whether the activity may close. When it returns false, the
        // back press is consumed and the activity stays open.
        if (_personalizeFragment.handleUnsavedChanges())
        {
            super.onBackPressed();
        }
    }
    
    protected boolean shouldPromptBeforeLogout() { return true; }
    
    protected boolean usesCustomMenu() { return false; }
    
    @Override
    protected int getLayoutId() { return R.layout.wp_legacy_personalize_activity; }
    
    @Override
    protected void restoreState(Bundle savedInstanceState) {}
    
    @Override
    protected void initialize()
    {
        // This dereferences _personalizeFragment with no null check, so it relies on onCreate
        // having assigned it. The isAdded check stops a fragment restored by tag from being added
        // twice.
        if (!_personalizeFragment.isAdded())
        {
            getSupportFragmentManager().beginTransaction()
                 .add(R.id.wp_personalize_root, _personalizeFragment, ".springboard.WPPersonalizeActivity#_personalizeFragment")
                 .commit();
        }
    }
    
    @Override
    protected Object getRetainedState() { return null; }
    
    @Override
    protected void saveState(Bundle outState) {}
    
    @Override
    protected boolean handleRetainedState(Object retainedData) { return false; }
    
    protected void showLogoutPrompt(MenuItem item)
    {
        // A title resource of 0 is passed. The positive button logs out, and "go back" or
        // dismissing does nothing, so the user stays on the screen.
        AlertDialogs.showYesNoFromResources(this,
                                            0,
                                            R.string.wp_personalize_unsaved_updates_message,
                                            R.string.wp_titledmychartactivity_logout,
                                            R.string.wp_generic_goback,
                                            new AlertDialogs.YesNoListener()
                                            {
                                                @Override
                                                public void onPositiveClick(DialogInterface dialog, int which)
                                                {
                                                    performLogout();
                                                }
    
                                                @Override
                                                public void onNegativeClick(DialogInterface dialog, int which) {}
    
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {}
                                            });
    }
}
