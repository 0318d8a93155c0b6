package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static helpers for tinting, unit conversion, styled text and bitmap building. Many methods
 * return early on null input, but those that go straight into a Context, Drawable or Bitmap expect
 * it to be non-null.
 */
public class UiUtil {
    private UiUtil() {}

    /**
     * Sets the tint for the given CheckBox.
     * @param checkBox The CheckBox on which to set the tint
     * @param color The color that should be used to tint the checkBox
     */
    public static void tintCheckBox(CheckBox checkBox, int color) {
        if (checkBox == null) {
            return;
        }

        // ColorStateList picks the first state set that matches, so the disabled entry comes first
        // and a disabled box stays light gray even when checked. The empty set matches everything
        // else, which covers enabled and unchecked.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled},
                new int[] {android.R.attr.state_checked},
                new int[] {}
        };
        int[] colors = new int[] {
                Color.LTGRAY,
                color,
                Color.LTGRAY
        };
        checkBox.setButtonTintList(new ColorStateList(states, colors));
    }

    /**
     * Sets the tint for the given SwitchCompat.
     * @param switchCompat The SwitchCompat on which to set the tint
     * @param color The color that should be used to tint the switch
     */
    public static void tintSwitch(SwitchCompat switchCompat, int color) {
        if (switchCompat == null) {
            return;
        }

        // Same ordering as tintCheckBox: disabled wins over checked, and the empty set is the
        // catch-all.
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled},
                new int[] {android.R.attr.state_checked},
                new int[] {}
        };
        int[] colors = new int[] {
                Color.LTGRAY,
                color,
                Color.LTGRAY
        };
        // The track uses the thumb colors with reduced alpha.
        int[] trackColors = new int[] {
                ColorUtils.setAlphaComponent(Color.LTGRAY, 128),
                ColorUtils.setAlphaComponent(color, 64),
                ColorUtils.setAlphaComponent(Color.LTGRAY, 128)
        };

        // Thumb and track lists share one state array, so both color arrays must stay
        // index-aligned with it.
        ColorStateList thumbList = new ColorStateList(states, colors);
        Drawable thumbDrawable = switchCompat.getThumbDrawable();
        DrawableCompat.setTintList(thumbDrawable, thumbList);

        ColorStateList trackList = new ColorStateList(states, trackColors);
        Drawable trackDrawable = switchCompat.getTrackDrawable();
        DrawableCompat.setTintList(trackDrawable, trackList);
    }

    /**
     * Tints menu icons with the brand's bar button color.  Disabled icons will be drawn at one third opacity.
     * @param context The context of the activity creating this menu
     * @param menu The menu containing icons this method will attempt to tint
     * @param theme The theme object that provides the color information
     */
    public static void tintMenuIcons(Context context, Menu menu, IPETheme theme) {
        if (context == null || menu == null || theme == null) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            // The color is looked up again for every item. Items without an icon are skipped.
            int tintColor = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR);
            if (menuItem.getIcon() != null) {
                applyTint(menuItem.getIcon(), tintColor);
                if (!menuItem.isEnabled()) {
                    menuItem.getIcon().setAlpha(85); // one third of 255
                }
            }
        }
    }

    /**
     * Tints drawable with theme's tinting color
     * @param drawable The drawable to tint
     */
    public static void tintDrawableWithTheme(Context context, Drawable drawable) {
        // With no current theme the drawable is left untouched.
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            applyTint(drawable, (currentTheme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)));
        }
    }

    /**
     * Tints a drawable with the provided color
     * @param drawable The drawable to tint
     * @param color The color with which the drawable should be tinted
     */
    public static void applyTint(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }

        // SRC_ATOP paints the color only where the drawable already has pixels, so the icon's
        // shape and transparency are kept.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // Drawables loaded from the same resource share state. Mutating first keeps the filter on
        // this instance only.
        drawable.mutate();
        drawable.setColorFilter(filter);
    }

    /**
     * Converts dip (device-independent pixels) to pixels
     *
     * @param context The context to get the display characteristics from
     * @param dip     The dips to convert
     * @return The dips converted to pixels
     */
    public static float dipToPixels(Context context, float dip) {
        // With a context the real density is used, e.g. 10dip at density 3.0 gives 30px. Without
        // one a density of 2 is assumed, so 10dip becomes 20px.
        if (context != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
        } else {
            // Fallback in case of null context
            return dip * (2.0f);
        }
    }

    /**
     * Converts dip (device-independent pixels) to pixels.  Provides a 50% solution in case we cannot get a context.
     *
     * @param context The context to get the display characteristics from
     * @param dip     The dips to convert
     * @return The dips converted to pixels
     */
    public static float dipToPixelsFallbackHalf(Context context, float dip) {
        // Without a context the value is halved instead, so 10dip becomes 5px.
        if (context != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
        } else {
            // Fallback in case of null context
            return dip / (2.0f);
        }
    }

    /**
     * Loads a Bitmap Drawable from resources
     *
     * @param context     The context to use to get resources
     * @param drawableRes The ID of the Drawable to load
     * @return The BitmapDrawable
     */
    public static BitmapDrawable getBitmapDrawableFromResource(Context context, int drawableRes) {
        // The context must be non-null. The drawable is resolved through its resources and
        // rasterized if it is not already a bitmap.
        return UiUtil.toBitmapDrawable(context, context.getResources().getDrawable(drawableRes));
    }

    /**
     * Converts any Drawable to a BitmapDrawable by drawing it
     * to a Bitmap.
     *
     * @param context  The Context to use to get resources
     * @param drawable The Drawable to convert
     * @return The generated BitmapDrawable
     */
    public static BitmapDrawable toBitmapDrawable(Context context, Drawable drawable) {
        // An existing BitmapDrawable comes back as the same instance, so later changes to it also
        // affect the caller's drawable.
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }

        // The drawable needs a positive intrinsic width and height. Drawables that report -1, such
        // as plain color drawables, make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its earlier bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Builds a formatted CharSequence for the given format string and parts that is backed by CharacterStyles
     *
     * @param context  The context to use to resolve string resources
     * @param parts    The parts to substitute into the given format string
     * @param formatId The ID of a string resource that specifies how to format the substituted parts.  Do not add additional substitution markers to this format string.
     * @param styles   The styles to apply to each substituted part.  Use the index from parts to map styles to the correct element of parts.
     * @return CharSequence
     */
    public static CharSequence formatStyledString(Context context, String[] parts, int formatId, CharacterStyle[][] styles) {
        int numberOfParts = parts.length;
        String[] subParams = new String[numberOfParts];
        char[] spanMarkers = new char[numberOfParts];
        for (int i = 0; i < numberOfParts; i++) {
            // Blank parts keep a null substitution and a 0 marker, so they get no styling. The
            // format still receives the null argument.
            if (!StringUtils.isBlank(parts[i])) {
                //Markers are the 1-based part index used as a character value
                spanMarkers[i] = (char) (i + 1);

                // Part text must not contain any marker character, because applySpans takes the
                // first two occurrences of each marker as the range.
                subParams[i] = Character.toString(spanMarkers[i]) + parts[i] + Character.toString(spanMarkers[i]);
            }
        }

        return applySpans(spanMarkers, context.getString(formatId, (Object[]) subParams), styles);
    }

    /**
     * Applies spans for the given range markers and styles for a given String with markers.
     *
     * @param spanMarkers   Starting and ending characters in the description string that signify the start and end of text to have CharacterStyles applied to it.  Only 1 character per marker currently supported.
     * @param descriptionCS Content with the markers mentioned by spanMarkers.  It is assumed that each marker, when found in the string, is at the correct position for both the start and end of a given range.
     * @param styles        CharacterStyle to apply to a given range.  Apply styles at an index corresponding to the same index of the corresponding start/end marker.
     * @return A CharSequence with applied spans and all of the tags removed.
     */
    public static CharSequence applySpans(char[] spanMarkers, CharSequence descriptionCS, CharacterStyle[][] styles) {
        // Only the first two occurrences of each marker are used. A marker found fewer than twice
        // gets no span and stays in the text.
        final int markerCount = spanMarkers.length;
        SpannableStringBuilder htmlAsSpanned = new SpannableStringBuilder(descriptionCS);
        String descriptionString = descriptionCS.toString();
        ArrayList<Pair<Integer, Integer>> markerIndices = new ArrayList<>(markerCount);

        int foundStartMarker;
        int foundEndMarker;

        for (int i = 0; i < markerCount; i++) {
            foundStartMarker = descriptionString.indexOf(spanMarkers[i]);
            foundEndMarker = descriptionString.indexOf(spanMarkers[i], foundStartMarker + 1);

            if (foundStartMarker >= 0 && foundEndMarker >= 0) {
                markerIndices.add(new Pair<>(foundStartMarker, foundEndMarker));

                if (styles != null && i < styles.length && styles[i] != null) {

                    for (CharacterStyle span : styles[i]) {
                        htmlAsSpanned.setSpan(span, foundStartMarker, foundEndMarker, 0);
                    }
                }

            }
        }

        // Ranges are ordered by end position, last first. For ranges that do not nest or overlap,
        // deletions on the right then never move positions still waiting to be deleted on the
        // left.
        Collections.sort(markerIndices, new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs) {
                if (lhs.equals(rhs)) {
                    return 0;
                }
                return lhs.second > rhs.second ? -1 : 1;
            }
        });

        for (Pair<Integer, Integer> markers : markerIndices) {

            // The end marker goes first, because deleting the start first would shift the end
            // index by one.
            htmlAsSpanned.delete(markers.second, markers.second + 1);
            htmlAsSpanned.delete(markers.first, markers.first + 1);
        }
        return htmlAsSpanned;
    }

    /**
     * Resolves the requested style attribute
     * @param context The Context to look in
     * @param themeAtributeToResolve The ID for the theme attribute to resolve in the current context
     * @return The attribute as a TypedValue
     */
    public static TypedValue resolveThemeAttribute(Context context, int themeAtributeToResolve) {
        TypedValue attributeType = new TypedValue();
        // resolveRefs is true, so references are followed to the final value. An unknown attribute
        // leaves the TypedValue at its defaults.
        context.getTheme().resolveAttribute(themeAtributeToResolve, attributeType, true);
        return attributeType;
    }

    /**
     * Returns an explicit color for the attribute requested.  If the attribute resolves to a
     * ColorStateList, its default color is returned.
     * @param context The Context to look in
     * @param themeAtributeToResolve The ID for the theme attribute to resolve in the current context
     * @return The default color state in the ColorStateList, or the explicit color
     */
    public static int resolveColor(Context context, int themeAtributeToResolve) {
        UiUtil.ColorOrStateList colorOrStateList = new UiUtil.ColorOrStateList();
        resolveAttributeIntoList(context, themeAtributeToResolve, colorOrStateList);

        // A state list, when present, takes precedence over the plain color value.
        return colorOrStateList.getColorStateList() != null ? colorOrStateList.getColorStateList().getDefaultColor() : colorOrStateList.getColorValue();
    }

    /**
     * Resolves the specified attribute and adds it into the ColorOrStateList
     * @param context The Context to use to resolve the attribute
     * @param attributeToResolve The attribute to resolve
     * @param colorOrStateList The ColorOrStateList into which the value should be inserted
     */
    private static void resolveAttributeIntoList(Context context, int attributeToResolve, UiUtil.ColorOrStateList colorOrStateList) {
        if (colorOrStateList == null) {
            return;
        }

        TypedValue attributeType = UiUtil.resolveThemeAttribute(context, attributeToResolve);

        if (attributeType.type == TypedValue.TYPE_STRING) {
            // A string value refers to a color state list resource
            colorOrStateList.setColorStateList(UiUtil.getColorStateList(context, attributeType.resourceId));
        } else {
            // Any other type is taken as a packed color without checking it. A missing attribute
            // gives data 0.
            colorOrStateList.setColorValue(attributeType.data);
        }
    }

    /**
     * Retrieves a ColorStateList in a version-appropriate manner
     *
     * @param context The context to use
     * @param resId The resource ID of the ColorStateList to retrieve
     * @return The ColorStateList
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        // Context.getColorStateList exists from API 23 and resolves theme attributes inside the
        // list. Older versions go through Resources.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            return context.getResources().getColorStateList(resId);
        } else {
            //noinspection deprecation
            return context.getColorStateList(resId);
        }
    }

    /**
     * Attempts to load a drawable by name.
     *
     * @param context  The Context to use to get resources
     * @param drawable The name of the drawable to load
     * @return The BitmapDrawable, or null if it cannot be found
     */
    private static BitmapDrawable loadDrawableByName(Context context, String drawable) {
        if (!StringUtils.isBlank(drawable) && context != null) {
            int resId;
            Resources res = context.getResources();
            // getIdentifier returns 0 when no drawable of that name exists in the app package.
            resId = res.getIdentifier(drawable, "drawable", context.getPackageName());
            if (resId != 0) {
                return UiUtil.getBitmapDrawableFromResource(context, resId);
            }
        }
        return null;
    }

    /**
     * Creates an IImageDataSource from a key for either a local resource or remote image.
     *
     * @param context        The context to use to access resources
     * @param key            The key for the image
     * @param baseUrl        The base url for any relative-url images
     * @param fallbackKey    A fallback to be used if key cannot be loaded as a remote image or a resource.
     *                       if it cannot the IImageDataSource that is returned will be null.
     *                       See:  {@link IImageDataSource} and {@link LocalImageDataSource}.  Maybe null
     * @param tintColor      Color to tint the resulting drawable, or 0 for no tinting.
     * @return The IImageDataSource.
     */
    public static IImageDataSource createImageDataSource(Context context, final String key, final String baseUrl, String fallbackKey, int tintColor) {
        if (StringUtils.isBlank(key) || context == null) {
            return null;
        }

        if (key.length() > 4 && key.substring(0, 4).equalsIgnoreCase("http")) {
            // Remote url
            final String imageUrl = (!key.substring(key.length() - 4, key.length()).equalsIgnoreCase(".png")) ? key + ".png" : key;

            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return imageUrl;
                }
            };
        }
        else if (key.length() > 2 && key.substring(0, 2).equalsIgnoreCase("~/")) {
            // Relative url
            if (baseUrl == null) {
                return null;
            }

            final String imageUrl;
            String relativeUrl = key.substring(2);
            imageUrl = !key.substring(key.length()-4, key.length()).equalsIgnoreCase(".png") ? baseUrl + relativeUrl + ".png" : baseUrl + relativeUrl;

            return new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return imageUrl;
                }
            };
        }
        else {
            // Default to local resource name
            BitmapDrawable foundDrawable = UiUtil.loadDrawableByName(context, key);
            if (foundDrawable != null) {
                // tintColor is passed to Resources.getColor, so it is read as a color resource ID.
                // 0 means no tint.
                if (tintColor != Color.TRANSPARENT) {
                    foundDrawable.setTint(context.getResources().getColor(tintColor));
                }
                return new LocalImageDataSource(foundDrawable);
            } else if (fallbackKey != null) {
                // The fallback key is only tried for local resource names. Remote and relative
                // keys never fall back.
                foundDrawable = UiUtil.loadDrawableByName(context, fallbackKey);
                if (foundDrawable != null) {
                    if (tintColor != Color.TRANSPARENT) {
                        foundDrawable.setTint(context.getResources().getColor(tintColor));
                    }
                    return new LocalImageDataSource(foundDrawable);
                }
            }
        }
        return null;
    }

    /**
     * Creates a bitmap to be used as a placeholder if no image is supplied. The placeholder will
     * consist of either a bitmap or text. Regardless of incoming image dimensions, the drawing is
     * always made to a square to ensure no image warping.
     *
     * @param context        The context for resource lookup.
     * @param bitmap         The image to be used, if available
     * @param bgCirclePaint  The background color of the bitmap.
     * @param seed           The seed for the string to be used as a placeholder,
     *                       if no image is available.
     * @param bitmapSize     The dimension of the desired bitmap to be produced.
     * @return Bitmap        The created bitmap with either an image or a letter placeholder.
     */
    public static Bitmap createPlaceholderBitmap(Context context, Bitmap bitmap, int bgCirclePaint, CharSequence seed, int bitmapSize) {

        // The output is always square, bitmapSize on each side, and is filled with the background
        // color before anything else is drawn.
        Bitmap canvasYBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(canvasYBitmap);
        bitmapCanvas.drawColor(bgCirclePaint);
        if (bitmap != null) {

            RectF destinationRect = new RectF(0, 0, bitmapSize, bitmapSize);
            // The source is center-cropped to a square. A 300x200 source uses side 200 and
            // xPadding 50, so rect (50, 0, 250, 200) is stretched over the whole output.
            int srcRectSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int xPadding = (bitmap.getWidth() - srcRectSide) / 2;
            int yPadding = (bitmap.getHeight() - srcRectSide) / 2;
            Rect sourceRect = new Rect(xPadding, yPadding, bitmap.getWidth() - xPadding, bitmap.getHeight() - yPadding);
            bitmapCanvas.drawBitmap(bitmap, sourceRect, destinationRect, null);
        } else if (!StringUtils.isBlank(seed)) {
            Paint initialsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            initialsPaint.setTextAlign(Paint.Align.CENTER);
            initialsPaint.setColor(0xEEFFFFFF);
            // Only the first character is drawn, at half the bitmap height. Its baseline sits half
            // the glyph height below center so the glyph appears centered. With bitmapSize 100, x
            // is 50 and y is 50 plus half the measured glyph height.
            initialsPaint.setTextSize(canvasYBitmap.getHeight() / 2);
            Rect initialCharacterBounds = new Rect();
            initialsPaint.getTextBounds(seed.charAt(0) + "", 0, 1, initialCharacterBounds);
            int textHeight = initialCharacterBounds.height();
            bitmapCanvas.drawText(seed.charAt(0) + "", 0, 1, canvasYBitmap.getWidth() / 2, (canvasYBitmap.getHeight() / 2) + (textHeight / 2f), initialsPaint);
        }
        return canvasYBitmap;
    }

    /**
     * Creates a BitmapDrawable containing a bitmap which fits the device screen.  Intended to be used
     * for generating a full screen background image.
     * <p>
     * The image will fill the device screen as best as possible while maintaining its aspect ratio.
     * As such, the aspect ratio of the returned image may not match the aspect ratio of the device
     * screen.  Filling the device screen is not guaranteed since the image will be scaled to avoid
     * distorting its intrinsic aspect ratio.
     *
     * @param context The Context to use to get display characteristics and to obtain resources.
     *
     * @return A BitmapDrawable scaled to fill the screen.
     */
    public static Drawable createFullScreenBackground(Activity context, Bitmap imageResource, int backgroundColor) {
        if (context == null || imageResource == null) {
            return null;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Full display size in pixels.
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, imageResource.getConfig());

        Canvas canvasYBitmap = new Canvas(resizedBitmap);
        canvasYBitmap.drawColor(backgroundColor);

        double widthScale = width / (double) imageResource.getWidth();
        double heightScale = height / (double) imageResource.getHeight();
        // The larger scale makes the image cover both dimensions, so one side may overflow and be
        // cropped evenly. A 1080x1920 screen and a 1000x1000 image give scales 1.08 and 1.92. 1.92
        // wins, so the image becomes 1920x1920 and is offset -420 horizontally.
        double overallScale = Math.max(widthScale, heightScale);

        int newWidth = (int) Math.round(imageResource.getWidth() * overallScale);
        int newHeight = (int) Math.round(imageResource.getHeight() * overallScale);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(imageResource, newWidth, newHeight, false);

        // These are negative when the scaled image is larger than the screen, which centers the
        // overflow.
        int centeringXDisplacement = (width - newWidth) / 2;
        int centeringYDisplacement = (height - newHeight) / 2;
        canvasYBitmap.drawBitmap(imageResource, null, new Rect(centeringXDisplacement, centeringYDisplacement, centeringXDisplacement + newWidth,
                centeringYDisplacement + newHeight), null);

        return new BitmapDrawable(context.getResources(), resizedBitmap);
    }

    /**
     * Determines whether a TextView is ellipsized
     *
     * @param textView The TextView to analyze
     * @return {@code true} if the TextView is ellipsized; {@code false} otherwise or if the TextView has not been run through layout yet.
     */
    public static boolean isEllipsized(TextView textView) {
        // getLayout is null until the view has been laid out.
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }

        int lineCount = layout.getLineCount();
        if (lineCount == 0) {
            return false;
        }

        // Only the last line is checked. Truncation on earlier lines is not detected.
        return layout.getEllipsisCount(lineCount - 1) > 0;
    }

    /**
     * Converts a bitmap to grayscale tone
     * @param bmp The bitmap to be converted to grayscale
     * @return The grayscale image
     */
    public static Bitmap toGrayscale(Bitmap bmp)
    {
        int height = bmp.getHeight();
        // A new ARGB_8888 bitmap is drawn, and the source bitmap is not modified.
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmp.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance while keeping alpha.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmp, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Holds a complex color that is either an explicit color or a ColorStateList
     */
    public static class ColorOrStateList {
        /**
         * Both fields can be set independently. resolveColor prefers the state list whenever it is
         * non-null.
         */
        private int colorValue = 0;
        private ColorStateList colorStateList = null;

        /**
         * Gets the int color for this object
         * @return int color if the complex color contained an explicit value, 0 otherwise
         */
        public int getColorValue() {
            return colorValue;
        }

        /**
         * Gets the ColorStateList for this object
         * @return ColorStateList if the complex color contained a state list, null otherwise
         */
        public ColorStateList getColorStateList() {
            return colorStateList;
        }

        /**
         * Sets the int value for this object
         * @param colorValue The color as an int
         */
        public void setColorValue(int colorValue) {
            this.colorValue = colorValue;
        }

        /**
         * Sets the ColorStateList for this object
         * @param colorStateList The ColorStateList for this complex color
         */
        public void setColorStateList(ColorStateList colorStateList) {
            this.colorStateList = colorStateList;
        }
    }
}
