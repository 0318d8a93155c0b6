/*
 * Static, stateless helpers that percent-encode and decode text with Android's Uri class, check
 * and trim strings, lower-case them and join lists. Each method handles null by itself: the
 * encoders give back null, the checks count null as empty, and the text helpers return "".
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.general.CustomStrings;

/**
 * URL encoding and the text checks that go with it.
 */
public final class UrlEncoder {

    /**
     * Characters that encodeUrl leaves as they are, so scheme, path, query and fragment separators
     * and existing percent escapes keep their meaning.
     */
    private static final String URL_ALLOWED_CHARACTERS = ":/?&=#%+@;,$!*'()[]~._-";

    private UrlEncoder() {
    }

    public static String encode(String value) {
        return value == null ? null : Uri.encode(value);
    }

    public static String decode(String value) {
        return value == null ? null : Uri.decode(value);
    }

    /**
     * Encodes the characters that may not stand in a URL, keeping its structure.
     */
    public static String encodeUrl(String url) {
        // The URL is trimmed first; for example " a b/c?x=1 " becomes "a%20b/c?x=1", because the
        // space is not in the allowed list while '/', '?' and '=' are.
        return url == null ? null : Uri.encode(url.trim(), URL_ALLOWED_CHARACTERS);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isInvalid(String value) {
        // Unlike isNullOrEmpty, a string of only whitespace, such as "  ", also counts as invalid.
        return value == null || value.trim().length() == 0;
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public static String toLowerCase(String value) {
        // Locale.US keeps the lower-casing the same whatever the device locale is.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * @return the items joined with the organization's list separator
     */
    public static String formatList(Context context, List<String> items) {
        if (items == null) {
            return "";
        }
        // The separator comes from CustomStrings for the given context, so it can differ by
        // organization.
        return TextUtils.join(CustomStrings.getString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY), items);
    }
}
