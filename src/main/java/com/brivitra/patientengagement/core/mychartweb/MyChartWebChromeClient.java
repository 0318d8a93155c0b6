/*
 * Extends MyChartChromeClient for a MyChartWebViewFragment, adding fullscreen custom views such as
 * video, error detection from page titles, and dismissal when the page closes its window.
 * onShowCustomView lays the view over the activity content and sets the fullscreen flag;
 * onHideCustomView undoes both and notifies the stored callback. The customView and
 * customViewCallback fields carry state between those two calls.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

class MyChartWebChromeClient extends MyChartChromeClient {

    private MyChartWebViewFragment fragment;


    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;

    MyChartWebChromeClient(MyChartWebViewFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Supplies a blank, transparent 50x50 bitmap as the poster for videos.
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);

        // After base handling, asks the fragment's manager to dismiss this fragment.
        fragment.manager.onDismiss(fragment);
    }

    @Override
    public void onHideCustomView() {
        // Does nothing unless a view is showing and the fragment is still attached.
        if(customView != null && fragment.getActivity() != null) {
            fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((ViewGroup)customView.getParent()).removeView(customView);
            customView = null;
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);

        // A title containing a 4xx/5xx status code or "Service Unavailable" indicates an error page
        if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable")) {
            fragment.onWebError();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A repeated show removes the earlier view; its callback is replaced without being
        // notified.
        if(this.customView != null) {
            ((ViewGroup)this.customView.getParent()).removeView(this.customView);
        }
        // When detached, returns before storing the new view or callback.
        if(fragment.getActivity() == null) {
            return;
        }
        this.customViewCallback = callback;
        this.customView = view;

        fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fragment.getActivity().getWindow().addContentView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    }
}
