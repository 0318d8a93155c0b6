/*
 * Declares a factory method, marked @WebRequest with a @Context-annotated PatientContext argument,
 * that returns a web service typed to AppointmentRequestsResponse.
 */
package epic.mychart.android.library.appointments;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import epic.mychart.android.library.appointments.Services.AppointmentRequestsResponse;

/**
 * Creates the web service that fetches the patient's appointment requests.
 */
public interface AppointmentRequestsService {
    @WebRequest
    IWebService<AppointmentRequestsResponse> createService(@Context PatientContext context);
}
