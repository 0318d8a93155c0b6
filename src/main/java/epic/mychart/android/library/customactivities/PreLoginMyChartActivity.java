/*
 * Keeps requiresLogin false, so the base onCreate builds the screen without asking SessionUtil for
 * a session.
 */
package epic.mychart.android.library.customactivities;

/**
 * A titled screen shown before login (organization choice, terms, account management); it does not
 * need a session.
 */
public abstract class PreLoginMyChartActivity extends TitledMyChartActivity {

    @Override
    protected boolean requiresLogin() {
        return false;
    }
}
