/*
 * Shows monitored-for-arrival appointments as debug rows in a RecyclerView. Beacon appointments
 * show UUID, major and minor values with a bluetooth icon, and geolocation appointments show
 * latitude, longitude and radius with a location icon. Both then show the arrival window, CSN and
 * org id. onCreateViewHolder inflates a row and its holder looks up the views once, and
 * onBindViewHolder fills them from the list passed to the constructor.
 */
package epic.mychart.android.library.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * AppointmentMonitoringDebugAdapter is a debug class.  It only has the use of showing information about arrivals.
 */
public class AppointmentMonitoringDebugAdapter extends RecyclerView.Adapter<AppointmentMonitoringDebugAdapter.MonitoringDebugViewHolder> {

    /**
     * Held by reference as passed in, so the adapter reads whatever the caller's list holds at
     * bind time.
     */
    private List<MonitoredForArrivalAppointment> appointments;

    public AppointmentMonitoringDebugAdapter(List<MonitoredForArrivalAppointment> appointments) {
        this.appointments = appointments;
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return appointments.size();
    }


    @Override
    public void onBindViewHolder(MonitoringDebugViewHolder monitoringDebugViewHolder, int i) {
        //make sure index is valid
        if (i >= appointments.size()) return;
        MonitoredForArrivalAppointment appointment = appointments.get(i);
        // A null entry returns before any view is set, so a reused holder keeps the text of the
        // row it last showed.
        if (appointment == null) return;
        // The beacon test runs first, so an appointment that passes both tests is shown as a
        // beacon.
        if(LocationUtil.isBeaconAppointment(appointment)) {
            monitoringDebugViewHolder.iconView.setImageResource(R.drawable.wp_icon_bluetooth);
            // The three label and value pairs are shared by both appointment types, so their
            // labels are rewritten on every bind.
            monitoringDebugViewHolder.firstLabel.setText("UUID");
            monitoringDebugViewHolder.secondLabel.setText("Major Value");
            monitoringDebugViewHolder.thirdLabel.setText("Minor Value");
            monitoringDebugViewHolder.firstValue.setText(formatOrNone(appointment.getIBeaconUuid()));
            monitoringDebugViewHolder.secondValue.setText(formatOrNone(appointment.getIBeaconMajor()));
            monitoringDebugViewHolder.thirdValue.setText(formatOrNone(appointment.getIBeaconMinor()));
        } else if(LocationUtil.isGeolocationAppointment(appointment)) {
            // A geolocation appointment with no geofence is skipped entirely, including its
            // window, CSN and org id fields.
            if (appointment.getGeofence() == null) return;
            monitoringDebugViewHolder.iconView.setImageResource(R.drawable.wp_icon_location);
            monitoringDebugViewHolder.firstLabel.setText("Latitude");
            monitoringDebugViewHolder.secondLabel.setText("Longitude");
            monitoringDebugViewHolder.thirdLabel.setText("Radius");
            monitoringDebugViewHolder.firstValue.setText(formatOrNone(String.valueOf(appointment.getGeofence().getLatitude())));
            monitoringDebugViewHolder.secondValue.setText(formatOrNone(String.valueOf(appointment.getGeofence().getLongitude())));
            monitoringDebugViewHolder.thirdValue.setText(formatOrNone(String.valueOf(appointment.getGeofence().getRadius())));
        } else {
            return;
        }
        // toString runs before the None check, so both arrival window times must be non-null here.
        monitoringDebugViewHolder.windowStartValue.setText(formatOrNone(appointment.getArrivalWindowStartTime().toString()));
        monitoringDebugViewHolder.windowEndValue.setText(formatOrNone(appointment.getArrivalWindowEndTime().toString()));
        monitoringDebugViewHolder.csnValue.setText(formatOrNone(appointment.getCsn()));
        monitoringDebugViewHolder.orgIdValue.setText(formatOrNone(appointment.getOrgId()));
    }


    /**
     * Turns null or empty text into "None" so a missing field still shows a visible value.
     */
    private String formatOrNone(String input) {
        return StringUtil.isNullOrEmpty(input) ? "None" : input;
    }

    @Override
    public MonitoringDebugViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wp_apt_monitoring_debug_list_item,viewGroup, false);
        // The cast requires the layout's root view to be a ViewGroup.
        return new MonitoringDebugViewHolder((ViewGroup) view);
    }

    /**
     * Caches the row's views so each bind skips the findViewById lookups.
     */
    public static class MonitoringDebugViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView firstLabel;
        TextView firstValue;
        TextView secondLabel;
        TextView secondValue;
        TextView thirdLabel;
        TextView thirdValue;
        TextView windowStartValue;
        TextView windowEndValue;
        TextView csnValue;
        TextView orgIdValue;
        public MonitoringDebugViewHolder(ViewGroup itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.wp_regionmonitor_regiontypeicon);
            firstLabel = itemView.findViewById(R.id.wp_regionmonitor_firstidentifier_label);
            firstValue = itemView.findViewById(R.id.wp_regionmonitor_firstidentifier_value);
            secondLabel = itemView.findViewById(R.id.wp_regionmonitor_secondidentifier_label);
            secondValue = itemView.findViewById(R.id.wp_regionmonitor_secondidentifier_value);
            thirdLabel = itemView.findViewById(R.id.wp_regionmonitor_thirdidentifier_label);
            thirdValue = itemView.findViewById(R.id.wp_regionmonitor_thirdidentifier_value);
            windowStartValue = itemView.findViewById(R.id.wp_regionmonitor_windowstarttime_value);
            windowEndValue = itemView.findViewById(R.id.wp_regionmonitor_windowendime_value);
            csnValue = itemView.findViewById(R.id.wp_regionmonitor_CSN_value);
            orgIdValue = itemView.findViewById(R.id.wp_regionmonitor_orgid_value);
        }
    }
}
