/*
 * A full-screen overlay that lets the user pick which person to act for, then animates a copy of
 * the picked entry into the header's patient image before telling its listener. bind stores the
 * user context and listener, then populates: views are found on the first populate, colors come
 * from the organization theme, and the selection view reports picks back through onPersonSelected.
 * That callback may save the person, adds a flying copy at the chosen item's position, runs the
 * move and fades out the remember row. The listener hears nothing until the move animation ends.
 */
package com.brivitra.patientengagement.homepage.splashscreen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.homepage.HomePageLayoutUtil;
import com.brivitra.patientengagement.homepage.HomePagePersonHelper;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.header.HeaderView;

/**
 * UI view for the homepage proxy splash screen.
 */

public class ProxySplashScreenView extends FrameLayout implements ProxySplashScreenSelectionView.SelectionListener {

    public interface Listener {

        /**
         * Called when the user selects a person to act as the proxy.
         */
        void onPersonChosen(@NonNull IPEPerson person);

        /**
         * Called when the person selection animation is complete.
         */
        void onSelectionComplete();
    }

    /**
     * Stays null until bind; populateView returns early while it is null, so nothing is bound or
     * styled before then.
     */
    @Nullable private UserContext userContext;
    @Nullable private Listener listener;

    // Binded views
    private HeaderView headerView;
    /**
     * These are set only by bindViews and stay null until the first populate with a non-null
     * context, so refreshSelectionLayout needs bind to have run first.
     */
    private ProxySplashScreenSelectionView selectionView;
    private View rememberContainer;
    private Switch rememberSwitch;
    private TextView rememberDescription;

    public ProxySplashScreenView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProxySplashScreenView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return the top margin for the splash view
     */
    private int getSplashMargin() {
        return HomePageLayoutUtil.getHeaderHeight(getContext());
    }

