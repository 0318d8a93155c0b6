/*
 * Wraps Android's length filter so that whenever an edit is cut or rejected for going over the
 * limit, a short toast with the caller's message appears, while edits that fit pass through
 * silently.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

/**
 * Keeps typed text within a maximum length, telling the user with a message when input is cut.
 */
public class LengthLimitInputFilter extends InputFilter.LengthFilter {

    private final Context context;
    private final String errorMessage;

    public LengthLimitInputFilter(Context context, int maxLength, String errorMessage) {
        super(maxLength);
        this.context = context;
        this.errorMessage = errorMessage;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        // The parent returns null when the whole edit fits, and an empty or shortened replacement
        // otherwise, so a non-null result means input was cut.
        if (result != null && context != null) {
            ToastUtil.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
