/*
 * Shows one organization row in the vaccine-sync list: the organization's name plus either a
 * warning icon and message, when it reports unreconciled vaccinations, or a check icon with the
 * warning hidden. initViews inflates the row and finds its three views, and bind() fills them from
 * a QueryAndSyncOrganizationInfo.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncOrganizationInfo;

public class VaccineSyncEnabledOrganizationRow extends LinearLayout {
    private ImageView icon;
    private TextView title;
    private TextView warning;

    int getLayoutId() {
        return R.layout.vaccine_sync_enabled_organization_row;
    }

    public VaccineSyncEnabledOrganizationRow(Context context) {
        super(context);
        initViews(context);
    }

    public VaccineSyncEnabledOrganizationRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public VaccineSyncEnabledOrganizationRow(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LinearLayout.inflate(context, getLayoutId(), this);
        this.icon = view.findViewById(R.id.covid_vaccine_sync_row_icon);
        this.title = view.findViewById(R.id.covid_vaccine_sync_row_title);
        this.warning = view.findViewById(R.id.covid_vaccine_sync_row_warning);
    }

    /**
     * The two outcomes are mutually exclusive, and each sets both the icon and the warning's
     * visibility.
     */
    public void bind(QueryAndSyncOrganizationInfo queryAndSyncOrganizationInfo) {
        Context context = getContext();
        // Without a context the strings cannot be resolved, so the row is left unchanged.
        if (context == null) {
            return;
        }
        this.title.setText(queryAndSyncOrganizationInfo.getOrganizationName());
        // The warning branch also sets the icon's accessibility description; the check branch
        // below leaves it as it was.
        if (queryAndSyncOrganizationInfo.getHasUnreconciledVaccinations()) {
            this.icon.setImageResource(R.drawable.warning_banner_icon);
            this.icon.setContentDescription(context.getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
            this.warning.setText(context.getString(R.string.wp_infection_control_update_sources_warning_unreconciled_vaccines));
            this.warning.setVisibility(View.VISIBLE);
            return;
        }
        this.icon.setImageResource(R.drawable.wp_icon_circle_check_outline);
        // Clearing the text as well as hiding it keeps earlier warning text out of a row that is
        // bound again.
        this.warning.setText("");
        this.warning.setVisibility(View.GONE);
    }
}
