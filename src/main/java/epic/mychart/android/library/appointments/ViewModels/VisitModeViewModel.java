/*
 * Publishes the label and icon resource for video or telephone appointments that are neither
 * admissions nor upcoming ED visits. Other appointments leave both observables unchanged, and they
 * start as null. No listener is used.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

public class VisitModeViewModel implements ViewModelBinder {

    public static boolean shouldShowVisitMode(AppointmentBinding data) {
        return !data.appointment.isAdmission() && !data.appointment.isUpcomingED() &&
                (data.appointment.getVisitMode() == Appointment.VisitMode.Video
                        || data.appointment.getVisitMode() == Appointment.VisitMode.Telephone);
    }

    public final PEChangeObservable<LocalizedText> modeText = new PEChangeObservable<>(null);
    public final PEChangeObservable<Integer> modeIcon = new PEChangeObservable<>(null);

    @Override
    public void onAppointmentEvent(AppointmentBinding data) {
        if (!shouldShowVisitMode(data)) {
            return;
        }
        Appointment appointment = data.appointment;
        // The 0 defaults are never published. The guard already limited the mode to Video or
        // Telephone, and each of those has a case below.
        int text = 0;
        int icon = 0;

        switch (appointment.getVisitMode()) {
            case Video:
                text = R.string.wp_video_visit_mode_text;
                icon = R.drawable.wp_video_visit_button_prefix;
                break;
            case Telephone:
                text = R.string.wp_telephone_visit_mode_text;
                icon = R.drawable.wp_icon_phone;
                break;
        }

        modeText.setValue(new LocalizedText.FormattedResourceText(text));
        // modeIcon receives the drawable resource id, boxed as an Integer.
        modeIcon.setValue(icon);
    }

    @Override
    public void setListener(Object listener) {
        // no listener required
    }
}
