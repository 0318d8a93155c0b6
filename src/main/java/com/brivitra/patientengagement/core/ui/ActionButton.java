/*
 * Colours a button from the current theme's tint according to its style. PRIMARY fills with the
 * tint and uses white text, SECONDARY is white with tint text, and TERTIARY is transparent with
 * tint text.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * A button coloured from the organization's theme according to its style.
 */
public class ActionButton extends AppCompatButton {

    public enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        TERTIARY
    }

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Applied at construction, so a button starts as PRIMARY and replaces any background set
        // in XML. Call setStyle again to use another style or to pick up a theme change.
        setStyle(ButtonStyle.PRIMARY);
    }

    public void setStyle(ButtonStyle style) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a current theme the tint falls back to dark grey, so the button still has
        // visible colours.
        int tint = theme != null ? theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR) : Color.DKGRAY;
        switch (style) {
            case PRIMARY:
                setBackgroundColor(tint);
                setTextColor(Color.WHITE);
                break;
            case SECONDARY:
                setBackgroundColor(Color.WHITE);
                setTextColor(tint);
                break;
            case TERTIARY:
            default:
                setBackgroundColor(Color.TRANSPARENT);
                setTextColor(tint);
                break;
        }
    }
}
