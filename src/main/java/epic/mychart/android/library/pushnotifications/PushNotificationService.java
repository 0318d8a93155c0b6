/*
 * Builds the web request that fetches one push notification's details. getInstance hands out one
 * shared instance, and both getDetails and requestPushNotification return a service built by
 * WebServiceRequestFactory for the GetPushNotification path with the notification id added as a
 * parameter. The shown code only configures and returns the service; the caller runs it.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;

/**
 * Fetches the details of a push notification the device received.
 */
public class PushNotificationService implements PushNotificationWebService {

    private static PushNotificationService instance;

    public static PushNotificationService getInstance() {
        if (instance == null) {
            instance = new PushNotificationService();
        }
        return instance;
    }

    public IWebService<PushNotificationResponse> getDetails(UserContext context, String pushNotificationId) {
        // Gives the same result as requestPushNotification and exists as a second entry point to
        // it.
        return requestPushNotification(context, pushNotificationId);
    }

    @Override
    public IWebService<PushNotificationResponse> requestPushNotification(UserContext context, String pushNotificationId) {
        WebService<PushNotificationResponse> service = WebServiceRequestFactory.createService(context, "2019", "PushNotifications/GetPushNotification", PushNotificationResponse.class);
        // The id goes in under the PushNotificationID parameter name.
        service.addParameter("PushNotificationID", pushNotificationId);
        return service;
    }
}
