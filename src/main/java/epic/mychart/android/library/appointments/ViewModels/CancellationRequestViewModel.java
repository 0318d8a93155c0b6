/*
 * Shows a cancellation-request prompt for appointments that are not admissions and whose cancel
 * request has been sent. When that check fails, onAppointmentEvent returns without clearing
 * cancellationPrompt, which starts as null. No listener is used.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.LocalizedText;

public class CancellationRequestViewModel implements ViewModelBinder {

    public static boolean shouldShowCancellationRequest(AppointmentBinding data) {
        return !data.appointment.isAdmission() && data.appointment.isCancelRequestSent();
    }

    public final PEChangeObservable<LocalizedText> cancellationPrompt = new PEChangeObservable<>(null);

    @Override
    public void onAppointmentEvent(AppointmentBinding data) {
        if (!shouldShowCancellationRequest(data)) {
            return;
        }

        // The prompt is a fixed string resource, the same for every qualifying appointment.
        cancellationPrompt.setValue(new LocalizedText.FormattedResourceText(R.string.wp_appointment_cancellation_request_prompt));
    }

    @Override
    public void setListener(Object listener) {
        // no listener needed
    }
}
