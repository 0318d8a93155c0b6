package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;

/**
 * The portal page where the user links and unlinks accounts at other organizations.
 */
public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity {

    private static final String EXTRA_SHOW_TOAST = "epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity#showToast";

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

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        title = getString(R.string.wp_community_manage_accounts_title);
        if (intent.getBooleanExtra(EXTRA_SHOW_TOAST, false)) {
            Toast.makeText(this, R.string.wp_community_manage_accounts_toast, Toast.LENGTH_LONG).show();
        }
        loadMyChartUrl("communitymanagemyaccounts", null, true);
    }
}
