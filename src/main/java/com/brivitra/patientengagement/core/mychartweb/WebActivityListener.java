/*
 * Two yes-or-no questions, about opening a URL in the app and about keeping the session, plus a
 * notice of form entry.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

/**
 * The screen that hosts a MyChart web page, asked by the page's clients what to do with its links.
 */
public interface WebActivityListener {

    boolean shouldOpenInApp(Uri webViewUrl, boolean needsSession);

    void hasFormEntry();

    boolean shouldKeepSession();
}
