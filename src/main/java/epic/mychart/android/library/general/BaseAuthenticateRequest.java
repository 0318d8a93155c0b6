/*
 * Shared base for login requests. Subclasses supply the request element name and the credential
 * element name, and buildRequest wraps the username, credential, device ID, app ID, optional
 * website name, screen size and username-encrypted flag in one SOAP envelope. The fields are
 * package-private and final, so subclasses that override buildRequest can read the same values.
 */
package epic.mychart.android.library.general;

import android.content.res.Resources;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;

/**
 * Base for the requests that authenticate a user against the server.
 */
public abstract class BaseAuthenticateRequest {
    final String username;
    final String credential;
    final String websiteName;
    final boolean usernameEncrypted;

    BaseAuthenticateRequest(String username, String credential, String websiteName, boolean usernameEncrypted) {
        this.username = username;
        this.credential = credential;
        this.websiteName = websiteName;
        this.usernameEncrypted = usernameEncrypted;
    }

    abstract String getRequestName();

    abstract String getCredentialKey();

    /**
     * Uses Resources.getSystem(), so no Context is needed and the value comes from the system
     * display metrics.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Builds the xml request string.
     *
     * @return The xml request string
     * @throws IOException
     */
    public String buildRequest(CustomAsyncTask.Namespace namespace) throws IOException {
        SoapRequestBuilder soapRequestBuilder = new SoapRequestBuilder(namespace);

        // Elements are written in a fixed order, with the request name opened and closed as the
        // wrapper around them.
        soapRequestBuilder.startEnvelope();
        soapRequestBuilder.startElement(getRequestName());
        soapRequestBuilder.addElement("Username", username);
        soapRequestBuilder.addElement(getCredentialKey(), credential);
        soapRequestBuilder.addElement("DeviceID", DeviceUtil2.getDeviceId());
        // Branded apps send their own app ID; any other build sends a fixed value.
        soapRequestBuilder.addElement("AppID", (MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2"));
        // A blank website name adds no element rather than an empty one.
        if(!StringUtils.isBlank(websiteName)) {
            soapRequestBuilder.addElement("WebsiteName", websiteName);
        }
        soapRequestBuilder.addElement("ScreenWidth", getScreenWidth() + "");
        soapRequestBuilder.addElement("ScreenHeight", getScreenHeight() + "");
        soapRequestBuilder.addElement("UsernameEncrypted", Boolean.toString(usernameEncrypted));
        soapRequestBuilder.endElement(getRequestName());
        soapRequestBuilder.endEnvelope();

        return soapRequestBuilder.toString();
    }
}
