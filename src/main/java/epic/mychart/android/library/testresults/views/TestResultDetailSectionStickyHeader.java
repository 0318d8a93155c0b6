package epic.mychart.android.library.testresults.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.TestResultDetailActionListener;

import java.lang.ref.WeakReference;

/**
 * Sticky version of the section header that also shows units. Unlike
 * TestResultDetailSectionHeader, the abnormal icon can be shown again here, so an instance can be
 * reused across sections.
 */
public class TestResultDetailSectionStickyHeader extends LinearLayout {
    private ImageView abnormalIcon;
    private TextView sectionName;
    private TextView sectionUnits;

    /**
     * Null until setListener is called; taps are ignored until then.
     */
    private WeakReference<TestResultDetailActionListener> listener;

    public TestResultDetailSectionStickyHeader(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    private void initView() {
        View view = LinearLayout.inflate(getContext(), getLayoutId(), this);

        abnormalIcon = (ImageView) view.findViewById(R.id.wp_testdetail_abnormal_icon);
        sectionName = (TextView) view.findViewById(R.id.wp_testdetail_section_name);
        sectionUnits = (TextView) view.findViewById(R.id.wp_testdetail_section_units);

        IPETheme brandTheme = ContextProvider.getCurrentTheme();
        if (brandTheme != null) {
            this.sectionName.setTextColor(brandTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener();
            }
        });
    }

    private void notifyListener() {
        // A set but collected listener makes get() return null, and the tap is then ignored.
        TestResultDetailActionListener actionListener = listener != null ? listener.get() : null;
        if (actionListener != null) {
            actionListener.onSectionHeaderTapped(TestResultDetailSectionStickyHeader.this);
        }
    }

    private int getLayoutId() {
        return R.layout.wp_tes_test_detail_section_sticky_header;
    }

    /**
     * Set the name and units for the section
     * @param sectionName The section name
     * @param units The units for the section name
     * @param isAbnormal Whether to show the abnormal icon
     */
    public void setSectionNameAndUnits(String sectionName, String units, boolean isAbnormal) {
        if (!isAbnormal) {
            abnormalIcon.setVisibility(GONE);
        } else {
            abnormalIcon.setVisibility(VISIBLE);
        }
        this.sectionName.setText(sectionName);

        // Blank or null units hide the units view, so an earlier value is not left on screen.
        if (!StringUtils.isBlank(units)) {
            this.sectionUnits.setText(units);
            this.sectionUnits.setVisibility(VISIBLE);
        } else {
            this.sectionUnits.setVisibility(GONE);
        }
    }

    /**
     * Set the section name for this header
     * @param sectionName The section name
     * @param isAbnormal A boolean for whether the section has abnormal component results
     */
    public void setSectionName(String sectionName, boolean isAbnormal) {
        // Passing null units hides the units view.
        setSectionNameAndUnits(sectionName, null, isAbnormal);
    }

    /**
     * Replaces any earlier listener. A null argument makes later taps do nothing.
     */
    public void setListener(TestResultDetailActionListener listener) {
        this.listener = new WeakReference<>(listener);
    }
}
