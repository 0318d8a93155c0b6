package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps out of a text field the characters the server cannot store: emoji and other characters outside
 * the basic multilingual plane, and control characters.
 */
public class CharacterSetInputFilter implements InputFilter {

    public CharacterSetInputFilter(Context context) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filtered = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isAllowed(c)) {
                if (filtered != null) {
                    filtered.append(c);
                }
            } else if (filtered == null) {
                filtered = new StringBuilder(source.subSequence(start, i));
            }
        }
        return filtered == null ? null : filtered.toString();
    }

    private static boolean isAllowed(char c) {
        if (Character.isSurrogate(c)) {
            return false;
        }
        int type = Character.getType(c);
        if (type == Character.OTHER_SYMBOL) {
            return false;
        }
        return type != Character.CONTROL || c == '\n' || c == '\t';
    }
}
