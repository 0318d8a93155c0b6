/*
 * Feeds a RecyclerView from one list of health advisories in which DummyHealthAdvisory entries act
 * as section headers and every other entry is an advisory row. getItemViewType maps each entry to
 * 0 (row) or 1 (header), onCreateViewHolder inflates the matching layout for that number, and
 * onBindViewHolder casts the holder back using the same instanceof test, so the three must stay in
 * step. Row binding goes through bindAdvisory, which gathers status text, color and actions from
 * the formatter and utility classes before handing them to HealthAdvisoryViewHolder.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ColorUtil;

import java.util.List;

public class HealthAdvisoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HealthAdvisory> advisories;
    private Context context;

    public HealthAdvisoryAdapter(Context context, List<HealthAdvisory> advisories) {
        this.context = context;
        this.advisories = advisories;
    }

    /**
     * Bind all the items in a health advisory in a uniform manner
     */
    private void bindAdvisory(HealthAdvisoryViewHolder holder, String header, HealthAdvisory advisory, HealthAdvisory.Status status, StringBuilder detailText) {
        StringBuilder detail = new StringBuilder();
        StringBuilder statusText = new StringBuilder();
        // Starts as the Unknown color resource so a row still gets a color if formatStatus leaves
        // it untouched; it holds a resource ID, which ColorUtil.getColor turns into a color value
        // at bind time.
        MutableInt statusColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);

        // detailText arrives prefilled with the last-done text; it is passed into formatStatus,
        // and whatever it holds afterwards is what the row shows as its detail line.
        HealthAdvisoryStatusFormatter.formatStatus(advisory, context, statusText, detail, statusColor, detailText);
        HealthAdvisoryUtils.HealthAdvisoryActions actions = HealthAdvisoryUtils.resolveMarkCompleteAction(advisory);

        holder.bind(header, detailText.toString(), statusText.toString(), ColorUtil.getColor(context.getResources(), statusColor.value), advisory.getTopicId(), actions);

    }

    @Override
    public int getItemCount() {
        return advisories.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0- regular : 1- header
        HealthAdvisory advisory = advisories.get(position);
        return advisory instanceof DummyHealthAdvisory ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HealthAdvisory advisory = advisories.get(position);
        if (advisory instanceof DummyHealthAdvisory) {
            DummyHealthAdvisory header = (DummyHealthAdvisory) advisory;
            HealthAdvisoryHeaderViewHolder advisoryHolder = (HealthAdvisoryHeaderViewHolder) holder;
            // Half of the general padding, rounded to whole pixels; the overdue header is the only
            // one set without it.
            int padding = Math.round(context.getResources().getDimension(R.dimen.wp_general_padding_half));

            // The checks run in order and the first true flag picks the text, so a header flagged
            // both overdue and due shows the overdue text.
            if (header.isOverdue()) {
                advisoryHolder.setHeaderText(R.string.wp_advisory_over_due);
            } else if (header.isDue()) {
                advisoryHolder.setHeaderTextWithPadding(R.string.wp_advisory_due, padding);
            } else if (header.isOther()) {
                advisoryHolder.setHeaderTextWithPadding(R.string.wp_advisory_not_due, padding);
            } else if (header.isPending()) {
                advisoryHolder.setHeaderTextWithPadding(R.string.wp_advisory_pending, padding);
            }
        } else {
            bindAdvisory((HealthAdvisoryViewHolder) holder, advisory.getName(), advisory, advisory.getStatus(), new StringBuilder(HealthAdvisoryStatusFormatter.getLastDoneText(advisory, context)));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case 0: {
                view = inflater.inflate(R.layout.wp_had_item, parent, false);
                viewHolder = new HealthAdvisoryViewHolder(view);
                break;
            }
            case 1: {
                view = inflater.inflate(R.layout.wp_had_header, parent, false);
                viewHolder = new HealthAdvisoryHeaderViewHolder(view);
                break;
            }
        }

        return viewHolder;
    }
}
