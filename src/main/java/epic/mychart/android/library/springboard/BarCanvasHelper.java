package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.images.ImageLoadListener;
import epic.mychart.android.library.images.ImageLoader2;
import epic.mychart.android.library.images.ImageRequest;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;
import java.util.Map;

/**
 * Binds springboard items to reusable button views and keeps each button's badge and accessibility
 * text in step with its item's priority.
 */
class BarCanvasHelper {

    private final List<SpringboardItem> items;

    private final Activity activity;

    BarCanvasHelper(Activity activity, List<SpringboardItem> items) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * A positive count shows the number, -1 shows a bang badge with no count, and any other value
     * (zero or below -1) hides the badge.
     */
    private void updateBadge(ViewHolder viewHolder, int badgeCount) {
        if (badgeCount > 0) {
            // Formatting with the app locale keeps the digits in the user's language rather than
            // the device default.
            viewHolder.badge.setText(String.format(LocaleUtil.getLocale(), "%d", badgeCount));
            viewHolder.badge.setVisibility(View.VISIBLE);

            // Shift the badge past the button's end edge by a quarter of its width.
            RelativeLayout.LayoutParams badgeLayoutParams = (RelativeLayout.LayoutParams) viewHolder.badge.getLayoutParams();
            // The margin is recomputed from the width on every call, so repeated updates land on
            // the same value; for example, a 24px-wide badge gets a -6px end margin.
            badgeLayoutParams.setMarginEnd(-badgeLayoutParams.width / 4);
            viewHolder.badge.setLayoutParams(badgeLayoutParams);
        } else if (badgeCount == -1) {
            viewHolder.badge.setText(R.string.wp_general_bang);
            viewHolder.badge.setVisibility(View.VISIBLE);

            // Shift the badge past the button's end edge by a quarter of its width.
            RelativeLayout.LayoutParams badgeLayoutParams = (RelativeLayout.LayoutParams) viewHolder.badge.getLayoutParams();
            badgeLayoutParams.setMarginEnd(-badgeLayoutParams.width / 4);
            viewHolder.badge.setLayoutParams(badgeLayoutParams);
        } else {
            viewHolder.badge.setVisibility(View.GONE);
        }
    }


    // The button's tag (R.id.wp_key_tag_button) is used to both load and store button data.
    static SpringboardItem getItem(final View button) {
        // Returns null when the tag was never set, and the cast fails if something other than a
        // SpringboardItem was stored under this key.
        return (SpringboardItem) button.getTag(R.id.wp_key_tag_button);
    }

    /**
     * Launches the given [notificationItem] with the given intent. Custom features launch themselves.
     * @param notificationItem The SpringboardItem associated with the intent.
     * @param intentToLaunch The intent to call to launch the item.
     */
    private void launchItem(SpringboardItem notificationItem, Intent intentToLaunch) {
        // Custom features launch through their own launchIntent; everything else goes through the
        // shared feature launcher with the item's title.
        if (notificationItem instanceof CustomFeature) {
            ((CustomFeature)notificationItem).launchIntent(activity, intentToLaunch);
        } else {
            SessionUtil.launchFeatureActivity(activity, intentToLaunch, notificationItem.getTitle(), false,
                    423, CustomFeature.WPFeatureType.UNKNOWN);
        }
    }

    /*
     * Caches the views of a springboard button.
     */
    private class ViewHolder {
        ImageView icon;
        TextView badge;
        TextView title;
    }

