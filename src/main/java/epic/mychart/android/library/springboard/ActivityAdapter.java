/*
 * Binds each springboard item to a tile view and wires its tap, tagging the view with its item so
 * later badge updates can find it again. createItemView reuses a recycled view when given one and
 * rebinds everything, while updateBadgeViews refreshes the count on an existing tile from a map of
 * counts.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;

/**
 * Builds the springboard tiles for a patient's activities: an icon, a title and a badge with the
 * number of new items, opening the activity when tapped.
 */
class ActivityAdapter {

    private final Context context;
    private final List<SpringboardItem> items;

    ActivityAdapter(Context context, List<SpringboardItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns the item last bound to the view, or null for a null or unbound view.
     */
    static Object getItemFromView(View view) {
        return view == null ? null : view.getTag(R.id.wp_spr_menu_button_item);
    }

    View createItemView(int position, View convertView, ViewGroup parent) {
        final SpringboardItem item = items.get(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.wp_spr_main_menu_button, parent, false);
        }
        // The tag is reset on every bind, so a recycled view reports its new item and not the one
        // it showed before.
        view.setTag(R.id.wp_spr_menu_button_item, item);

        ImageView iconView = view.findViewById(R.id.wp_spr_menu_button_icon);
        TextView titleView = view.findViewById(R.id.wp_spr_menu_button_title);
        iconView.setImageDrawable(item.getIcon(context));
        titleView.setText(item.getTitle());
        view.setContentDescription(item.getTitle());
        setBadge(view, item.getPriority());

        // A new listener replaces the old one on each bind, so a tap always acts on the item bound
        // last.
        view.setOnClickListener(v -> {
            // Custom features need an Activity; if the view's context is not one, the tap falls
            // through to the plain intent path below.
            if (item instanceof CustomFeature && v.getContext() instanceof android.app.Activity) {
                CustomFeature feature = (CustomFeature) item;
                android.app.Activity activity = (android.app.Activity) v.getContext();
                if (feature.getFeatureType() == CustomFeature.WPFeatureType.FDI) {
                    feature.launch(activity, null, null);
                } else {
                    feature.launchIntent(activity, feature.getLaunchIntent(activity));
                }
                return;
            }
            Intent intent = item.getLaunchIntent(v.getContext());
            // Items with no launch intent do nothing on tap.
            if (intent != null) {
                v.getContext().startActivity(intent);
            }
        });
        return view;
    }

    void updateBadgeViews(View view, Map<String, Integer> badgeCounts) {
        Object item = getItemFromView(view);
        if (item instanceof SpringboardFeatureItem) {
            // The count is also stored as the item's priority, so a later createItemView for it
            // shows the same badge.
            int badgeNum = ((SpringboardFeatureItem) item).getFeatureType().makeBadgeNum(badgeCounts);
            ((SpringboardFeatureItem) item).setPriority(badgeNum);
            setBadge(view, badgeNum);
        }
    }

    private static void setBadge(View view, int badgeNum) {
        TextView badgeView = view.findViewById(R.id.wp_spr_menu_button_badge);
        // A zero or negative count hides the badge; a count of 3 shows "3".
        if (badgeNum > 0) {
            badgeView.setText(String.valueOf(badgeNum));
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }
}
