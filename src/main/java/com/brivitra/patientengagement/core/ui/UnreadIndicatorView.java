/*
 * Draws a filled circle in the theme's unread colour while marked unread, and nothing otherwise.
 * The style only sets the spoken description, and the unread flag also decides whether
 * accessibility services see the view at all, so a read indicator is neither drawn nor announced.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * A dot that marks an item the user has not seen yet. The style names the kind of item for accessibility.
 */
public class UnreadIndicatorView extends View {

    /**
     * Each constant carries the string resource read aloud for the indicator.
     */
    public enum UnreadIndicatorStyle {
        LAB_RESULT(R.string.wp_unread_indicator_lab_result),
        IMAGING_RESULT(R.string.wp_unread_indicator_imaging_result),
        PROCEDURE_RESULT(R.string.wp_unread_indicator_procedure_result),
        OTHER_RESULT(R.string.wp_unread_indicator_other_result),
        VISIT_NOTE(R.string.wp_unread_indicator_visit_note),
        VISIT_AVS(R.string.wp_unread_indicator_visit_avs),
        BILLING_STATEMENT(R.string.wp_unread_indicator_billing_statement);

        @StringRes
        private final int contentDescription;

        UnreadIndicatorStyle(@StringRes int contentDescription) {
            this.contentDescription = contentDescription;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean unread;

    public UnreadIndicatorView(Context context) {
        this(context, null);
    }

    public UnreadIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnreadIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Falls back to a fixed colour when no theme is current; the colour is read once, so a
        // later theme change does not reach an existing view.
        paint.setColor(theme != null ? theme.getBrandedColor(context, IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR) : 0xFF1E88E5);
        // Starts with the generic description and hidden, so a fresh view stays silent and blank
        // until setUnread(true).
        setStyle(UnreadIndicatorStyle.OTHER_RESULT);
        setUnread(false);
    }

    public void setStyle(UnreadIndicatorStyle style) {
        setContentDescription(getContext().getString(style.contentDescription));
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        setImportantForAccessibility(unread ? IMPORTANT_FOR_ACCESSIBILITY_YES : IMPORTANT_FOR_ACCESSIBILITY_NO);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (unread) {
            // The largest circle that fits, centred: a 20 by 12 view gets a dot of radius 6.
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
