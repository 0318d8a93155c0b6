/*
 * Builds a row of equal-width tabs, each inflated from an item layout and wrapped in a TabItemView
 * that binds an icon, label and optional count badge and keeps its own selected flag. A tap on a
 * tab goes from TabItemView.onClick to the enclosing view's onTabSelected, which first tells the
 * outer listener and then flips only the tabs whose state changes, so only those animate their
 * label size and icon top margin over 300 ms. setTintColor must run before setItems, because each
 * TabItemView reads the tint when it is built, and setItems must run before onTabSelected or
 * setSelectedItem.
 */
package com.brivitra.patientengagement.todo.shared;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomNavigationView extends LinearLayout implements TabSelectionListener {
    /**
     * Any int is an ARGB color, and -1 is opaque white (0xFFFFFFFF), so passing white to
     * setTintColor reads as no tint.
     */
    private int tintColor = -1; // -1 means no tint color has been set
    /**
     * One wrapper per tab, in the same order as the child views; null until setItems runs.
     */
    private List<TabItemView> items;
    private TabSelectionListener listener;

    /**
     * Inflates one item view per TabItem and marks as selected each tab whose id equals selected;
     * if no id matches, none starts selected. Views are appended to any already present while the
     * wrapper list is replaced, so a second call leaves the earlier views in place but no longer
     * tracked.
     */
    public void setItems(List<TabItem> items, int selected) {
        this.items = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT with weight 1 on every child gives each tab an equal share of the space,
        // e.g. four tabs split 1080 px into 270 px each.
        params.weight = 1;
        for (int i = 0; i < items.size(); ++i) {
            // attachToRoot is false, so inflate returns the item itself, which is then added with
            // the shared weighted params.
            View v = inflater.inflate(R.layout.wp_todo_bottom_navigation_item, this, false);
            LinearLayout.LayoutParams lp = params;
            this.addView(v, lp);
            this.items.add(
                    new TabItemView(items.get(i),
                            v,
                            TabItem.getItemId(items.get(i)) == selected,
                            this));
        }
    }

    /**
     * Stores the new count on every tab whose id equals tab and rebinds it, so a count of 0 or
     * less hides the badge; does nothing before setItems.
     */
    public void updateBadgeCount(int tab, int count) {
        if(items != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (TabItem.getItemId(items.get(i).getItem()) == tab) {
                    items.get(i).setCount(count);
                }
            }
        }
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onTabSelected(int selection) {
        if (listener != null) {
            listener.onTabSelected(selection);
        }
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).selected && TabItem.getItemId(items.get(i).getItem()) != selection) {
                items.get(i).setSelected(false);
            } else if (!items.get(i).selected && TabItem.getItemId(items.get(i).getItem()) == selection) {
                items.get(i).setSelected(true);
            }
        }
    }

    /**
     * Selects by id without notifying the listener. Every tab gets setSelected, but
     * updateSelection only animates a tab whose state actually flips; the others just have their
     * colors reapplied.
     */
    public void setSelectedItem(int selection) {
        for (int i = 0; i < items.size(); ++i) {
            items.get(i).setSelected(TabItem.getItemId(items.get(i).getItem()) == selection);
        }
    }

    public void setListener(TabSelectionListener l) {
        listener = l;
    }

    public void setTintColor(int color){
        this.tintColor = color;
    }

    /**
     * Wraps one inflated tab: holds its TabItem, its selected flag and the callback it reports
     * taps to, and drives the icon, label and badge views found by id in the item layout.
     */
    protected class TabItemView implements View.OnClickListener {
        private TabItem item;
        private boolean selected;
        private TabSelectionListener listener;
        private ImageView iconView;
        private TextView labelView;
        private TextView countView;

        TabItemView(TabItem item, View root, boolean selected, TabSelectionListener listener) {
            this.item = item;
            this.selected = selected;
            this.listener = listener;
            iconView = root.findViewById(R.id.wp_icon);
            labelView = root.findViewById(R.id.wp_label);
            countView = root.findViewById(R.id.wp_count);

            // Reads the outer tintColor at construction, so a tint set after setItems gives no
            // ripple. The RippleDrawable has no content and no mask layer, so only the ripple in
            // the tint color is drawn for the tab.
            if(tintColor != -1){
                ColorStateList csl = ColorStateList.valueOf(tintColor);
                Drawable drawable = new RippleDrawable(csl, null, null);
                root.setBackground(drawable);
            }
            root.setOnClickListener(this);
            bindItem();
            // Applies the starting state without animation, which sets the active size and margin
            // only for the selected tab.
            updateSelection(this.selected, false);
        }
        /**
         * Sizes are in pixels because getDimension returns px; the label size moves from start to
         * end over 300 ms, in step with animateTopPadding when both are started together.
         */
        private void animateTextSize(float start, float end) {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(300);
            animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                    }
                });
            animator.start();
        }

        private void animateTopPadding(float start, float end) {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(300);
            animator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            // The icon's parent must be a RelativeLayout for this cast; each frame
                            // writes the truncated value into its top margin and sets the params
                            // again so the layout is redone.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                            layoutParams.topMargin = (int) value;
                            iconView.setLayoutParams(layoutParams);
                        }
                    });
            animator.start();
        }
        /**
         * Rebinds icon, title and badge from the TabItem's current values.
         */
        private void bindItem() {
            iconView.setImageDrawable(TabItem.getIcon(item));
            labelView.setText(TabItem.getTitle(item));
            if (TabItem.getCount(item) > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)countView.getLayoutParams();
                // Pulls the badge past the view's end edge by three quarters of its measured
                // width, e.g. 40 px wide gives a -30 px end margin; before the first layout pass
                // the measured width is 0, so the margin is 0.
                params.setMarginEnd(-(countView.getMeasuredWidth()*3/4));
                countView.setLayoutParams(params);
                countView.setVisibility(View.VISIBLE);
                countView.setText(TabItem.getCount(item) + "");
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout.
                countView.setVisibility(View.INVISIBLE);
            }
        }

        TabItem getItem() {
            return item;
        }

        @Override
        public void onClick(View v) {
            // Reports only the id; the listener, the enclosing view, decides which tabs change.
            listener.onTabSelected(TabItem.getItemId(item));
        }

        void setCount(int count){
            TabItem.setCount(item, count);
            bindItem();
        }

        public void setSelected(boolean selected) {
            updateSelection(selected, true);
        }
        /**
         * The previous flag in selected decides whether to animate, which is why it is only
         * overwritten at the end. With shouldAnimate false the selected tab jumps to the active
         * size and margin while an unselected tab keeps whatever sizes it has; with shouldAnimate
         * true only a change of state animates.
         */
        void updateSelection(boolean isSelected, boolean shouldAnimate) {
            if(isSelected){
                if (shouldAnimate && !selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                } else if (!shouldAnimate) {
                    labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
                    layoutParams.topMargin = (int) labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active);
                    iconView.setLayoutParams(layoutParams);
                }
                // Without a tint the selected label and icon keep the colors they had before, so a
                // tab moving to selected keeps the unselected color.
                if(tintColor != -1) {
                    labelView.setTextColor(tintColor);
                    iconView.setImageDrawable(ToDoUtils.DrawableTint.tintDrawable(TabItem.getIcon(item), tintColor));
                }
            }else{
                if (shouldAnimate && selected) {
                    animateTextSize(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopPadding(labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active),
                            labelView.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }
                // Unselected tabs always use the fixed tab-bar color, whether or not a tint is
                // set.
                int color = ContextCompat.getColor(BottomNavigationView.this.getContext(), R.color.wp_TabBarItemColor);
                labelView.setTextColor(color);
                iconView.setImageDrawable(ToDoUtils.DrawableTint.tintDrawable(TabItem.getIcon(item), color));
            }
            selected = isSelected;
        }
    }

    /**
     * Plain data for one tab; its static accessors take the instance as an argument, and count is
     * the only field changed after construction.
     */
    public static class TabItem {
        private int itemId;
        private Drawable icon;
        private String title;
        private int count;

        public TabItem(int id, Drawable icn, String title, int cnt) {
            itemId = id;
            icon = icn;
            this.title = title;
            count = cnt;
        }

        static int getItemId(TabItem myself) { return myself.itemId; }
        static Drawable getIcon(TabItem myself) { return myself.icon; }
        static String getTitle(TabItem myself) { return myself.title; }
        static int getCount(TabItem myself) { return myself.count; }
        static void setCount(TabItem myself, int cnt) { myself.count = cnt; }
    }
}
