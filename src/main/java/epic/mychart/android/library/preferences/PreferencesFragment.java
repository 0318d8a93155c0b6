/*
 * Builds the settings screen from an XML resource and wires change listeners that push screenshot,
 * custom server, phonebook and locale choices into the shared manager singleton.
 * onDisplayPreferenceDialog sends the About and tool tip preferences to their own dialog fragments
 * instead of the default dialogs. Every listener returns true except the URL listener on wrong
 * value types and the screenshot listener when detached, so most changes are stored by the
 * preference framework after the manager has been told. When the app is self-submitted, the
 * testing category is hidden.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.tooltips.ToolTipSettingsDialogFragment;

import java.util.Locale;

public class PreferencesFragment extends androidx.preference.PreferenceFragmentCompat {

    private boolean onScreenshotPreferenceChange(MyChartManager myChartManager, Preference preference, Object newValue) {
        if (getActivity() == null) {
            return false;
        }
        // The switch's newValue is ignored and the stored flag is flipped instead; the two stay in
        // step only because onCreatePreferences first sets the switch from that same flag.
        boolean enableScreenshots = !myChartManager.isScreenshotEnabledInternal();
        myChartManager.setScreenshotEnabledInternal(getActivity(), enableScreenshots);
        return true;
    }

    private boolean onCustomServerSwitchChange(MyChartManager myChartManager, Preference preference, Object newValue) {
        // Like the screenshot switch, this toggles the manager's current flag rather than reading
        // newValue.
        boolean enableCustomServer = !myChartManager.isCustomServerEnabled();
        myChartManager.setCustomServerEnabled(getContext(), enableCustomServer);
        return true;
    }

    private boolean onCustomServerUrlChange(MyChartManager myChartManager, Preference preference, Object newValue) {
        // Returning false rejects the edit, so the preference keeps its old text.
        if (!(newValue instanceof String) || !(preference instanceof EditTextPreference)) {
            return false;
        }
        if (!myChartManager.isCustomServerEnabled()) {
            // Since the "enable custom server" preference is disabled, the edit text preference is not relevant.
            // Simply allow the preference change and ignore the new value.
            return true;
        }

        String newUrl = (String) newValue;
        String oldUrl = ((EditTextPreference) preference).getText();
        // A change in letter case only is accepted with no broadcast at all.
        if (newUrl.equalsIgnoreCase(oldUrl)) {
            // URL is the same. We can allow the change.
            return true;
        }

        // The type of each URL decides the broadcast: the same type sends a phonebook reload only
        // for phonebook URLs, a change to or from a phonebook sends a phonebook reload, and any
        // other change sends a server status broadcast; every branch still accepts the new text.
        WebServer.CustomServerType oldServerType = WebServer.getCustomServerTypeForUrl(oldUrl);
        WebServer.CustomServerType newServerType = WebServer.getCustomServerTypeForUrl(newUrl);

        if (oldServerType == newServerType) {
            // Old and new urls are of the same type (webserver or phonebook), so allow the change.
            if (oldServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                // Reload the phonebook if a new phonebook is given.
                myChartManager.broadcastInternalPhonebookChanged(getContext());
            }
            return true; // Allow the change
        } else if (oldServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK || newServerType == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            // Old and new urls differ and at least one of them is for a phonebook.
            // Reload the phonebook.
            myChartManager.broadcastInternalPhonebookChanged(getContext());
            return true; // Allow the change
        } else {
            // Old and new urls differ.
            // Allow the change but notify anything that's concerned.
            // The boolean tells whether the new server is a web server.
            myChartManager.broadcastCustomServerStatusChanged(getContext(), newServerType == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER);
            return true; // Allow the change
        }
    }

    private boolean onCustomPhoneBookChange(MyChartManager myChartManager, Preference preference, Object newValue) {
        // Notify listeners that the phonebook changed.
        myChartManager.broadcastInternalPhonebookChanged(getContext());
        return true;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Keys are matched against string resources; any other preference falls through to the
        // framework's own dialog handling.
        if (preference.getKey().equals(getString(R.string.wp_key_preferences_about))) {
            AboutDialogFragment dialog = AboutDialogFragment.newInstance(this);
            dialog.show(getFragmentManager(), ".preferences.WPPreferenceFragment.AboutFragment");
        } else if (preference.getKey().equals(getString(R.string.wp_key_preferences_tool_tip))) {
            ToolTipSettingsDialogFragment dialog = ToolTipSettingsDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "tool tips");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.wp_preferences);

        try {
            // Everything up to the phonebook listener sits in one try block, so a failure fetching
            // the manager, or a missing or mistyped preference, skips the rest of this block but
            // still lets the locale and testing setup below run.
            final MyChartManager myChartManager = MyChartManager.getMyChartManager();

            SwitchPreference screenshotEnabledPref = (SwitchPreference) findPreference(getString(R.string.wp_key_preferences_screenshots));
            screenshotEnabledPref.setChecked(myChartManager.isScreenshotEnabledInternal());
            screenshotEnabledPref.setOnPreferenceChangeListener((preference, newValue) -> onScreenshotPreferenceChange(myChartManager, preference, newValue));

            // The custom server keys come from constants on the manager, unlike the screenshot
            // key, which comes from a string resource, so the XML must use the same strings.
            SwitchPreference customServerPref = (SwitchPreference) findPreference(MyChartManager.sPrefKeyCustomServerSwitch);
            customServerPref.setChecked(myChartManager.isCustomServerEnabled());
            customServerPref.setOnPreferenceChangeListener(((preference, newValue) -> onCustomServerSwitchChange(myChartManager, preference, newValue)));

            EditTextPreference customServerUrlPref = (EditTextPreference) findPreference(MyChartManager.sPrefKeyCustomServerUrl);
            // The URL field gets no initial text here; its shown value is whatever the preference
            // framework has stored under that key.
            customServerUrlPref.setOnPreferenceChangeListener((preference, newValue) -> onCustomServerUrlChange(myChartManager, preference, newValue));

            // The phone book preference may be absent.
            ListPreference customPhoneBookPref = (ListPreference) findPreference(getString(R.string.wp_key_preferences_custom_phone_book));
            if (customPhoneBookPref != null) {
                customPhoneBookPref.setOnPreferenceChangeListener((preference, newValue) -> onCustomPhoneBookChange(myChartManager, preference, newValue));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Setup the custom locale preference
        EditTextPreference customLocalePref = (EditTextPreference) findPreference(getString(R.string.wp_key_preferences_custom_locale));
        if (customLocalePref != null) {
            customLocalePref.setOnPreferenceChangeListener(new androidx.preference.Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(androidx.preference.Preference preference, Object o) {
                    // A null value is treated the same as blank text, which clears both overrides.
                    String localeStr = null;
                    if (o != null) {
                        localeStr = o.toString();
                    }
                    // One reserved value is swapped for a fixed language-region tag before
                    // parsing.
                    if (!StringUtils.isBlank(localeStr) && localeStr.equalsIgnoreCase("zz-epic")) {
                        localeStr = "mn-MN";
                    }
                    Locale localeOverride = null;
                    if (!StringUtils.isBlank(localeStr)) {
                        // Only one or two hyphen parts are understood: "en-US" gives language en
                        // and country US, "fr" gives language fr, and three parts such as
                        // "zh-Hant-TW" leave the override null, clearing it.
                        String[] componentsArr = localeStr.split("-");
                        if (componentsArr.length == 2) {
                            localeOverride = new Locale(componentsArr[0], componentsArr[1]);
                        } else if (componentsArr.length == 1) {
                            localeOverride = new Locale(componentsArr[0]);
                        }
                    }

                    // The language and formatter overrides both get the same locale, and a failure
                    // here is only printed, so the text is stored even if the override was not
                    // applied.
                    try {
                        MyChartManager.getMyChartManager().setLanguageLocaleOverrideInternal(
                                preference.getContext(), localeOverride);
                        MyChartManager.getMyChartManager().setFormatterLocaleOverrideInternal(
                                preference.getContext(), localeOverride);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true; // The value should be set in the preference.
                }
            });
        }

        // Hides the whole testing category, along with any preferences inside it, when the app is
        // self-submitted; the null check allows a layout without that category.
        if (MyChartManager.isSelfSubmittedApp()) {
            final PreferenceCategory testingHeader = (PreferenceCategory)findPreference(getString(R.string.wp_key_preferences_testing_header));
            if (testingHeader != null) {
                testingHeader.setVisible(false);
            }
        }
    }
}
