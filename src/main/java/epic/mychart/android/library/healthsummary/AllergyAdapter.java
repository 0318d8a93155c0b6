/*
 * Supplies the allergy-specific pieces that the shared health summary adapter asks for on each
 * row: the title from the allergy name, the reactions joined into the subtitle, icon and label
 * values from the allergy type, outside-organization data and, when the hosting context allows it,
 * inline education. Each hook reads only the given Allergy plus the adapter's context.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * Adapter for the allergies list
 */

public class AllergyAdapter extends BaseHealthSummaryAdapter<Allergy>{

    public AllergyAdapter(Context context, List<Allergy> allergies) {
        super(context, allergies);
    }

    @Override
    protected int getIconResId(Allergy item) {
        // Returns the type's accessibility label value, not a drawable; the badge hook below
        // supplies the type's icon resource.
        return item.getType().accessibilityLabel();
    }

    @Override
    protected boolean isFlagged(Allergy item) {
        return item.isFirstOrgInfoRestricted();
    }

    @Override
    protected int getBadgeResId(Allergy item) {
        return item.getType().iconResource();
    }

    @Override
    protected List<OrganizationInfo> getOrganizations(Allergy item){
        return item.getOrgInfos();
    }

    @Override
    protected String getTitle(Allergy item) {
        return item.getName();
    }

    @Override
    protected void bindExtras(Allergy item, HealthSummaryViewHolder holderViewHolder) {
        // Inline education needs a context that is both a component host and a fragment activity;
        // with any other context the row's education view is left untouched.
        if (getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
            holderViewHolder.bindInlineEducation(item.getInlineEducationSource(), getPatientContext(), (IComponentHost) getContext(), (FragmentActivity) getContext());
        }
    }

    @Override
    protected String getOrganizationText(Allergy item){
        // Exactly one organization shows its name; any other count, including zero, fills the
        // count into the multiple-organization string, e.g. three sources give that string with
        // "3".
        if (item.getOrgInfos().size() == 1) {
            return (item.getOrgInfos().get(0)).getOrganizationName();
        } else {
            return String.format(context.getString(R.string.wp_community_datasource_multiple_organization), String.valueOf((item.getOrgInfos().size())));
        }
    }

    @Override
    protected String getNotedLabel(Allergy item){
        String details = "";
        if (item.getReactions().size() > 0) {
            StringBuilder reactions = new StringBuilder();
            // The separator goes between entries only, so [Hives, Rash] becomes Hives, separator,
            // Rash with nothing trailing; an allergy with no reactions gets an empty label.
            for (int i = 0; i < item.getReactions().size(); i++) {
                reactions.append(item.getReactions().get(i));
                if (i < item.getReactions().size() - 1) {
                    reactions.append(CustomStrings.getCustomString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
                }
            }
            details = reactions.toString();
        }
        return details;
    }
}
