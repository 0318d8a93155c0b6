/*
 * Models one organization's login server, along with the branding, login options and per-device
 * settings the app reads for it. An instance comes from one of four places: branding resources in
 * getBrandedWebServer, the stored custom server url in createCustomServer, a phonebook XML element
 * in parseFromXml, or a Parcel. Each path fills the options map, and most getters read a key from
 * it on first use and then cache the result in a field. Preferences keyed by the org id hold the
 * saved username, the save-username flag, the last-login result and the SAML flag, so instances
 * with the same org id share them. The static overrideUrl and cachedInstance are shared by all
 * callers, and setOverrideUrl drops the cache so the next getBrandedWebServer call rebuilds with
 * the new login url.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DefaultBrandingTheme;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.ConfigUtil;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Datatype for a single web server.
 */

public class WebServer implements IParcelable, IPEOrganization, IPETheme, IAuthenticationComponentAPI.IPhonebookEntry {
    /**
     * Kind of custom server the stored custom url describes, as chosen by
     * getCustomServerTypeForUrl. It is none when custom servers are off or the url is blank, a
     * phonebook when the url's last path segment ends in .xml, and a single web server otherwise.
     */
    public enum CustomServerType {
        CUSTOM_SERVER_NONE,
        CUSTOM_SERVER_WEBSERVER,
        CUSTOM_SERVER_PHONEBOOK
    }

    /**
     * Identity of the server: equals and hashCode compare only this value, and every per-org
     * preference key appends it.
     */
    private String orgId;
    private String dxoId;
    /**
     * locationsString keeps the raw comma list for searching and parceling, while locationsArray
     * holds its trimmed pieces; setLocations keeps both in step. customLoginUrl is filled directly
     * for branded servers and lazily from options otherwise.
     */
    private String name, websiteName, myChartBrandName, url, imageHandle, loginIdLabel, loginPwLabel, locationsString, customLoginUrl;
    /**
     * Raw key/value options from the branding resources or the ArrayOfOptions XML element. Many
     * getters read a key once and cache the result in a field, so changes to this map after the
     * first call are not seen by those getters.
     */
    private HashMap<String, String> options = new HashMap<>();
    private boolean useNewHomepage = false;
    private boolean hasPreloginBuild;
    private String loginImageUrl = null;
    /**
     * Both colors use 0 to mean not yet resolved; their getters then read LOGINBGCOLOR or
     * THEMECOLOR from options, or fall back to white.
     */
    private int loginBackgroundColor = 0;
    private int themeColor = 0;
    private ArrayList<String> stringList = new ArrayList<>();
    private boolean homePageMenus = true;
    private String country;
    /**
     * Stays null until getLinkedOrgIds parses PRELOGINALLOWEDHOSTS, unless getBrandedWebServer or
     * applyLoginInfo sets it first.
     */
    private ArrayList<String> allowedHosts;
    /**
     * An empty list means the SAMLLOGINCOOKIESTOPERSIST option has not been split yet, so
     * getSamlLoginCookiesToPersist tries again on each call while the option is blank.
     */
    private ArrayList<String> samlCookiesToPersist = new ArrayList<>();
    private String samlCookieDomain;
    private String loginConfigUrl;
    private boolean turnOffReviewCard = false;
    private MyChartBrandingConfiguration brandingConfiguration = new MyChartBrandingConfiguration();
    private String websiteBrandingUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    private String supportPhone;
    private String supportEmail;
    private String faqUrl;
    private String[] locationsArray;
    /**
     * Stays null until getMnemonics splits the MNEMONICS option on the bar character.
     */
    private String[] mnemonics = null;
    private Bitmap loginBanner;
    private Bitmap logoBitmap;
    private Bitmap headerBackground;
    private Bitmap headerBitmap;
    private String signupUrl;
    private String logoUrl;
    private Integer defaultColor;
    /**
     * Option text cached by isUsernamePasswordLoginDisabled, isDefault and
     * isSecondaryLoginDisabled; null means the options map has not been read yet for that flag.
     */
    private String disableUsernamePasswordLogin;
    private String samlLoginSecondary;
    private String disableSecondaryLogin;


    /**
     * Shared by all instances. overrideUrl wins over every other source in getLoginUrl, and
     * cachedInstance holds the server that getBrandedWebServer returns until setOverrideUrl clears
     * it.
     */
    private static String overrideUrl;
    private static WebServer cachedInstance;