    /**
     * Returns the child's position inside the parent as {start offset, top offset}, matching the
     * marginStart/topMargin used to place the flying item. In right-to-left layouts the start
     * offset is measured from the parent's right edge. For example, with a parent 1000 wide and a
     * child 100 wide whose left edge is 700 in, the result is 1000 - (700 + 100) = 200. Both views
     * must already be laid out for the screen locations and widths to be meaningful.
     */
    private int[] computeRelativeOffset(View parent, View child) {
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);
        int[] childLocation = new int[2];
        child.getLocationOnScreen(childLocation);
        if (getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            int childWidth = child.getWidth();
            return new int[]{ parent.getWidth() - ((childLocation[0] - parentLocation[0]) + childWidth), childLocation[1] - parentLocation[1] };
        } else {
            return new int[]{ childLocation[0] - parentLocation[0], childLocation[1] - parentLocation[1] };
        }
    }

    /**
     * Linear interpolation, truncated toward zero by the int cast. For example, 0.5 between 100
     * and 40 gives 70, and 0.25 between 0 and 10 gives 2.5, which becomes 2.
     */
    protected static int interpolate(float interpolatedTime, int start, int end) {
        return (int) (start + (end - start) * interpolatedTime);
    }


    private void animateProxyIntoPlace(final @NonNull IPEPerson person, View chosenItem, final View flyingItem, final View flyingItemImage) {
        // Start, end and both widths are captured once, before the animation starts, so every
        // frame follows the same path even though the flying item's own layout changes.
        final int[] start = computeRelativeOffset(this, chosenItem);
        final int[] end = computeRelativeOffset(this, headerView.getPatientImage());
        final int chosenItemWidth = chosenItem.getWidth();
        // The target uses the measured width, while the start uses the chosen item's laid-out
        // width.
        final int targetWidth = headerView.getPatientImage().getMeasuredWidth();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float progress, Transformation t) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) flyingItem.getLayoutParams();
                // Progress runs from 0 to 1 after the accelerate interpolator and is split into
                // four phases. Each of the first three lasts 0.1 and is remapped to 0..1; each
                // covers a third of the horizontal move, and the last two cover 1/8 of the
                // vertical move each. For example, at raw 0.15 the local progress is 0.5, so start
                // uses 0.5/3 + 1/3 = 0.5 of the way and top uses 0.0625.
                if (progress < .1f) {
                    //Move the flying view a third of the way horizontally toward the header image
                    progress = ((progress) / .1f) * 1f;
                    params.setMarginStart(interpolate(progress / 3f, start[0], end[0]));
                    params.topMargin = start[1];
                } else if (progress < .2f) {
                    //Continue horizontally and start moving toward the header image vertically
                    progress = ((progress - .1f) / .1f) * 1f;
                    params.setMarginStart(interpolate(progress / 3f + .3333333333f, start[0], end[0]));
                    params.topMargin = interpolate(progress / 8f, start[1], end[1]);
                } else if (progress < .3f) {
                    //Finish the horizontal move toward the header image
                    progress = ((progress - .2f) / .1f) * 1f;
                    params.setMarginStart(interpolate(progress / 3f + .6666666666f, start[0], end[0]));
                    params.topMargin = interpolate((progress / 8f) + .125f, start[1], end[1]);
                } else {
                    //Move the rest of the way vertically and shrink to the size of the header image
                    progress = ((progress - .3f) / .7f);
                    params.setMarginStart(end[0]);
                    params.topMargin = interpolate(6f * progress / 8f + 0.25f, start[1], end[1]);
                    params.width = interpolate(progress, chosenItemWidth, targetWidth);
                    RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) flyingItemImage.getLayoutParams();
                    imageLayoutParams.width = interpolate(progress, chosenItemWidth, targetWidth);
                    imageLayoutParams.height = interpolate(progress, chosenItemWidth, targetWidth);
                    flyingItemImage.setLayoutParams(imageLayoutParams);
                }
                // Assigning the params each frame triggers a new layout, so the margin and width
                // changes actually show.
                flyingItem.setLayoutParams(params);
            }
        };
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both callbacks fire in this order, and only after the move ends; with no
                // listener the selection is not reported.
                if (listener != null) {
                    listener.onPersonChosen(person);
                    listener.onSelectionComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        // The 250 ms start offset holds the move until the 250 ms fade of the remember row has
        // finished. The 300 ms move then ends about 550 ms after the pick.
        anim.setStartOffset(250);
        flyingItem.startAnimation(anim);

    }

    private void bindViews() {
        headerView = findViewById(R.id.wp_plain_header);
        selectionView = findViewById(R.id.wp_splash_screen_selection);
        rememberContainer = findViewById(R.id.wp_remember_container);
        rememberSwitch = findViewById(R.id.wp_remember_switch);
        rememberDescription = findViewById(R.id.wp_remember_description);

        // Returning true consumes any touch that reaches this view, so taps that no child handles
        // do not pass to views behind the overlay.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void populateView() {
        if (userContext == null)
            return;

        // A null headerView marks that bindViews has not run yet; later binds reuse the views
        // already found.
        if (headerView == null) {
            bindViews();
        }

        IPETheme theme = userContext.getOrganization().getTheme();
        setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        // The header's content is hidden, leaving its patient image as the visual target for the
        // flying item.
        headerView.bind(userContext, null);
        headerView.setContentHidden(true);

        // Registers this view as the selection listener, so picks arrive at onPersonSelected.
        selectionView.setData(userContext, this);
        refreshSelectionLayout();

        final int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        // The tint at alpha 37 of 255, about 15 percent, serves as the row's background.
        rememberContainer.setBackgroundColor(Color.argb(37, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)));

        rememberContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rememberSwitch.setChecked(!rememberSwitch.isChecked());
            }
        });

        Drawable thumbDrawable = rememberSwitch.getThumbDrawable();
        // The first matching state set wins: checked gets the tint, and the empty set matches
        // every other state, which gets grey. The track below uses the tint at alpha 204, about 80
        // percent.
        DrawableCompat.setTintList(thumbDrawable, new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{tintColor, getContext().getResources().getColor(R.color.wp_Grey)}));
        Drawable trackDrawable = rememberSwitch.getTrackDrawable();
        DrawableCompat.setTintList(trackDrawable, new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}}, new int[]{Color.argb(204, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)), getContext().getResources().getColor(R.color.wp_Grey)}));


        if (AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            // Have accessibility traversal reach the switch after the last title label
            ViewCompat.setAccessibilityDelegate(rememberSwitch, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setTraversalAfter(selectionView.getLastTitleLabel());
                }
            });
            // Read through switch description when focused
            String switchAccessibilityDescription = rememberSwitch.getContentDescription().toString() + "," + rememberDescription.getText().toString();
            rememberSwitch.setContentDescription(switchAccessibilityDescription);
        }
    }

    @Override
    public void onPersonSelected(@NonNull IPEPerson person, @NonNull View chosen) {

        // The person is saved only when "remember" is on; the selection and its animation proceed
        // either way.
        if (rememberSwitch.isChecked()) {
            HomePagePersonHelper.setCurrentPerson(userContext, person);
        }

        // A copy of a selection item with its label hidden, added at the chosen item's offset, so
        // it starts exactly over the chosen entry.
        final View flyingItem = LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_proxy_splash_screen_selection_item_view, null, false);
        final ProxySplashScreenSelectionView.PersonViewHolder holder = new ProxySplashScreenSelectionView.PersonViewHolder(flyingItem);
        holder.setPerson(person);
        holder.hideLabel();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int[] location = computeRelativeOffset(this, chosen);
        params.setMarginStart(location[0]);
        params.topMargin = location[1];
        addView(flyingItem, params);
        animateProxyIntoPlace(person, chosen, flyingItem, holder.getPersonImage());

        AlphaAnimation rememberContainerAnim = new AlphaAnimation(1.0f, 0.0f);
        // Disabled at once, so the switch cannot be toggled while the row fades.
        rememberSwitch.setEnabled(false);
        rememberContainerAnim.setDuration(250);
        rememberContainerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // View animations do not keep their end state by default, so without this the row
                // would reappear at full opacity. INVISIBLE keeps its space, so the layout does
                // not shift.
                rememberContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rememberContainer.startAnimation(rememberContainerAnim);
    }

    /**
     * Bind the view with user context and listener
     */
    public void bind(@NonNull UserContext userContext, @Nullable Listener listener) {
        this.userContext = userContext;
        this.listener = listener;
        populateView();
    }

    /**
     * Update the selection view's label top margin from the header height
     */
    public void refreshSelectionLayout(){
        // The label's top margin equals the header height.
        selectionView.setLabelTopMargin(getSplashMargin());
    }

}
