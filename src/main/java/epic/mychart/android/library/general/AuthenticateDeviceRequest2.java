/*
 * Device-token login request that fills in the two element names and then builds the SOAP body
 * itself instead of using the base builder.
 */
package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;

/**
 * A request to authenticate a patient with a device token.
 */
public class AuthenticateDeviceRequest2 extends BaseAuthenticateRequest {
    @Override
    String getRequestName() {
        return "AuthenticateDeviceRequest";
    }

    @Override
    String getCredentialKey() {
        return "AuthenticationToken";
    }

    public AuthenticateDeviceRequest2(String username, String deviceToken, String wpId) {
        super(username, deviceToken, wpId, false);
    }

    /**
     * Builds the xml request string.
     *
     * @return The xml request string
     * @throws IOException
     */
    @Override
    public String buildRequest(CustomAsyncTask.Namespace namespace) throws IOException {
        // This differs from the base layout: DeviceID comes before the credential, the non-branded
        // AppID fallback is a different fixed string, and no UsernameEncrypted element is written,
        // so the false flag passed to the base constructor never reaches the server.
        SoapRequestBuilder soapRequestBuilder = new SoapRequestBuilder(namespace);

        soapRequestBuilder.startEnvelope();
        soapRequestBuilder.startElement(getRequestName());
        soapRequestBuilder.addElement("Username", username);
        soapRequestBuilder.addElement("DeviceID", DeviceUtil2.getDeviceId());
        soapRequestBuilder.addElement(getCredentialKey(), credential);
        soapRequestBuilder.addElement("AppID", MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "EpicMyChart-Android");
        // WebsiteName, which carries the wpId constructor argument, is left out when blank.
        if(!StringUtils.isBlank(websiteName)) {
            soapRequestBuilder.addElement("WebsiteName", websiteName);
        }
        // Screen size is sent in pixels of the system display and turned into text by string
        // concatenation.
        soapRequestBuilder.addElement("ScreenWidth", getScreenWidth() + "");
        soapRequestBuilder.addElement("ScreenHeight", getScreenHeight() + "");
        soapRequestBuilder.endElement(getRequestName());
        soapRequestBuilder.endEnvelope();

        return soapRequestBuilder.toString();
    }
}
