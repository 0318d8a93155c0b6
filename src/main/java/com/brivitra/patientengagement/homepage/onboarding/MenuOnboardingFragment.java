/*
 * Builds the menu onboarding page from a main circle image with three overlay images stacked on
 * it. onInflateContent creates three ImageViews and adds them to upperView in order. applyImage
 * later calls the base implementation and then fills the views with the menu-bar, circle and icon
 * drawables. Title and description are fixed strings, and newInstance packs the user context and
 * the back and skip flags into the arguments.
 */
package com.brivitra.patientengagement.homepage.onboarding;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.R;

public class MenuOnboardingFragment extends OnboardingPageFragment {
    private ImageView menuBarsImage;
    private ImageView circlesImage;
    private ImageView iconsImage;

    public static MenuOnboardingFragment newInstance(UserContext userContext, boolean shouldShowBack, boolean shouldShowSkip){
        MenuOnboardingFragment fragment = new MenuOnboardingFragment();
        fragment.setArguments(OnboardingPageFragment.createArgs(userContext, shouldShowBack, shouldShowSkip));
        return fragment;
    }


    @Override
    protected String getDescription() {
        return getResources().getString(R.string.wp_home_onboarding_menu_description);
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.onboarding_ms_main_circle);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_home_onboarding_menu_title);
    }

    @Override
    protected void onInflateContent(LayoutInflater inflater){
        menuBarsImage = new ImageView(getContext());
        circlesImage = new ImageView(getContext());
        iconsImage = new ImageView(getContext());
        // One shared params object makes each layer fill the parent and sit centered. With
        // FIT_CENTER and adjusted bounds, every layer scales the same way, so the overlays stay
        // aligned with each other and with the main image area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        menuBarsImage.setAdjustViewBounds(true);
        menuBarsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        circlesImage.setAdjustViewBounds(true);
        circlesImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconsImage.setAdjustViewBounds(true);
        iconsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Layers are added in a fixed order: bars first, then circles, then icons.
        upperView.addView(menuBarsImage, params);
        upperView.addView(circlesImage, params);
        upperView.addView(iconsImage, params);
    }

    @Override
    protected void applyImage(){
        // The three image fields are assigned only in onInflateContent, so this relies on that
        // method having run first; otherwise the setImageDrawable calls below would hit null
        // fields.
        super.applyImage();
        menuBarsImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_menu_bars));
        circlesImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_circles));
        iconsImage.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_ms_icons));
    }
}
