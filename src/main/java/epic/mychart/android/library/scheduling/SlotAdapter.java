/*
 * ArrayAdapter over one day's slots that draws each row from wp_sch_slot_item and marks at most
 * one row as selected. setSelectedIndex stores a position and redraws, and getView compares each
 * row's position with it to set the row's activated state.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * The open times of the selected day, one row each with the time and the department.
 */
public class SlotAdapter extends ArrayAdapter<Slot> {

    /**
     * -1 means no row is selected, since no position can equal it.
     */
    private int selectedIndex = -1;

    public SlotAdapter(Context context, List<Slot> slots) {
        super(context, R.layout.wp_sch_slot_item, slots);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused when one is given; otherwise a new row is inflated without
        // attaching it to parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.wp_sch_slot_item, parent, false);
        }
        Slot slot = getItem(position);
        TextView timeView = view.findViewById(R.id.wp_slot_time);
        TextView departmentView = view.findViewById(R.id.wp_slot_department);
        if (slot != null) {
            // A slot with no parsed date gets null text; otherwise only the time part of the date
            // is shown.
            timeView.setText(slot.getDateTime() == null ? null
                    : DateUtil.formatDate(getContext(), slot.getDateTime(), DateUtil.DateFormatType.TIME));
            departmentView.setText(slot.getDepartmentName());
        }
        // Set on every bind so a recycled row does not keep the activated state of the position it
        // showed before.
        view.setActivated(position == selectedIndex);
        return view;
    }
}
