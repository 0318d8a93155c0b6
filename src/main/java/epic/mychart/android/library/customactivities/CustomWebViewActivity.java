/*
 * Starts a web page screen whose title is fixed by the caller and whose allowed cookies come with
 * the intent. createIntent packs the URL, title, cookie names and the browser flag into extras.
 * readIntentExtras then unpacks them in the parent's intent chain. The cookies go to
 * LoginTokenManager, and the title is written around the parent's own reading. The menu adds its
 * browser item only when the flag was set.
 */
package epic.mychart.android.library.customactivities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Set;

import epic.mychart.android.library.R;
import epic.mychart.android.library.webapp.LoginTokenManager;

/**
 * Shows a page of a workflow that has left the portal's own screens, keeping the cookies the
 * workflow allows, with a fixed title and, if allowed, a menu item that opens the page in the
 * browser.
 */
public class CustomWebViewActivity extends TitledWebViewActivity {

    private static final String EXTRA_TITLE = "epic.mychart.android.library.customactivities.CustomWebViewActivity#title";
    private static final String EXTRA_ALLOWED_COOKIES = "epic.mychart.android.library.customactivities.CustomWebViewActivity#allowedCookies";
    private static final String EXTRA_OPEN_IN_APP = "epic.mychart.android.library.customactivities.CustomWebViewActivity#openInApp";

    private String mFixedTitle;
    private boolean mAllowOpenInBrowser;

    /**
     * A null cookie set becomes an empty list, so an intent built here always carries the cookie
     * extra.
     */
    public static Intent createIntent(Context context, String url, Set<String> allowedCookies, String title, boolean allowOpenInBrowser) {
        Intent intent = new Intent(context, CustomWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // The set is copied into an ArrayList because intents carry string lists, not sets; the
        // order of the names follows the set's iteration.
        intent.putStringArrayListExtra(EXTRA_ALLOWED_COOKIES, allowedCookies == null ? new ArrayList<String>() : new ArrayList<>(allowedCookies));
        intent.putExtra(EXTRA_OPEN_IN_APP, allowOpenInBrowser);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        mFixedTitle = intent.getStringExtra(EXTRA_TITLE);
        // An intent without the flag gets false, so the browser item then stays hidden.
        mAllowOpenInBrowser = intent.getBooleanExtra(EXTRA_OPEN_IN_APP, false);
        ArrayList<String> cookies = intent.getStringArrayListExtra(EXTRA_ALLOWED_COOKIES);
        // The null check covers intents that were not built by createIntent.
        if (cookies != null) {
            for (String cookie : cookies) {
                // Each name is handed on one by one, before the parent reads its own extras.
                LoginTokenManager.addAllowedCookie(cookie);
            }
        }
        // The fixed title is put in place first, so title already holds it while the parent reads
        // the intent.
        title = mFixedTitle;
        super.readIntentExtras(intent);
        // The fixed title is written again after the parent's reading, so whatever that reading
        // leaves in title, a non-null fixed title wins.
        if (mFixedTitle != null) {
            title = mFixedTitle;
        }
    }

    @Override
    protected void setUpTitle() {
        // A fixed title overrides any title the page reported through the bridge just before it is
        // shown.
        if (mFixedTitle != null) {
            title = mFixedTitle;
        }
        super.setUpTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mAllowOpenInBrowser) {
            menu.add(Menu.NONE, R.id.wp_custom_webview_open_in_browser, Menu.NONE, R.string.wp_custom_webview_open_in_browser);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is handled only while the web view exists and has a current URL; otherwise the
        // press falls through to the parent.
        if (item.getItemId() == R.id.wp_custom_webview_open_in_browser && webView != null && webView.getUrl() != null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
            } catch (ActivityNotFoundException e) {
                // With no app to view the URL, only an alert is shown and the screen stays open.
                showAlert(R.string.wp_session_no_app_found);
            }
            // The press counts as handled whether or not an app was found.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
