/*
 * Wraps the single push notification taken from the "PushNotification" key of a server reply.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

public class PushNotificationResponse {
    @SerializedName("PushNotification")
    private PushNotification pushNotification;

    public PushNotification getPushNotification() {
        return this.pushNotification;
    }

    /**
     * The no-argument constructor leaves the notification null, so the getter returns null until a
     * value is set.
     */
    public PushNotificationResponse() {
    }
    public PushNotificationResponse(PushNotification pushNotification) {
        this.pushNotification = pushNotification;
    }
}
