package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;

import java.lang.ref.WeakReference;

/**
 * Tappable section header showing a name and an abnormal icon; taps are reported to the listener.
 */
public class TestResultDetailSectionHeader extends LinearLayout {
    private ImageView abnormalIcon;
    private TextView sectionName;

    /**
     * Weak reference, null until a listener is given. Taps are ignored while it is null.
     */
    private WeakReference<TestResultDetailActionListener> listener;

    public TestResultDetailSectionHeader(Context context, TestResultDetailActionListener listener) {
        super(context);
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
        initView();
    }

    public TestResultDetailSectionHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        View view = LinearLayout.inflate(getContext(), getLayoutId(), this);

        abnormalIcon = (ImageView) view.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionName = (TextView) view.findViewById(R.id.wp_testdetail_section_name);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no reference was set or the listener has been collected.
                TestResultDetailActionListener actionListener = listener != null ? listener.get() : null;
                if (actionListener != null) {
                    actionListener.onSectionHeaderTapped(TestResultDetailSectionHeader.this);
                }
            }
        });
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_header;
    }

    /**
     * Set the section name for this header with a spannable
     * @param sectionName The spannable text
     */
    public void setSectionNameSpannable(SpannableStringBuilder sectionName, boolean isAbnormal) {
        // This only hides the icon; it never shows it again, so reusing a header for an abnormal
        // section after a normal one leaves the icon hidden.
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        }
        this.sectionName.setText(sectionName, TextView.BufferType.SPANNABLE);
    }

    /**
     * Set the section name for this header with styled text
     * @param sectionName The styled text
     */
    public void setSectionNameStyled(CharSequence sectionName, boolean isAbnormal) {
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        }
        // The text appearance is applied before the branded color, otherwise the style would
        // overwrite the color.
        this.sectionName.setTextAppearance(getContext(), R.style.WP_Text_Callout_Header);
        IPETheme brandTheme = ContextProvider.getCurrentTheme();
        if (brandTheme != null) {
            this.sectionName.setTextColor(brandTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        this.sectionName.setText(sectionName);
    }

    /**
     * Get the visibility of the abnormal icon
     * @return An integer dictating the visibility (same output that's given from View#getVisibility)
     */
    public int getAbnormalVisibility() {
        return abnormalIcon.getVisibility();
    }

    /**
     * Get the section name displayed in this view
     * @return The section name
     */
    public CharSequence getSectionName() {
        return sectionName.getText();
    }

    /**
     * Replaces any earlier listener. A null argument still sets a reference, and later taps are
     * then ignored.
     */
    public void setListener(TestResultDetailActionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setMaxLines(int numLines) {
        sectionName.setMaxLines(numLines);
    }
}
