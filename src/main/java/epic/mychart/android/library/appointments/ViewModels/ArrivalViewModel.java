/*
 * Prepares the barcode section of an appointment: a title text, the barcode key and QR bitmap
 * shown as the arrival item, and a flag for whether the arrival prompt appears. onAppointmentEvent
 * fills all four observables only when the appointment has contact info. Otherwise it returns and
 * they keep their earlier values, which start as null and TRUE. For an appointment with
 * components, the barcode comes from the first component that has contact info. setListener does
 * nothing because no events are reported back.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

import java.util.List;

public class ArrivalViewModel implements ViewModelBinder {

    public static boolean shouldShowBarcode(AppointmentBinding data) {
        return AppointmentDisplayUtils.isContactInfoAvailable(data.appointment);
    }

    /**
     * barcodeTitle holds deferred text whose string is built only when it is resolved with a
     * Context.
     */
    public final PEChangeObservable<LocalizedText> barcodeTitle = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> arrivalItem = new PEChangeObservable<>(null);
    public final PEChangeObservable<Bitmap> qrCode = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> showArrivalPrompt =
            new PEChangeObservable<>(Boolean.TRUE);

    @Override
    public void onAppointmentEvent(AppointmentBinding data) {
        if (!shouldShowBarcode(data)) {
            return;
        }

        final Appointment appointment = data.appointment;

        // The StringSource captures the final appointment and runs at display time. It reads the
        // e-check-in status at the moment of resolving, not when the event arrives.
        barcodeTitle.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                String barcodeText = context.getString(R.string.wp_appointment_barcode_section_title_help_text);
                String eCheckInTypeLabel = AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
                // If check-in is not completed but allowed, the uncompleted line is appended after
                // the help text. If it is completed, the completed line goes before it, giving
                // completed line, newline, help text. In any other case only the help text is
                // returned.
                if (appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed && AppointmentDisplayUtils.isECheckInAllowed(appointment)) {
                    String uncompletedString = context.getString(R.string.wp_appointment_barcode_section_title_echeckin_uncompleted, eCheckInTypeLabel);
                    barcodeText += "\n" + uncompletedString;
                } else if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                    String completedString = context.getString(R.string.wp_appointment_barcode_section_title_echeckin_completed, eCheckInTypeLabel);
                    barcodeText = completedString + "\n" + barcodeText;
                }
                return barcodeText;
            }
        }));

        // If this appointment has component appointments, get the view ready with the
        // first component appointment that has data to display, or clear it if none has.
        // Otherwise, initialize the view for this stand-alone appointment
        if (appointment.hasComponentAppointments()) {
            boolean hasComponentDataToDisplay = false;
            List<Appointment> componentAppointmentList = appointment.getComponentAppointments();
            // The loop stops at the first component with contact info, so later components never
            // supply the barcode.
            for (Appointment componentAppointment : componentAppointmentList) {
                if (AppointmentDisplayUtils.hasContactInfo(componentAppointment)) {
                    hasComponentDataToDisplay = true;
                    arrivalItem.setValue(new LocalizedText.PlainText(componentAppointment.getBarcodeKey()));
                    qrCode.setValue(componentAppointment.getBarcodeBitmap());
                    break;
                }
            }
            // Clearing here removes a barcode left from an earlier event when no component
            // qualifies.
            if (!hasComponentDataToDisplay) {
                arrivalItem.setValue(null);
                qrCode.setValue(null);
            }
        } else {
            arrivalItem.setValue(new LocalizedText.PlainText(appointment.getBarcodeKey()));
            qrCode.setValue(appointment.getBarcodeBitmap());
        }

        MonitoredForArrivalAppointment monitoredForArrivalAppointment
                = new MonitoredForArrivalAppointment(appointment, 0);
        // The prompt shows only outside the arrival window, so inside it showArrivalPrompt becomes
        // false.
        showArrivalPrompt.setValue(!monitoredForArrivalAppointment.isWithinArrivalWindow());
    }

    @Override
    public void setListener(Object listener) {
        // no listener required
    }
}
