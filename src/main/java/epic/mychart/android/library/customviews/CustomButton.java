/*
 * A button tinted and text-colored from the branding theme according to one of three styles. Both
 * constructors read the style from the customButtonStyle XML attribute. applyStyle then looks up
 * the current theme, falling back to the default branding theme, and sets the background tint list
 * and text color for that style. It is public, so callers can restyle a button later.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.DefaultBrandingTheme;

public class CustomButton extends AppCompatButton {
    /**
     * Declaration order matters: the XML attribute value is used as an index into values(), so 0
     * is POSITIVE, 1 NEGATIVE and 2 NEUTRAL.
     */
    public enum ButtonStyle {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    public CustomButton(Context context, AttributeSet set) {
        super(context, set);
        applyStyleAttributes(context, set);
    }

    public CustomButton(Context context, AttributeSet set, int deStyle) {
        super(context, set, deStyle);
        applyStyleAttributes(context, set);
    }

    private void applyStyleAttributes(Context context, AttributeSet attributeSet) {
        ButtonStyle style = ButtonStyle.POSITIVE;  // Default
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.CustomButton);
            // An absent attribute reads as 0, which is POSITIVE. A value outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            style = ButtonStyle.values()[typedArray.getInt(R.styleable.CustomButton_customButtonStyle, 0)];
            typedArray.recycle();
        }
        applyStyle(context, style);
    }

    private void applyBackgroundTint(Context context, IPETheme theme, ButtonStyle style) {
        int baseColor;
        switch (style) {
            // default falls through to POSITIVE, so any unmatched style gets the positive colors.
            default:
            case POSITIVE:
                baseColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                break;
            case NEGATIVE:
                baseColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR);
                break;
            case NEUTRAL:
                baseColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
                break;
        }
        int disabledColor = context.getResources().getColor(R.color.wp_DisabledButtonColor);
        // ColorStateList picks the first entry whose states all match, so an enabled button,
        // pressed or not, gets baseColor and a disabled one gets the disabled color.
        int[][] states = new int[][] {new int[]{android.R.attr.state_enabled},  // enabled
                                      new int[]{-android.R.attr.state_enabled}, // disabled
                                      new int[]{android.R.attr.state_pressed}   // pressed
        };
        int[] colors = new int[]{ baseColor, disabledColor, baseColor};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        setBackgroundTintList(colorStateList);
    }

    private void applyTextColor(Context context, IPETheme theme, ButtonStyle style) {
        int color;
        switch (style) {
            default:
            case POSITIVE:
                color = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR);
                break;
            case NEGATIVE:
                color = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR);
                break;
            case NEUTRAL:
                color = theme.getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
                break;
        }
        setTextColor(color);
    }

    public void applyStyle(Context context, ButtonStyle style) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            theme = DefaultBrandingTheme.getInstance();
        }
        applyBackgroundTint(context, theme, style);
        applyTextColor(context, theme, style);
    }

    public void setPseudoEnabled(boolean pseudoEnabled) {
        // Only toggles the enabled state, so the disabled tint shows and the view stops delivering
        // clicks while it is false.
        setEnabled(pseudoEnabled);
    }
}
