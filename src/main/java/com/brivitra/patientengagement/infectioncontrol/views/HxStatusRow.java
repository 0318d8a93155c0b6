/*
 * Row view showing a status icon, a primary line, optional subtext and, for external
 * organizations, an icon that opens a popup naming the data source. Callers fill it through
 * setStatus and setOrg. The popup path runs from the external icon's click listener to
 * showOrganizationPopup, which builds an H2GDataSourceFragment and shows it only inside a
 * FragmentActivity.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;

import java.util.ArrayList;
import java.util.List;

public class HxStatusRow extends LinearLayout {
    private ImageView statusIcon;
    private TextView primaryText;
    private TextView subText;
    private ImageView externalIcon;

    public HxStatusRow(Context context) {
        super(context);
        initViews(context);
    }

    public HxStatusRow(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public HxStatusRow(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    /**
     * getLayoutId is called here, during construction, so a subclass override runs before that
     * subclass's own fields are set and must not depend on them.
     */
    private void initViews(Context context) {
        View v = LinearLayout.inflate(context, getLayoutId(), this);
        statusIcon = v.findViewById(R.id.wp_covid_status_hx_status_icon);
        primaryText = v.findViewById(R.id.wp_covid_status_hx_status_primary_text);
        subText = v.findViewById(R.id.wp_covid_status_hx_status_subtext);
        externalIcon = v.findViewById(R.id.wp_external_data_icon);
    }

    /**
     * Only organizations flagged as external show the icon; null or internal ones hide it. The
     * listener captures this orgInfo, so a later call replaces it.
     */
    public void setOrg(PEOrganizationInfo orgInfo) {
        if (orgInfo != null && orgInfo.isExternal()) {
            externalIcon.setVisibility(VISIBLE);
            externalIcon.setOnClickListener(view -> onExternalIconClicked(orgInfo, view));
        } else {
            externalIcon.setVisibility(GONE);
        }
    }

    private void onExternalIconClicked(PEOrganizationInfo orgInfo, View view) {
        showOrganizationPopup(getContext(), orgInfo);
    }

    /**
     * statusIcon is an optional drawable resource id and statusColor an optional color int. Blank
     * text hides the subtext, and nothing in this method shows it again. A null color leaves the
     * previous text color and icon tint in place.
     */
    public void setStatus(String status, String text, Integer statusIcon, Integer statusColor) {
        primaryText.setText(status);
        subText.setText(text);
        if (StringUtils.isBlank(text)) {
            subText.setVisibility(GONE);
        }
        if (statusIcon != null) {
            this.statusIcon.setImageResource(statusIcon);
        } else {
            this.statusIcon.setVisibility(INVISIBLE); // Keep its space even when it's empty
        }
        if (statusColor != null) {
            primaryText.setTextColor(statusColor);
            this.statusIcon.setColorFilter(statusColor);
        }
    }

    /**
     * context is used only to find the FragmentManager; the title comes from the view's own
     * resources. Outside a FragmentActivity the dialog is built but never shown.
     */
    public void showOrganizationPopup(Context context, PEOrganizationInfo orgInfo) {
        List<PEOrganizationInfo> orgInfoList = new ArrayList<>();
        orgInfoList.add(orgInfo);
        String title = getResources().getString(R.string.wp_infection_control_information_from);
        DialogFragment f = H2GDataSourceFragment.newInstanceWithDedup(orgInfoList, title, true, false);
        FragmentManager manager = (context instanceof FragmentActivity) ? ((FragmentActivity) context).getSupportFragmentManager() : null;
        if (manager != null) {
            f.show(manager, "h2g_pop_up");
        }
    }

    /**
     * Package-private so that subclasses in this package can swap the layout. A replacement layout
     * must keep the same view ids, because initViews looks them up.
     */
    int getLayoutId() {
        return R.layout.covid_status_hx_status_row;
    }
}
