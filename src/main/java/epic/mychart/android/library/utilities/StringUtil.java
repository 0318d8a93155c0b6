/*
 * Static, stateless string helpers that handle null input, match tokens, fold case in a fixed
 * locale, parse numbers, turn server text into display text, and build styled text from resources.
 * Many public methods are aliases that call one core helper. Every operation that is not an alias
 * says below what it does with null.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers for the library.
 */
public final class StringUtil {

    /**
     * (?is) makes the match ignore case and lets the dot cross newlines; the lazy .*? ends each
     * match at the nearest closing tag, so "<script>a</script>x<script>b</script>" becomes "x".
     */
    private static final Pattern SCRIPT_PATTERN = Pattern.compile("(?is)<script[^>]*>.*?</script>");
    /**
     * Matches any run of one or more whitespace characters.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private StringUtil() {
    }

    //region Checks
    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean isEmptyString(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean isNullOrWhiteSpace(String value) {
        // trim removes every character at or below U+0020, so "  \t" counts as blank.
        return value == null || value.trim().length() == 0;
    }

    public static boolean isBlank(String value) {
        return isNullOrWhiteSpace(value);
    }

    public static boolean areEqual(String first, String second) {
        // Null-safe and case-sensitive; two nulls are equal.
        return first == null ? second == null : first.equals(second);
    }

    public static boolean isEqual(String first, String second) {
        // Ignores case, so "ABC" and "abc" are equal, but a null first value gives false even when
        // the second is also null.
        return first != null && first.equalsIgnoreCase(second);
    }

    public static boolean matches(String value, String expected) {
        return value != null && value.equals(expected);
    }

    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }

    /**
     * @return true when the text, split by the separator, has the token as one of its parts
     */
    public static boolean containsToken(String text, String separatorRegex, String token, boolean ignoreCase) {
        if (text == null || token == null) {
            return false;
        }
        for (String part : text.split(separatorRegex)) {
            if (ignoreCase ? part.equalsIgnoreCase(token) : part.equals(token)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsDelimited(String text, String delimiter, String token, boolean ignoreCase) {
        // Pattern.quote makes the delimiter literal, so "|" or "." splits on that character rather
        // than acting as regex syntax.
        return containsToken(text, Pattern.quote(delimiter), token, ignoreCase);
    }

    /**
     * @return true when the URL has the value as one of its path segments
     */
    public static boolean containsSegment(String url, String segment) {
        // Splits on / ? & = and #, ignoring case, so query keys and values count as parts too:
        // "/api/Visits?id=5" contains "visits", "id" and "5".
        return containsToken(url, "[/?&=#]", segment, true);
    }
    //endregion

    //region Case and normal forms
    public static String toLowerCase(String value) {
        // Locale.US keeps the result the same on every device; in a Turkish locale "TITLE" would
        // otherwise lowercase with a dotless i.
        return value == null ? null : value.toLowerCase(Locale.US);
    }

    public static String usLowerCase(String value) {
        return toLowerCase(value);
    }

    public static String toLowerCaseOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    public static String normalize(String value) {
        return toLowerCaseOrEmpty(value);
    }

    public static String normalizeTag(String value) {
        return toLowerCaseOrEmpty(value);
    }

    public static String normalizeTagName(String value) {
        return toLowerCaseOrEmpty(value);
    }

    public static String normalizeCase(String value) {
        return toLowerCaseOrEmpty(value);
    }

    public static String normalizeUnit(String value) {
        // Lowercases before trimming; null gives "".
        return toLowerCaseOrEmpty(value).trim();
    }

    public static String normalizeId(String value) {
        return value == null ? "" : value.trim();
    }

    public static String toAccountKey(String value) {
        // Trimmed and uppercased in Locale.US, so " ab12 " and "AB12" produce the same key.
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    public static String extractCountryCode(String localeCode) {
        if (localeCode == null) {
            return "";
        }
        // Underscores become dashes and the text after the last dash is returned: "en_US" gives
        // "US", "zh-Hant-TW" gives "TW", and "en" has no dash, so it comes back whole.
        String code = localeCode.replace('_', '-');
        int dash = code.lastIndexOf('-');
        return dash >= 0 ? code.substring(dash + 1) : code;
    }

    public static String encryptId(String id) {
        // Returns the Base64 text of the UTF-8 bytes on one line; null gives "".
        return id == null ? "" : android.util.Base64.encodeToString(toBytes(id), android.util.Base64.NO_WRAP);
    }
    //endregion

    //region Conversions
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String emptyIfNull(String value) {
        return nullToEmpty(value);
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public static String trimLeadingZeros(String value) {
        if (value == null) {
            return null;
        }
        int i = 0;
        // The scan stops one character before the end, so an all-zero value keeps a single zero:
        // "0070" gives "70" and "000" gives "0".
        while (i < value.length() - 1 && value.charAt(i) == '0') {
            i++;
        }
        return value.substring(i);
    }

    public static int parseInt(String value, int defaultValue) {
        // Blank or unparsable input gives the default; the value is trimmed first, so " 42 " gives
        // 42, while "4.2" and "3000000000", which overflows int, give the default.
        if (isNullOrWhiteSpace(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static byte[] toBytes(String value) {
        // Null gives an empty array rather than null.
        return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String join(Collection<String> values, String separator) {
        if (values == null) {
            return "";
        }
        // Null gives ""; otherwise each value's toString is joined with the separator placed
        // between values.
        return TextUtils.join(separator, values);
    }
    //endregion

    //region Text from the server
    public static String unescapeText(String value) {
        if (value == null) {
            return null;
        }
        // &amp; is replaced last so each entity is decoded once: "&amp;lt;" becomes "&lt;", not
        // "<". Entities other than these five are left as they are.
        return value.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    public static String decodeText(String value) {
        return unescapeText(value);
    }

    public static String cleanText(String value) {
        if (value == null) {
            return null;
        }
        // "\r\n" is replaced before lone "\r", so a Windows line break becomes one newline instead
        // of two.
        return unescapeText(value).replace("\r\n", "\n").replace('\r', '\n');
    }

    public static String formatText(String value) {
        if (value == null) {
            return null;
        }
        // Does the same newline work as cleanText but does not unescape, and trims the ends.
        return value.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    public static String sanitizeText(String value) {
        return value == null ? null : value.trim();
    }

    public static String sanitize(String value) {
        return sanitizeText(value);
    }

    public static String sanitizeHtml(String html) {
        return html == null ? null : SCRIPT_PATTERN.matcher(html).replaceAll("");
    }

    public static String formatForDisplay(String value) {
        // Trims, then collapses each inner whitespace run to one space: " a \n\t b " gives "a b".
        return value == null ? null : WHITESPACE_PATTERN.matcher(value.trim()).replaceAll(" ");
    }

    public static String formatAddress(String value) {
        return value == null ? "" : value.trim();
    }

    public static CharSequence toDisplayText(CharSequence value) {
        return value == null ? "" : value;
    }
    //endregion

    //region Resources
    public static String getFormattedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static String getQuantityFormattedString(Context context, int pluralsId, int quantity, Object... args) {
        return context.getResources().getQuantityString(pluralsId, quantity, args);
    }

    public static String wrapForRtl(Context context, String value) {
        if (value == null) {
            return null;
        }
        // Wraps the value in Unicode direction marks, judging its direction from the first strong
        // character and treating it as left-to-right when there is none, so the value keeps its
        // own order inside text of the other direction.
        return BidiFormatter.getInstance().unicodeWrap(value, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
    }

    /**
     * Joins the two texts with a space, each in its own text appearance.
     */
    public static CharSequence joinWithStyles(Context context, String first, int firstStyle, String second, int secondStyle) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendStyled(context, builder, first, firstStyle);
        // The space goes in only when both parts have text, so a null or empty first part leaves
        // just the styled second part.
        if (!isNullOrEmpty(first) && !isNullOrEmpty(second)) {
            builder.append(' ');
        }
        appendStyled(context, builder, second, secondStyle);
        return builder;
    }

    private static void appendStyled(Context context, SpannableStringBuilder builder, String text, int style) {
        if (isNullOrEmpty(text)) {
            return;
        }
        // The span covers only the text just appended; EXCLUSIVE_EXCLUSIVE keeps text appended
        // later from taking on this style.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new TextAppearanceSpan(context, style), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    //endregion
}
