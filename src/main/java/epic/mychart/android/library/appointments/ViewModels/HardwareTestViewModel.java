/*
 * Supplies the header, detail text and button for a telemedicine appointment's hardware test, and
 * reports a tap to a HardwareTestListener. onVisitStatus stores the appointment and fills the
 * fields only when the appointment is telemedicine and has a hardware-test id. onUpdate stores the
 * listener only when it has the right type.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

public class HardwareTestViewModel extends FutureDetailItemViewModel implements VisitStateListener {

    public interface HardwareTestListener {
        public void onHardwareTestRequested(Appointment appointment);
    }

    private Appointment appointment;
    private HardwareTestListener listener;

    public static boolean canShowHardwareTest (AppointmentData data) {
        return isHardwareTestSupported(data.appointment);
    }

    public static boolean isHardwareTestSupported(Appointment appointment) {
        return appointment.isTelemedicine() && appointment.hasHardwareTestFdiid();
    }

    @Override
    public void onVisitStatus(AppointmentData data) {
        if (!canShowHardwareTest(data)) {
            return;
        }
        this.appointment = data.appointment;
        setTitleText(new LocalizedText.FormattedResourceText(R.string.wp_hardware_test_header));
        setDetailText(new LocalizedText.FormattedResourceText(R.string.wp_hardware_test_content));
        setButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_hardware_test_button), R.drawable.wp_video_visit_button_prefix));
    }

    @Override
    public void onUpdate(Object listener) {
        if (listener instanceof HardwareTestViewModel.HardwareTestListener) {
            this.listener = (HardwareTestListener) listener;
        }
    }

    public void onTestRequested() {
        // A tap does nothing until onVisitStatus has accepted an appointment and onUpdate has
        // supplied a listener, in either order.
        if (appointment != null && listener != null) {
            listener.onHardwareTestRequested(appointment);
        }
    }
}
