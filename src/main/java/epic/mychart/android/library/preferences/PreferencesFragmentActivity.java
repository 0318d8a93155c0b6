/*
 * Hosts the preferences screen: onCreate refreshes the locale for signed-out users, tints the
 * action bar and status bar from the current theme or the default branding theme, and then places
 * a new preferences fragment into the root content view.
 */
package epic.mychart.android.library.preferences;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * A simple activity whose sole purpose is to display the PreferencesFragment,
 * providing that fragment its own content view and doing some basic branding stuff.
 */
public class PreferencesFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only an unauthenticated session gets the locale refresh here; other states leave the
        // locale as it is.
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            LocaleUtil.updateLocale(this, true);
        }
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Falls back to the default branding theme when no session theme is set, so the colour
        // calls below have a theme to read.
        if (theme == null) {
            theme = DefaultBrandingTheme.getInstance();
        }

        // Apply branding to the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int color = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        // Apply branding to the status bar
        DensityUtil.setStatusBarColor(this, theme.getBrandedColor(PreferencesFragmentActivity.this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing android.R.id.content fills the window with the fragment, so the activity needs
        // no layout of its own.
        fragmentManager.beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

}
