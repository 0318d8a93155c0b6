/*
 * Hands out one shared ScreeningsWebService and builds, on each call, a request service that
 * fetches the given patient's screenings and maps the reply to ScreeningsResponse.
 */
package epic.mychart.android.library.screenings;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

import epic.mychart.android.library.healthsummary.ScreeningsResponse;

/**
 * Loads the patient's screenings from the server.
 */
public class ScreeningsWebService {

    private static ScreeningsWebService _instance;

    private ScreeningsWebService() {
    }

    public static ScreeningsWebService getInstance() {
        // The instance is created on the first call and reused for every call after that.
        if (_instance == null) {
            _instance = new ScreeningsWebService();
        }
        return _instance;
    }

    public IWebService<ScreeningsResponse> getScreenings(PatientContext patientContext) {
        // The fixed arguments go to the factory as they stand; only the patient context changes
        // from call to call.
        return WebServiceRequestFactory.createService(patientContext, "2019", "Screenings/GetScreenings", ScreeningsResponse.class);
    }
}
