/*
 * Supplies the health-issue text and flags that the shared health summary adapter renders for each
 * row. It takes the title from the issue's name and builds a "noted" label from its date, if it
 * has one. It labels the row with one organization's name or an organization count, and flags rows
 * whose item reports isFromOrgInfo. It binds inline education only when the hosting context can
 * serve it.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class HealthIssueAdapter extends BaseHealthSummaryAdapter<HealthIssue> {
    public HealthIssueAdapter(Context context, List<HealthIssue> items) {
        super(context, items);
    }

    @Override
    protected String getOrganizationText(HealthIssue item) {
        // One organization shows its own name. Any other count, zero included, goes through the
        // multiple-organization format string with the count as text; for example, three
        // organizations format it with "3".
        if (item.getOrganizations().size() == 1) {
            return item.getOrganizations().get(0).getOrganizationName();
        } else {
            return String.format(context.getString(R.string.wp_community_datasource_multiple_organization), String.valueOf(item.getOrganizations().size()));
        }
    }

    @Override
    protected List<OrganizationInfo> getOrganizations(HealthIssue item) {
        return item.getOrganizations();
    }

    @Override
    protected void bindExtras(final HealthIssue item, final HealthSummaryViewHolder holder) {
        // Inline education needs the context to be both a component host and a FragmentActivity,
        // because both casts below depend on it; in any other context the row gets no education.
        if (getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
            // Runs before getInlineEducationSource, so the source is read after the primary code
            // has been selected.
            item.selectPrimaryCode();
            holder.bindInlineEducation(item.getInlineEducationSource(), getPatientContext(), (IComponentHost) getContext(), (FragmentActivity) getContext());
        }

    }

    @Override
    protected boolean isFlagged(HealthIssue item) {
        return item.isFromOrgInfo();
    }

    @Override
    protected String getNotedLabel(HealthIssue item) {
        // Stays empty when the issue has no noted date, so those rows get an empty label rather
        // than a formatted one.
        String notedLabel = "";
        if (item.getDateNoted() != null) {
            final String formattedDateNoted = DateUtil.formatDate(context, item.getDateNoted());
            notedLabel = context.getResources().getString(R.string.wp_healthissues_notedlabel, formattedDateNoted);
        }
        return notedLabel;
    }

    @Override
    protected String getTitle(HealthIssue item) {
        return item.getName();
    }
}
