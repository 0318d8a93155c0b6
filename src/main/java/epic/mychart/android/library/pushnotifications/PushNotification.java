/*
 * Serializable push notification record; Gson fills each field from the JSON key named in its
 * annotation.
 */
package epic.mychart.android.library.pushnotifications;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushNotification implements Serializable {

    @SerializedName("DeepLinkURL")
    public String deepLinkUrl;

    @SerializedName("PushNotificationID")
    public String pushNotificationId;

    @SerializedName("FocusWPR")
    public String focusWpr;

    /**
     * The payload is the deep-link URL itself, so it is null when that field was never set.
     */
    public String getPayload() {
        return deepLinkUrl;
    }
}
