/*
 * Shows a full-screen dialog of support buttons for one organization, chosen by the org ID and
 * optional issue passed to getInstance. The organization list comes from an activity-scoped
 * LoginLiveModel observed in onCreate, and each change re-runs setViewStrings and
 * setupSupportOptions to rebuild the screen. Buttons come from the organization's support features
 * or, if it has none, from its phonebook entry. Mail links get a standard subject and a
 * URL-encoded diagnostic body. Every tap goes through PreloginDeeplinkManager.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/*
Full-screen dialog that lists the organization's support options (web page, phone number or e-mail).
 */
public class SupportOptionsFragment extends DialogFragment implements Observer<List<OrganizationLogin>> {

    /**
     * Argument key for the organization ID; getOrganization looks the organization up with it on
     * each call instead of caching it.
     */
    private static final String KEY_ORG_ID = "Org_Id";
    /**
     * Argument key for the optional ReportableIssue; its presence switches the title and text to
     * the server-error wording and adds a suffix to the mail subject.
     */
    private static final String KEY_REPORTABLE_ISSUE_INFO = "ReportableIssue";
    private TextView _titleView;
    private TextView _textView;
    private TextView _subtextView;
    private LinearLayout _supportOptionsContainer;
    private LoginLiveModel _loginModel;
    /**
     * Placeholder that populateMnemonic replaces inside mail URIs. It has no regex metacharacters,
     * so replaceAll matches it literally.
     */
    public static final String mnemonic = "MyChartDiagnosticInfoMnemonic";

