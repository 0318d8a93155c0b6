/*
 * Shows a read-only About dialog for a preference screen, created through newInstance, which
 * stores the preference key and target fragment that the base dialog class uses to find its
 * preference. onCreateDialog builds an AlertDialog whose message holds the app version name and
 * current year. It has an OK button handled by onClick and, when the application component reports
 * a non-empty base URL, a neutral button that opens that URL, with the language appended, in a
 * custom tab.
 */
package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DefaultBrandingTheme;

import java.util.Calendar;

/**
 * A dialog fragment to display a custom "About" message.
 */
public class AboutDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Returns without opening anything when the fragment is no longer attached to a context; the
     * dialog and which arguments are not used.
     */
    private void onPrivacyPolicyClick(IApplicationComponentAPI applicationComponentAPI, DialogInterface dialog, int which) {
        if (getContext() == null) { return; }
        String epicUrl = WebUtil.appendLanguage(getContext(), applicationComponentAPI.getApiBaseUrl());
        WebUtil.openCustomTab(getContext(), epicUrl, DefaultBrandingTheme.getInstance());
    }

    /**
     * Retrieves a new instance of this dialog fragment.
     *
     * @param ancestorFragment - The fragment that shall be the target of this dialog fragment.
     * @return A new instance of this dialog fragment.
     */
    public static AboutDialogFragment newInstance(Fragment ancestorFragment) {
        Bundle args = new Bundle();
        AboutDialogFragment fragment = new AboutDialogFragment();
        // The base preference dialog class reads this "key" argument and asks the target fragment
        // for the matching preference, so both the key and the target must be set before the
        // dialog is shown.
        args.putString("key", ancestorFragment.getString(R.string.wp_key_preferences_about));
        fragment.setArguments(args);
        fragment.setTargetFragment(ancestorFragment, 0);
        return fragment;
    }

    @Override
    public void onDialogClosed(boolean rebind) {
        // Intentionally empty.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());

        // The format string takes the installed version name first and the current calendar year
        // second; if the package lookup fails, the dialog shows only its title and buttons.
        try {
            // Build "about" message text.
            String message = getString(R.string.wp_menuabout_text, getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
            builder.setMessage(message);

        } catch (PackageManager.NameNotFoundException e) {
            // The message is left out if the version can't be read.
        }
        // Passing this as the listener routes the OK press to onClick below.
        builder.setTitle(R.string.wp_menu_about)
               .setPositiveButton(R.string.wp_generic_ok, this);

        final IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // The privacy button is added only when the component is registered and its base URL is
        // non-empty, and that same URL is the one opened on click.
        if (applicationComponentAPI != null && !StringUtils.isNullOrEmpty(applicationComponentAPI.getApiBaseUrl())) {
            builder.setNeutralButton(R.string.wp_privacy_policy_button_title, (dialog, which) -> onPrivacyPolicyClick(applicationComponentAPI, dialog, which));
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Close the dialog.
        dialog.dismiss();
    }
}
