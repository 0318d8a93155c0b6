/*
 * Shows a tappable card and button that start the hosting application's organization-selection
 * activity, plus a help button that opens a support dialog. onCreateView inflates the layout,
 * getViews caches the child views, and then initViews wires the click listeners and tints the
 * icon. getViews must run first because initViews dereferences the cached fields. Org selection
 * starts only when a hosting application instance exists and reports the EULA as accepted. When
 * that activity returns, the activity-scoped LoginLiveModel is told the org may have changed.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

// This is the "add org" view. It's a card that the user clicks on to initiate the org selection activity.
public class AddOrgFragment extends Fragment {

    /**
     * The whole card; clicking it does the same thing as _addOrgButton.
     */
    private View _cardView;
    private final String EPIC_SUPPORT_EMAIL = "support@helpdesk.example";
    private CoreButton _emailEpicButton;
    /**
     * Request code that onActivityResult matches to recognize the org selection result; results
     * with other codes go only to super.
     */
    private final int ORG_SELECTION_REQUEST = 1001;
    private CoreButton _addOrgButton;
    private ImageView _addIcon;

    /**
     * Each call builds a new anonymous theme for the help dialog and its custom tab, and looks up
     * the default theme again as that instance is created.
     */
    private IPETheme dialogTheme() {
        return new IPETheme() {
            // Resolved once per theme instance during field initialization; it is null when no
            // component API is registered for that key.
            final IPETheme defaultTheme = getDefaultTheme();

            /**
             * @return The default theme from the MyChart ref, if present
             */
            private IPETheme getDefaultTheme() {
                IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                return myChartRefComponentAPI != null ? myChartRefComponentAPI.getPETheme() : null;
            }

            @Override
            public boolean shouldTurnOffToDoTheme(@NonNull Context context) {
                return false;
            }

            @ColorInt
            @Override
            public int getBrandedColor(@NonNull Context context, @NonNull BrandedColor brandedColor) {
                // With no default theme, every branded color, tint included, falls back to
                // Color.BLACK.
                if (defaultTheme == null) {
                    return Color.BLACK;
                }

                if (brandedColor == BrandedColor.NEGATIVE_TEXT_COLOR) {
                    // If this is the negative text color return the tint color to offer the text opposed to the tint color
                    return defaultTheme.getBrandedColor(context, BrandedColor.TINT_COLOR);
                }

                return defaultTheme.getBrandedColor(context, brandedColor);
            }

            @Nullable
            @Override
            public String getBackgroundImageUrl() {
                // No background image is used for the dialog.
                return null;
            }
        };
    }

    private void getViews(View view){
        _addIcon = view.findViewById(R.id.wp_add_icon);
        _cardView = view.findViewById(R.id.wp_add_org);
        _emailEpicButton = view.findViewById(R.id.wp_need_help_email_view);
        _addOrgButton = view.findViewById(R.id.wp_add_org_button);
    }

    private void initViews(){
        // Both the card and the button start the same EULA-gated org selection flow.
        _cardView.setOnClickListener(v -> launchOrgSelection());

        _addOrgButton.setOnClickListener(v -> launchOrgSelection());

        // mutate() gives this drawable its own state, so setting the tint does not change other
        // users of the same drawable resource.
        Drawable addIcon = getResources().getDrawable(R.drawable.wp_feature_circle);
        addIcon.mutate();
        addIcon.setTint(getResources().getColor(R.color.wp_DefaultLoginStatusBarTint));
        _addIcon.setBackground(addIcon);

        // The foreground glyph is tinted white so it stands out on the tinted circle set as the
        // background above.
        Drawable addIconForeground = getResources().getDrawable(R.drawable.wp_external_h2g_organization);
        addIconForeground.mutate();
        addIconForeground.setTint(getResources().getColor(R.color.wp_White));
        _addIcon.setImageDrawable(addIconForeground);

        _emailEpicButton.setOnClickListener(v -> launchNeedHelpEmail());
    }

    /**
     * Launches a dialog that offers the support FAQ or an email to support.
     */
    private void launchNeedHelpEmail() {
        // The first topic gets its bullet from the prefix in description below; the other four
        // carry their own, and each line ends with a newline.
        String topicList = getString(R.string.wp_login_email_popup_topic_login) + "\n" +
                " \u2022  " + getString(R.string.wp_login_email_popup_topic_userpass) + "\n" +
                " \u2022  " + getString(R.string.wp_login_email_popup_topic_signup) + "\n" +
                " \u2022  " + getString(R.string.wp_login_email_popup_topic_proxyaccess) + "\n" +
                " \u2022  " + getString(R.string.wp_login_email_popup_topic_visibleinfo) + "\n";

        String description = getString(R.string.wp_login_email_popup_message_p1) + "\n" +
                " \u2022  " + topicList + "\n" +
                getString(R.string.wp_login_email_popup_message_p2);

        // The assembled text is the dialog body, and the dialog is styled with a fresh
        // dialogTheme().
        AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialog(
                this.requireContext(),
                dialogTheme(),
                null,
                description,
                true
        );

        // FAQ button
        alertDialog.setPositiveButton(getString(R.string.wp_login_email_popup_FAQ_button), (dialog, which) -> WebUtil.openCustomTab(requireContext(), "https://support.example/Help", dialogTheme()));

        // Email button
        alertDialog.setNegativeButton(getString(R.string.wp_login_email_popup_email_button), (dialog, which) -> {
            // The help-subject string is formatted with a fixed app name.
            String subject = getResources().getString(R.string.wp_login_email_help_subject, "MyChart");

            // Builds a mailto URI to the support address constant, with the subject as a query
            // parameter; ACTION_VIEW lets any installed mail app handle it.
            String uriText = "mailto:" + EPIC_SUPPORT_EMAIL + "?subject=" + subject;
            Uri emailUri = Uri.parse(uriText);

            Intent emailIntent = new Intent(Intent.ACTION_VIEW, emailUri);
            try {
                requireContext().startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles mailto links; nothing to launch.
            }
        });

        // back button
        alertDialog.setNeutralButton(getString(R.string.wp_login_email_popup_back_button), null);
        // Shown through the child fragment manager, which ties the dialog to this fragment's
        // lifecycle.
        alertDialog.show(getChildFragmentManager(), null);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_login_add_org, container, false);
        getViews(view);
        initViews();
        return view;
    }

    // Attempt to launch the platform's org selection activity if end user has accepted EULA.
    private void launchOrgSelection() {
        // With no hosting application, or with the EULA not accepted, the click does nothing.
        IAuthenticationComponentHostingApplication api = IAuthenticationComponentHostingApplication.getInstance();
        if (api != null && api.isEULAAccepted(this.getContext())) {
            Intent intent = api.getOrgSelectionIntent(this.getContext(), true);
            // Started for a result so that onActivityResult can refresh the login model when the
            // selection activity returns.
            startActivityForResult(intent, ORG_SELECTION_REQUEST);
        }
    }

    // After org selection, notify the login model that the org may have changed
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so a cancelled selection also triggers notifyOrgChanged; the
        // getActivity() check skips this when the fragment is detached.
        if (requestCode == ORG_SELECTION_REQUEST && getActivity() != null) {
            // The model is scoped to the activity, so other components of that activity that
            // observe it see the change.
            LoginLiveModel loginLiveModel = ViewModelProviders.of(getActivity()).get(LoginLiveModel.class);
            loginLiveModel.notifyOrgChanged();
        }
    }
}
