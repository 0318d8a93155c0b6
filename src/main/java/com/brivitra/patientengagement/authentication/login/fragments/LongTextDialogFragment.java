/*
 * Shows HTML text in a web view inside a dialog and sends every link tap out of that web view.
 * getInstance stores the text, the allowed hosts and the org id in the arguments bundle, and the
 * private getters read them back, so instances must come from getInstance. onCreateDialog inflates
 * the layout and calls bindView to load the styled HTML. The client from webViewClient intercepts
 * each navigation and asks overrideUrlLoading whether the link should open outside. It then either
 * confirms and opens the link in a browser, or opens it in the internal prelogin web view
 * activity.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog that displays long HTML text in a web view.
 */
public class LongTextDialogFragment extends DialogFragment {

    /**
     * Argument bundle keys written by getInstance and read by the getters.
     */
    private static final String ALLOWED_HOST_KEY = "allowed_host_key";

    private static final String LONG_TEXT_KEY = "long_text_key";

    private static final String ORG_ID_KEY = "org_id_key";

    private void bindView(View rootView) {
        WebView webView = rootView.findViewById(R.id.webView);

        webView.setWebViewClient(webViewClient());

        // The raw text is wrapped with styling by StringUtils before it is loaded.
        String styledText = StringUtils.wrapHtmlWithStyle(getContext(), getLongText());

        // Loaded as inline data with no base or history URL, so the dialog's own web view never
        // holds a navigated page.
        webView.loadDataWithBaseURL(null, styledText, "text/html", "UTF-8", null);
    }

    /**
     * allowedHosts must not be null: shouldLaunchExternalPage passes this array to Arrays.asList,
     * which throws on a null array.
     */
    private String[] getAllowedHosts() {
        return getArguments().getStringArray(ALLOWED_HOST_KEY);
    }

    /**
     * Creates the LongTextDialogFragment
     */
    public static LongTextDialogFragment getInstance(String longTextToDisplay, String[] allowedHosts, String orgId) {
        LongTextDialogFragment fragment = new LongTextDialogFragment();

        Bundle args = new Bundle();
        args.putString(LONG_TEXT_KEY, longTextToDisplay);
        args.putStringArray(ALLOWED_HOST_KEY, allowedHosts);
        args.putString(ORG_ID_KEY, orgId);
        fragment.setArguments(args);

        return fragment;
    }

    private String getLongText() {
        return getArguments().getString(LONG_TEXT_KEY);
    }

    private String getOrgId() {
        return getArguments().getString(ORG_ID_KEY);
    }

    /**
     * Asks the user before opening the url in an outside browser
     *
     * @param urlString url to be launched
     */
    private void launchOutsideUrl(final String urlString) {
        // We're going to launch this url in a separate window, so just double check first
        AlertUtil.AlertDialogFragment openInBrowserAlert = AlertUtil.newAlertDialog(this.getContext(), null, null,
                getResources().getString(R.string.wp_login_web_gotobrowser, urlString), false);

        // Negative button
        openInBrowserAlert.setNegativeButton(getResources().getString(R.string.wp_login_web_no), null);

        // Positive button
        openInBrowserAlert.setPositiveButton(getResources().getString(R.string.wp_login_web_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task, separate from
                        // the dialog's.
                        Intent intent = IntentUtil.createViewIntent(urlString);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        // Shown as a child of this dialog fragment, so the confirmation is stacked on top of it.
        openInBrowserAlert.show(this.getChildFragmentManager(), null);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        View theView = requireActivity().getLayoutInflater().inflate(R.layout.wp_login_long_text, null);

        bindView(theView);

        // Add action buttons
        dialogBuilder.setView(theView)
                .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK simply cancels the dialog; nothing is returned to the caller.
                        getDialog().cancel();
                    }
                });

        return dialogBuilder.create();
    }

    /**
     * @return Default override url loading, subclasses may want to override it
     */
    protected boolean overrideUrlLoading(WebView view, String url) {

        boolean shouldOpenOutside = false;

        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
                if (shouldLaunchExternalPage(url)) {
                    shouldOpenOutside = true;
                }
            }
        }
        return shouldOpenOutside;
    }

    /**
     * By default .txt urls and urls flagged by the allowed hosts check are launched outside,
     * subclasses may want to override it
     */
    protected boolean shouldLaunchExternalPage(String url) {

        ArrayList<String> allowedHosts = new ArrayList<>(Arrays.asList(getAllowedHosts()));

        // The match is case-insensitive and applies to the end of the whole string, so
        // "/Terms.TXT" opens outside without the host check.
        if (url.toLowerCase().endsWith(".txt")) {
            return true;
        } else {
            // A true result here sends the link to the outside browser, not the internal web view.
            return (WebUtil.isUrlAllowed(url, allowedHosts));
        }
    }

    /**
     * The web view client that opens up links within the dialog
     *
     * @return {@link WebViewClient}
     */
    protected WebViewClient webViewClient() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only delegates to super; no extra handling when a page finishes.
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every intercepted URL leaves the dialog: either a confirm-then-browser prompt or
                // the internal web view activity with the same hosts and org id.
                if (overrideUrlLoading(view, url)) {
                    launchOutsideUrl(url);
                } else {
                    startActivity(PreloginInternalWebViewActivity.getWebViewIntent(LongTextDialogFragment.this.getContext(), url, getAllowedHosts(), false, getOrgId()));
                }
                // Stopping the load and returning true keeps the dialog's web view from
                // navigating, so the long text stays shown in every case.
                view.stopLoading();
                return true;
            }
        };
        return webViewClient;
    }
}
