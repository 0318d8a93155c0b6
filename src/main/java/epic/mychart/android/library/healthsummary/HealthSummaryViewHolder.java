package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Base class for healthsummary recyclerview viewholder
 */
public class HealthSummaryViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private TextView subtitleView;
    private TextView externalDataText;
    private ImageView summaryIcon;
    private ImageView externalDataIcon;
    private View titleContainer;
    public InlineEducationView inlineEducationView;

    public HealthSummaryViewHolder(@NonNull View itemView) {
        super(itemView);

        titleContainer = itemView.findViewById(R.id.wp_title_container);
        titleView = itemView.findViewById(R.id.wp_title_view);
        subtitleView = itemView.findViewById(R.id.wp_subtitle_view);
        summaryIcon = itemView.findViewById(R.id.wp_health_summary_icon);
        externalDataIcon = itemView.findViewById(R.id.wp_external_data_icon);
        externalDataText = itemView.findViewById(R.id.wp_external_data_text);
        inlineEducationView = itemView.findViewById(R.id.wp_inline_ed);
    }

    /**
     * Shows the organization info dialog
     * @param organizations org infos of remote items for the selected item
     * @param itemName name of the selected health summary item
     * @param context activity context
     * @param v external data icon image view
     */
    static private void showOrganizationPopupFromIcon(@NonNull List organizations,
                                                       String itemName,
                                                       @NonNull Context context,
                                                       @NonNull View v) {
        // The cast assumes the context is a FragmentActivity; any other context throws
        // ClassCastException.
        OrganizationDataSourceDialog.newInstanceWithDedup(organizations,
                itemName,
                true).show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Shows the organization info dialog
     * @param organizations org infos of remote items for the selected item
     * @param itemName name of the selected health summary item
     * @param context activity context
     * @param v external data text
     */
    static private void showOrganizationPopupFromText(@NonNull List organizations,
                                                       String itemName,
                                                       @NonNull Context context,
                                                       @NonNull View v) {
        OrganizationDataSourceDialog.newInstanceWithDedup(organizations,
                itemName,
                true).show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Binds health summary item subtitle and title parameters
     * @param title title of item
     * @param subtitle subtitle of item
     */
    public void bindTitle(@NonNull String title, @NonNull String subtitle){
        titleView.setText(title);
        subtitleView.setText(subtitle);

        // An empty subtitle hides the view, so the title is not followed by a blank line.
        if (!StringUtil.isNullOrEmpty(subtitle)) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        else{
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Manages the visibility of external data warning text and dialog
     * @param organizationText text naming the source organization(s)
     * @param isExternalData whether the item comes from an outside organization
     * @param organizations orgInfo objects for item, shown in the organization dialog
     * @param itemName name of item
     * @param context activity context
     */
    public void bindExternalData(@NonNull String organizationText, boolean isExternalData, @NonNull List<OrganizationInfo> organizations, @NonNull String itemName, @NonNull Context context){
        // Rows are recycled, so both branches must set visibility, or an external marker from an
        // earlier row would stay.
        if(isExternalData){
            externalDataText.setText(String.format(context.getString(R.string.wp_community_datasource_from), organizationText));
            externalDataText.setVisibility(View.VISIBLE);

            externalDataIcon.setImageResource(R.drawable.wp_external_data);
            externalDataIcon.setVisibility(View.VISIBLE);

            externalDataIcon.setContentDescription(context.getString(R.string.wp_community_outside_organization_label));
            externalDataIcon.setOnClickListener(v -> showOrganizationPopupFromIcon(organizations, itemName, context, v));
            externalDataText.setOnClickListener(v -> showOrganizationPopupFromText(organizations, itemName, context, v));
        }
        else {
            // The description is cleared so a hidden icon on a recycled row does not keep
            // announcing the outside organization.
            externalDataIcon.setContentDescription("");
            externalDataText.setVisibility(View.GONE);
            externalDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Manages the visibility of health summary icon
     * @param iconId resource ID of the icon
     * @param description accessibility description for the icon
     * @param context activity context
     */
    public void bindIcon(@DrawableRes int iconId, @StringRes int description, Context context){
        // With no provider photos, the icon is left untouched, even on a recycled row.
        if (SessionStore.hasProviderPhotos() && summaryIcon != null) {
            if ((iconId != 0)) {
                summaryIcon.setImageResource(iconId);
                summaryIcon.setVisibility(View.VISIBLE);
                // The description is only set when it is nonzero, so a recycled row can keep an
                // older description.
                if (description != 0 && context != null) {
                    summaryIcon.setContentDescription(context.getString(description));
                }
            } else {
                summaryIcon.setVisibility(View.GONE);
            }
        }
    }

    public void bindInlineEducation(IInlineEducationSource source, PatientContext patientContext, IComponentHost host, FragmentActivity fragmentActivity) {
        if (source.isEducationAvailable()) {
            // Education shows only when the source is available and the view accepts it; otherwise
            // it is hidden for this row.
            boolean isConfigured = inlineEducationView.bindSourceWithActivity(source, host, patientContext, null, fragmentActivity);
            if (isConfigured) {
                // Tapping the whole title area opens the same link as the education view.
                titleContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inlineEducationView.openEducationLink();
                    }
                });
                inlineEducationView.setVisibility(View.VISIBLE);
            } else {
                titleContainer.setOnClickListener(null);
                inlineEducationView.setVisibility(View.GONE);
            }
        } else {
            titleContainer.setOnClickListener(null);
            inlineEducationView.setVisibility(View.GONE);
        }
    }
}
