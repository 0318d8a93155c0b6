/*
 * Declares one annotated web request that fetches a single push notification by its ID for the
 * given user context and yields a PushNotificationResponse.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface PushNotificationWebService {
    @WebRequest
    IWebService<PushNotificationResponse> requestPushNotification(@Context UserContext context, String pushNotificationId);
}
