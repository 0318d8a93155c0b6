package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

/**
 * Prepares server HTML for display in a web view.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /**
     * Wraps the HTML in a page with the app's text style and the given text direction.
     */
    public static String applyHtmlStyles(Context context, String rawHtml, boolean isRtl) {
        String direction = isRtl ? "rtl" : "ltr";
        return "<html dir=\"" + direction + "\"><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body { font-family: sans-serif; margin: 0; padding: 0; word-wrap: break-word; }</style></head><body>"
                + (rawHtml == null ? "" : rawHtml) + "</body></html>";
    }
}
