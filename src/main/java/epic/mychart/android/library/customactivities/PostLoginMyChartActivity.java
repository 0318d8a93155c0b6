/*
 * Forces requiresLogin to true, so TitledMyChartActivity.onCreate finishes the screen before
 * setting any layout when no session exists.
 */
package epic.mychart.android.library.customactivities;

/**
 * A titled screen shown after login; it closes when there is no session.
 */
public abstract class PostLoginMyChartActivity extends TitledMyChartActivity {

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    /**
     * Called when the springboard shown in this screen comes back to the front.
     */
    public void onSpringboardFragmentResumed() {
    }
}
