/*
 * Static, stateless helpers for the screen. They convert dp and theme dimensions to pixels and
 * split a width among items or tabs. They choose colors from the branded theme or the patient
 * color array, and tint drawables. They also do small view jobs: hiding the keyboard, haptic taps
 * and error toasts. An account's color comes from a chain that hashes the account ID, reduces the
 * hash to an index into the color array and reads that entry, so one ID always gets the same
 * color.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.general.PatientAccess;

/**
 * Screen-size, color and small view helpers.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    //region Sizes
    public static float dpToPixels(Context context, float dp) {
        // Scales by the display density, e.g. 16 dp is 32 px at density 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(Context context, float dp) {
        return dpToPixels(context, dp);
    }

    public static float getThemeAttributeDimension(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; a theme without the attribute gives
        // 0.
        if (context.getTheme().resolveAttribute(attribute, value, true)) {
            return TypedValue.complexToDimension(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * @return the width of one item: the screen shared by the items of at least the target width that fit
     * across it, or by all the items when fewer; with partial true, a part of the next item counts, so
     * items beyond the screen keep the target width
     */
    public static float calculateItemWidth(int screenWidth, float targetWidth, int itemCount, boolean partial) {
        // Example: screen 1080, target 300, 5 items gives a fit of 3.6. With partial false it
        // floors to 3, so each item is 360 px; with partial true each is 1080 / 3.6 = 300. With
        // only 2 items the min gives 540. A non-positive target shares the screen among all items,
        // and zero items still divide by at least 1.
        float fit = targetWidth <= 0 ? itemCount : screenWidth / targetWidth;
        if (!partial) {
            fit = (float) Math.floor(fit);
        }
        return screenWidth / Math.max(1, Math.min(fit, itemCount));
    }

    /**
     * @return the width of one tab: the screen shared by the tabs when they fit, else the target width
     */
    public static float calculateTabWidth(int screenWidth, float targetWidth, int tabCount, boolean fillScreen) {
        // Keeps the division below from using zero; zero or negative counts return the target
        // width.
        if (tabCount <= 0) {
            return targetWidth;
        }
        // E.g. screen 1080, target 200: four tabs need 800 and get 270 each, while six tabs need
        // 1200 and keep 200, unless fillScreen gives them 180.
        if (fillScreen || tabCount * targetWidth <= screenWidth) {
            return (float) screenWidth / tabCount;
        }
        return targetWidth;
    }
    //endregion

    //region Colors
    public static TypedArray getColorArray(Context context) {
        // The caller owns the returned TypedArray and must recycle it, as the helpers below do in
        // finally.
        return context.getResources().obtainTypedArray(R.array.wp_patient_colors);
    }

    public static int getColorForIndex(Context context, int index) {
        TypedArray colors = getColorArray(context);
        try {
            int count = colors.length();
            // The double modulo keeps even a negative index in range, e.g. index -1 with 8 colors
            // gives ((-1 % 8) + 8) % 8 = 7; an entry that is not a color falls back to gray.
            return colors.getColor(((index % count) + count) % count, Color.GRAY);
        } finally {
            colors.recycle();
        }
    }

    public static int getAccountHash(Context context, String accountId) {
        // A null ID maps to hash 0 and so to the first color.
        return accountId == null ? 0 : Math.abs(accountId.hashCode());
    }

    public static int getColorIndexForHash(Context context, int hash) {
        TypedArray colors = getColorArray(context);
        try {
            return Math.abs(hash) % colors.length();
        } finally {
            colors.recycle();
        }
    }

    public static int getAccountColor(Context context, String accountId) {
        return getColorForIndex(context, getColorIndexForHash(context, getAccountHash(context, accountId)));
    }

    public static int getPatientColor(Context context, String accountId) {
        return getAccountColor(context, accountId);
    }

    /**
     * @return a short stand-in name made from the account ID
     */
    public static String hashAccountId(String accountId) {
        if (accountId == null) {
            return "";
        }
        // Keeps the low 16 bits of the string hash and prints them as upper-case hex without
        // leading zeros, giving one to four characters.
        return Integer.toHexString(accountId.hashCode() & 0xffff).toUpperCase(java.util.Locale.US);
    }

    /**
     * @return black or white, whichever reads better on the color
     */
    public static int getContrastingColor(int color) {
        // Weighted brightness from 0 to 1: pure yellow scores 0.299 + 0.587 = 0.886 and gets
        // black, pure blue scores 0.114 and gets white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int parseColor(String value) {
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        String text = value.trim();
        // A missing # is added, so ff0000 parses like #ff0000; blank or unparsable text returns 0,
        // a fully transparent color.
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    private static int getThemeColor(Context context, IPETheme.BrandedColor brandedColor, int fallbackColorRes) {
        // The current theme's branded color wins; the packaged color resource is used only when no
        // theme is set.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            return theme.getBrandedColor(context, brandedColor);
        }
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    public static Drawable getTabBackground(Context context) {
        return new ColorDrawable(getThemeColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor));
    }

    public static Drawable getTabBarBackground(Context context) {
        return getTabBackground(context);
    }

    public static Drawable getDensityMargin(Context context) {
        return new ColorDrawable(getThemeColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR, R.color.Branding_HeaderBackgroundColor));
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static Drawable getPatientAvatar(Context context, PatientAccess patient) {
        if (patient == null) {
            return null;
        }
        return createAvatarDrawable(context, patient.getPhoto(context), patient.getColor(context), patient.getNickname());
    }

    public static Drawable createAvatarDrawable(Context context, Bitmap photo, int color, String name) {
        AvatarDrawable drawable = AvatarDrawable.createFromString(context, photo, name);
        // The SRC_ATOP filter paints the color only where the drawable already has pixels, keeping
        // its transparent areas.
        drawable.setTintFilter(new android.graphics.PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }
    //endregion

    //region Views
    /**
     * Puts the drawable, sized and tinted, at the start of the text.
     */
    public static void setCompoundDrawable(Context context, TextView textView, int drawableRes, int sizePx, int tintColor) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return;
        }
        drawable = tintDrawable(drawable, tintColor);
        // Bounds must be set by hand because setCompoundDrawablesRelative draws the drawable at
        // its existing bounds.
        drawable.setBounds(0, 0, sizePx, sizePx);
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    public static void setIconTint(Context context, TextView textView, int drawableRes, int sizePx, int tintColor) {
        setCompoundDrawable(context, textView, drawableRes, sizePx, tintColor);
    }

    public static void styleHeaderText(TextView textView) {
        textView.setAllCaps(true);
    }

    public static void formatTitle(TextView textView) {
        textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);
    }

    public static void applyNumericInput(EditText editText) {
        // Allows digits and a decimal point; the signed flag is not set, so the input type gives
        // no minus sign.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // The keyboard is hidden through the focused view's window token; with nothing focused
        // nothing happens.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Gives the feedback of a tap on the view.
     */
    public static void markClicked(View view) {
        if (view != null) {
            // Null views are ignored.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public static void onViewPressed(View view) {
        markClicked(view);
    }

    public static void trackClick(View view) {
        markClicked(view);
    }

    public static void onLoadError(GrowableRecyclerView recyclerView) {
        if (recyclerView != null) {
            recyclerView.resetPaging();
        }
        if (recyclerView != null) {
            Toast.makeText(recyclerView.getContext(), R.string.wp_generic_alert_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showGenericError(View view) {
        if (view != null) {
            Toast.makeText(view.getContext(), R.string.wp_generic_alert_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLoadError(View view) {
        showGenericError(view);
    }

    public static void showActionInProgressToast(Context context) {
        // Like all toasts, this must be shown from a thread with a Looper, normally the main
        // thread.
        Toast.makeText(context, R.string.wp_density_action_in_progress, Toast.LENGTH_SHORT).show();
    }

    public static void showPushNotificationErrorToast(Context context) {
        Toast.makeText(context, R.string.wp_density_push_notification_error, Toast.LENGTH_SHORT).show();
    }
    //endregion
}
