/*
 * Shows the Letters feature as a web page inside a JavaScriptWebViewActivity. onIntentReceived
 * sets the title, the loading view and the button type, then loads the Letters page. Each finished
 * page is stored in currentUrl, and opening a single letter (a letters URL with an id) triggers an
 * alert refresh for the current patient. Back steps through the web history before leaving the
 * activity, and the options menu shows only while there is history to go back to.
 */
package epic.mychart.android.library.letters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.UrlEncoder;

public class WebLettersActivity extends JavaScriptWebViewActivity {
//region Variables
    private String currentUrl = "";
//endregion

//region Private Methods
    private boolean isLettersLinkWithId() {
        // A letters page looks like "inside.asp?mode=letters&id=5": the last segment is
        // inside.asp, mode is letters and id is not empty. Before any page finishes, currentUrl is
        // "", so both checks return false.
        Uri uri = Uri.parse(currentUrl);
        String resource = uri.getLastPathSegment();
        String mode = uri.getQueryParameter("mode");
        String value = uri.getQueryParameter("id");

        return ("inside.asp".equalsIgnoreCase(resource) &&  "letters".equalsIgnoreCase(mode) && !UrlEncoder.isNullOrEmpty(value));
    }

    private boolean isLettersLinkWithoutId() {
        Uri uri = Uri.parse(currentUrl);
        String resource = uri.getLastPathSegment();
        String mode = uri.getQueryParameter("mode");
        String value = uri.getQueryParameter("id");

        // Same test as above, but the id is missing or empty, as in "inside.asp?mode=letters".
        return ("inside.asp".equalsIgnoreCase(resource) && "letters".equalsIgnoreCase(mode) && UrlEncoder.isNullOrEmpty(value));
    }
//endregion

//region Inherited Methods
    @Override
    protected void applyTitle() { setTitle(title); }

    @Override
    protected boolean isValidPageUrl(String url) {
        // The checks read currentUrl, the last finished page, not url: while on a letters page the
        // parent's rule decides, and anywhere else every url is accepted.
        if (isLettersLinkWithoutId() || isLettersLinkWithId()) {
            return super.isValidPageUrl(url);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        title = BaseFeatureType.LETTERS.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        buttonType = 1;

        loadMyChartUrl("Letters", null, true);
    }

    @Override
    protected void onWebPageFinished(WebView view, String url) {
        currentUrl = url;
        // Viewing a single letter can change what the patient's alerts show, so they are refreshed
        // for the current patient.
        if (isLettersLinkWithId()) {
            AlertManager.getInstance().refreshPatient(this, ServiceLocator.getCurrentPatientAccess());
        }
        super.onWebPageFinished(view, url);
    }

    @Override
    protected void checkContinueLaterButton() {
        // The menu appears only when the web view has history to go back to.
        optionsMenuVisible = webView.canGoBack();
        refreshOptionsMenu();
    }
//endregion

//region Public Methods
    public static Intent createIntent(Context parent, BaseAlert alert) {
        int patientIndex = alert.getPatientIndex();
        // Returns null when the alert's patient has none of the Letters security points, so
        // callers must handle a null intent.
        if (!ServiceLocator.hasAnyAccessAt(BaseFeatureType.LETTERS.getSecurityPointStrings(), patientIndex)) {
            return null;
        }
        return new Intent(parent, WebLettersActivity.class);
    }
//endregion
}
