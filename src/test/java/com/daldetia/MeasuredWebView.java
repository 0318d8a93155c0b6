/*
 * Shadows WebView so that layout gives it a real size: measuring takes whatever room the parent's
 * spec allows, and placing runs View's own frame code.
 */
package com.daldetia;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView, which hands its size to a browser that is not there and so stays 0 px, measured and placed as a
 * device's WebView whose page has not set its size: in the room its layout gives it. Named in robolectric.properties.
 */
@Implements(WebView.class)
public class MeasuredWebView extends ShadowWebView {
    @RealObject
    private WebView mWebView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize(0, spec) gives the spec's size for AT_MOST or EXACTLY and 0 for
        // UNSPECIFIED; an AT_MOST width of 1080 px measures 1080.
        reflector(Frame.class, mWebView).setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct sends the call to View's own setFrame rather than back into this shadow method.
        return reflector(Frame.class, mWebView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface Frame {
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
