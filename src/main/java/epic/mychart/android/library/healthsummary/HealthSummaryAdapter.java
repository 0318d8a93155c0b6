/*
 * Drives one recycler list that mixes immunizations, screenings and a notice row: each position's
 * item class picks a view type, which picks the holder and layout in onCreateViewHolder and the
 * bind path in onBindViewHolder. Immunization rows reuse the base adapter's holder and get title,
 * dates, icon, outside-organization data and inline education; screening rows delegate to their
 * own holder; the notice row binds nothing.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.IComponentHost;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * Adapter for healthsummary list
 */
public class HealthSummaryAdapter extends BaseHealthSummaryAdapter<HealthSummaryItem> {

    public HealthSummaryAdapter(Context context, List<HealthSummaryItem> items) {
        super(context, items);
    }

    @Override
    protected String getTitle(HealthSummaryItem item) {
        // Only immunizations have a title here; any other item, or null, yields an empty string.
        if (item != null && item instanceof Immunization) {
            Immunization immunization = (Immunization) item;
            return immunization.getName();
        }
        return "";
    }

    @Override
    protected String getNotedLabel(HealthSummaryItem item) {
        String dates = "";
        if (item != null && item instanceof Immunization) {
            Immunization immunization = (Immunization) item;
            if (immunization.getDates().size() > 0) {
                // The first date has no separator in front, e.g. two dates give date one,
                // separator, date two; an immunization with no dates gets an empty label.
                StringBuilder sb = new StringBuilder();
                sb.append(DateUtil.formatDisplayDate(context, immunization.getDates().get(0)));
                for (int i = 1; i < immunization.getDates().size(); i++) {
                    sb.append(CustomStrings.getCustomString(context, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
                    sb.append(DateUtil.formatDisplayDate(context, immunization.getDates().get(i)));
                }
                dates = sb.toString();
            }
        }
        return dates;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View types: 0 = immunization, 1 = screening, 2 = no immunizations notice
    @Override
    public int getItemViewType(int position) {
        HealthSummaryItem item = items.get(position);
        // Null items and any class other than the two above, such as the no-immunizations item,
        // map to the notice type 2.
        if (item != null) {
            if (item instanceof Immunization) {
                return 0;
            } else if (item instanceof Screening) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(HealthSummaryViewHolder holder, int position) {
        HealthSummaryItem item = items.get(position);
        // A null item leaves the row unbound; a notice item passes through both branches below and
        // also keeps its inflated layout as is.
        if (item == null) {
            return;
        }

        if (item instanceof Immunization) {
            Immunization immunization = (Immunization)item;
            holder.bindTitle(getTitle(immunization), getNotedLabel(immunization));
            holder.bindIcon(getBadgeResId(immunization), getIconResId(immunization), getContext());
            holder.bindExternalData(getOrganizationText(immunization), isFlagged(immunization), getOrganizations(immunization), getTitle(immunization), context);
            // Inline education needs a context that is both a component host and a fragment
            // activity; otherwise this step is skipped.
            if (getContext() instanceof IComponentHost && getContext() instanceof FragmentActivity) {
                holder.bindInlineEducation(immunization.createInlineEducationSource(), getPatientContext(), (IComponentHost) getContext(), (FragmentActivity) getContext());
            }
        } else if (item instanceof Screening) {
            // The cast holds because getItemViewType gives screenings type 1, and for that type
            // onCreateViewHolder builds a ScreeningViewHolder.
            ScreeningViewHolder tmpHolder = (ScreeningViewHolder) holder;
            Screening screening = (Screening) item;
            tmpHolder.bind(screening, context);
        }

    }

    @Override
    public HealthSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        HealthSummaryViewHolder result;
        switch(viewType){
            case 0:
                // Immunizations use the base adapter's holder and layout; the other types inflate
                // their own layouts without attaching them to the parent, as RecyclerView
                // requires.
                result = super.onCreateViewHolder(parent, viewType);
                break;
            case 1:
                View viewScreening = LayoutInflater.from(context).inflate(R.layout.wp_hsu_screening, parent, false);
                result = new ScreeningViewHolder(viewScreening);
                break;
            default:
                View viewNoResults = LayoutInflater.from(context).inflate(R.layout.wp_hsu_no_immunizations_notice, parent, false);
                result = new NoImmunizationsViewHolder(viewNoResults);
        }

        return result;
    }

}
