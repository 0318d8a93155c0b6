/*
 * Debug screen that lists the appointments returned by
 * AppointmentArrivalMonitoringManager.getActiveAppointments in a RecyclerView. initialize builds
 * the list once and switches between the list and an empty-state view. Most lifecycle hooks are
 * no-ops, and the title is set in showContent. Because loadData is empty and shouldRefreshOnResume
 * returns false, the list is not rebuilt on resume.
 */
package epic.mychart.android.library.location.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentMonitoringDebugAdapter;

/**
 * Debug screen listing the monitored appointments.
 */
public class AppointmentMonitoringDebugActivity extends TitledMyChartActivity
{
    private ViewGroup emptyStateView;
    private RecyclerView recyclerView;
    private AppointmentMonitoringDebugAdapter adapter;


    @Override
    protected void showContent()
    {
        setTitle("Monitored Appointments");
    }

    @Override
    protected void saveState(Bundle intentExtras) { }

    @Override
    protected void restoreState(Bundle savedInstanceState) { }

    @Override
    protected boolean handleRetainedState(Object backgroundTaskResult) { return false; }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void loadData()
    {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_apt_monitoring_debug_activity;
    }

    @Override
    protected void initialize()
    {
        // Both views must exist in wp_apt_monitoring_debug_activity; otherwise findViewById
        // returns null and the next calls fail.
        this.emptyStateView = (ViewGroup) findViewById(R.id.wp_apt_monitoring_activity_emptystate);
        recyclerView = (RecyclerView) findViewById(R.id.wp_apt_monitoring_activity_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets a snapshot taken now; later monitoring changes are not reflected until
        // the activity is recreated.
        adapter = new AppointmentMonitoringDebugAdapter(AppointmentArrivalMonitoringManager.getActiveAppointments(this));
        recyclerView.setAdapter(adapter);

        if (adapter.getItemCount() > 0)
        {
            //There are items so hide the empty state
            emptyStateView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // When there are no active appointments, only the empty-state view is shown.
            emptyStateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showUnavailable() { }

    @Override
    protected boolean hasData()
    {
        // Reports data as present regardless of how many appointments the list holds.
        return true;
    }

    @Override
    protected boolean shouldRefreshOnResume()
    {
        return false;
    }

    @Override
    protected boolean isContentLoaded()
    {
        return false;
    }
}
