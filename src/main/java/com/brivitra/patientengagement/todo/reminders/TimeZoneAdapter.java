/*
 * Feeds the time zone list of TimeZoneSelectionFragment. It holds whatever list the fragment
 * passes to setZones and builds rows from the selection-row layout. On each bind it works out
 * which position gets the header flag. That position depends on how many zones carry the favorite
 * flag (device zone) and the selected flag (initial zone), and on whether the fragment's initial
 * and selected zones are equal. The fragment's processZones sets those flags, so it has to run
 * before the list is bound.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.util.ArrayList;

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneViewHolder> {

    /**
     * Replaced, not copied, by setZones, and getZones hands out this same list, which the fragment
     * filters again while a search narrows.
     */
    private ArrayList<TimeZoneInfo> zones = new ArrayList<>();
    private TimeZoneSelectionFragment fragment;

    public TimeZoneAdapter(TimeZoneSelectionFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * True when any listed zone has the favorite flag, which processZones puts on the zone matched
     * to the device's time zone.
     */
    private boolean hasCurrentZone() {
        for (TimeZoneInfo zone : zones) {
            if (zone.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fragment's selected zone is the one matched to the device in processZones, so this is
     * true when the zone the screen opened with equals the device zone.
     */
    private boolean isInitialZoneSelected() {
        return fragment.getInitialTimeZone().equals(fragment.getSelectedTimeZone());
    }

    private boolean hasSelectedZone() {
        for (TimeZoneInfo zone : zones) {
            if (zone.isSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    public ArrayList<TimeZoneInfo> getZones() {
        return zones;
    }

    @Override
    public void onBindViewHolder(TimeZoneViewHolder holder, int position) {
        TimeZoneInfo zone = zones.get(position);

        // Index of the row that gets the header flag. Example: the initial zone differs from the
        // device zone, and the list has one selected and one favorite zone, so showHeader is 1 + 1
        // = 2. If the initial zone equals the device zone and both flags are present, showHeader
        // is 1; with a flag missing it is 0.
        int showHeader;
        if (isInitialZoneSelected()) {
            if (hasSelectedZone() && hasCurrentZone()) {
                showHeader = 1;
            } else {
                showHeader = 0;
            }
        } else {
            showHeader = hasSelectedZone() ? 1 : 0;
            showHeader += hasCurrentZone() ? 1 : 0;
        }
        // Favorite or selected rows pick their own header in TimeZoneViewHolder.bind whatever this
        // flag is; the flag only decides whether a plain row shows the "other" header or none.
        holder.bind(zone, position == showHeader);
    }

    @Override
    public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_time_zone_selection_row, parent, false);
        return new TimeZoneViewHolder(view, this.fragment);
    }


    public void setZones(ArrayList<TimeZoneInfo> items) {
        zones = items;
    }
}
