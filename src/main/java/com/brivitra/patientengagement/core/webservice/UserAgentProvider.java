package com.brivitra.patientengagement.core.webservice;

import android.os.Build;

/**
 * Process-wide singleton that builds the User-agent header value from the app version, device
 * model and Android release.
 */
public class UserAgentProvider
{
    private final String version;
    private final String osVersion;
    private final String deviceModel;
    private String product;
    private static UserAgentProvider instance;

    private UserAgentProvider(String version, String deviceModel, String osVersion){
        this.version = version;
        // Parentheses become underscores so the model cannot open or close a comment group in the
        // User-agent string.
        this.deviceModel = deviceModel.replace('(', '_').replace(')', '_');
        this.osVersion = osVersion;
        this.product = "Northwind";
    }

    public static UserAgentProvider getInstance(){
        if (instance == null) {
            String deviceModel = Build.MODEL;
            // Whitespace becomes underscores because spaces separate the tokens of the User-agent.
            // A null model becomes "".
            deviceModel = deviceModel != null ? deviceModel.replaceAll("\\s", "_"): "";
            String osVersion = Build.VERSION.RELEASE;
            osVersion = osVersion != null ? osVersion.replaceAll("\\s", "_") : "";
            // The values are read once, on first use. The lazy init is unsynchronized, so racing
            // first calls may each build an instance.
            instance = new UserAgentProvider("10.3.3", deviceModel, osVersion);
        }
        return instance;
    }

    /**
     * Get the version
     * @return The version.
     */
    public String getVersion() { return version; }

    /**
     * Retrieve the format to be used for the User-agent header on this App Version.
     * This format is predefined and requires that you provide the app's Product Name,
     * Version#, Device Name and the Android OS Version
     * @return User-agent in this format: Product/Version model/DeviceModel OS/OSVersion
     */
    public String getUserAgent() {
        // Example: "Northwind/10.3.3 model/Pixel_7 OS/14".
        return this.product + "/" + this.version + " model/" + this.deviceModel + " OS/" + this.osVersion;
    }

    /**
     * Affects every later getUserAgent call on the shared instance, since the product is not
     * final.
     */
    public void setProduct(String product) {
        this.product = product;
    }
}
