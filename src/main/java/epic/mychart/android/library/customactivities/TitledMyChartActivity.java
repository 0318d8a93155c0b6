/*
 * Sets up a titled screen in a fixed order. onCreate checks the login rule, sets the layout from
 * getLayoutId, builds the action bar views and only then calls setUpContent. Data is fetched
 * through loadData, which is called from the superclass's loadContent hook and, if a subclass asks
 * for it, again on later resumes. Activity results reach handleActivityResult only after the
 * superclass has handled them.
 */
package epic.mychart.android.library.customactivities;

import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.utilities.SessionUtil;

/**
 * An activity with a title bar whose content is the layout of {@link #getLayoutId()} and whose data
 * is fetched by {@link #loadData()} when it is not already present.
 */
public abstract class TitledMyChartActivity extends MyChartActivity {

    /**
     * False until the first onResume has run, so the resume that follows onCreate never starts a
     * second load on top of loadContent.
     */
    private boolean mResumedOnce;

    /**
     * @return the layout of the screen's content
     */
    protected abstract int getLayoutId();

    /**
     * Fetches the screen's data; the screen shows it with {@link #showContent()} once it arrives.
     */
    protected abstract void loadData();

    /**
     * @return true to fetch the data again each time the screen comes back to the front
     */
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    /**
     * @return true when the screen can only be shown to a logged-in user
     */
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * Receives the result of an activity this screen started.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Reads what the screen needs from its intent or saved state; called once the content view is
     * set, before the views are found.
     */
    public void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView means no layout is set and setUpContent never runs when
        // a login-only screen opens without a session.
        if (requiresLogin() && !SessionUtil.isLoggedIn()) {
            finish();
            return;
        }
        setContentView(getLayoutId());
        setupActionBarViews();
        setUpContent(savedInstanceState);
    }

    @Override
    protected void loadContent() {
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: with shouldRefreshOnResume true, the first resume only sets the flag, and
        // coming back from another screen later calls loadData again.
        if (mResumedOnce && shouldRefreshOnResume()) {
            loadData();
        }
        mResumedOnce = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }
}
