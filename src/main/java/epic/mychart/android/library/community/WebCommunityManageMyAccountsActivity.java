/*
 * Opens the portal's accounts page in a web view. The static factories differ only in the extras
 * they add: a toast flag, or a single named parameter packed as a one-item Parcelable list, either
 * "context" with a feature or "redirect" with a path. readIntentExtras sets the title, shows the
 * toast when asked, and loads the "communitymanagemyaccounts" page with whatever parameter list
 * the intent carries.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * The portal page where the user links and unlinks accounts at other organizations.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity {

    private static final String EXTRA_SHOW_TOAST = "epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity#showToast";
    private static final String EXTRA_PARAMETERS = "epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity#parameters";

    public static Intent createIntent(Context context) {
        return new Intent(context, WebCommunityManageMyAccountsActivity.class);
    }

    /**
     * @param showToast true to tell the user, on opening, that other organizations' records can be linked
     */
    public static Intent createIntentWithToast(Context context, boolean showToast) {
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_SHOW_TOAST, showToast);
        return intent;
    }

    /**
     * @param feature the feature whose data the user is updating from other organizations
     */
    public static Intent createIntentForFeature(Context context, String feature) {
        return createIntentWithParameter(context, new Parameter("context", feature));
    }

    /**
     * @param redirectPath the page to show after the accounts page
     */
    public static Intent createIntentWithRedirect(Context context, String redirectPath) {
        return createIntentWithParameter(context, new Parameter("redirect", redirectPath));
    }

    /**
     * Shared by the feature and redirect factories. Each intent carries exactly one parameter, so
     * these factories cannot combine a context with a redirect.
     */
    private static Intent createIntentWithParameter(Context context, Parameter parameter) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(parameter);
        Intent intent = createIntent(context);
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        title = getString(R.string.wp_community_manage_accounts_title);
        // The flag defaults to false, so intents from createIntent or the parameter factories
        // never show the toast.
        if (intent.getBooleanExtra(EXTRA_SHOW_TOAST, false)) {
            Toast.makeText(this, R.string.wp_community_manage_accounts_toast, Toast.LENGTH_LONG).show();
        }
        // This is null for intents built by createIntent or createIntentWithToast, and that null
        // is what gets passed to loadMyChartUrl.
        ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);
        loadMyChartUrl("communitymanagemyaccounts", parameters, true);
    }
}
