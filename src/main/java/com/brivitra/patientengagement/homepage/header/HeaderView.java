/*
 * Custom view for the home page header. It inflates its layout once in every constructor and shows
 * one person's picture and nickname, colored by the person's text color. Package-level static
 * helpers expose the content layout and add a hidden second picture over the current one, letting
 * other code in the package run transitions between people.
 */
package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.HomePagePersonHelper;
import com.brivitra.patientengagement.homepage.R;

/**
 * Home page header: the organisation's background with the current person's picture and name.
 */
public class HeaderView extends FrameLayout {

    /**
     * Parent of the picture and name. Hidden and shown as a whole by setContentHidden.
     */
    private ViewGroup contentLayout;
    private CollapsiblePersonImageView patientImage;
    private TextView personNameText;
    private IPEPerson person;

    public HeaderView(Context context) {
        super(context);
        initViews();
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_header, this, true);
        contentLayout = findViewById(R.id.wp_header_content);
        patientImage = findViewById(R.id.wp_header_patient_image);
        personNameText = findViewById(R.id.wp_header_person_name);
    }

    /**
     * Adds a second picture of the person over the current one, for fading between people.
     */
    static CollapsiblePersonImageView addPersonImageOf(HeaderView headerView, IPEPerson person) {
        // The new view is added with a copy of the current picture's layout params, then resized
        // to the square patient-image width while keeping the same gravity, so it sits exactly
        // over the original.
        CollapsiblePersonImageView view = new CollapsiblePersonImageView(headerView.getContext());
        int size = HomePageLayoutUtil.getPatientImageWidth(headerView.getContext());
        headerView.contentLayout.addView(view, new FrameLayout.LayoutParams(headerView.patientImage.getLayoutParams()));
        view.setLayoutParams(new FrameLayout.LayoutParams(size, size, ((FrameLayout.LayoutParams) headerView.patientImage.getLayoutParams()).gravity));
        view.setPerson(person);
        // Starts fully transparent. The caller must raise the alpha to reveal it.
        view.setAlpha(0f);
        return view;
    }

    static ViewGroup getContentLayout(HeaderView headerView) {
        return headerView.contentLayout;
    }

    public void bind(UserContext userContext, @Nullable IPEPerson person) {
        // An explicit person wins. Otherwise the helper's stored current person is used, and if
        // neither exists the header is left as it was.
        if (person == null && userContext != null) {
            person = HomePagePersonHelper.getCurrentPerson(userContext);
        }
        if (person != null) {
            setPerson(person);
        }
    }

    /**
     * The person must be non-null, because its nickname and text color are read straight away.
     */
    public void setPerson(IPEPerson person) {
        this.person = person;
        patientImage.setPerson(person);
        personNameText.setText(person.getNickname(getContext(), true));
        personNameText.setTextColor(person.getTextColor(getContext()));
    }

    public IPEPerson getPerson() {
        return person;
    }

    public View getPatientImage() {
        return patientImage;
    }

    public void setContentHidden(boolean hidden) {
        // INVISIBLE rather than GONE keeps the header's size, so surrounding layout doesn't shift
        // while the content is hidden.
        contentLayout.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}
