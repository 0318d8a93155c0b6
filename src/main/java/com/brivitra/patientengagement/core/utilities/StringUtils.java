package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods for working with strings.
 */
public class StringUtils {

    /**
     * This formatter is created lazily and shared. Its lazy setup is not synchronized.
     */
    private static BidiFormatter bidiFormatter;

    /**
     * Joins two strings with a space between them; a null part counts as empty.
     */
    public static String joinSpaced(String first, String second) {
        return (first == null ? "" : first) + " " + (second == null ? "" : second);
    }

    /**
     * Capitalizes the first letter of the input String
     *
     * @param text  The String that needs the first letter capitalized
     * @return  The input text with the first letter capitalized
     */
    public static String capitalize(String text) {

        if(text == null){
            return "";
        }

        int stringLen = text.length();

        if (stringLen == 0) return "";
        if (stringLen == 1) return Character.toString(Character.toUpperCase(text.charAt(0)));
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Looks for the exact string target in the given string.
     * The given string is a customizable one delimited by a given delimiter.
     * @param source The given string that maybe contains the target as a delimited portion.
     * @param delimiter The delimiter that will split the source string.
     * @param target The given target string we are looking for.
     * @param matchCase Match will be case-insensitive if this is false.
     */
    public static boolean containsDelimited(String source, String delimiter,
        String target, boolean matchCase)
    {
        //First split the delimited string
        String [] strings = source.split(delimiter);

        //Look for the exact string in the array of the delimited strings
        for(String str : strings)
        {
            if(matchCase && str.equals(target))
            {
                return true;
            }
            else if(!matchCase && str.equalsIgnoreCase(target))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a string that is wrapped for RTL if context appears to be RTL by the wp_is_right_to_left variable
     * @param context The context object that is being worked with
     * @param source The source string that we might wrap if RTL is being used
     * @return The source string, wrapped in RTL markers if need
     */
    public static String wrapForRtl(Context context, String source)
    {
        // Unlike LocaleUtil.isRightToLeft, a null context throws here.
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            if (bidiFormatter == null)
            {
                bidiFormatter = BidiFormatter.getInstance();
            }
            return bidiFormatter.unicodeWrap(source, TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR, true);
        }
        return source;
    }

    /**
     * Gets the formatted string of a particular resource. If RTL is being used, will make sure all of
     * the arguments are embedded properly.
     * @param context The context object being used
     * @param resId The resource id of the String
     * @param formatArgs The format args being passed in to the String. Any of them that are Strings
     *                   will be wrapped accordingly for RTL.
     * @return The formatted string with all of the format args filled in, wrapped in RTL if needed.
     */
    public static String getFormattedString(Context context, int resId, Object... formatArgs)
    {
        if (context.getResources() != null && context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            if (formatArgs != null)
            {
                for (int i = 0; i < formatArgs.length; i++)
                {
                    if (formatArgs[i] instanceof String)
                    {
                        // This overwrites the caller's formatArgs array in place.
                        formatArgs[i] = StringUtils.wrapForRtl(context, formatArgs[i].toString());
                    }
                }
            }

            //Each string argument is wrapped individually; once formatted, the entire string is wrapped as well
            String unwrappedString = context.getString(resId, formatArgs);
            return StringUtils.wrapForRtl(context, unwrappedString);
        }
        else
        {
            return context.getString(resId, formatArgs);
        }
    }

    /**
     * Returns the ratio of the two inputs as a string e.g. "1/2", "10/20"
     *
     * @param num a value naturally expressed in the numerator position
     * @param denom a value naturally expressed in the denominator position
     *
     * @return  A String of the ratio.
     */
    public static <TNum, TDen> String formatRatio(TNum num, TDen denom)
    {
        // String concatenation turns null arguments into the text "null".
        return num + "/" + denom;
    }

    /**
     * Evaluates whether two strings are equal (with null safe handling)
     *
     * @param a one of the Strings being compared for equality
     * @param b one of the Strings being compared for equality
     *
     * @return true if the strings should be treated as being equal, false otherwise
     */
    public static boolean areEqual(String a, String b){
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Evaluates whether two strings are equal while ignoring case (with null safe handling)
     *
     * @param a one of the Strings being compared for equality
     * @param b one of the Strings being compared for equality
     *
     * @return true if the strings should be treated as being equal, false otherwise
     */
    public static boolean areEqualIgnoreCase(String a, String b){
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Evaluates if string is null or empty
     *
     * @param a The string being tested
     *
     * @return true if the string is null or empty, false otherwise
     */
    public static boolean isNullOrEmpty(String a)
    {
        return a == null || a.isEmpty();
    }

    /**
     * Evaluates if a character sequence is null, empty or only contains white spaces and line breaks.
     * @param a {@link  CharSequence} content representing a raw string. NB : this can represent an html string
     * @return {@code true} if a is null or its trimmed string is empty, {@code false} otherwise
     */
    public static boolean isBlank(CharSequence a)
    {
        if(a == null)
            return true;
        String rawString = a.toString();

        // trim only removes characters up to U+0020, so a non-breaking space counts as content.
        return rawString.trim().isEmpty();
    }

    /**
     * Splits a string on the given delimiter (without skipping subsequent delimiters to get an empty string)
     * @param rawString Raw string to split
     * @param delimiter The delimiter to split the string by
     * @return The list of substrings not including any that are empty or only contain whitespace
     */
    public static List<String> splitNonEmpty(String rawString, char delimiter) {
        List<String> substringList = new ArrayList<>();
        TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter(delimiter);
        stringSplitter.setString(rawString);

        // An empty rawString yields no pieces. Empty pieces between adjacent delimiters are
        // dropped by the blank check.
        for(String value : stringSplitter) {
            if(!StringUtils.isBlank(value)) {
                substringList.add(value);
            }
        }
        return substringList;
    }

    /**
     * Converts an html-rich text into plain text string based on OS's html processor features
     * @param htmlSource Raw Html string
     * @return simplified text just for understanding of a minimal display needs
     */
    public static String htmlToPlainText(String htmlSource) {
        String plaintext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The legacy mode matches what the pre-N overload does, so both branches give the same
            // output.
            plaintext = Html.fromHtml(htmlSource, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {

            plaintext = Html.fromHtml(htmlSource).toString();
        }

        return plaintext;
    }


    /**
     * Determines if two urls are equivalent.
     * Simplifies the url comparison by considering anything before :// to be optional.
     * @return A boxed boolean. True if the two urls are equal and False if they are not.
     */
    public static Boolean sameUrlIgnoringScheme(String url1, String url2){
        if(url1 == null && url2 == null){
            return true;
        }
        else if(url1 == null || url2 == null){
            return false;
        }

        String url1Lowercase = url1;
        if(url1.indexOf("://") != -1){
            // Only the first "://" is stripped, and the comparison ignores case across the whole
            // rest of the url, including the path.
            url1Lowercase = url1.substring(url1.indexOf("://") + 3);
        }

        String url2Lowercase = url2;
        if(url2.indexOf("://") != -1){
            url2Lowercase = url2.substring(url2.indexOf("://") + 3);
        }
        return url1Lowercase.equalsIgnoreCase(url2Lowercase);
    }

    /**
     * Returns an empty string instead of null. Values that aren't null are attempted to be changed to lower case strings.
     */
    public static String toLowerOrEmpty(String value) {
        // Locale.US keeps the lowercasing from depending on the device locale, for example the
        // Turkish dotless i.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Wraps HTML in style and structure tags for use in web views.
     * @param context A context in which to get locale information
     * @param bodyHtml HTML to go into the page
     * @return The full HTML to pass to a web view
     */
    public static String wrapHtmlWithStyle(Context context, String bodyHtml){
        String isRtlText = "";
        if(LocaleUtil.isRightToLeft(context)){
            isRtlText = "text-align: right;";
        }

        String fullHtml =
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title>" +
                "<style type=\"text/css\">" +
                String.format("body { %s }", isRtlText) +
                "</style>" +
                "</head><body>" + bodyHtml + "</body></html>";
        return fullHtml;
    }
}
