/*
 * Callback pair for a check-in call: it receives the response string on success or the
 * ServiceError on failure.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Receives the outcome of an appointment check-in request.
 */
public interface CheckInCallback {
    void onCheckInSuccess(String response);

    void onCheckInError(ServiceError error);
}
