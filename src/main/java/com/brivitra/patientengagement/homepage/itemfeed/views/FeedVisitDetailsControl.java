/*
 * Shows a visit's date stack, start time, provider, department and arrival location, hiding each
 * text row whose value is blank. bind looks up the views on first use and records the start time's
 * original text color. Each bind with details resets the time color to that original and colors
 * the date stack with the organization tint. Null details clear the date stack and hide every text
 * row. The public color setters override these colors when called after bind.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

public class FeedVisitDetailsControl extends LinearLayout{

    private TextView departmentNameView;
    private TextView departmentSubtextView;
    private TextView providerNameView;
    private TextView startsAtView;
    private StackedDateView dateStack;
    private LinearLayout providerContainer;
    private LinearLayout departmentContainer;
    private LinearLayout startsAtContainer;
    private int defaultTimeTextColor;


    public FeedVisitDetailsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedVisitDetailsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void findViews() {
        departmentNameView = (TextView) findViewById(R.id.wp_department_name);
        departmentSubtextView = (TextView) findViewById(R.id.wp_department_subtext);
        providerNameView = (TextView) findViewById(R.id.wp_provider_name);
        startsAtView = (TextView) findViewById(R.id.wp_starts_at);
        // The color is recorded before any override, so bind can restore it.
        defaultTimeTextColor = startsAtView.getCurrentTextColor();
        providerContainer = (LinearLayout) findViewById(R.id.wp_provider_container);
        departmentContainer = (LinearLayout) findViewById(R.id.wp_department_container);
        startsAtContainer = (LinearLayout) findViewById(R.id.wp_starts_at_container);
        dateStack = (StackedDateView) findViewById(R.id.wp_date_stack);
    }

    public void bind(@Nullable VisitDisplayDetails details){
        if (departmentNameView == null) {
            findViews();
        }
        if (details != null){
            dateStack.bind(details);
            // The tint and the time color are reset on every bind, so colors set for an earlier
            // visit do not carry over; a caller who wants other colors must set them after bind.
            dateStack.setTextColor(ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            setTimeTextColor(defaultTimeTextColor);
            if (StringUtils.isBlank(details.getTimeDisplayText())) {
                startsAtContainer.setVisibility(View.GONE);
            } else {
                startsAtContainer.setVisibility(View.VISIBLE);
                startsAtView.setText(details.getTimeDisplayText());
            }
            if (StringUtils.isBlank(details.getProviderDisplayText())){
                providerContainer.setVisibility(View.GONE);
            } else {
                providerContainer.setVisibility(View.VISIBLE);
                providerNameView.setText(details.getProviderDisplayText());
            }
            if (StringUtils.isBlank(details.getDepartmentDisplayText())) {
                departmentContainer.setVisibility(View.GONE);
            } else{
                departmentContainer.setVisibility(View.VISIBLE);
                departmentNameView.setText(details.getDepartmentDisplayText());
            }
            // The arrival location toggles its own view, whether or not the department text is
            // blank.
            if (StringUtils.isBlank(details.getArrivalLocationDisplayText())){
                departmentSubtextView.setVisibility(View.GONE);
            } else {
                departmentSubtextView.setVisibility(View.VISIBLE);
                departmentSubtextView.setText(details.getArrivalLocationDisplayText());
            }
        } else {
            dateStack.clear();
            startsAtContainer.setVisibility(View.GONE);
            providerContainer.setVisibility(View.GONE);
            departmentContainer.setVisibility(View.GONE);
            departmentSubtextView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates only the date stack. dateStack is null until the first bind has looked up the views,
     * so bind must run before this is called.
     */
    public void bindDateStack(@Nullable VisitDisplayDetails details){
        dateStack.bindDates(details, true);
    }

    public void setTimeTextColor(int colorInt) {
        startsAtView.setTextColor(colorInt);
    }

    public void setVerticalDateStackTextColor(int colorInt) {
        dateStack.setTextColor(colorInt);
    }
}