    /**
     * getInstance always stores the issue key, even when the issue is null, so getReportableIssue
     * sees the key and returns the stored null.
     */
    public static SupportOptionsFragment getInstance(@NonNull String orgId, @Nullable ReportableIssue issue){
        SupportOptionsFragment fragment = new SupportOptionsFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_ORG_ID, orgId);
        bundle.putParcelable(KEY_REPORTABLE_ISSUE_INFO, issue);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Scoping the provider to the activity shares one LoginLiveModel with the rest of the
            // login flow. Without an activity the model stays null and getOrganization returns
            // null.
            _loginModel = (new ViewModelProvider(getActivity())).get(LoginLiveModel.class);
            // Uses the fragment as lifecycle owner, so onChanged runs only while the fragment is
            // active and the observer is dropped when it is destroyed.
            _loginModel.getOrganizations(getContext()).observe(this, this);
        }

        // The full-screen theme is applied here; onStart later clears its fullscreen flag so the
        // status bar shows.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog must have no title bar, and requestFeature only works before the dialog's
        // content is set, so it is called right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View supportOptionsView = inflater.inflate(R.layout.wp_login_support_option_fragment, container, false);

        _titleView = supportOptionsView.findViewById(R.id.wp_support_options_title);
        _textView = supportOptionsView.findViewById(R.id.wp_support_options_text);
        _subtextView = supportOptionsView.findViewById(R.id.wp_support_options_subtext);
        _supportOptionsContainer = supportOptionsView.findViewById(R.id.wp_support_options_container);

        // Set views that change based on whether there is a reportable issue
        setViewStrings();
        // The organization may not be loaded yet; setupSupportOptions then leaves the container
        // empty until onChanged fills it.
        setupSupportOptions();

        return supportOptionsView;
    }

    private void setupSupportOptions(){
        // Clearing first stops repeated calls from onChanged from stacking duplicate buttons.
        _supportOptionsContainer.removeAllViews();

        OrganizationLogin organization = getOrganization();
        if (organization == null) {
            return;
        }

        // An organization with an empty feature list falls back to up to three buttons built from
        // its phonebook entry.
        if(organization.getSupportFeatures().size() == 0){
            // If there are no support features, use the phonebook entry
            addPhonebookSupportOptions();
        } else {
            for(LoginFeature loginFeature : organization.getSupportFeatures()){
                LoginFeature featureToAdd = LoginHelper.populateMissingInfo(getContext(), loginFeature);

                // The partly decoded form is used only to test for mailto and read its query; the
                // raw URI is the one that gets edited and opened.
                String decodedFeatureUrl = LoginHelper.partiallyDecodeFeatureURI(featureToAdd.getUri());

                if(LoginHelper.isMailtoURI(decodedFeatureUrl)){
                    featureToAdd.setUri(featureToAdd.getUri() + getStandardEmail(decodedFeatureUrl));
                    // Runs after the append so any placeholder in the URI is replaced with the
                    // issue text, localized if the link's query asks for it.
                    featureToAdd.setUri(populateMnemonic(featureToAdd.getUri(), shouldTranslateDiagnostic(decodedFeatureUrl)));
                }

                CoreButton supportButton = new CoreButton(requireContext());
                Context ctx = requireContext();

                supportButton.setTone(ButtonTone.NEUTRAL);
                supportButton.setThemeOverride(organization.getLoginTheme());
                supportButton.setText(featureToAdd.getName());

                // Prefers the icon resolved through the context and uses the plain icon value only
                // when that lookup gives null.
                if (featureToAdd.getIcon(ctx) != null){
                    supportButton.loadIcon(featureToAdd.getIcon(ctx), true, null);
                } else {
                    supportButton.loadIcon(featureToAdd.getIcon(), true, null);
                }
                addSupportOptionButton(supportButton);

                // The lambda captures featureToAdd, so each button opens its own edited URI.
                supportButton.setOnClickListener(v -> handlePreloginDeeplink(featureToAdd.getUri()));

            }
        }
    }

    /**
     * Builds one button for a synthetic phonebook feature. Unlike the feature loop, it does no
     * mail-link editing, because addPhonebookSupportOptions already put the subject and body in
     * the URI.
     */
    private void addSupportOptionFromUri(LoginFeature option){
        OrganizationLogin organization = getOrganization();
        if (organization == null) {
            return;
        }

        // The populated feature is returned by the caller's helper and passed in; this call fills
        // anything still missing in place before name and icon are read.
        LoginHelper.populateMissingInfo(getContext(), option);

        CoreButton supportButton = new CoreButton(requireContext());
        supportButton.setThemeOverride(organization.getLoginTheme());
        supportButton.setTone(ButtonTone.NEUTRAL);
        supportButton.setText(option.getName());
        supportButton.loadIcon(option.getIcon(), false, null);

        addSupportOptionButton(supportButton);
        supportButton.setOnClickListener(view -> handlePreloginDeeplink(option.getUri()));
    }

    /**
     * Makes up to three buttons, in the order web page, phone, then mail. A field that is null
     * adds no button.
     */
    private void addPhonebookSupportOptions(){
        OrganizationLogin organization = getOrganization();
        if (organization == null){
            return;
        }

        // Use the phonebook entry info
        String phonebookURL = organization.getPhonebookEntry().getCategory();
        if (phonebookURL != null) {
            LoginFeature urlFeature = new LoginFeature();
            // The phonebook category value is added unencoded as the url parameter of an internal
            // web-view link.
            urlFeature.setUri("epichttp://internalwebview?url=" + phonebookURL);
            addSupportOptionFromUri(LoginHelper.populateMissingInfoForFAQ(getContext(), urlFeature));
        }
        String phoneNumber = organization.getPhonebookEntry().getLogoUrl();
        if (phoneNumber != null) {
            LoginFeature phoneFeature = new LoginFeature();
            // Wraps a tel: URI in a native-app link. The handler decides how that link opens.
            phoneFeature.setUri("epichttp://nativeapp?androidappuri=tel://" + phoneNumber);
            addSupportOptionFromUri(LoginHelper.populateMissingInfoForPhone(getContext(), phoneFeature));
        }
        String emailAddress = organization.getPhonebookEntry().getName3();
        if (emailAddress != null) {
            LoginFeature emailFeature = new LoginFeature();
            // The mailto: URI sits inside the androidappuri parameter, so getStandardEmailBody
            // writes the body separator as %26, an encoded ampersand. A raw & would split off a
            // new parameter of the outer link.
            emailFeature.setUri("epichttp://nativeapp?androidappuri=mailto:" + emailAddress +
                    getStandardEmailSubject() + getStandardEmailBody());
            addSupportOptionFromUri(LoginHelper.populateMissingInfoForMail(getContext(), emailFeature));
        }
    }

    private void addSupportOptionButton(@NonNull View supportOption){
        int sideMargin = getResources().getDimensionPixelSize(R.dimen.wp_login_button_margin);
        int topMarginFromNeighbor = getResources().getDimensionPixelSize(R.dimen.wp_login_button_spacing);
        // The first child gets no top margin and each later child gets the spacing dimension, so
        // the gap shows only between buttons.
        int topMargin = _supportOptionsContainer.getChildCount() == 0 ? 0 : topMarginFromNeighbor;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(sideMargin, topMargin, sideMargin, 0);
        _supportOptionsContainer.addView(supportOption, params);
    }

    private String getStandardEmail(@NonNull String uriString) {
        Uri uri = Uri.parse(uriString);

        // Any existing query, such as a subject the organization already set, means nothing is
        // appended.
        if(uri != null && uri.getQuery() == null) {
            return getStandardEmailSubject() + getStandardEmailBody();
        }

        return "";
    }

    private String getStandardEmailSubject(){
        // If there is a reportable issue, then append the server error subject line
        String subjectEnd = getReportableIssue() != null ? (" - " + getResources().getString(R.string.wp_login_server_error_email_subject)) : "";
        try {
            // The brand name falls back to empty when null. Any exception here, including one from
            // a missing organization, is caught and leads to an empty subject.
            String subject = "?subject=" + URLEncoder.encode(getResources().getString(R.string.wp_login_email_help_subject, getOrganization().getPhonebookEntry().getMyChartBrandName() != null ? getOrganization().getPhonebookEntry().getMyChartBrandName() : "") + subjectEnd, String.valueOf(StandardCharsets.UTF_8));
            return subject;
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * issueInfoMnemonic already URL-encodes its text, so it can go straight after body=.
     */
    private String getStandardEmailBody(){
        return "%26body=" + issueInfoMnemonic(false);
    }

    private ReportableIssue getReportableIssue(){
        if(getArguments() != null && getArguments().containsKey(KEY_REPORTABLE_ISSUE_INFO)){
            return getArguments().getParcelable(KEY_REPORTABLE_ISSUE_INFO);
        }
        return null;
    }

    /**
     * When no issue was passed in, a ReportableIssue is built from the organization's phonebook
     * entry, so the body carries diagnostics whenever the organization is known. It returns an
     * empty string if neither exists or encoding fails.
     */
    private String issueInfoMnemonic(boolean translate) {
        ReportableIssue reportableIssue = getReportableIssue();

        if (reportableIssue == null && getOrganization() != null) {
            reportableIssue = new ReportableIssue(getOrganization().getPhonebookEntry(), null, getContext());
        }

        if (reportableIssue != null) {
            String formatted;
            // translate picks the localized header and issue text. Otherwise the fixed header and
            // untranslated text are used.
            if (translate) {
                // Use the localized header and localized issue text
                formatted = "\n" + requireContext().getString(R.string.wp_reportable_issue_dontDeleteHeader_localized) + "\n" + LoginHelper.issueToString(getContext(), reportableIssue, true) + "\n";
            } else {
                formatted = "\n" + requireContext().getString(R.string.wp_reportable_issue_dontDeleteHeader) + "\n" + LoginHelper.issueToString(getContext(), reportableIssue, false) + "\n";
            }

            try {
                // URLEncoder escapes $ and backslash too, so populateMnemonic can pass this result
                // as a replaceAll replacement with no group references.
                return URLEncoder.encode(formatted, String.valueOf(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Matching is case-insensitive, so a query such as subject=x&ShouldTranslateDiagnostic=TRUE
     * returns true, while an absent query or any other value returns false.
     */
    public Boolean shouldTranslateDiagnostic(@NonNull String uriString) {
        // If the given uri has a query string with translation enabled, return true
        Uri uri = Uri.parse(uriString);
        if (uri != null && Uri.parse(uriString).getQuery() != null) {
            String query = Uri.parse(uriString).getQuery().toLowerCase();
            return (query.contains("shouldtranslatediagnostic=1") || query.contains("shouldtranslatediagnostic=true"));
        }
        return false;
    }

    private String populateMnemonic(String str, boolean shouldTranslate){
        return str.replaceAll(mnemonic, issueInfoMnemonic(shouldTranslate));
    }

    /**
     * Used only when no organization is available to give the status bar color. It returns null if
     * the component API is not registered.
     */
    private IPETheme getDefaultTheme() {
        IPETheme theme = null;
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            theme = myChartRefComponentAPI.getPETheme();
        }
        return theme;
    }

    /**
     * Returns null before onCreate sets the model, when arguments lack the ID, or when the model
     * has no match. Every caller must handle that.
     */
    private @Nullable OrganizationLogin getOrganization() {
        if (_loginModel == null || getArguments() == null || !getArguments().containsKey(KEY_ORG_ID)) {
            return null;
        }

        return _loginModel.getOrganization(getArguments().getString(KEY_ORG_ID));
    }

    @Override
    public void onStart(){
        super.onStart();
        Dialog dialog = getDialog();

        if(dialog != null){
            Window window = dialog.getWindow();
            // Forces the dialog window to fill the screen, which the theme alone does not
            // guarantee.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Clear the fullscreen flag so the status bar is shown
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Colors the status bar from the organization's login theme, or from the default theme
            // when no organization is found. If neither exists, the color is left unchanged.
            OrganizationLogin organization = getOrganization();
            if (organization != null) {
                window.setStatusBarColor(organization.getLoginTheme().getBrandedColor(requireContext(), IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
            } else {
                IPETheme defaultTheme = getDefaultTheme();
                if (defaultTheme != null) {
                    window.setStatusBarColor(defaultTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
                }
            }
        }

        // Focuses the main text, or the subtext if the text view was never found.
        setAccessibilityFocus(_textView == null ? _subtextView : _textView);
    }

    private void setAccessibilityFocus(@NonNull final View viewToFocus){
        if (getView() != null){
            // The 500 ms delay gives the dialog time to appear before the focus event, so the
            // screen reader announces the message.
            getView().postDelayed(new Runnable() {
                @Override
                public void run(){
                    viewToFocus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }, 500);
        }
    }

    /**
     * The organization may be null here; the manager receives it as is.
     */
    private void handlePreloginDeeplink(String deeplinkUriString){
        PreloginDeeplinkManager.handleDeeplink(getActivity(), getOrganization(), deeplinkUriString);
    }

    /**
     * The list argument is ignored; both helpers look up this dialog's organization again through
     * the model.
     */
    @Override
    public void onChanged(List<OrganizationLogin> organizationLogins) {
        setViewStrings();
        setupSupportOptions();
    }

    private void setViewStrings() {
        // If there is a reportable issue then instead of getting help show 'server error' message
        if (getReportableIssue() == null) {
            _titleView.setText(getResources().getString(R.string.wp_login_get_help_title));
            // Without an issue the explanatory text is hidden. With one, the text is filled but
            // its visibility is not touched, so it keeps the layout's setting.
            _textView.setVisibility(View.GONE);
        } else {
            _titleView.setText(getResources().getString(R.string.wp_login_server_error_title));
            _textView.setText(getResources().getString(R.string.wp_login_server_error_text));
        }

        String orgTitle = "";

        if (getOrganization() != null && getOrganization().getPhonebookEntry().getMyChartBrandName() != null) {
            orgTitle = getOrganization().getPhonebookEntry().getMyChartBrandName();
        }

        // Fills the subtext with the brand name, or an empty string when there is no organization
        // or brand name.
        _subtextView.setText(getResources().getString(R.string.wp_login_get_help_subtext, orgTitle));
    }
}
