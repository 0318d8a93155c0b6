/*
 * Reads a WebUrl from its arguments and loads it in a WebView. On each view creation it may show
 * an alert message through the nearest component host. In onViewCreated it enables JavaScript and
 * zoom controls, allows mixed content in compatibility mode and turns off caching before loading.
 * After the first layout it adds a scroll listener that notifies the host when the page is
 * scrolled away from the top.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A fragment that hosts a webview.
 */
public class WebViewHostFragment extends Fragment {

    /**
     * Arguments must store the URL as a Parcelable under KEY_WEB_URL and an optional message
     * string under KEY_ALERT_MSG.
     */
    private static final String KEY_WEB_URL = "WebViewHostFragment.KEY_WEB_URL";
    private static final String KEY_ALERT_MSG = "WebViewHostFragment.KEY_ALERT_MSG";

    private WebUrl webUrl;
    private WebView webView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            webUrl = getArguments().getParcelable(KEY_WEB_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_simple_webview_host_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.wp_simplewebviewhost_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        Bundle args = getArguments();
        if (args != null) {
            IComponentHost componentHost = findComponentHost();
            String alertMsg = args.getString(KEY_ALERT_MSG);
            // The message is shown only when a host is found and the message is not blank, and
            // again each time the view is recreated.
            if (componentHost != null && !StringUtils.isBlank(alertMsg)) {
                componentHost.showMessage(alertMsg);
            }
        }

        // Scroll handling is set up on the first global layout; the layout listener then removes
        // itself, so this runs once per created view.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = webView.getViewTreeObserver();

                obs.removeOnGlobalLayoutListener(this);
                obs.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        IComponentHost componentHost = findComponentHost();
                        if (componentHost == null) return;

                        // Only a non-zero scroll offset triggers the callback, and it always
                        // passes false; scrolling back to the top sends nothing.
                        boolean atTop = webView.getScrollY() == 0;
                        if (!atTop) {
                            findComponentHost().onFocusChanged(atTop);
                        }
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has assigned webView, so every recreated view is configured
        // again and reloads the URL without cache.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl(webUrl.getUrl());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        webView = null;
    }

    /**
     * The parent fragment is checked before the activity; returns null when neither implements
     * IComponentHost.
     */
    private IComponentHost findComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        }
        if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        }
        return null;
    }
}
