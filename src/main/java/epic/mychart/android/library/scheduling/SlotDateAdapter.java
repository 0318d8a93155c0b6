/*
 * RecyclerView adapter over the scheduling window's days, showing each day's short weekday name
 * and day number. It keeps the caller's list itself rather than a copy, so getSlotDateAt and each
 * bind see later changes to that list and its SlotDate objects. selectedPosition decides which
 * item is activated, and each day's status decides its transparency. getPositionOfMonth lets a
 * caller find the first day of a month in the strip.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The days of the scheduling window as a horizontal strip; the selected day is highlighted and days
 * without open times are dimmed.
 */
public class SlotDateAdapter extends RecyclerView.Adapter<SlotDateAdapter.SlotDateViewHolder> {

    static class SlotDateViewHolder extends RecyclerView.ViewHolder {
        final TextView dayOfWeekView;
        final TextView dayView;

        SlotDateViewHolder(View itemView) {
            super(itemView);
            dayOfWeekView = itemView.findViewById(R.id.wp_slot_date_day_of_week);
            dayView = itemView.findViewById(R.id.wp_slot_date_day);
        }
    }

    private final Context context;
    private final List<SlotDate> slotDates;
    /**
     * The first day starts selected.
     */
    private int selectedPosition = 0;

    public SlotDateAdapter(Context context, List<SlotDate> slotDates) {
        this.context = context;
        this.slotDates = slotDates;
    }

    public SlotDate getSlotDateAt(int position) {
        return slotDates.get(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Only stores the value; the caller must notify the adapter of the changed items before
        // the highlight moves on screen.
        this.selectedPosition = selectedPosition;
    }

    /**
     * The position of the first day in the given month (Calendar.MONTH numbering), or -1 when the
     * window has no day in it.
     */
    public int getPositionOfMonth(Integer month) {
        // One Calendar in the device's default time zone is reused for every day in the loop.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < slotDates.size(); i++) {
            calendar.setTime(slotDates.get(i).getDate());
            // Only the month field is compared, not the year, and the first match wins; a null
            // month never matches and gives -1. For example, month 0 against days of 30 and 31
            // December and 1 January returns 2.
            if (month != null && calendar.get(Calendar.MONTH) == month) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public SlotDateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wp_sch_slot_date_item, parent, false);
        return new SlotDateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlotDateViewHolder holder, int position) {
        SlotDate slotDate = slotDates.get(position);
        // Both formats follow the device locale: "EEE" gives the abbreviated weekday name and "d"
        // the day of the month without a leading zero.
        holder.dayOfWeekView.setText(new SimpleDateFormat("EEE", Locale.getDefault()).format(slotDate.getDate()));
        holder.dayView.setText(new SimpleDateFormat("d", Locale.getDefault()).format(slotDate.getDate()));
        // Set on every bind so a recycled holder does not keep the highlight of the day it showed
        // before.
        holder.itemView.setActivated(position == selectedPosition);
        // Only days searched and found empty are drawn at half opacity; Unknown days look like
        // available ones.
        holder.itemView.setAlpha(slotDate.getStatus() == SlotDate.SlotStatus.Unavailable ? 0.5f : 1f);
    }

    @Override
    public int getItemCount() {
        return slotDates.size();
    }
}
