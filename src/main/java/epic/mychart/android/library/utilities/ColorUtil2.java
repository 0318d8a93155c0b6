package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Random;

@SuppressWarnings({"TypeMayBeWeakened"})
public final class ColorUtil2 {
	@SuppressWarnings("CharacterSetInitialization")
	public static final Charset UTF_8 = StandardCharsets.UTF_8;
	@SuppressWarnings("UnusedDeclaration")
	public static final Charset UTF_16 = StandardCharsets.UTF_16;

	static {
		// The result is discarded. The lookup runs once at class initialization and throws there
		// if the charset is unsupported.
		Charset.forName("ISO-8859-15");
	}

	public static CharSequence formatPhoneNumber(Editable digits) {
		// normalizeNumber keeps only dialable characters, so "(608) 555-1234" becomes "6085551234"
		// before formatting. It is then formatted for the formatter locale's country code.
		// PhoneNumberUtils.formatNumber returns null when the number cannot be formatted.
		String normalized = PhoneNumberUtils.normalizeNumber(digits.toString());
		return PhoneNumberUtils.formatNumber(normalized, LocaleUtil.getFormatterLocale().getCountry());
	}

	/**
	 * Generates a unique id for use with views created programmatically. View.generateViewId() should be used instead.
	 *
	 * @deprecated use {@link View#generateViewId()} instead
	 */
	@Deprecated
	public static int generateViewId(Activity activity) {
		// The Random instance is created but never used.
		return generateViewIdWithRandom(activity, new Random());
	}

	/**
	 * Generates a unique id for use with views created programmatically. View.generateViewId() should be used instead.
	 *
	 * @deprecated use {@link View#generateViewId()} instead
	 */
	@Deprecated
	public static int generateViewIdWithRandom(Activity activity, @SuppressWarnings("UnusedParameters") Random sRandom) {
		// Both arguments are ignored. The id always comes from View.generateViewId.
		return View.generateViewId();
	}

	/**
	 * Returns the color associated with a particular resource ID
	 *
	 * @param context The context that we are working in
	 * @param colorRes The resource identifier of the color (eg. R.color.myblack)
	 * @return The color associated with the resource identifier
	 */
	@SuppressWarnings("deprecation")
	public static int getColorCompat(Context context, int colorRes) {
		if (context == null) {
			// If there's no context able to get the color resources, return light gray.
			return Color.LTGRAY;
		}

		// Context.getColor exists only from API 23 (M). Older releases go through Resources.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return context.getResources().getColor(colorRes);
		}
		else {
			return context.getColor(colorRes);
		}
	}

	/**
	 * Returns the color associated with a particular resource ID. This is a helper method which branches on android
	 * API level.
	 *
	 * @param resources The Resources instance of the caller.
	 * @param colorRes The resource identifier of the color (eg. R.color.myblack)
	 * @return The color associated with the resource identifier
	 */
	@SuppressWarnings("deprecation")
	public static int getColorFromResources(Resources resources, int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A null theme means theme attributes in the color resource are not resolved.
			return resources.getColor(colorRes, null);
		}

		return resources.getColor(colorRes);
	}

	/**
	 * Returns the drawable associated with a particular resource ID.
	 *
	 * @param context The context that we are working in
	 * @param drawableRes The resource identifier of the image to fetch
	 * @return The drawable associated with the resource identifier
	 */
	@SuppressWarnings("deprecation")
	@Deprecated
	public static Drawable getDrawableCompat(Context context, int drawableRes) {
		return context.getDrawable(drawableRes);
	}

	/**
	 * Returns the hour for the TimePicker.
	 */
	public static int getPickerHour(TimePicker timePicker) {
		// getHour and getMinute replace getCurrentHour and getCurrentMinute from API 23 (M). Both
		// return the 24-hour value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return timePicker.getHour();
		}
		else {
			return timePicker.getCurrentHour();
		}
	}

	/**
	 * Returns the minute for the TimePicker.
	 */
	public static int getPickerMinute(TimePicker timePicker) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return timePicker.getMinute();
		}
		else {
			return timePicker.getCurrentMinute();
		}
	}

	/**
	 * Set the style for the given text view.
	 *
	 * @param text The text for which we update the style.
	 * @param style The style from the resources to apply to the text.
	 */
	@SuppressWarnings("deprecation")
	public static void setTextAppearanceCompat(Context context, TextView text, int style) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			text.setTextAppearance(style);
		}
		else {
			text.setTextAppearance(context, style);
		}
	}

	/**
	 * Sets the time of the TimePicker ({@code picker}) to the given hour and minute.
	 */
	public static void setPickerTime(TimePicker picker, int hour, int minute) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The hour is set before the minute on both branches.
			picker.setHour(hour);
			picker.setMinute(minute);
		}
		else {
			picker.setCurrentHour(hour);
			picker.setCurrentMinute(minute);
		}
	}

	public static int getColor(Context context, int colorRes) {
		return getColorCompat(context, colorRes);
	}

	public static int getColor(Resources resources, int colorRes) {
		return getColorFromResources(resources, colorRes);
	}

	public static Drawable getDrawable(Context context, int drawableRes) {
		return getDrawableCompat(context, drawableRes);
	}

	public static int getHour(TimePicker timePicker) {
		return getPickerHour(timePicker);
	}

	public static int getMinute(TimePicker timePicker) {
		return getPickerMinute(timePicker);
	}

	public static void setTime(TimePicker picker, int hour, int minute) {
		setPickerTime(picker, hour, minute);
	}

	public static void applyTextStyle(Context context, TextView text, int style) {
		setTextAppearanceCompat(context, text, style);
	}

	public static int generateId(Activity activity) {
		return generateViewId(activity);
	}

	public static String toPlainString(CharSequence text) {
		return text == null ? "" : text.toString();
	}
}
