/*
 * Shows a video visit's invited guests as a detail item whose text joins their names, and reports
 * a tap to a listener with the appointment. The guest list is copied into participants at
 * construction, so the detail text and hasParticipants reflect that moment. hasParticipantsFor
 * lets a caller check an appointment before building an item.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The guests invited to a video visit. Tapping the row shows the full list.
 */
public class VideoParticipantsViewModel extends FutureDetailItemViewModel {

    public interface OnParticipantsClickListener {
        void onViewDetails(Appointment appointment);
    }

    private final Appointment appointment;
    /**
     * A copy of the guests taken in the constructor; later changes to the appointment's list do
     * not reach it.
     */
    private final List<String> participants = new ArrayList<>();
    private final OnParticipantsClickListener listener;

    public VideoParticipantsViewModel(@NonNull Appointment appointment, OnParticipantsClickListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        // A null guest list leaves participants empty instead of failing.
        if (appointment.getVideoVisitInvitedGuests() != null) {
            participants.addAll(appointment.getVideoVisitInvitedGuests());
        }
        setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_appointment_video_visit_participants_title));
        // Example: guests "A" and "B" give the detail "A, B"; no guests give an empty string.
        setDetailText(new LocalizedText.PlainText(TextUtils.join(", ", participants)));
        setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_appointment_video_visit_participants_button_title), (Integer) null));
    }

    /**
     * True only for a non-null, nonempty guest list, which matches what hasParticipants would
     * report for an item built now.
     */
    public static boolean hasParticipantsFor(@NonNull Appointment appointment) {
        List<String> guests = appointment.getVideoVisitInvitedGuests();
        return guests != null && !guests.isEmpty();
    }

    public boolean hasParticipants() {
        return !participants.isEmpty();
    }

    /**
     * With no listener the tap is dropped.
     */
    public void onParticipantsClicked() {
        if (listener != null) {
            listener.onViewDetails(appointment);
        }
    }
}
