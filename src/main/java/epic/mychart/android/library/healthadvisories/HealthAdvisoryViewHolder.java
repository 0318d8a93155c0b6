/*
 * Holds the views of one advisory row and fills them from the values the adapter passes to bind.
 * bind also keeps title, status, detail and the topic ID in fields, so the Mark Complete click
 * listener reads the values from the most recent bind rather than from when the view was created,
 * which matters because RecyclerView reuses holders. A click opens
 * HealthAdvisoryMarkCompleteActivity for a result.
 */
package epic.mychart.android.library.healthadvisories;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.StringUtil;

public class HealthAdvisoryViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private TextView lastDoneView;
    private TextView statusView;

    private LinearLayout markCompleteRoot;
    private TextView markCompleteButton;
    private ImageView markCompleteIcon;
    private View separatorView;

    /**
     * Copies of the last bound values, read by MarkCompleteClickListener at the moment a click
     * happens.
     */
    private String title;
    private String status;
    private String detail;

    /**
     * Holds the topicId argument of bind, and is passed as the last argument when building the
     * Mark Complete intent.
     */
    private String dueDate;

    public HealthAdvisoryViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.wp_title_view);
        lastDoneView = itemView.findViewById(R.id.wp_lastdone_view);
        statusView = itemView.findViewById(R.id.wp_status_view);
        markCompleteRoot = itemView.findViewById(R.id.wp_advisory_mark_complete_root);
        markCompleteButton = itemView.findViewById(R.id.wp_advisory_mark_complete_button);
        markCompleteIcon = itemView.findViewById(R.id.wp_advisory_mark_complete_icon);
        separatorView = itemView.findViewById(R.id.wp_advisory_separator);
    }

    public void bind(String title, String detail, String status, @ColorInt int statusColor, final String topicId, HealthAdvisoryUtils.HealthAdvisoryActions actions) {
        this.title = title;
        this.status = status;
        this.detail = detail;
        this.dueDate = topicId;

        titleView.setText(title);
        statusView.setTextColor(statusColor);
        statusView.setText(status);

        // A null or empty detail both clears the text and sets the line to GONE, so it takes no
        // space and leaves no blank gap in the row.
        if (!StringUtil.isNullOrEmpty(detail)) {
            lastDoneView.setText(detail);
            lastDoneView.setVisibility(View.VISIBLE);
        } else {
            lastDoneView.setText("");
            lastDoneView.setVisibility(View.GONE);
        }

        if (actions != null) {
            // Only MARK_COMPLETE_AVAILABLE shows the separator and the Mark Complete area and
            // attaches a click listener; every other value hides the separator and the area.
            switch (actions) {
                case MARK_COMPLETE_AVAILABLE:
                    separatorView.setVisibility(View.VISIBLE);
                    markCompleteRoot.setVisibility(View.VISIBLE);
                    markCompleteIcon.setVisibility(View.VISIBLE);
                    markCompleteButton.setVisibility(View.VISIBLE);

                    markCompleteRoot.setOnClickListener(new MarkCompleteClickListener());
                    markCompleteRoot.setClickable(true);

                    IPETheme theme = ContextProvider.getCurrentTheme();
                    // Tinting of the icon and button text is skipped when no theme is set, leaving
                    // the colors from the layout.
                    if (theme != null) {
                        UiUtil.tintDrawableWithTheme(itemView.getContext(), markCompleteIcon.getDrawable());
                        markCompleteButton.setTextColor(theme.getBrandedColor(itemView.getContext(), IPETheme.BrandedColor.TINT_COLOR));
                    }

                    break;
                default:
                    separatorView.setVisibility(View.GONE);
                    markCompleteRoot.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private class MarkCompleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The view's context is cast to Activity below, so the row must be shown inside an
            // Activity; the result comes back to that Activity with request code 1.
            Context context = v.getContext();
            Intent showMarkCompleteActivity = HealthAdvisoryMarkCompleteActivity.buildAvailableIntent(context,
                    title,
                    status,
                    detail,
                    dueDate);

            ((Activity)context).startActivityForResult(showMarkCompleteActivity, 1);
        }
    }
}
