package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;

/**
 * Creates the toasts the app shows. The caller shows the returned toast.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeSuccessToast(Context context, @StringRes int resId, int duration) {
        return makeText(context, resId, duration);
    }

    public static Toast makeSuccessToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast makeErrorToast(Context context, @StringRes int resId, int duration) {
        return makeText(context, resId, duration);
    }

    /**
     * An error toast with the given message, or a generic error message when there is none.
     */
    public static Toast makeErrorToast(Context context, CharSequence text, int duration) {
        if (StringUtils.isBlank(text)) {
            return makeErrorToast(context, duration);
        }
        return makeText(context, text, duration);
    }

    public static Toast makeErrorToast(Context context, int duration) {
        return makeText(context, R.string.wp_toast_generic_error, duration);
    }
}
