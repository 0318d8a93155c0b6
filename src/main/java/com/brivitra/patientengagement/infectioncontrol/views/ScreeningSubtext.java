/*
 * Shows the screening subtext block: a header, the subtext, an optional link to the latest
 * submission, a list of past submissions and a disclaimer. bind fills it from a history list and a
 * theme, and clicks on the link or on a history row are reported through the listener's
 * onScreeningSubmissionSelected. The views are looked up once during construction.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;

import java.util.ArrayList;
import java.util.List;

public class ScreeningSubtext extends LinearLayout {
    /**
     * Set only by the listener constructor; with the attribute constructors it stays null and bind
     * hides the view link.
     */
    private InfectionControlListener listener;

    private TextView screeningsHeader;
    private TextView subtextView;
    private LinearLayout viewLinkContainer;
    private TextView viewLinkText;
    private ImageView viewLinkIcon;
    private LinearLayout historyContainer;
    private TextView historyHeader;
    private LinearLayout historyList;
    private TextView historyDisclaimer;

    public ScreeningSubtext(Context context, InfectionControlListener listener) {
        super(context);
        this.listener = listener;
        bindViews(context);
    }

    public ScreeningSubtext(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public ScreeningSubtext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews(context);
    }

    /**
     * Read by bindViews during construction to choose the layout to inflate.
     */
    int getLayoutId() {
        return R.layout.covid_status_screening_subtext;
    }

    private void bindViews(Context context) {
        View root = LinearLayout.inflate(context, getLayoutId(), this);

        screeningsHeader = root.findViewById(R.id.wp_covid_status_screenings_header);
        subtextView = root.findViewById(R.id.wp_covid_status_screening_subtext);
        viewLinkContainer = root.findViewById(R.id.wp_covid_status_view_screening_link);
        viewLinkText = root.findViewById(R.id.wp_covid_status_view_screening_link_text);
        viewLinkIcon = root.findViewById(R.id.wp_covid_status_view_screening_link_icon);
        historyContainer = root.findViewById(R.id.wp_covid_status_hx_screenings);
        historyHeader = root.findViewById(R.id.wp_covid_status_hx_screenings_header);
        historyList = root.findViewById(R.id.wp_covid_status_hx_screenings_list);
        historyDisclaimer = root.findViewById(R.id.wp_covid_status_hx_screenings_disclaimer);
    }

    /**
     * Reports the first entry of the history list passed to bind.
     */
    private void onViewLinkClicked(List<PreviousScreeningSubmission> history, View view) {
        listener.onScreeningSubmissionSelected(history.get(0));
    }

    private void onHistoryItemClicked(PreviousScreeningSubmission past, View view) {
        listener.onScreeningSubmissionSelected(past);
    }

    /**
     * Only scored, positive-test and no-score submissions get a row, so other statuses are skipped
     * silently. Each row reports its own submission when clicked.
     */
    private void addHistoryRows(List<PreviousScreeningSubmission> priorSubmissions) {
        if (priorSubmissions.isEmpty()) {
            return;
        }

        for (PreviousScreeningSubmission session : priorSubmissions) {
            switch (session.getScreeningStatus()) {
                case ScreenedLowRisk:
                case ScreenedMediumRisk:
                case ScreenedHighRisk:
                case ScreenedPositiveTest:
                case ScreenedNoScore:
                    break; // can display
                default:
                    continue; // other statuses get no history row
            }

            HxScreeningStatusRow pastItem = new HxScreeningStatusRow(getContext());
            pastItem.setScreeningSubmission(session);

            pastItem.setOnClickListener(view -> onHistoryItemClicked(session, view));

            historyList.addView(pastItem);
        }
    }

    /**
     * The header is hidden with no current submission. The link is shown only outside pre-launch,
     * with a current submission and a listener.
     */
    public void bind(List<PreviousScreeningSubmission> history, String subtextText, boolean hasCurrentSubmission, IPETheme theme, boolean isPreLaunch) {
        if (!hasCurrentSubmission) {
            screeningsHeader.setVisibility(GONE);
        }

        int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        screeningsHeader.setTextColor(tintColor);
        historyHeader.setTextColor(tintColor);
        subtextView.setText(subtextText);

        if (isPreLaunch || !hasCurrentSubmission || listener == null) {
            viewLinkContainer.setVisibility(GONE);
        } else {
            int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
            viewLinkText.setTextColor(linkColor);
            viewLinkIcon.setColorFilter(linkColor);
            viewLinkContainer.setOnClickListener(view -> onViewLinkClicked(history, view));
        }

        // A copy is taken so removing the current entry leaves the caller's list untouched. For
        // example, three submissions with a current one give two past rows.
        List<PreviousScreeningSubmission> otherScreenings = new ArrayList<>(history);
        // If there's a current screening in the list, don't show it in the past list
        if (hasCurrentSubmission && !otherScreenings.isEmpty()) {
            otherScreenings.remove(0);
        }

        // With nothing left to list, both the history block and the screenings header are hidden,
        // even when there is a current submission.
        if (!otherScreenings.isEmpty()) {
            addHistoryRows(otherScreenings);
        } else {
            historyContainer.setVisibility(View.GONE);
            screeningsHeader.setVisibility(View.GONE);
        }

        // The threshold counts the full history including the current entry, so five submissions
        // show the full-history notice even though only four are listed as past.
        if (history.size() >= 5) {
            historyDisclaimer.setText(getContext().getString(R.string.wp_infection_control_covid_hx_screenings_full_notice));
        } else {
            historyDisclaimer.setText(getContext().getString(R.string.wp_infection_control_covid_hx_screenings_notice_only_recent));
        }
    }
}