    /**
     * Builds or rebinds one springboard button for the item at location; a recycled convertView
     * keeps its cached ViewHolder.
     */
    public View getView(final int location, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int view_id = R.layout.wp_spr_main_menu_button;
            // API level 17 alone gets its own button layout; every other level uses the default
            // one.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view_id = R.layout.wp_spr_main_menu_button_v17;
            }
            view = layoutInflater.inflate(view_id, parent, false);
        } else {
            view = convertView;
        }

        // The viewHolder caches information about the layout that is shared between instances of this button.
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.wp_key_tag_viewholder);
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.icon = view.findViewById(R.id.MainMenuButton_Image);
            viewHolder.badge = view.findViewById(R.id.MainMenuButton_Badge);
            viewHolder.title = view.findViewById(R.id.MainMenuButton_Text);
            view.setTag(R.id.wp_key_tag_viewholder, viewHolder);
        }

        // The item is re-tagged on every bind, so a recycled view always reports the item it
        // currently shows.
        final SpringboardItem item = items.get(location);
        view.setTag(R.id.wp_key_tag_button, item);

        // If we only have a Drawable, set it now.
        Drawable icon = item.getIcon(activity);
        if (icon != null) {
            viewHolder.icon.setImageDrawable(icon);
        } else {
            // The icon is cleared first so a recycled view never shows the previous item's icon
            // while a load is pending or when nothing can be loaded.
            viewHolder.icon.setImageDrawable(null);

            // If the item is an ImageRequest, load its icon asynchronously.
            final ImageView iconView = viewHolder.icon;
            if (item instanceof ImageRequest) {
                ImageRequest imageRequest = (ImageRequest) item;
                if (ImageLoader2.isLoadable(imageRequest)) {
                    // The listener writes to the captured ImageView, so if the view is recycled
                    // before the load finishes, the result can land on a different item's button.
                    ImageLoader2.loadImage(viewHolder.icon.getContext(), imageRequest, new ImageLoadListener() {
                        @Override
                        public void onResponse(BitmapDrawable drawable, ImageRequest request) {
                            if (iconView != null) {
                                iconView.setImageDrawable(drawable);
                            }
                        }

                        @Override
                        public void onError(ImageRequest request) {
                            // Do nothing on error.
                        }
                    });
                }
            }
        }

        // Set the badge.
        int badgeCount = item.getPriority();
        // The badge is drawn from the item's current priority, so a count set earlier through
        // updateBadgeCount is preserved on rebind.
        updateBadge(viewHolder, badgeCount);

        // Set the click action.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is fetched at click time rather than at bind time, so the item can
                // change its target between binds.
                Intent launchIntent = item.getLaunchIntent(activity);
                if (launchIntent != null) {
                    launchItem(item, launchIntent);
                } else if (item instanceof CustomFeature && ((CustomFeature)item).getFeatureType() == CustomFeature.WPFeatureType.FDI) {
                    // Except for the FDI case, null intent == button is disabled.
                    ((CustomFeature)item).launch(activity, null, null);
                }
            }
        });

        // Set the title.
        viewHolder.title.setText(item.getTitle());

        // Must run after the button tag is set above, because updateContentDescription reads the
        // item back from the view.
        updateContentDescription(view, badgeCount);

        // Position the icon and label animation.
        // Icon
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.wp_boop);
        // Staggers the pop-in by 50ms per position, so the item at location 4 starts 200ms late.
        int delay = location * 50;
        animation.setStartOffset(delay);
        // A tension of 4 gives a stronger overshoot than the interpolator's default.
        animation.setInterpolator(new OvershootInterpolator(4));
        viewHolder.icon.setAnimation(animation);

        // Label
        animation = AnimationUtils.loadAnimation(activity, R.anim.wp_appear);
        animation.setDuration(activity.getResources().getInteger(R.integer.wp_main_animationduration));
        animation.setStartOffset(delay);
        viewHolder.title.setAnimation(animation);

        return view;
    }

    /**
     * The description is the item's title plus a second line for the badge: a pluralized count
     * when positive, a generic new-notification line for -1, nothing otherwise.
     */
    void updateContentDescription(View buttonView, int badgeCount) {
        String accessibilityText = getItem(buttonView).getTitle();
        String actAccessibilityString;

        if (badgeCount > 0) {
            actAccessibilityString = activity.getResources().getQuantityString(R.plurals.wp_springboard_new_notifications_accessibility_text, badgeCount, badgeCount);
            accessibilityText += "\n" + actAccessibilityString;
        } else if (badgeCount == -1) {
            actAccessibilityString = activity.getString(R.string.wp_springboard_new_notifications_no_count_accessibility_text);
            accessibilityText += "\n" + actAccessibilityString;
        }

        buttonView.setContentDescription(accessibilityText);
    }

    /**
     * Updates the badge count for a given springboard tile (button) from the given
     * collection of notifications.
     * @param button The button to update.
     * @param notifications Collection of notifications.
     */
    void updateBadgeCount(View button, final Map<String, Integer> notifications) {
        // Expects a view already bound by getView; otherwise the ViewHolder or the item is null.
        ViewHolder viewHolder = (ViewHolder) button.getTag(R.id.wp_key_tag_viewholder);
        SpringboardItem item = getItem(button);
        // Only feature items derive a badge from the notification map; other items keep their
        // existing badge.
        if (item instanceof SpringboardFeatureItem) {
            int newBadgeCount = ((SpringboardFeatureItem) item).getFeatureType().makeBadgeNum(notifications);
            // Store the new badge count on the item.
            ((SpringboardFeatureItem) item).setPriority(newBadgeCount);

            updateBadge(viewHolder, newBadgeCount);
            updateContentDescription(button, newBadgeCount);
        }
    }
}