    public WebServer() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. Only the written fields come back, so country, dxoId,
     * colors, bitmaps, hasPreloginBuild and the cached option values start at their defaults. The
     * url is assigned without resolveRelativeUrl.
     */
    public WebServer(Parcel in) {
        orgId = in.readString();
        name = in.readString();
        websiteName = in.readString();
        myChartBrandName = in.readString();
        url = in.readString();
        imageHandle = in.readString();
        loginIdLabel = in.readString();
        loginPwLabel = in.readString();
        // Goes through setLocations so locationsArray is rebuilt from the parceled raw string.
        setLocations(in.readString());
        options = (HashMap<String, String>) in.readSerializable();
        // Appends into the list created by the field initializer, so that list is empty and
        // non-null at this point.
        in.readStringList(stringList);

        // Two booleans travel as one array: index 0 is useNewHomepage and index 1 is
        // turnOffReviewCard, matching writeToParcel.
        boolean[] boolArray = new boolean[2];
        in.readBooleanArray(boolArray);
        useNewHomepage = boolArray[0];
        turnOffReviewCard = boolArray[1];

        loginConfigUrl = in.readString();
        websiteBrandingUrl = in.readString();

        brandingConfiguration = (MyChartBrandingConfiguration) in.readSerializable();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<WebServer> CREATOR = new Parcelable.Creator<WebServer>() {
        @Override
        public WebServer createFromParcel(Parcel source) {
            return new WebServer(source);
        }

        @Override
        public WebServer[] newArray(int size) {
            return new WebServer[size];
        }
    };

    /**
     * Builds the web server of a branded app from its branding resources, or returns the cached one.
     *
     * @param context Android context
     * @return The branded web server, or null if this is not a branded app.
     */
    public static WebServer getBrandedWebServer(Context context) {
        // Returns the same instance on every call until setOverrideUrl clears it, so the resource
        // values below are read once per cache lifetime.
        WebServer cached = cachedInstance;
        if (cached != null) {
            return cached;
        }
        Resources resources = context.getResources();
        // Non-branded apps get null and nothing is cached, so each such call repeats this check.
        if (!MyChartManager.isBrandedApp()) {
            return null;
        }
        WebServer server = new WebServer();
        String brandedOrgId = context.getString(R.string.Branding_OrganizationID).trim();
        // A blank branded org id becomes the fixed id self-submitted, which then keys preferences
        // and equality like any other id.
        server.setOrgId(brandedOrgId.isEmpty() ? "self-submitted" : brandedOrgId);
        server.setName(context.getString(R.string.Branding_OrganizationName).trim());
        server.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());
        // The same banner bitmap serves as both the login banner and the header bitmap. The cast
        // expects the drawable to be a BitmapDrawable.
        Bitmap banner = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        server.setLoginBanner(banner);
        server.setHeaderBitmap(banner);
        server.setImageHandle("");
        server.setLoginIdLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
        server.setLoginPwLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());
        // getLoginUrl picks the override url first, then a stored custom web server url, then the
        // branded url resource.
        server.setUrl(getLoginUrl(context));
        String brandedWebsiteName = context.getString(R.string.Branding_WebsiteName).trim();
        if (!StringUtil.isNullOrEmpty(brandedWebsiteName)) {
            server.setWebsiteName(brandedWebsiteName);
        }
        HashMap<String, String> brandedOptions = new HashMap<>();
        // Assigned to the field directly, so getCustomLoginUrl skips its lazy options lookup and
        // relative-url expansion for branded servers. The same text is also stored as
        // ANDROIDCUSTOMLOGIN.
        server.customLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
        brandedOptions.put("ANDROIDCUSTOMLOGIN", server.customLoginUrl);
        String[] hostArray = resources.getStringArray(R.array.Branding_Login_AllowedHosts);
        ArrayList<String> hostList = new ArrayList<>(hostArray.length);
        Collections.addAll(hostList, hostArray);
        // Setting allowedHosts here means getLinkedOrgIds returns this list as is and never parses
        // PRELOGINALLOWEDHOSTS. That option is still written below for readers of the options map.
        server.allowedHosts = hostList;
        if (hostList.size() > 0) {
            // Joins the hosts with commas, so [a.org, b.org] becomes a.org,b.org; an empty array
            // leaves the option absent.
            StringBuilder builder = new StringBuilder(hostList.get(0));
            for (int i = 1; i < hostList.size(); i++) {
                builder.append(",");
                builder.append(hostList.get(i));
            }
            brandedOptions.put("PRELOGINALLOWEDHOSTS", builder.toString());
        }
        String allowedLanguages = context.getString(R.string.Branding_AllowedLanguages).trim();
        if (allowedLanguages.length() > 0) {
            brandedOptions.put("ALLOWEDLANGUAGES", allowedLanguages);
        } else {
            // Without a branded list of languages, the server allows only en.
            brandedOptions.put("ALLOWEDLANGUAGES", "en");
        }
        String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
        if (defaultLanguage.length() > 0) {
            brandedOptions.put("DEFAULTLANGUAGE", defaultLanguage);
        }
        String formatterLocale = context.getString(R.string.Branding_FormatterLocale).trim();
        if (formatterLocale.length() > 0) {
            brandedOptions.put("FORMATTERLOCALE", formatterLocale);
        }
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login)) {
            brandedOptions.put("DISABLESECONDARYLOGIN", "true");
        }
        if (context.getResources().getBoolean(R.bool.Branding_Disable_Username_Password_Login)) {
            brandedOptions.put("DISABLEUSERNAMEPASSWORDLOGIN", "true");
        }
        if (context.getResources().getBoolean(R.bool.Branding_SAML_Login_Is_Secondary_Method)) {
            brandedOptions.put("SAMLLOGINISSECONDARYMETHOD", "true");
        }
        String brandedSignupUrl = context.getString(R.string.Branding_Signup_URL).trim();
        if (brandedSignupUrl.length() > 0) {
            brandedOptions.put("SIGNUPURL", brandedSignupUrl);
        }
        String brandedPasswordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL).trim();
        if (brandedPasswordRecoveryUrl.length() > 0) {
            brandedOptions.put("PASSWORDRECOVERYURL", brandedPasswordRecoveryUrl);
        }
        String brandedUsernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL).trim();
        if (brandedUsernameRecoveryUrl.length() > 0) {
            brandedOptions.put("USERNAMERECOVERYURL", brandedUsernameRecoveryUrl);
        }
        try {
            // OR-ing 0xff000000 forces full opacity, so a resource of 0x00336699 becomes
            // 0xff336699 and the stored option is ff336699. The result is never 0, so
            // getLoginBackgroundColor keeps it instead of re-reading options.
            server.loginBackgroundColor = resources.getColor(R.color.Branding_LoginBackground) | 0xff000000;
        } catch (Resources.NotFoundException e) {
            server.loginBackgroundColor = Color.WHITE;
        }
        brandedOptions.put("LOGINBGCOLOR", Integer.toHexString(server.loginBackgroundColor));
        try {
            // Applies the same opacity forcing as the login color; a missing resource falls back
            // to white for both the field and the THEMECOLOR option.
            server.themeColor = 0xff000000 | resources.getColor(R.color.Branding_ThemeColor);
        } catch (Resources.NotFoundException e) {
            server.themeColor = Color.WHITE;
        }
        brandedOptions.put("THEMECOLOR", Integer.toHexString(server.themeColor));
        // The options map is installed before applyServerLocales runs, so the language keys added
        // above are already on the server it receives.
        server.setOptions(brandedOptions);
        LocaleUtil.applyServerLocales(server, resources);
        server.setUseNewHomepage(context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage));
        server.setHomePageMenus(context.getResources().getBoolean(R.bool.Branding_Load_Homepage_Menus));
        server.setTurnOffReviewCard(context.getResources().getBoolean(R.bool.Branding_Turn_Off_Mobile_App_Review_Card));
        // Unlike most strings here, this url, the website branding url and the FAQ url are not
        // trimmed, though a blank value still leaves the field unset.
        String brandedLoginConfigUrl = context.getResources().getString(R.string.Branding_Login_Config_File_Url);
        if (!StringUtils.isBlank(brandedLoginConfigUrl)) {
            server.setLoginConfigUrl(brandedLoginConfigUrl);
        }
        server.setHasPreloginBuild(context.getResources().getBoolean(R.bool.Branding_Has_Prelogin_Build));
        String brandedWebsiteBrandingUrl = context.getResources().getString(R.string.Branding_Login_Website_Branding_Url);
        if (!StringUtils.isBlank(brandedWebsiteBrandingUrl)) {
            server.setWebsiteBrandingUrl(brandedWebsiteBrandingUrl);
        }
        String brandedSupportPhone = context.getString(R.string.Branding_Support_Phone_Number).trim();
        if (!StringUtils.isBlank(brandedSupportPhone)) {
            server.setSupportPhone(brandedSupportPhone);
        }
        String brandedSupportEmail = context.getResources().getString(R.string.Branding_Support_Email_Address).trim();
        if (!StringUtils.isBlank(brandedSupportEmail)) {
            server.setSupportEmail(brandedSupportEmail);
        }
        String brandedFaqUrl = context.getResources().getString(R.string.Branding_FAQ_URL);
        if (!StringUtils.isBlank(brandedFaqUrl)) {
            server.setFaqUrl(brandedFaqUrl);
        }
        cachedInstance = server;
        return server;
    }

    /**
     * Sets an url that overrides the login url and drops the cached branded web server.
     */
    public static void setOverrideUrl(String url) {
        // When server overriding is disabled by configuration, the call does nothing and keeps
        // both the override url and the cached branded server.
        if (ConfigUtil.isServerOverrideDisabled()) {
            return;
        }
        overrideUrl = url;
        // Clearing the cache forces getBrandedWebServer to rebuild through getLoginUrl, which now
        // returns this override.
        cachedInstance = null;
    }

    /**
     * Builds a web server for the custom server url entered by the user.
     *
     * @return The custom web server, or null if this is a branded app.
     */
    public static WebServer createCustomServer(Context context, String serverName, String idLabel, String pwLabel) {
        context.getResources();
        // Custom servers exist only in non-branded apps; branded apps get null.
        if (MyChartManager.isBrandedApp()) {
            return null;
        }
        WebServer server = new WebServer();
        // Every custom server shares the fixed org id CUSTOMSERVERORGID, so they compare equal and
        // share per-org preferences.
        server.setOrgId("CUSTOMSERVERORGID");
        Bitmap banner = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_login_banner)).getBitmap();
        server.setLoginBanner(banner);
        server.setHeaderBitmap(banner);
        server.setImageHandle("");
        server.setName(serverName);
        server.setMyChartBrandName(serverName);
        server.setLoginIdLabel(idLabel);
        server.setLoginPwLabel(pwLabel);
        // Reads the url the user entered from default preferences; setUrl passes it through
        // resolveRelativeUrl before storing it.
        server.setUrl(PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl));
        server.setCountry("US");
        // Runs after setUrl because it reads getUrl, so a search by location matches text in the
        // service url.
        server.setLocations(server.getUrl());
        HashMap<String, String> customOptions = new HashMap<>();
        // Color.parseColor gives the opaque value 0xFFF5EDEF, which is stored as the option
        // fff5edef and is never 0, so the getter keeps it.
        server.loginBackgroundColor = Color.parseColor("#F5EDEF");
        customOptions.put("LOGINBGCOLOR", Integer.toHexString(server.loginBackgroundColor));
        server.setOptions(customOptions);
        return server;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String nameSpace) throws XmlPullParserException,
            IOException {
        // Walks events inside the current element until XmlUtil reports its end. Each recognized
        // start tag consumes its text through nextText, and other events are passed over one at a
        // time.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, nameSpace)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);
                // OrgID and DxoID are checked in their own if statements ahead of the else-if
                // chain. Every tag name is compared without regard to case.
                if (name.equalsIgnoreCase("OrgID")) {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("DxoID")) {
                    setDxoId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country")) {
                    setCountry(parser.nextText());
                } else if (name.equalsIgnoreCase("name")) {
                    setName(parser.nextText());
                } else if (name.equalsIgnoreCase("MyChartBrandName")) {
                    setMyChartBrandName(parser.nextText());
                } else if (name.equalsIgnoreCase("locations")) {
                    setLocations(parser.nextText());
                } else if (name.equalsIgnoreCase("url")) {
                    setUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("imageHandle")) {
                    setImageHandle(parser.nextText());
                } else if (name.equalsIgnoreCase("loginIDlabel")) {
                    setLoginIdLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("loginPWlabel")) {
                    setLoginPwLabel(parser.nextText());
                } else if (name.equalsIgnoreCase("ArrayOfOptions")) {
                    // fillMap adds key/value pairs into the existing options map rather than
                    // replacing it, and the checks below then copy selected keys into typed
                    // fields. The lazily cached getters read options on first use, so they should
                    // not be called before parsing ends.
                    XmlUtil.fillMap("ArrayOfOptions", "key", "value", parser, options);

                    // USENEWHOMEPAGE and TURNOFFARCARD go through the FromString setters, which
                    // ignore blank values and treat any text other than true, in any case, as
                    // false.
                    if (options.containsKey("USENEWHOMEPAGE")) {
                        setUseNewHomepageFromString(options.get("USENEWHOMEPAGE"));
                    }

                    if (options.containsKey("TURNOFFARCARD")) {
                        setTurnOffReviewCardFromString(options.get("TURNOFFARCARD"));
                    }

                    if (options.containsKey("SUPPORTPHONENUMBER")) {
                        setSupportPhone(options.get("SUPPORTPHONENUMBER"));
                    }

                    if (options.containsKey("SUPPORTEMAILADDRESS")) {
                        setSupportEmail(options.get("SUPPORTEMAILADDRESS"));
                    }

                    if (options.containsKey("FAQURL")) {
                        setFaqUrl(options.get("FAQURL"));
                    }
                } else if (name.equalsIgnoreCase("WebsiteName")) {
                    setWebsiteName(parser.nextText());
                } else if (name.equalsIgnoreCase("loginConfigUrl")) {
                    setLoginConfigUrl(parser.nextText());
                } else if (name.equalsIgnoreCase("hasPreloginBuild")) {
                    // Boolean.parseBoolean yields true only for the text true in any case; other
                    // text, such as 1, gives false.
                    setHasPreloginBuild(Boolean.parseBoolean(parser.nextText()));
                } else if (name.equalsIgnoreCase("websiteBrandingUrl")) {
                    setWebsiteBrandingUrl(parser.nextText());
                }
            }
            event = parser.next();
        }
    }

    /**
     * Writes the fields the Parcel constructor reads, in the same order. options and
     * brandingConfiguration go through Java serialization.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeString(name);
        dest.writeString(websiteName);
        dest.writeString(myChartBrandName);
        dest.writeString(url);
        dest.writeString(imageHandle);
        dest.writeString(loginIdLabel);
        dest.writeString(loginPwLabel);
        dest.writeString(locationsString);
        dest.writeSerializable(options);
        dest.writeStringList(stringList);

        boolean[] boolArray = new boolean[2];
        boolArray[0] = useNewHomepage;
        boolArray[1] = turnOffReviewCard;
        dest.writeBooleanArray(boolArray);

        dest.writeString(loginConfigUrl);
        dest.writeString(websiteBrandingUrl);

        dest.writeSerializable(brandingConfiguration);
    }

    /**
     * Two web servers are equal if they have the same org id.
     */
    @Override
    public boolean equals(Object other) {
        // Equality rests only on the org id: two servers with null ids are equal, and a null id
        // never equals a non-null one.
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;
        WebServer otherServer = (WebServer) other;
        if (this.getOrgId() == null) {
            if (otherServer.getOrgId() != null) {
                return false;
            }
        } else if (!this.getOrgId().equals(otherServer.getOrgId())) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The result is 31 plus the org id's hash, or 31 for a null id, so it agrees with equals.
        result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public IPETheme getTheme() {
        // The server is its own theme, so IPETheme calls such as getBrandedColor land on this same
        // object.
        return this;
    }

    private String resolveRelativeUrl(String url) {
        // A url starting with "./" is resolved against the scheme and authority of the custom server url
        // the user entered, when that custom url points to a phonebook xml.
        if (url != null && url.startsWith("./") &&
                getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            String strCustomUrl = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl);
            Uri customUrl = Uri.parse(strCustomUrl);
            Uri.Builder builtUrl = Uri.parse(url).buildUpon();
            builtUrl.scheme(customUrl.getScheme());
            builtUrl.authority(customUrl.getAuthority());
            url = builtUrl.build().toString();
        }
        return url;
    }

    /**
     * Per-org preference keys put the org id right after the prefix, so org 123 uses
     * Preference_SaveUsername123; a null org id gives the suffix null.
     */
    private String saveUsernamePreferenceKey() {
        return "Preference_SaveUsername" + getOrgId();
    }

    private String userNamePreferenceKey() {
        return "Preference_UserName" + getOrgId();
    }

    private String lastLoginSuccessfulPreferenceKey() {
        return "Preference_LastLoginSuccessful" + getOrgId();
    }

    /**
     * Reads the flag that setSamlLogin stores under the org id followed by isSamlLogin; an org
     * with no stored flag reads false.
     */
    public static boolean isSamlLogin(String orgId){
        return PreferenceStore.getBooleanOrDefault(orgId + "isSamlLogin", false);
    }

    private void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gets the country of this Web Server, "US" if none is set.
     */
    public String getCountry() {
        // A blank or unset country falls back to US; only parseFromXml and createCustomServer set
        // the field.
        if (!StringUtils.isBlank(country)) {
            return country;
        }
        return "US";
    }

    private void setHasPreloginBuild(boolean hasPreloginBuild) {
        this.hasPreloginBuild = hasPreloginBuild;
    }

    public boolean hasPreloginBuild() {
        return hasPreloginBuild;
    }

    private String appendPasscodeTouchIdParams(Context context, String url) {
        //replace existing passcode and touchid params with the current values
        boolean hasPasscode = DeviceSettingsHelper.canUseSavedCredentials(this);
        boolean hasTouchId = DeviceSettingsHelper.isBiometricLoginAvailable(context, this);

        String newUrl = url.replaceAll("(?i)passcode=\\d", "passcode=" + (hasPasscode ? "1" : "0"));
        newUrl =  newUrl.replaceAll("(?i)touchid=\\d", "touchid=" + (hasTouchId ? "1" : "0"));

        //append if necessary
        if (!newUrl.contains("passcode=")) {
            // The separator is ? only while the url has no query yet; after a passcode append,
            // touchid is joined with &.
            newUrl += newUrl.contains("?") ? "&" : "?";
            newUrl +=  "passcode=" + (hasPasscode ? "1" : "0");
        }
        if (!newUrl.contains("touchid=")) {
            newUrl += !newUrl.contains("?") ? "?" : "&";
            newUrl +=  "touchid=" + (hasTouchId ? "1" : "0");
        }

        return newUrl;
    }

    private void setImageHandle(String imageHandle) {
        // Relative ./ handles are expanded against a phonebook custom url before being stored.
        this.imageHandle = resolveRelativeUrl(imageHandle);
    }

    public String getImageHandle() {
        return imageHandle;
    }

    private void setUseNewHomepage(boolean useNewHomepage) {
        this.useNewHomepage = useNewHomepage;
    }

    public boolean isUseNewHomepage() {
        return useNewHomepage;
    }

    /**
     * Whether a self-submitted app should show the new home page.
     */
    public boolean shouldUseNewHomepage() {
        // Only self-submitted apps can use the new home page; for any other app this is false
        // whatever the options say.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        // HOME_PAGE already accepts useNewHomepage in place of the server's UseHomePage flag, so
        // when useNewHomepage is true this reduces to the HomePage feature being present.
        return isFeatureAvailable(SupportedFeature.HOME_PAGE) && useNewHomepage;
    }

    private void setUseNewHomepageFromString(String useNewHomepage) {
        // A blank value leaves the current setting untouched, keeping what branding or a parcel
        // set.
        if (StringUtils.isBlank(useNewHomepage)) {
            return;
        }
        setUseNewHomepage(Boolean.parseBoolean(useNewHomepage));
    }

    public void setTurnOffReviewCard(boolean turnOffReviewCard) {
        this.turnOffReviewCard = turnOffReviewCard;
    }

    public boolean shouldTurnOffReviewCard() {
        return turnOffReviewCard;
    }

    public void setTurnOffReviewCardFromString(String turnOffReviewCard) {
        if (StringUtils.isBlank(turnOffReviewCard)) {
            return;
        }
        setTurnOffReviewCard(Boolean.parseBoolean(turnOffReviewCard));
    }

    private void setOptions(HashMap<String, String> options) {
        // Replaces the map reference; values already cached from the old map stay cached.
        this.options = options;
    }

    public HashMap<String, String> getOptions() {
        // Returns the live map, so a caller that edits it changes this server's options, though
        // values already cached do not change.
        return options;
    }

    private void setFaqUrl(String faqUrl){
        this.faqUrl = faqUrl;
    }

    private void setHomePageMenus(boolean homePageMenus) {
        this.homePageMenus = homePageMenus;
    }

    /**
     * Blank input clears both forms, leaving an empty string and a null array. Otherwise each
     * piece is trimmed but kept even if empty, so Madison, Verona gives [Madison, Verona] while
     * the raw string keeps its spaces.
     */
    private void setLocations(String locations) {
        if (StringUtils.isBlank(locations)) {
            locationsString = "";
            locationsArray = null;
        } else {
            locationsString = locations;

            locationsArray = locations.split(",");
            for (int i = 0, len = locationsArray.length; i < len; ++i) {
                locationsArray[i] = locationsArray[i].trim();
            }
        }
    }

    private void setLoginConfigUrl(String loginConfigUrl) {
        this.loginConfigUrl = loginConfigUrl;
    }

    private void setLoginIdLabel(String loginIdLabel) {
        this.loginIdLabel = loginIdLabel;
    }

    private void setLoginPwLabel(String loginPwLabel) {
        this.loginPwLabel = loginPwLabel;
    }

    private void setMyChartBrandName(String myChartBrandName) {
        this.myChartBrandName = myChartBrandName;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setDxoId(String dxoId) {
        this.dxoId = dxoId;
    }

    private void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    private void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    private void setUrl(String url) {
        // Stored after relative-url expansion; getUrl then adds the service path on each read.
        this.url = resolveRelativeUrl(url);
    }

    private void setWebsiteBrandingUrl(String websiteBrandingUrl) {
        this.websiteBrandingUrl = websiteBrandingUrl;
    }

    private void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    /**
     * Indicates whether the given org is the org of the current session.
     *
     * @return True if the given org id matches the current org, or is empty while a server is active. False otherwise.
     */
    public static boolean isCurrentOrg(String orgId) {
        // With no server in the session the answer is false, even for a blank org id; once a
        // server is present, a blank id matches.
        WebServer server = SessionStore.getServer();
        if (server == null) {
            return false;
        }

        if (StringUtil.isNullOrEmpty(orgId)) {
            return true;
        }

        String currentOrgId = SessionStore.getServer().getOrgId();

        // Matches the exact id or a dash-suffixed variant, so a current id of ABC-2 matches ABC
        // while ABCD does not. The current server's org id is expected to be non-null here.
        return currentOrgId.equals(orgId) || currentOrgId.startsWith(orgId + "-");
    }

    /**
     * The distinguishing id of an organization.
     */
    @Override
    public String getOrgId() {
        return orgId;
    }

    /**
     * Returns the URL for the Web Server.
     */
    @Override
    public String getUrl() {
        // A null url reads as the empty string. Otherwise UrlUtil.ensureServicePath adjusts it on
        // every call and the stored value is not changed.
        if (url != null) {
            return UrlUtil.ensureServicePath(url);
        }
        return "";
    }

    /**
     * Gets the username recovery url.
     */
    public String getUsernameRecoveryUrl() {
        // Resolved on first call and cached. A missing key yields the empty string, which is
        // cached too, so options added later are not picked up.
        if (usernameRecoveryUrl == null) {
            String url;
            if (options.containsKey("USERNAMERECOVERYURL")) {
                url = options.get("USERNAMERECOVERYURL");
            } else {
                url = "";
            }
            usernameRecoveryUrl = url;
            usernameRecoveryUrl = resolveRelativeUrl(usernameRecoveryUrl);
        }

        return usernameRecoveryUrl;
    }

    /**
     * Gets the sign up url.
     */
    public String getSignupUrl() {
        // Follows the same lazy, cached pattern as getUsernameRecoveryUrl, keyed by SIGNUPURL,
        // with the empty string when the key is absent.
        if (signupUrl == null) {
            String url;
            if (options.containsKey("SIGNUPURL")) {
                url = options.get("SIGNUPURL");
            } else {
                url = "";
            }
            signupUrl = url;
            signupUrl = resolveRelativeUrl(signupUrl);
        }

        return signupUrl;
    }

    /**
     * Gets the password recovery url.
     */
    public String getPasswordRecoveryUrl() {
        // Follows the same lazy, cached pattern, keyed by PASSWORDRECOVERYURL, with relative ./
        // urls expanded once.
        if (passwordRecoveryUrl == null) {
            String url;
            if (options.containsKey("PASSWORDRECOVERYURL")) {
                url = options.get("PASSWORDRECOVERYURL");
            } else {
                url = "";
            }
            passwordRecoveryUrl = url;
            passwordRecoveryUrl = resolveRelativeUrl(passwordRecoveryUrl);
        }

        return passwordRecoveryUrl;
    }

    /**
     * Whether SAML login is configured as the secondary login method.
     */
    @Override
    public boolean isDefault() {
        if (samlLoginSecondary == null) {
            // getOrDefault supplies false when the key is absent, so the cached text is non-null
            // after the first call unless the map holds null for the key.
            samlLoginSecondary = options.getOrDefault("SAMLLOGINISSECONDARYMETHOD", "false");
        }

        // True for 1, or for true, android or both in any case; any other text, such as 0 or yes,
        // gives false.
        return samlLoginSecondary != null && samlLoginSecondary.equals("1") ||
                samlLoginSecondary.equalsIgnoreCase("true") ||
                samlLoginSecondary.equalsIgnoreCase("android") ||
                samlLoginSecondary.equalsIgnoreCase("both");
    }

    /**
     * Whether a support email address, support phone number or FAQ url is configured.
     */
    @Override
    public boolean isFavorited() {
        // Any one non-blank value among the three is enough to return true.
        return (!StringUtils.isBlank(getName3()) || !StringUtils.isBlank(getLogoUrl()) || !StringUtils.isBlank(getCategory()));
    }

    /**
     * Gets the support email address.
     */
    @Override
    public String getName3() {
        return supportEmail;
    }

    /**
     * Gets the support phone number.
     */
    @Override
    public String getLogoUrl() {
        return supportPhone;
    }

    /**
     * Gets the FAQ url.
     */
    @Override
    public String getCategory() {
        return faqUrl;
    }

    /**
     * Stores whether the username should be saved for this Web Server.
     */
    @Override
    public void setFavorited(boolean favorite) {
        // Writes synchronously under the per-org save-username key, which isVisible and
        // setNickname read.
        PreferenceStore.putBooleanSync(saveUsernamePreferenceKey(), favorite);
    }

    /**
     * Removes the stored save-username setting for this Web Server.
     */
    public void clearSaveUsernamePreference() {
        // Once the key is removed, isVisible falls back to false.
        PreferenceStore.removeKey(saveUsernamePreferenceKey());
    }

    /**
     * Gets the login image url.
     */
    @Override
    public String getRegion() {
        return getLoginImageUrl();
    }

    /**
     * Gets the password label.
     */
    @Override
    public String getCode() {
        return loginPwLabel;
    }

    /**
     * Gets the login config url.
     */
    @Override
    public String getAddress() {
        return loginConfigUrl;
    }

    /**
     * Gets the saved username.
     */
    @Override
    public String getSubtitle() {
        // Returns the empty string when no username has been stored for this org.
        return PreferenceStore.getString(userNamePreferenceKey(), "");
    }

    @Override
    public boolean isExpired() {
        // True exactly when the DISABLEUSERNAMEPASSWORDLOGIN option has not disabled
        // username/password login.
        return !isUsernamePasswordLoginDisabled();
    }

    /**
     * Whether the username should be saved for this Web Server.
     */
    @Override
    public boolean isVisible() {
        // Defaults to false, so setNickname stores nothing until setFavorited(true) has run for
        // this org.
        return PreferenceStore.getBooleanOrDefault(saveUsernamePreferenceKey(), false);
    }

    /**
     * Saves the username if saving usernames is turned on.
     */
    @Override
    public void setNickname(String nickname) {
        if (isVisible()) {
            PreferenceStore.putString(userNamePreferenceKey(), nickname);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPinned() {
        // Needs both the DISABLESECONDARYLOGIN option off and the org enabled in DeviceUtil2's
        // per-org settings.
        return !isSecondaryLoginDisabled() && DeviceUtil2.isOrgEnabled(getOrgId());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshData(Context context) {
        DeviceUtil2.updateOrgSettings(context, getOrgId());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canOpen(Context context) {
        // Short-circuits in order: disabled secondary login, a null context and unavailable
        // biometrics each give false before the per-org biometric setting is checked.
        return !isSecondaryLoginDisabled() &&
                context != null && BiometricUtils.isBiometricAvailable(context)
                && DeviceUtil2.isBiometricAllowed(getOrgId());
    }
    @Override
    public void openWebsite(Context context) {
        // Clears DeviceUtil2's stored settings for this org id.
        DeviceUtil2.clearOrgSettings(context, getOrgId());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void showDetails(Context context) {
        // Refreshes the org's device settings first and then clears them, in that order.
        DeviceUtil2.updateOrgSettings(context, getOrgId());
        DeviceUtil2.clearOrgSettings(context, getOrgId());
    }
    /**
     * Gets the username label.
     */
    @Override
    public String getTitle() {
        return getLoginIdLabel();
    }

    /**
     * Gets the saved username.
     */
    @Override
    public String getNickname() {
        return getSubtitle();
    }

    /**
     * Gets the login banner image.
     */
    @Override
    public Bitmap getLogo() {
        return getBannerImage();
    }

    /**
     * Web Server logos scale naturally.
     */
    @Override
    public boolean getFixedLogoDimensions() {
        return false;
    }

    /**
     * Returns the neutral button color from the default theme.
     */
    @Override
    public int getColor(Context context) {
        return getNeutralButtonColor(context);
    }

    /**
     * Returns the bar tint color, not a resource id.
     */
    @Override
    public int getIconResId(Context context) {
        return getBarTintColor(context);
    }

    /**
     * Whether a passcode has been set up for this Web Server.
     */
    @Override
    public boolean isPasscodeEnabled() {
        return DeviceUtil2.isOrgEnabled(getOrgId());
    }

    /**
     * Whether biometric login has been turned on for this Web Server.
     */
    @Override
    public boolean isBiometricLoginEnabled(Context context) {
        return DeviceUtil2.isBiometricAllowed(getOrgId());
    }

    /**
     * Turns off biometric login for this Web Server.
     */
    @Override
    public void disableBiometricLogin(Context context) {
        DeviceUtil2.disableBiometricLogin(context, getOrgId());
    }

    /**
     * Turns off passcode login for this Web Server.
     */
    @Override
    public void disablePasscode(Context context) {
        DeviceUtil2.disablePasscode(context, getOrgId());
    }

    /**
     * Gets the url of the prelogin page, when the Web Server has a prelogin build.
     */
    @Override
    public String getPreloginExtensibilityUrl() {
        // Without a prelogin build, the PRELOGINURL option is ignored and null is returned; with
        // one, a missing key also gives null.
        if (!hasPreloginBuild()) {
            return null;
        }
        return getOptions().containsKey("PRELOGINURL") ? getOptions().get("PRELOGINURL") : null;
    }

    /**
     * Stores whether the last automatic login to this Web Server succeeded.
     */
    @Override
    public void setLastLoginSuccessful(boolean successful) {
        PreferenceStore.putBooleanSync(lastLoginSuccessfulPreferenceKey(), successful);
    }

    @Override
    public void clearCache() {
        // Deletes only the saved username for this org. The save-username flag stays, so later
        // setNickname calls still store a name.
        PreferenceStore.removeKey(userNamePreferenceKey());
    }

    @Override
    public int getUnreadCount(Context context) {
        // Returns the login background color that ServerColors derives for this server, building a
        // fresh ServerColors on each call.
        ServerColors serverColors = new ServerColors(context, this);
        return serverColors.getLoginBackgroundColor();
    }

    @Override
    public int getSortOrder(Context context) {
        // Reads the neutral button text color from the shared default theme, not from this
        // server's branding configuration.
        return DefaultBrandingTheme.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
    }

    /**
     * Whether the home page menus should be loaded.
     */
    public boolean isMyChartEnabled() {
        // Defaults to true; only getBrandedWebServer changes it, and a parceled server comes back
        // with true.
        return homePageMenus;
    }

    public int getNeutralButtonColor(Context context) {
        // Uses the shared default theme, so every server returns the same value here.
        return DefaultBrandingTheme.getInstance().getBrandedColor(context, IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
    }
    /**
     * Gets the website branding url.
     */
    @Override
    public String getDescription() {
        return websiteBrandingUrl;
    }
    /**
     * Gets the login id label.
     */
    public String getLoginIdLabel() {
        return loginIdLabel;
    }

    public String getLoginPasswordLabel() {
        return loginPwLabel;
    }

    /**
     * Gets the login id label, or the default username label if none is set.
     */
    public String getUsernameLabel(Context context) {
        // A label of only spaces counts as blank and falls back to the app's string resource.
        if (StringUtils.isBlank(loginIdLabel)) {
            return context.getString(R.string.wp_login_username);
        }
        return loginIdLabel;
    }

    /**
     * Gets the login password label, or the default password label if none is set.
     */
    public String getPasswordLabel(Context context) {
        if (StringUtils.isBlank(loginPwLabel)) {
            return context.getString(R.string.wp_login_password);
        }
        return loginPwLabel;
    }

    public int getBarTintColor(Context context) {
        // A new ServerColors is built on every call; nothing is cached here.
        ServerColors serverColors = new ServerColors(context, this);
        return serverColors.getBarTintColor();
    }

    @Override
    public String getIdentifier() {
        return orgId;
    }

    /**
     * Gets the custom login url as last resolved.
     */
    @Override
    public String getDisplayName() {
        // Stays null until getCustomLoginUrl or getBrandedWebServer sets the field, and it never
        // carries the passcode or touchid parameters.
        return customLoginUrl;
    }

    public Bitmap getLoginBanner() {
        return loginBanner;
    }

    public Bitmap getBannerImage() {
        return getLoginBanner();
    }

    public void setLoginBanner(Bitmap loginBanner) {
        this.loginBanner = loginBanner;
    }
    /**
     * Gets the bitmap that contains the logo
     *
     * @param context      Android context
     * @param needDarkIcon Indicates whether we need a dark-colored icon or not.
     * @return The bitmap which contains the logo.
     */
    public Bitmap getBrandLogoBitmap(Context context, boolean needDarkIcon) {
        // The first call's needDarkIcon choice is cached, so later calls return that same bitmap
        // whatever flag they pass. Branded apps ignore the flag and use the branding logo.
        if (logoBitmap == null) {
            if (MyChartManager.isBrandedApp()) {
                logoBitmap = ((BitmapDrawable) context.getDrawable(R.drawable.branding_actionbar_logo)).getBitmap();
            } else {
                @DrawableRes int drawableRes = needDarkIcon ? R.drawable.wp_actionbar_logo_dark : R.drawable.wp_actionbar_logo_light;

                logoBitmap = ((BitmapDrawable) context.getDrawable(drawableRes)).getBitmap();
            }
        }

        return logoBitmap;
    }

    /**
     * Retrieves the background drawable for the home page header
     */
    public Bitmap getHeaderBackground(Context context) {
        // Loaded once from branding resources and then reused; the cast expects a BitmapDrawable.
        if (headerBackground == null) {
            headerBackground = ((BitmapDrawable) ColorUtil2.getDrawable(context, R.drawable.branding_header_background)).getBitmap();
        }

        return headerBackground;
    }

    Bitmap getHeaderBitmap() {
        return headerBitmap;
    }

    void setHeaderBitmap(Bitmap headerBitmap) {
        this.headerBitmap = headerBitmap;
    }

    /**
     * Returns the login url: the override url if one is set, else the custom server url for a custom
     * web server, else the branded url.
     *
     * @param context The android context object.
     * @return The URL for the server we are connecting to.
     */
    public static String getLoginUrl(Context context) {
        String url = null;

        // The order is a non-blank override url, then the stored custom url when it names a single
        // web server, then the trimmed branded url resource. A phonebook custom url does not count
        // here, so it falls through to the branded url.
        if (!StringUtils.isBlank(overrideUrl)) {
            url = overrideUrl;
        } else if (getCustomServerType() == CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            url = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl);
        } else {
            url = context.getString(R.string.Branding_URL).trim();
        }

        return url;
    }

    /**
     * Gets the background color configured for this Web Server's login page.
     * @return The background color configured for this Web Server's login page.
     */
    public int getLoginBackgroundColor() {
        // 0 marks the color as unresolved, so a server whose option parses to 0 re-parses on every
        // call. A server rebuilt from a Parcel starts at 0 and is refilled from LOGINBGCOLOR on
        // first use.
        if (loginBackgroundColor == 0) {
            if (getOptions().containsKey("LOGINBGCOLOR")) {
                loginBackgroundColor = DensityUtil.parseColor(getOptions().get("LOGINBGCOLOR"));
            } else {
                loginBackgroundColor = Color.WHITE;
            }
        }
        return loginBackgroundColor;
    }

    /**
     * Gets the theme color configured for this Web Server.
     * @return The theme color configured for this Web Server.
     */
    public int getThemeColor() {
        // Follows the same 0-means-unresolved rule, reading THEMECOLOR; setBrandingConfiguration
        // feeds this value to the configuration.
        if (themeColor == 0) {
            if (getOptions().containsKey("THEMECOLOR")) {
                themeColor = DensityUtil.parseColor(getOptions().get("THEMECOLOR"));
            } else {
                themeColor = Color.WHITE;
            }
        }
        return themeColor;
    }

    /**
     * Gets the default color configured for this Web Server, 0 if none is set.
     */
    public Integer getDefaultColor() {
        if (defaultColor == null) {
            // Integer.valueOf parses base-10 text, so DEFAULTCOLOR is expected to hold a decimal
            // number such as 16777215; other text throws NumberFormatException. The result is
            // cached, including the default of 0.
            defaultColor = getOptions().containsKey("DEFAULTCOLOR") ? Integer.valueOf(getOptions().get("DEFAULTCOLOR"))
                    : Integer.valueOf(0);
        }
        return defaultColor;
    }

    /**
     * Gets the url for the optional login img
     */
    public String getLoginImageUrl() {
        if (loginImageUrl == null) {
            String url;
            // LOGINIMAGEURL wins; without it the already-expanded image handle is used. Either
            // way, the result is cached after the first call.
            if (getOptions().containsKey("LOGINIMAGEURL")) {
                url = getOptions().get("LOGINIMAGEURL");
            } else {
                url = getImageHandle();
            }
            loginImageUrl = url;

            loginImageUrl = resolveRelativeUrl(loginImageUrl);
        }

        return loginImageUrl;
    }

    /**
     * Gets the url for the brand logo
     */
    public String getBrandLogoUrl() {
        if (logoUrl == null) {
            // The options value is cached once, but the block below overwrites it on every call
            // when both an image directory and a user path are present.
            logoUrl = getOptions().containsKey("BRANDLOGOURL") ? getOptions().get("BRANDLOGOURL") : "";
        }

        if (!StringUtils.isBlank(getBrandingConfiguration().getImageDirectory()) && !StringUtils.isBlank(SessionStore.getUser().getPath())) {
            logoUrl = getBrandingConfiguration().getImageDirectory() + SessionStore.getUser().getPath();
        }

        return logoUrl;
    }

    /**
     * Gets the WebSite Name for this Web Server, or null if one has not been set
     */
    @Override
    public String getWebsiteName() {
        return websiteName;
    }

    /**
     * Gets the MyChart Brand Name configured for this Web Server.
     */
    @Override
    public String getMyChartBrandName() {
        return myChartBrandName;
    }

    /**
     * Gets the locations array for this Web Server.
     */
    public String[] getLocationsArray() {
        return locationsArray;
    }

    /**
     * Gets a List of String objects configured for this Web Server.
     */
    public ArrayList<String> getStringList() {
        return stringList;
    }

    public void setStringList(ArrayList<String> stringList) {
        this.stringList = stringList;
    }

    /**
     * Returns a configured string for this Web Server if it exists, or a blank string if it doesn't.
     */
    @Override
    public String getCustomString(Context context, OrganizationCustomString customStringLocation) {
        // The server's own fields are not consulted; CustomStrings resolves the text from the
        // context and the mapped string type.
        return CustomStrings.getString(context, CustomStrings.StringType.getStringType(customStringLocation));
    }

    /**
     * Returns a configured string for this Web Server if it exists, or a blank string if it doesn't. This version
     * allows the caller to
     * pass in a set of custom parameters that can be injected into the returned string.
     *
     * @param customStringLocation  The location of the string to retrieve.
     * @param customParamAndReplace A dictionary of custom params and values.
     */
    @Override
    public String getCustomString(Context context, OrganizationCustomString customStringLocation, Map<String, String> customParamAndReplace) {
        return CustomStrings.getFormattedString(context, CustomStrings.StringType.getStringType(customStringLocation), customParamAndReplace);
    }

    /**
     * Returns whether or not this Web Server contains an accordex license.
     */
    @Override
    public boolean getHasAcordexLicense() {
        MyChartBrandingConfiguration brandingConfiguration = getBrandingConfiguration();
        // A server without a branding configuration never reports the license.
        if (brandingConfiguration == null) {
            return false;
        }

        return brandingConfiguration.hasAcordexLicense();
    }

    /**
     * Gets the DXO id of the org.
     */
    @Override
    public String getSlug() {
        return dxoId;
    }

    /**
     * Sets the branding configuration and applies the theme color to it.
     */
    public void setBrandingConfiguration(MyChartBrandingConfiguration config) {
        brandingConfiguration = config;
        // config must not be null. Its base color comes from getThemeColor, which reads THEMECOLOR
        // on first use, so options should be in place before this call.
        config.applyBaseColor(getThemeColor());
    }

    /**
     * Gets the custom colors specific to this Web Server.
     */
    public MyChartBrandingConfiguration getBrandingConfiguration() {
        return brandingConfiguration;
    }

    /**
     * Gets the url for the header background image
     */
    @Override
    public String getBackgroundImageUrl() {
        return getBrandingBackgroundUrl();
    }

    /**
     * Gets the image path of the organization
     */
    @Override
    public String getBaseImageUrlPath() {
        return getBrandingConfiguration().getImageDirectory();
    }

    /**
     * Gets the url for the header background image
     */
    public String getBrandingBackgroundUrl() {
        return getBrandingConfiguration().getBackgroundImageUrl();
    }

    /**
     * Returns True if a branded app has the optional resource to turn off the to do theme set to true.
     */
    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        if (!MyChartManager.isBrandedApp()) {
            return false;
        }
        // Looks the flag up by name, so an app without the optional resource gets identifier 0 and
        // returns false instead of raising Resources.NotFoundException.
        int identifier = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
        if (identifier == 0) {
            return false;
        }
        return context.getResources().getBoolean(identifier);
    }

    /**
     * Returns True if a self-submitted app is configured to suppress the home page onboarding.
     */
    @Override
    public boolean shouldSuppressHomepageOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }


    /**
     * Gets the branding image for the header
     *
     * @param listener Image loader for the header
     * @param context  Android context
     */
    @Override
    public void getBrandHeader(final Context context, IImageLoaderListener listener) {
        // A blank branding url hands the default header bitmap to the listener at once, with null
        // as the second argument. Otherwise the url is captured in a final local and handed to
        // ImageLoader with the same listener.
        if (StringUtils.isBlank(getBrandingBackgroundUrl())) {
            // use default header background
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getHeaderBackground(context)), null);
        } else {
            final String headerUrl = getBrandingBackgroundUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return headerUrl;
                }
            }, listener);
        }
    }

    /**
     * Gets the branding image for the logo
     *
     * @param context      Android context
     * @param listener     Image loader for the header
     * @param needDarkIcon Indicates whether we need a dark-colored icon or not
     */
    @Override
    public void getBrandLogo(final Context context, IImageLoaderListener listener, boolean needDarkIcon) {
        // Follows the same pattern as getBrandHeader; the url captured for ImageLoader is the
        // value from the second getBrandLogoUrl call.
        if (StringUtils.isBlank(getBrandLogoUrl())) {
            // use default logo
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), getBrandLogoBitmap(context, needDarkIcon)), null);
        } else {
            final String logoUrl = getBrandLogoUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource() {
                @Override
                public String getImageURL() {
                    return logoUrl;
                }
            }, listener);
        }
    }

    /**
     * Gets the color of the branding theme for a specific key
     *
     * @param context Android context object
     */
    @Override
    public int getBrandedColor(Context context, BrandedColor key) {
        // Delegates to the branding configuration, which must be non-null here.
        return getBrandingConfiguration().resolveColor(context, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFeatureAvailable(SupportedFeature feature) {
        // Each feature maps to one flag from the session's authentication data, grouped by the
        // year sets in AuthenticateResponse. HOME_PAGE combines flags, and any feature without a
        // case returns false.
        switch (feature) {
            case NPP_MOBILE_OPTIMIZED_WEB:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP);
            case MARK_HMTOPIC_COMPLETE:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return SessionStore.hasFeature2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
            case MYC3_NOTIFICATION_SETTINGS:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MYC3_NOTIFICATION_SETTINGS);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTERSPECIFIC_MEDICATIONS);
            case MYC3_PERSONALIZATION:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MYC3_PERSONALIZATION);
            case PATIENT_FRIENDLY_NAME:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PATIENT_FRIENDLY_NAME);
            case ENCOUNTER_SUMMARY_PDF_DOWNLOAD:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.ENCOUNTER_SUMMARY_PDF_DOWNLOAD);
            case PROBLEM_LIST:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ENCOUNTER_PROBLEM_LIST);
            case TO_DO:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
            case HOME_PAGE:
                // HomePage must be present, and then either the server's UseHomePage flag or this
                // server's useNewHomepage turns it on. For example, HomePage present, UseHomePage
                // absent and useNewHomepage true gives true.
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage) && (SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.UseHomePage) || isUseNewHomepage());
            case TWO_FACTOR_OPT_IN:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TwoFactorOptIn);
            case HM_SCHEDULING:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HMScheduling);
            case PATIENT_CREATED_TASK:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.Patient_Created_Task);
            case H2G_ACTIONS:
                return SessionStore.hasH2GActions();
            case HAPPY_TOGETHER:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);
            case HAPPENING_SOON:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.HAPPENING_SOON);
            case TEST_RESULTS:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.TEST_RESULTS_LIST);
            case LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MYCVC_TIMEZONE_CUSTOMIZATION);
            case EDUCATION:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.EDUCATION);
            case PATIENT_ENTERED_FLOWSHEETS:
                return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TO_DO_PROGRESS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TODO_PROGRESS);
            case TREATMENT_TEAM_2019:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.TREATMENT_TEAM);
            case TREATMENT_TEAM:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.TREATMENT_TEAM);
            case SHARE_EVERYWHERE:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.SHARE_EVERYWHERE);
            case MO_DIRECT_URL:
                return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_DIRECT_URL);
            case PROVIDER_PHOTOS:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
            case PANEL_APPOINTMENTS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS);
            case MO_MESSAGES:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_MESSAGES);
            case MO_SHORTCUT_PERSONALIZATION:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_SHORTCUT_PERSONALIZATION);
            case EXPLORE_MORE_AUDITING:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.EXPLORE_MORE_AUDITING);
            case CLINICAL_INFO:
                return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
            case COVID_STATUS:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.COVID_STATUS);
            case MO_TO_DO_CHANGE_DETAILS:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_TO_DO_CHANGE_DETAILS);
            case CARETEAM_SCHEDULING:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.CARETEAM_SCHEDULING);
            case BRANDING_PATHS_LOOKUP:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            case TO_DO_PERSISTENT_QUESTIONNAIRES:
                return SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.TO_DO_PERSISTENT_QUESTIONNAIRES);
            case TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS);
            case UPCOMING_ORDERS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.UPCOMING_ORDERS);
            case HP_REMOVE_FUN_ICONS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HP_REMOVE_FUN_ICONS);
            case HOW_TO_VIDEOS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HOW_TO_VIDEOS);
            case MO_PERSONAL_INFORMATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
            case MO_TO_DO:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_TO_DO);
            case MO_EDUCATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_EDUCATION);
            case EMMI_EDUCATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.EMMI_EDUCATION);
            case MO_EDUCATION_IP:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_EDUCATION_IP);
            case COVID_PDF:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_PDF);
            case MO_IMMUNIZATIONS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_IMMUNIZATIONS);
            case PRELOGIN_COVID_STATUS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.PRELOGIN_COVID);
            case HOME_PAGE_MENU_AUDIT:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.HOME_PAGE_MENU_AUDIT);
            case COVID_REGISTRY_QUERY:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_REGISTRY_QUERY);
            case COVID_VACCINE_RECONCILIATION:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_VACCINE_RECONCILIATION);
            case COVID_STATUS_ALWAYS_ON:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_STATUS_ALWAYS_ON);
            case COVID_TEST_RESULTS:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_TEST_RESULTS);
            case COVID_CREDENTIALS_HOW_TO_VIDEO:
                return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.COVID_CREDENTIALS_HOW_TO_VIDEO);
            case H2G_COVID_VACCINE_SYNC:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.H2G_COVID_VACCINE_SYNC);
            case MO_COMMUNICATION_PREFERENCES:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_COMMUNICATION_PREFERENCES);
            case NEW_BDSD_QNR_SECURITY:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.NEW_BDSD_QNR_SECURITY);
            case ACCOUNT_DEACTIVATION:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.ACCOUNT_DEACTIVATION);
            case FEATURE_LIBRARY:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.FEATURE_LIBRARY);
            case FEATURE_USAGE_LOGGING:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.FEATURE_USAGE_LOGGING);
            case PATIENT_ESTIMATES:
                return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.PATIENT_ESTIMATES);
            case MO_TEST_RESULTS:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_TEST_RESULTS);
            case MO_PROVIDER_DETAILS:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_PROVIDER_DETAILS);
            case TWO_FACTOR_INFO_FOR_LOGIN:
                return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.TWO_FACTOR_INFO_FOR_LOGIN);
            case MO_MY_DOCUMENTS:
                return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.MO_MY_DOCUMENTS);
        }

        return false;
    }

    /**
     * Gets the cookies to persist after SAML authentication for this Web Server.
     */
    @Override
    public ArrayList<String> getSamlLoginCookiesToPersist() {
        // A non-empty list is returned as is. An empty one triggers a parse of the option; if the
        // option is blank, the same empty list is returned and the parse is tried again on the
        // next call.
        if (samlCookiesToPersist != null && !samlCookiesToPersist.isEmpty()) {
            return samlCookiesToPersist;
        }

        // Setup the list of Cookies to persist using SAML authentication.
        String cookies = options.containsKey("SAMLLOGINCOOKIESTOPERSIST") ? options.get("SAMLLOGINCOOKIESTOPERSIST") : "";

        if (!StringUtils.isBlank(cookies)) {
            // Entries are trimmed but not dropped when empty, so A, ,B yields A, an empty string
            // and B.
            ArrayList<String> samlCookies = new ArrayList<>(Arrays.asList(cookies.split(",")));

            for (String cookie : samlCookies) {
                samlCookiesToPersist.add(cookie.trim());
            }

        }

        return samlCookiesToPersist;
    }

    /**
     * Get the domain to use for SAML cookie persistence.
     *
     * @return - Returns the Domain that will be used by SAML cookie persistence to give cookies a home.
     */
    @Override
    public String getSamlLoginDomainToUseForCookiesToPersist() {
        if (samlCookieDomain == null) {
            // Cached after the first call; it holds the empty string when the option is missing.
            samlCookieDomain = options.containsKey("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") ? options.get("SAMLLOGINDOMAINTOUSEFORCOOKIESTOPERSIST") : "";
        }

        return samlCookieDomain;
    }

    /**
     * Gets the custom login url, with the passcode and touchid params set for a SAML login.
     *
     * @return The custom login url, or a blank string if none is configured.
     */
    public String getCustomLoginUrl(Context context) {
        // The base url is resolved once and cached, and branded servers already have it from
        // getBrandedWebServer. The SAML preference is read on each call, so for SAML orgs the
        // passcode and touchid values are recomputed every time and never cached.
        if (customLoginUrl == null) {
            String loginUrl;
            if (getOptions().containsKey("ANDROIDCUSTOMLOGIN")) {
                loginUrl = getOptions().get("ANDROIDCUSTOMLOGIN");
            } else {
                loginUrl = "";
            }
            customLoginUrl = loginUrl;
            customLoginUrl = resolveRelativeUrl(customLoginUrl);
        }
        boolean isSaml = isSamlLogin(orgId);
        if(!isSaml){
            return customLoginUrl;
        }else {
            return appendPasscodeTouchIdParams(context, customLoginUrl);
        }
    }

    boolean hasCustomLoginUrl(Context context) {
        // Calls getCustomLoginUrl, so it also fills that cache and, for SAML orgs, queries the
        // device's passcode and biometric state.
        return !StringUtil.isNullOrEmpty(getCustomLoginUrl(context));
    }

    /**
     * Returns the hosts allowed before login.
     *
     * @return a collection of Strings
     */
    @Override
    public Collection<? extends String> getLinkedOrgIds() {
        if (allowedHosts == null) {
            allowedHosts = new ArrayList<String>(0);
            String paramVal = getOptions().containsKey("PRELOGINALLOWEDHOSTS") ? getOptions().get("PRELOGINALLOWEDHOSTS") : "";
            if (!StringUtils.isBlank(paramVal)) {
                String[] hostEntries = paramVal.split(",");
                allowedHosts.ensureCapacity(hostEntries.length);
                for (String hostEntry : hostEntries) {
                    if (!StringUtils.isBlank(hostEntry)) {
                        String host = hostEntry.trim();
                        if (host.equals(".") && getCustomServerType() == CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            String strCustomUrl = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl);
                            Uri customUrl = Uri.parse(strCustomUrl);
                            host = customUrl.getHost().trim();
                        }
                        allowedHosts.add(host);
                    }
                }
            }
        }

        return allowedHosts;
    }

    /**
     * Adds the hosts the login response allows to the hosts of this Web Server, so its pages can
     * open them after login as well.
     *
     * @param loginAllowedHosts the allowed hosts from the login response
     */
    public void applyLoginInfo(Collection<String> loginAllowedHosts) {
        // Starts from the current hosts, parsing them first if needed, then appends each non-blank
        // login host not already present. The match is exact and case-sensitive, so hosts
        // differing only in case are both kept. The new list then replaces the old one.
        ArrayList<String> hosts = new ArrayList<String>(getLinkedOrgIds());
        if (loginAllowedHosts != null) {
            for (String host : loginAllowedHosts) {
                if (!StringUtils.isBlank(host) && !hosts.contains(host)) {
                    hosts.add(host);
                }
            }
        }
        allowedHosts = hosts;
    }

    /**
     * Gets the login url for the current server.
     *
     * @param context A context
     * @return The login url, the same as {@link #getLoginUrl(Context)}.
     */
    public static String fetchLoginUrl(Context context) {
        return getLoginUrl(context);
    }

    public boolean isUsernamePasswordLoginDisabled() {
        if (disableUsernamePasswordLogin == null) {
            // getOrDefault supplies false when the key is absent, and the text is then cached for
            // later calls.
            disableUsernamePasswordLogin = options.getOrDefault("DISABLEUSERNAMEPASSWORDLOGIN", "false");
        }
        // Accepts the same values as isDefault: 1, or true, android or both in any case.
        return disableUsernamePasswordLogin != null && disableUsernamePasswordLogin.equals("1") ||
                disableUsernamePasswordLogin.equalsIgnoreCase("true") ||
                disableUsernamePasswordLogin.equalsIgnoreCase("android") ||
                disableUsernamePasswordLogin.equalsIgnoreCase("both");
    }

    public boolean isSecondaryLoginDisabled(){
        if (disableSecondaryLogin == null) {
            // Stricter than the other two login flags: only 1, or true in any case, disables it,
            // while android or both do not.
            disableSecondaryLogin = options.containsKey("DISABLESECONDARYLOGIN") ? options.get("DISABLESECONDARYLOGIN") : "false";
        }

        return disableSecondaryLogin.equals("1") || disableSecondaryLogin.equalsIgnoreCase("true");
    }

    public static void setSamlLogin(String orgId) {
        // Stores true under the same key isSamlLogin reads; this class has no call that sets it
        // back to false.
        PreferenceStore.putBooleanSync(orgId + "isSamlLogin", true);
    }

    public static CustomServerType getCustomServerType() {
        MyChartManager myChartManager;
        // Any exception while getting the manager is treated as no custom server.
        try {
            myChartManager = MyChartManager.getMyChartManager();
        }catch (Exception ex) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        if (!myChartManager.isCustomServerEnabled()) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        String strCustomUrl = PreferenceStore.getDefaultString(MyChartManager.sPrefKeyCustomServerUrl);

        // The type follows the url the user stored in default preferences, not any field of a
        // server object.
        return getCustomServerTypeForUrl(strCustomUrl);
    }

    public static CustomServerType getCustomServerTypeForUrl(String strUrl) {
        if (StringUtils.isBlank(strUrl)) {
            return CustomServerType.CUSTOM_SERVER_NONE;
        }

        Uri uri = Uri.parse(strUrl);
        String filename = uri.getLastPathSegment();
        if (StringUtils.isBlank(filename) || !filename.toLowerCase(Locale.US).endsWith(".xml")) {
            return CustomServerType.CUSTOM_SERVER_WEBSERVER;
        }

        return CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    /**
     * Match strengths returned by matchRank and searchRank, declared with NO_MATCH first.
     */
    static enum CustomerSearchRank {
        NO_MATCH,
        EXACT_MATCH,
        FULL_WORD_MATCH,
        PARTIAL_WORD_MATCH
    }

    private static CustomerSearchRank matchRank(String searchString, String stringToSearch) {
        // A null or empty value on either side gives NO_MATCH, which makes searchRank move on to
        // the next field.
        if (StringUtil.isNullOrEmpty(searchString) || StringUtil.isNullOrEmpty(stringToSearch)) {
            return CustomerSearchRank.NO_MATCH;
        }

        String[] searchTerms = searchString.split(" ");
        // EXACT_MATCH needs more than one space-separated term and the whole phrase inside the
        // text, ignoring case, as with north clinic in North Clinic Health. A single-word search
        // never gets EXACT_MATCH.
        if (searchTerms.length != 1 && stringToSearch.toUpperCase(Locale.US).contains(searchString.toUpperCase(Locale.US))) {
            return CustomerSearchRank.EXACT_MATCH;
        }

        searchString = searchString.toUpperCase(Locale.US);
        searchTerms = searchString.split(" ");
        Pattern searchPattern;
        // Terms are tried in order, and the first term that matches at all decides the result. A
        // whole-word hit gives FULL_WORD_MATCH and a substring hit gives PARTIAL_WORD_MATCH. For
        // heart against Heartland Clinic, the word-boundary pattern fails but the substring HEART
        // is found, giving PARTIAL_WORD_MATCH.
        for (String term : searchTerms) {
            // Pattern.quote keeps characters such as . or + in the term literal.
            searchPattern = Pattern.compile("(?i)\\b" + Pattern.quote(term) + "\\b");
            Matcher match = searchPattern.matcher(stringToSearch);
            if (match.find()) {
                return CustomerSearchRank.FULL_WORD_MATCH;
            }
            if (stringToSearch.toUpperCase(Locale.US).contains(term)) {
                return CustomerSearchRank.PARTIAL_WORD_MATCH;
            }
        }

        return CustomerSearchRank.NO_MATCH;
    }

    /**
     * Ranks how well the search string matches the name, brand name, locations or mnemonics of this Web Server.
     */
    CustomerSearchRank searchRank(String searchString) {
        // Fields are checked in a fixed order: name, brand name, raw locations, then each
        // mnemonic. The first result other than NO_MATCH wins, even if a later field would match
        // more strongly.
        CustomerSearchRank ret = matchRank(searchString, getName());
        if (ret != CustomerSearchRank.NO_MATCH) {
            return ret;
        }
        ret = matchRank(searchString, getMyChartBrandName());
        if (ret != CustomerSearchRank.NO_MATCH) {
            return ret;
        }
        ret = matchRank(searchString, getLocationsString());
        if (ret != CustomerSearchRank.NO_MATCH) {
            return ret;
        }
        for (String mnemonic : getMnemonics()) {
            ret = matchRank(searchString, mnemonic);
            if (ret != CustomerSearchRank.NO_MATCH) {
                return ret;
            }
        }

        // NO_MATCH when nothing matched, since ret then holds the last mnemonic's result.
        return ret;
    }

    private String getLocationsString() {
        return locationsString;
    }

    private String[] getMnemonics() {
        if (mnemonics == null) {
            if (getOptions().containsKey("MNEMONICS")) {
                // Mnemonics are split on a literal bar, which the regex needs escaped, so A|B
                // gives [A, B]. A missing option yields one empty string, which matchRank treats
                // as no match.
                mnemonics = getOptions().get("MNEMONICS").split("\\|");
            } else {
                mnemonics = new String[]{""};
            }
        }
        return mnemonics;
    }
}
