/*
 * Defers text lookup until a Context is supplied. Each subclass holds what it needs to produce the
 * text, whether a literal, a resource id with optional format arguments, a custom string type or a
 * callback, and getString resolves it on demand. getCharSequence defaults to getString; only
 * CharSequenceText overrides it, returning the callback's result without converting it to a
 * String.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;

public abstract class LocalizedText {
    public abstract String getString(Context ctx);

    public CharSequence getCharSequence(Context ctx) {
        return getString(ctx);
    }

    public static class PlainText extends LocalizedText {
        private String text;
        public PlainText(String text) {this.text = text;}
        @Override
        public String getString(Context ctx) {return text;}
    }

    public static class FormattedResourceText extends LocalizedText {
        private int resId;
        private Object[] formatArgs;

        public FormattedResourceText(int resId) {
            this.resId = resId;
        }

        public FormattedResourceText(int resId, Object... formatArgs) {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }

        @Override
        public String getString(Context ctx) {
            // A zero resource id yields null instead of a resource lookup.
            if (resId == 0) return null;
            // A null or empty argument array uses the plain lookup, without formatting.
            return formatArgs == null || formatArgs.length == 0 ? ctx.getString(resId) : ctx.getString(resId, formatArgs);
        }
    }

    public static class CustomStringText extends LocalizedText {
        private CustomStrings.StringType stringType;

        public CustomStringText(CustomStrings.StringType stringType) {
            this.stringType = stringType;
        }

        @Override
        public String getString(Context ctx) {
            return CustomStrings.getString(ctx, stringType);
        }
    }

    public static class StringText extends LocalizedText {
        private StringSource source;

        public StringText(StringSource source) {
            this.source = source;
        }

        @Override
        public String getString(Context ctx) {
            // The callback runs on every call, so the text reflects state at resolution time, not
            // at construction.
            return source.resolve(ctx);
        }

        public interface StringSource {
            public String resolve(Context ctx);
        }
    }

    public static class CharSequenceText extends LocalizedText {
        private CharSequenceSource source;

        public CharSequenceText(CharSequenceSource source) {
            this.source = source;
        }

        @Override
        public CharSequence getCharSequence(Context ctx) {
            // Returned as is, so any non-String CharSequence content survives here but not through
            // getString.
            return source.resolve(ctx);
        }

        @Override
        public String getString(Context ctx) {
            CharSequence str = source.resolve(ctx);
            // A null result from the source stays null instead of being converted with toString.
            return str == null ? null : str.toString();
        }

        public interface CharSequenceSource {
            public CharSequence resolve(Context ctx);
        }
    }
}
