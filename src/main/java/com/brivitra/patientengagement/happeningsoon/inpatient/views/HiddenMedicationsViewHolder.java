/*
 * Binds a list row that says medications are hidden and, when names are given, from which proxies.
 * bind first resets the reused row so it cannot be clicked and has no info button. It then picks a
 * message by how many proxy names there are. Only with three or more names does it show the info
 * button and make the row open a dialog that lists every name. The reset matters because
 * RecyclerView reuses holders, and a click handler from an earlier binding would otherwise remain.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;

import java.util.List;

public class HiddenMedicationsViewHolder extends RecyclerView.ViewHolder{

    private final TextView hiddenLabelView;
    private final ImageView infoButton;

    public HiddenMedicationsViewHolder(@NonNull View itemView) {
        super(itemView);
        hiddenLabelView = itemView.findViewById(R.id.event_details_hidden_medications_label);
        infoButton = itemView.findViewById(R.id.event_details_hidden_medications_info_button);
    }

    public void bind(boolean hasHiddenMedication, List<String> hiddenFromProxies, IPETheme theme) {
        // With nothing hidden, the whole row is set to GONE and returns before any other view
        // state changes.
        if (!hasHiddenMedication) {
            itemView.setVisibility(View.GONE);
            return;
        }
        itemView.setVisibility(View.VISIBLE);
        if (theme != null) {
            itemView.setBackgroundColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        Context context = itemView.getContext();
        // Resets to the non-interactive default; the default branch below is the only path that
        // turns these back on.
        infoButton.setVisibility(View.GONE);
        itemView.setOnClickListener(null);
        // The delegate removes the click action and the clickable flag from the accessibility
        // info, so screen readers do not present the row as actionable.
        itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.setClickable(false);
            }
        });
        if (hiddenFromProxies != null && hiddenFromProxies.size() > 0) {
            // The message depends on the count: one name shows that name, two show both, and three
            // or more show the first name plus how many remain, so four names give the first name
            // and "3".
            switch (hiddenFromProxies.size()) {
                case 1:
                    hiddenLabelView.setText(context.getString(R.string.wp_happening_soon_medication_hidden_from_one_proxy, hiddenFromProxies.get(0)));
                    break;
                case 2:
                    hiddenLabelView.setText(context.getString(R.string.wp_happening_soon_medication_hidden_from_two_proxies, hiddenFromProxies.get(0), hiddenFromProxies.get(1)));
                    break;
                default:
                    hiddenLabelView.setText(context.getString(R.string.wp_happening_soon_medication_hidden_from_more_than_two_proxies,
                            hiddenFromProxies.get(0),
                            String.valueOf(hiddenFromProxies.size() - 1)));
                    infoButton.setVisibility(View.VISIBLE);
                    // The listener keeps this same list reference, so the dialog shows whatever
                    // the list holds when it is tapped.
                    itemView.setOnClickListener(new HiddenMedicationsClickListener(hiddenFromProxies));
                    itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, @NonNull AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                            info.setClickable(true);
                        }
                    });
                    break;
            }
        } else {
            // A null or empty proxy list uses a general message that names no one.
            hiddenLabelView.setText(R.string.wp_happening_soon_medications_hidden_all);
            itemView.setOnClickListener(null);
        }
        // The tint is set only when the info button is showing: the theme's link color, or gray
        // when there is no theme.
        if (infoButton.getVisibility() == View.VISIBLE)
        {
            if (theme != null) {
                infoButton.setColorFilter(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.LINK_COLOR));
            } else {
                infoButton.setColorFilter(Color.GRAY);
            }
        }
    }

    /**
     * A static nested class, so the listener holds no reference to the view holder.
     */
    private static class HiddenMedicationsClickListener implements View.OnClickListener
    {

        private final List<String> names;

        HiddenMedicationsClickListener(List<String> names) {
            this.names = names;
        }

        @Override
        public void onClick(View v) {
            // Does nothing if the view, its context or the name list is null.
            if (v != null && v.getContext() != null && names != null) {
                Drawable icon = v.getContext().getDrawable(R.drawable.wp_schedule_hide_medications_icon);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.wp_happening_soon_medications_hidden_header);
                // The dialog message shows one name per line.
                builder.setMessage(TextUtils.join("\n", names));
                builder.setIcon(icon);
                builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
}
