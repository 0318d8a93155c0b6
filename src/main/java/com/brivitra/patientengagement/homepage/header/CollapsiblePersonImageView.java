package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;

/**
 * An extension of PersonImageView that adds resizeForCollapse and uses HomePageLayoutUtil for proper sizing
 */
public class CollapsiblePersonImageView extends PersonImageView{
    public CollapsiblePersonImageView(Context context) {
        super(context);
    }

    public CollapsiblePersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsiblePersonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    /**
     * t runs from 0 to 1. At 0 the view is full size and at 1 it is the small size; for example,
     * 80 and 40 with t=0.5 give 60.
     */
    public void resizeForCollapse(float t) {
        // Resize this view itself
        // Vary from patientImageSize to patientImageSmallSize

        int delta = HomePageLayoutUtil.getPatientImageWidth(getContext()) - HomePageLayoutUtil.getPatientImageSmallSize(getContext());

        int newSize = HomePageLayoutUtil.getPatientImageWidth(getContext()) - (int)((float)delta * t);
        // Needs existing layout params, which means the view must already be attached to a parent.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = newSize;
        params.height = newSize;

        setLayoutParams(params);
    }

    /**
     * Sets the person using the size from HomePageLayoutUtil
     * @param person An IPEPerson illustrated by this view
     */
    public void setPerson(IPEPerson person) {
        // The full image width is always used, regardless of the current collapsed size.
        super.setPerson(person, HomePageLayoutUtil.getPatientImageWidth(getContext()));
    }
}
