/*
 * Binds a list of items of any type into health summary cells. onCreateViewHolder inflates one
 * shared cell layout for every row. onBindViewHolder asks the subclass hooks for the item's title,
 * noted label, badge, icon, organization data and flag, hands them to HealthSummaryViewHolder, and
 * then calls bindExtras. The context and item list are given at construction, and every bind
 * shares the patient context built there.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.List;

/**
 * Base adapter for health summary rows. Subclasses give the title and noted label, and can
 * override the badge, icon, organizations and flag, whose defaults are empty.
 */
public abstract class BaseHealthSummaryAdapter<T> extends RecyclerView.Adapter<HealthSummaryViewHolder> {
    protected Context context;
    /**
     * getItemCount and onBindViewHolder read this list directly, and positions index into it, so
     * it must not be null and the adapter must be notified when it changes.
     */
    protected List<T> items;
    protected PatientContext patientContext;

    public BaseHealthSummaryAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        // The patient context is fixed when the adapter is built, from the session values current
        // at that moment.
        this.patientContext = ContextProvider.getInstance().createPatientContext(ServiceLocator.getServer(), ServiceLocator.getUser(), ServiceLocator.getCurrentPatientAccess());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected Context getContext() {
        return context;
    }

    protected PatientContext getPatientContext() {
        return patientContext;
    }

    protected abstract String getTitle(T item);
    protected String getOrganizationText(T item) {
        return "";
    }
    protected List<OrganizationInfo> getOrganizations(T item) {
        return null;
    }
    protected abstract String getNotedLabel(T item);
    protected int getBadgeResId(T item) {
        return 0;
    }
    protected int getIconResId(T item) {
        return 0;
    }
    protected boolean isFlagged(T item) {
        return false;
    }
    /**
     * Runs last in onBindViewHolder, after the shared fields are bound, so an override can add to
     * or change what the standard binding set.
     */
    @SuppressWarnings("UnusedParameters")
    protected void bindExtras(T item, HealthSummaryViewHolder holder) {}

    @Override
    public void onBindViewHolder(HealthSummaryViewHolder holder, int position) {
        T item = items.get(position);
        holder.bindTitle(getTitle(item), getNotedLabel(item));
        holder.bindIcon(getBadgeResId(item), getIconResId(item), getContext());
        // The title is fetched a second time to pass to the external data binding, which keeps the
        // two calls in step.
        holder.bindExternalData(getOrganizationText(item), isFlagged(item), getOrganizations(item), getTitle(item), context);
        bindExtras(item, holder);
    }

    @Override
    public HealthSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the cell the RecyclerView's layout params
        // without attaching it; viewType is ignored, so every row uses the same cell.
        View view = LayoutInflater.from(context).inflate(R.layout.wp_hsu_cell, parent, false);
        return new HealthSummaryViewHolder(view);
    }
}
