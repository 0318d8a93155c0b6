package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Activity for displays the EULA agreement screen on the first open of the app.
 */
public class EulaActivity extends PreLoginMyChartActivity {

    public static boolean isEulaAccepted(Context context) {
        // When the branding resource skips the EULA, it counts as accepted without reading the
        // stored preference.
        if (context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA)) {
            return true;
        }
        // Defaults to not accepted until acceptEula has stored true under this key.
        return PreferenceStore.getBooleanOrDefault("Preference_EULAAccepted_01", false);
    }

    /**
     * Saves the state of the Activity.
     *
     * @param icicle The Bundle containing the state of the Activity.
     */
    @Override
    protected void saveState(Bundle icicle) {
        // No state data.
    }

    /**
     * @return Returns an Object containing the instances to save.
     */
    @Override
    protected Object getRetainedState() {
        return null;
    }

    /**
     * @param savedInstances The Object containing the saved instance information.
     * @return Return whether or not the restore was successful.
     */
    @Override
    protected boolean handleRetainedState(Object savedInstances) {
        // Not needed.
        return false;
    }

    /**
     * @param savedInstances The Bundle containing the previous state of the Activity.
     */
    @Override
    protected void restoreState(Bundle savedInstances) {
        // No state data.
    }

    /**
     * Draws the Activity's required screen views.
     */
    @Override
    protected void initialize() {
        setContentView(R.layout.wp_eula);

        WebView eulaWebView = (WebView)findViewById(R.id.EULA_Text);
        if (eulaWebView != null) {
            String language = LocaleUtil.getMyChartLocale().getLanguage();
            // Non-branded apps show the Dutch text for Dutch users
            if (!MyChartManager.isBrandedApp() && language.equalsIgnoreCase("nl")) {
                eulaWebView.loadUrl("file:///android_asset/branding_EULA_NL.html");
            } else {
                eulaWebView.loadUrl("file:///android_asset/branding_EULA.html");
            }
        }

        View acceptBtn = findViewById(R.id.EULA_Accept);
        if (acceptBtn != null) {
            acceptBtn.setOnClickListener((View v) -> acceptEula(v));
        }
        IPETheme theme = DefaultBrandingTheme.getInstance();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int barColor = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            actionBar.setBackgroundDrawable(new ColorDrawable(barColor));
        }
        DensityUtil.setStatusBarColor(this,
                        theme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
    }

    @Override
    protected void showContent() {

    }

    protected void onListItemClicked() {

    }

    /**
     * @return Returns false.
     */
    @Override
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * Returns whether or not the activity should be loaded on start.
     *
     * @return Returns false as the activity does NOT need to be loaded.
     */
    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    /**
     * Records that the EULA was accepted and closes the screen.
     *
     * @param view The view of the Button.
     */
    private void acceptEula(View view) {
        // The result is set before finishing so the caller sees RESULT_OK. The preference is
        // written synchronously so a relaunch right away still sees the acceptance.
        setResult(Activity.RESULT_OK);
        PreferenceStore.putBooleanSync("Preference_EULAAccepted_01", true);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_eula;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showUnavailable() {
    }
}
