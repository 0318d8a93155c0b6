/*
 * Builds a row of tabs, one inflated item view per NavigationItem, each driven by a
 * NavigationItemViewHolder that shows the icon, label and badge and animates the label size and
 * icon top margin when selection changes. populateItems creates the holders and gives each one
 * this view as its click listener. A tap on an unselected tab goes to onItemSelected, which first
 * notifies the external listener and then changes each holder's selection. viewHolders is created
 * only by populateItems (or setItems), so onItemSelected relies on one of them having run;
 * setItemBadgeCount checks for null instead.
 */
package com.brivitra.patientengagement.core.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements INavigationItemClickListener {
    /**
     * Each constructor sets exactly one image source: a ready Drawable or an IImageDataSource to
     * load. applyIconTint prefers icon when it is non-null. Only badgeCount changes after
     * construction, through setBadgeCount.
     */
    public static class NavigationItem {
        private int navigationId;

        private Drawable icon;
        private IImageDataSource imageSource;

        private String label;
        private int badgeCount;

        public NavigationItem(int navigationId, Drawable icon, String label, int badgeCount) {
            this.navigationId = navigationId;
            this.icon = icon;

            this.label = label;
            this.badgeCount = badgeCount;
        }

        public NavigationItem(int navigationId, IImageDataSource imageSource, String label, int badgeCount) {
            this.navigationId = navigationId;

            this.imageSource = imageSource;

            this.label = label;
            this.badgeCount = badgeCount;
        }
    }

    /**
     * Owns one inflated item view. The selected field mirrors what is on screen and is compared
     * with each requested state to decide whether an animation should run.
     */
    protected class NavigationItemViewHolder implements View.OnClickListener {

        private ImageLoaderImageView iconView;
        private TextView labelView;
        private TextView countView;
        private INavigationItemClickListener listener;

        private NavigationItem item;
        private boolean selected;
        private int selectedColor;
        private int unselectedColor;
        private boolean useSecondaryTextColor;

        public NavigationItemViewHolder(NavigationItem item, View inflatedView, boolean selected, int selectedColor,
                                        int unselectedColor, boolean useRipple, boolean useSecondaryTextColor,
                                        int iconSize, INavigationItemClickListener listener) {

            this.item = item;
            this.selected = selected;
            this.listener = listener;
            this.selectedColor = selectedColor;
            this.unselectedColor = unselectedColor;
            this.useSecondaryTextColor = useSecondaryTextColor;

            // iconSize is in pixels and sets both width and height; setItems passes a
            // getDimensionPixelSize value.
            iconView = (ImageLoaderImageView) inflatedView.findViewById(R.id.wp_icon);
            ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
            iconLayoutParams.width = iconSize;
            iconLayoutParams.height = iconSize;
            iconView.setLayoutParams(iconLayoutParams);

            labelView = (TextView) inflatedView.findViewById(R.id.wp_label);

            countView = (TextView) inflatedView.findViewById(R.id.wp_count);

            // The ripple takes the selected color. When useRipple is false, the inflated layout
            // keeps its own background.
            if (useRipple) {
                ColorStateList colorStateList = ColorStateList.valueOf(this.selectedColor);
                RippleDrawable rippleDrawable = new RippleDrawable(colorStateList, null, null);
                inflatedView.setBackground(rippleDrawable);
            }

            inflatedView.setOnClickListener(this);

            // bindData always tints the icon with selectedColor, so updateSelection then applies
            // the color for the real state. Because selected already equals the argument, no
            // animation can start here.
            bindData();
            updateSelection(this.selected, false);
        }

        /**
         * Runs for 300 ms and sets the label size in pixels on each frame. getDimension returns
         * pixels, so the callers' start and end values match this unit.
         */
        private void animateTextSize(float startSize, float endSize) {
            ValueAnimator labelAnimator = ValueAnimator.ofFloat(startSize, endSize);
            labelAnimator.setDuration(300);

            labelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, animatedValue);
                }
            });
            labelAnimator.start();
        }

        /**
         * Despite the name, this animates the icon's top margin. It needs the icon's layout params
         * to be RelativeLayout.LayoutParams, or the cast fails on the first frame.
         */
        private void animateTopPadding(float startSize, float endSize) {
            ValueAnimator iconAnimator = ValueAnimator.ofFloat(startSize, endSize);
            iconAnimator.setDuration(300);

            iconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();

                    RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    iconLayoutParams.topMargin = (int)animatedValue;
                    iconView.setLayoutParams(iconLayoutParams);
                }
            });
            iconAnimator.start();
        }

        /**
         * For a Drawable icon the tint is applied right away. For an image source, the tint is
         * applied inside the processor passed to loadImage and runs on the loaded bitmap. With
         * neither set, the icon is cleared.
         */
        private void applyIconTint(final int tintColor) {
            if (item.icon != null) {
                Drawable iconDrawable = item.icon;
                UiUtil.applyTint(iconDrawable, tintColor);
                iconView.setImage(iconDrawable);
            } else if (item.imageSource != null) {
                iconView.loadImage(item.imageSource, null, null, null, new ImageLoaderImageView.IImageProcessor() {
                    @Override
                    public Drawable processImage(BitmapDrawable image) {
                        UiUtil.applyTint(image, tintColor);
                        return image;
                    }
                });
            } else {
                iconView.setImage(null);
            }
        }

        private void bindData() {
            applyIconTint(selectedColor);

            labelView.setText(item.label);
            // A zero or negative count hides the badge; for example 3 shows "3". INVISIBLE rather
            // than GONE keeps the badge's space in the layout.
            if (item.badgeCount > 0) {
                countView.setVisibility(VISIBLE);
                countView.setText("" + item.badgeCount);
            } else {
                countView.setVisibility(INVISIBLE);
            }
        }

        public NavigationItem getItem() {
            return item;
        }

        public void setSelected(boolean selected) {
            updateSelection(selected, true);
        }

        /**
         * Animations run only when animate is true and the state actually flips. For example, a
         * selected tab given false shrinks its label from the active to the inactive size and
         * moves the icon margin from the active to the inactive value. The label uses the theme's
         * secondary text color when useSecondaryTextColor is set. The icon tint always follows
         * selectedColor or unselectedColor.
         */
        public void updateSelection(boolean selected, boolean animate) {
            int textColorSecondary = UiUtil.resolveColor(labelView.getContext(), android.R.attr.textColorSecondary);
            if (selected) {
                if (animate && !this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));

                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                }
                labelView.setTextColor(useSecondaryTextColor ? textColorSecondary : selectedColor);

                applyIconTint(selectedColor);
            } else {
                if (animate && this.selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));

                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }
                labelView.setTextColor(useSecondaryTextColor ? textColorSecondary : unselectedColor);

                applyIconTint(unselectedColor);
            }
            // Stored only after the branches above, because they compare against the previous
            // state.
            this.selected = selected;
        }

        /**
         * Rebinding resets the icon tint to the selected color, so the tint and text color are
         * then reapplied for the current selection state without animating.
         */
        public void setBadgeCount(int badgeCount) {
            item.badgeCount = badgeCount;
            bindData();
            updateSelection(selected, false);
        }

        @Override
        public void onClick(View v) {
            // Taps on the tab that is already selected are ignored, so the listener hears only
            // real changes.
            if (!selected) {
                listener.onItemSelected(item.navigationId);
            }
        }
    }

    /**
     * Null until populateItems runs; holders keep the order of the items list.
     */
    List<NavigationItemViewHolder> viewHolders;
    /**
     * Optional outside receiver of selections, set through setListener; it may stay null.
     */
    INavigationItemClickListener listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the default unselected color resource, ripple on, the selection colors for the label,
     * and the default icon dimension.
     */
    public void setItems(List<NavigationItem> items, int selectedNavigationId, int selectedColor) {
        populateItems(items, selectedNavigationId, selectedColor, getContext().getResources().getColor(R.color.wp_TabBarItemColor),
                true, false,
                getContext().getResources().getDimensionPixelSize(R.dimen.wp_bottom_navigation_icon_size));
    }

    public void populateItems(List<NavigationItem> items, int selectedNavigationId, int selectedColor,
                              int unselectedColor, boolean useRipple, boolean useSecondaryTextColor, int iconSize) {

        viewHolders = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A single params object is shared by every child. With weight 1 on each, the items split
        // the row equally.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;

        for (int i = 0; i < items.size(); i++) {

            // Inflating against this view resolves the root's layout attributes, and attachToRoot
            // is false because addView attaches it with the weighted params.
            View inflatedView = inflater.inflate(R.layout.wp_gen_bottom_navigation_item, this, false);
            addView(inflatedView, layoutParams);
            // An item starts selected when its id equals selectedNavigationId. If no id matches,
            // no tab starts selected.
            viewHolders.add(new NavigationItemViewHolder(items.get(i), inflatedView,
                    items.get(i).navigationId == selectedNavigationId,
                    selectedColor, unselectedColor, useRipple, useSecondaryTextColor, iconSize, this));
        }
    }

    /**
     * Updates every holder whose id matches. It does nothing before population or when no id
     * matches.
     */
    public void setItemBadgeCount(int navigationId, int count) {
        if (viewHolders != null) {
            for (int i = 0; i < viewHolders.size(); i++) {
                if (viewHolders.get(i).getItem().navigationId == navigationId) {
                    viewHolders.get(i).setBadgeCount(count);
                }
            }
        }
    }

    @Override
    public void onItemSelected(int navigationId) {
        // The outside listener is told before the tabs change on screen.
        if (listener != null) {
            listener.onItemSelected(navigationId);
        }

        // deselect the previously selected item and select the tapped one
        for (int i = 0; i < viewHolders.size(); i++) {
            // For example, with tabs 1, 2 and 3 and tab 1 selected, tapping 3 animates 1 down and
            // 3 up while 2 is skipped. The paired checks mean no holder is set to the state it
            // already has.
            if (viewHolders.get(i).selected && viewHolders.get(i).item.navigationId != navigationId) {
                viewHolders.get(i).setSelected(false);
            } else if (!viewHolders.get(i).selected && viewHolders.get(i).item.navigationId == navigationId) {
                viewHolders.get(i).setSelected(true);
            }
        }
    }

    public void setListener(INavigationItemClickListener listener) {
        this.listener = listener;
    }
}
