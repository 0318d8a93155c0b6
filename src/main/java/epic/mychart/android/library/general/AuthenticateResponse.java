/*
 * Holds what the server returned for one login and serves it as the session user. The object is
 * filled in one of three ways: parseFromXml reads the server's XML reply element by element, a
 * constructor copies an already adapted authentication model, and the Parcel constructor restores
 * what writeToParcel saved, so those two must handle fields in the same order. Beyond plain
 * getters it answers user queries. When the user is a patient, name, nickname, color and photo
 * come from the first patient in SessionStore; otherwise they come from this object's own fields
 * and the current organization's branding. Token, idle-timeout and web service URL queries go to
 * session-wide helpers, and the adapter constructor and parseFromXml also push inline education
 * content flags to a shared singleton.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;
import com.brivitra.patientengagement.authentication.models.SessionTicket;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPUser;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService.LoginResult;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.timer.SessionTimeoutTimer;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.WebServiceClient;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an authenticate response.
 */

public class AuthenticateResponse implements IParcelable, IWPUser, IPEUser
{
    /**
     * Both feature sets are final and are changed in place. Their getters hand out these same set
     * objects, so a caller that edits a returned set edits this response.
     */
    private final Set<String> disabledFeatures;
    private final Set<String> enabledFeatures;
    private String accountId;
    private String homeUrl;
    private String name;
    private String legalName;
    private String showTerms;
    private LoginResult loginResult;
    private SessionTicket ticket;
    /**
     * Both timeouts are held in milliseconds. parseFromXml converts the server's minute values,
     * while the adapter constructor stores the adapted values as they come.
     */
    private long ticketTimeout;
    private long deviceTimeout;
    /**
     * Starts true, so a reply without an IsPatient element is treated as a patient, and getPatient
     * then looks up the session's first patient.
     */
    private boolean isPatient = true;
    private boolean isReadOnlyServer;
    private boolean isAdmitted;
    private boolean allowRxRefill;
    private boolean showNonProductionWarning;
    /**
     * Each of these longs is a bit field for one year's features. The nested enums further down
     * give the bit for each named feature.
     */
    private long available2011Features;
    private long available2012Features;
    private long available2013Features;
    private long available2014Features;
    private long available2015Features;
    private long available2016Features;
    private long available2017Features;
    private long available2018Features;
    private long available2019Features;
    private long available2020Features;
    private long available2021Features;
    private long available2022Features;
    private boolean allowTrustedDevices;
    private String twoFactorAllowedDestinations;
    private String maskedEmail;
    private String maskedPhone;
    private String authUsername;
    private String ssoUsernameForCache;
    private String nickname;
    /**
     * Index into the current organization's person colors; getColor and getTextColor use it only
     * when the user is not a patient.
     */
    private int colorIndex;
    /**
     * Cached decoded form of photoBase64. decodePhoto fills it on first use and updatePhoto
     * replaces it; once set, it wins over photoBase64.
     */
    private Bitmap photoBitmap;
    /**
     * Starts empty so decodePhoto skips decoding when no photo was received.
     */
    private String photoBase64 = "";
    private ArrayList<String> allowedServiceAreas;
    private ArrayList<String> allowedHosts;
    private boolean isFinlandEnv;
    private TicketEncryptionMethod ticketEncryptionMethod;
    private TwoFactorAuthenticationStatus twoFactorStatus;
    private boolean isCareCompanionEnrolled;
    private String myChartBrandingConfigurationUrl;
    private boolean canRedirectToPasswordReset;
    private boolean maxPasswordResetTriesReached;
    private boolean isRestrictedToProxySubject;
    private boolean usingBluetoothBeacons;
    private boolean launchedForTheUserContext;
    private boolean requiresCopyrightLink;
    private String bannerLogoFileName;
    private boolean isInED;
    private String nowContextId;
    /**
     * restricted and dataLoaded are runtime state changed only through their setters. Neither is
     * read from XML nor written to a Parcel, so each starts false after every constructor.
     */
    private boolean restricted;
    private boolean dataLoaded;
    private CommunityUtil.CommunityConsentStatus communityConsentStatus;
    private String samlToken;

    /**
     * Used before parseFromXml fills the fields. The 200 is only an initial capacity for each
     * feature set, not a limit.
     */
    public AuthenticateResponse()
    {
        disabledFeatures = new HashSet<String>(200);
        enabledFeatures = new HashSet<String>(200);
        allowedServiceAreas = new ArrayList<String>();
        allowedHosts = new ArrayList<String>();
        communityConsentStatus = CommunityUtil.CommunityConsentStatus.NoStatus;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must go at the same position in the other, or every later read picks up the wrong value.
     * Fields that writeToParcel leaves out come back at their defaults: two-factor status, allowed
     * destinations, trusted-device flag, masked email and phone, auth and SSO usernames, photo,
     * restricted and dataLoaded. communityConsentStatus resets to NoStatus.
     */
    public AuthenticateResponse(Parcel in)
    {
        allowedServiceAreas = new ArrayList<String>();
        allowedHosts = new ArrayList<String>();
        communityConsentStatus = CommunityUtil.CommunityConsentStatus.NoStatus;
        // Each set is preceded by its size, so an array of exactly that length can be allocated
        // for readStringArray to fill.
        int len = in.readInt();
        String[] disabled = new String[len];
        in.readStringArray(disabled);
        disabledFeatures = new HashSet<String>(200);
        disabledFeatures.clear();
        Collections.addAll(disabledFeatures, disabled);
        len = in.readInt();
        String[] enabled = new String[len];
        in.readStringArray(enabled);
        enabledFeatures = new HashSet<String>(200);
        enabledFeatures.clear();
        Collections.addAll(enabledFeatures, enabled);
        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        showTerms = in.readString();
        // The login result travels as an enum name. valueOf throws IllegalArgumentException if the
        // text is not the name of a current LoginResult constant.
        loginResult = LoginResult.valueOf(in.readString());
        ticket = in.readParcelable(SessionTicket.class.getClassLoader());
        ticketTimeout = in.readLong();
        deviceTimeout = in.readLong();
        available2011Features = in.readLong();
        available2012Features = in.readLong();
        available2013Features = in.readLong();
        available2014Features = in.readLong();
        available2015Features = in.readLong();
        available2016Features = in.readLong();
        available2017Features = in.readLong();
        available2018Features = in.readLong();
        available2019Features = in.readLong();
        available2020Features = in.readLong();
        available2021Features = in.readLong();
        available2022Features = in.readLong();
        // Same name-based round trip as the login result; the written text must match a
        // TicketEncryptionMethod constant name.
        setTicketEncryptionMethod(TicketEncryptionMethod.valueOf(in.readString()));
        // All fourteen flags travel in one boolean array. Indices 12 and 13 are assigned further
        // down but come from this same array, matching the last two positions in writeToParcel.
        boolean[] bln = new boolean[14];
        in.readBooleanArray(bln);
        isPatient = bln[0];
        isReadOnlyServer = bln[1];
        isAdmitted = bln[2];
        allowRxRefill = bln[3];
        showNonProductionWarning = bln[4];
        isInED = bln[5];
        isFinlandEnv = bln[6];
        isCareCompanionEnrolled = bln[7];
        canRedirectToPasswordReset = bln[8];
        maxPasswordResetTriesReached = bln[9];
        usingBluetoothBeacons = bln[10];
        launchedForTheUserContext = bln[11];

        nickname = in.readString();
        myChartBrandingConfigurationUrl = in.readString();
        bannerLogoFileName = in.readString();
        // readStringList adds into the list it is given, which is why both lists are created at
        // the top of this constructor.
        in.readStringList(allowedServiceAreas);
        nowContextId = in.readString();
        in.readStringList(allowedHosts);
        colorIndex = in.readInt();

        isRestrictedToProxySubject = bln[12];
        samlToken = in.readString();
        requiresCopyrightLink = bln[13];
    }

    /**
     * Initializes an instance of {@link AuthenticateResponse}.
     *
     * @param response Adapted authenticate response.
     */
    public AuthenticateResponse(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse response)
    {
        // A null feature information block leaves both feature sets empty and allowRxRefill false.
        // The response's show-terms and two-factor status must be non-null, because both are
        // dereferenced below.
        disabledFeatures = new HashSet<String>(200);
        enabledFeatures = new HashSet<String>(200);
        allowedServiceAreas = new ArrayList<String>();
        allowedHosts = new ArrayList<String>();
        if (response.getFeatureInformation() != null)
        {
            if (response.getFeatureInformation().getDisabledFeatures() != null)
            {
                disabledFeatures.addAll(response.getFeatureInformation().getDisabledFeatures());
            }
            if (response.getFeatureInformation().getEnabledFeatures() != null)
            {
                enabledFeatures.addAll(response.getFeatureInformation().getEnabledFeatures());
            }
        }
        accountId = response.getAccountID();
        homeUrl = response.getHomeUrl();
        name = response.getName();
        legalName = response.getLegalName();
        // Stored as the enum constant's name. parseFromXml instead stores the element's raw text,
        // so getShowTerms may differ in form depending on which path built the object.
        showTerms = response.getShowTerms().name();
        // fromNewAuth maps the adapted status onto the local LoginResult values.
        loginResult = LoginResult.fromNewAuth(response.getStatus());
        ticket = response.getTicket();
        ticketTimeout = response.getTicketTimeout();
        deviceTimeout = response.getDeviceTimeout();
        isPatient = response.isPatient();
        isReadOnlyServer = response.isReadOnlyServer();
        isAdmitted = response.isAdmitted();
        isInED = response.isInED();
        if (response.getFeatureInformation() != null)
        {
            allowRxRefill = response.getFeatureInformation().isAllowRxRefill();
        }
        showNonProductionWarning = response.isShowNonProductionWarning();
        available2011Features = response.getAvailable2011Features();
        available2012Features = response.getAvailable2012Features();
        available2013Features = response.getAvailable2013Features();
        available2014Features = response.getAvailable2014Features();
        available2015Features = response.getAvailable2015Features();
        available2016Features = response.getAvailable2016Features();
        available2017Features = response.getAvailable2017Features();
        available2018Features = response.getAvailable2018Features();
        available2019Features = response.getAvailable2019Features();
        available2020Features = response.getAvailable2020Features();
        available2021Features = response.getAvailable2021Features();
        available2022Features = response.getAvailable2022Features();
        // A new login starts unrestricted until setRestricted is called.
        restricted = false;

        ticketEncryptionMethod = response.getMethod();
        // Converted through the numeric value; a number with no matching constant becomes Unknown
        // in getEnum.
        twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(response.getTwoFactorStatus().getValue());
        twoFactorAllowedDestinations = response.getTwoFactorAllowedDestinations();
        allowTrustedDevices = response.isAllowTrustedDevices();
        maskedEmail = response.getMaskedEmail();
        maskedPhone = response.getMaskedPhone();
        nickname = response.getDisplayName();
        communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(response.getCommunityConsentStatus());
        isFinlandEnv = response.isFinlandEnv();

        // The adapted arrays are copied into this object's own lists; a null array leaves the list
        // empty.
        if (response.getAllowedServiceAreas() != null)
        {
            allowedServiceAreas.addAll(Arrays.asList(response.getAllowedServiceAreas()));
        }

        nowContextId = response.getNowContextID();

        if (response.getAllowedHosts() != null)
        {
            allowedHosts.addAll(Arrays.asList(response.getAllowedHosts()));
        }

        ssoUsernameForCache = response.getSsoUsernameForCache();
        isCareCompanionEnrolled = response.isCareCompanionEnrolled();
        myChartBrandingConfigurationUrl = response.getMyChartBrandingConfigurationUrl();
        // The photo stays base64 text until decodePhoto first needs the bitmap. decodePhoto also
        // treats a null value as no photo.
        photoBase64 = response.getPhotoBase64();
        colorIndex = response.getColorIndex();

        canRedirectToPasswordReset = response.canRedirectToPasswordReset();
        maxPasswordResetTriesReached = response.isMaxPasswordResetTriesReached();

        usingBluetoothBeacons = response.isUsingBluetoothBeacons();
        authUsername = response.getAuthUsername();

        isRestrictedToProxySubject = response.getIsRestrictedToProxySubject();
        samlToken = response.getSamlToken();

        requiresCopyrightLink = response.requiresCopyrightLink();
        bannerLogoFileName = response.getBannerLogoFileName();

        // The call is made either way: a response without flags pushes an empty list instead of
        // skipping the update.
        if(response.getEducationContentSourceFlags() != null) {
            InlineEducationContextProvider.getInstance().setContentSourceFlags(Arrays.asList(response.getEducationContentSourceFlags()));
        }
        else {
            InlineEducationContextProvider.getInstance().setContentSourceFlags(new ArrayList<String>());
        }

        launchedForTheUserContext = response.getLaunchedForTheUserContext();
    }

    // <editor-fold desc="Getters">
    /**
     * Gets the legal name, or the name when no legal name is set.
     *
     * @return The display name.
     */
    public String getDisplayName(){
        // The legal name wins whenever it is non-empty. For example, a null legal name with a name
        // of "N" returns "N". getFullname checks these two fields in the opposite order.
        return StringUtils.isNullOrEmpty(legalName) ? name : legalName;
    }

    public CommunityUtil.CommunityConsentStatus getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    /**
     * On the first call it decodes photoBase64 and caches the result.
     * BitmapFactory.decodeByteArray returns null for bytes that are not an image, so the cache
     * stays null and a later call decodes again. Base64.decode throws IllegalArgumentException on
     * text that is not valid base64.
     */
    private Bitmap decodePhoto() {
        if (photoBitmap != null) {
            return photoBitmap;
        }
        if (!StringUtil.isNullOrEmpty(photoBase64)) {
            byte[] bytes = Base64.decode(photoBase64, Base64.DEFAULT);
            photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return photoBitmap;
    }

    String getPhotoBase64(){
        return photoBase64;
    }

    public int getColorIndex(){
        return colorIndex;
    }

    String getNowContextId()
    {
        return nowContextId;
    }

    /**
     * Gets the value of the 'AllowedServiceAreas' section of the response.
     *
     * @return The list of allowed service areas.
     */
    public ArrayList<String> getAllowedServiceAreas()
    {
        // Returns the live list, not a copy.
        return allowedServiceAreas;
    }

    /**
     * Gets the value of the 'AllowedHosts' element of the response.
     *
     * @return The list of allowed hosts related to the user's session
     */
    public ArrayList<String> getAllowedHosts()
    {
        return allowedHosts;
    }


    /**
     * Gets the account ID associated with the login.
     *
     * @return The account ID, or an empty string if there is none.
     */
    @Override
    public String getAccountId()
    {
        // A null account ID is reported as an empty string here, while getIdentifier returns the
        // raw field, which may be null.
        return accountId == null ? "" : accountId;
    }


    /**
     * @return the access keys (security points) enabled for the user
     */
    public Set<String> getAccessKeys() {
        // Returns the same set object as getEnabledFeatures.
        return enabledFeatures;
    }

    /**
     * @return the base URL of the user's web services
     */
    public String getBaseUrl() {
        // Reads the same field as getHomeUrl.
        return homeUrl;
    }

    /**
     * Gets the home url from the Authenticate response.
     *
     * @return The home url.
     */
    public String getHomeUrl()
    {
        return homeUrl;
    }


    /**
     * Gets the name of the user.
     *
     * @return The name.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Gets the user's legal name.
     *
     * @return The legal name.
     */
    public String getLegalName()
    {
        return legalName;
    }

    /**
     * Returns true if the environment is Finland.
     *
     * @return true if the environment is Finland
     */
    public boolean isFinlandEnv()
    {
        return isFinlandEnv;
    }


    /**
     * Gets a value indicating whether to show the user the Terms screen.
     *
     * @return The show terms state.
     */
    public String getShowTerms()
    {
        // Holds whatever form the building path stored: raw XML text, or an enum constant name
        // from the adapter constructor.
        return showTerms;
    }


    /**
     * Gets the login result.
     *
     * @return The login result.
     */
    public LoginResult getLoginResult()
    {
        return loginResult;
    }

    /**
     * Gets the auth username.
     *
     * @return The auth username.
     */
    public String getAuthUsername()
    {
        return authUsername;
    }

    /**
     * Gets the SSO Username
     *
     * @return The string of the sso username to be used in cache. May be null.
     */
    public String getSsoUsernameForCache()
    {
        return ssoUsernameForCache;
    }

    /**
     * Gets the session ticket.
     *
     * @return The ticket value.
     */
    public SessionTicket getTicket()
    {
        // After parseFromXml this is never null: a SessionTicket is built at the end of parsing
        // even when no Ticket element arrived.
        return ticket;
    }


    /**
     * Gets the timeout period for the ticket in milliseconds.
     *
     * @return The timeout period for the ticket in milliseconds.
     */
    public long getTicketTimeout()
    {
        return ticketTimeout;
    }


    /**
     * Gets the device timeout period in milliseconds.
     *
     * @return The device timeout period in milliseconds.
     */
    public long getDeviceTimeout()
    {
        return deviceTimeout;
    }


    /**
     * Gets a value indicating whether the user is a patient.
     *
     * @return The is patient state.
     */
    public boolean isPatient()
    {
        return isPatient;
    }


    /**
     * Gets a value indicating whether server is in read only mode.
     *
     * @return The is read only server state.
     */
    public boolean isReadOnlyServer()
    {
        return isReadOnlyServer;
    }


    /**
     * Gets a value indicating whether the patient is admitted.
     *
     * @return The is admitted state.
     */
    boolean isAdmitted()
    {
        return isAdmitted;
    }

    /**
     * Gets a value indicating whether the patient is checked-in to the ED.
     *
     * @return The is in ED state.
     */
    public boolean isInED(){
        return isInED;
    }


    /**
     * Gets a value indicating whether prescription refills are allowed.
     *
     * @return The allow Rx refill state.
     */
    public boolean isAllowRxRefill()
    {
        return allowRxRefill;
    }


    /**
     * Gets a value indicating whether non-production warning should be shown to the user.
     *
     * @return The show non-production warning state.
     */
    public boolean isShowNonProductionWarning()
    {
        return showNonProductionWarning;
    }


    /**
     * Gets the 2011 features.
     *
     * @return The 2011 features.
     */
    public long getAvailable2011Features()
    {
        return available2011Features;
    }


    /**
     * Gets the 2012 features.
     *
     * @return The 2012 features.
     */
    public long getAvailable2012Features()
    {
        return available2012Features;
    }


    /***
     * Gets the 2013 features.
     *
     * @return The 2013 features.
     */
    public long getAvailable2013Features()
    {
        return available2013Features;
    }




    /**
     * Gets the 2014 features.
     *
     * @return The 2014 features.
     */
    public long getAvailable2014Features()
    {
        return available2014Features;
    }

    /**
     * Gets the 2015 features.
     *
     * @return The 2015 features.
     */
    public long getAvailable2015Features(){
        return available2015Features;
    }

    /**
     * Gets the 2016 features.
     *
     * @return The 2016 features.
     */
    public long getAvailable2016Features(){
        return available2016Features;
    }

    /**
     * Gets the 2017 features.
     *
     * @return The 2017 features.
     */
    public long getAvailable2017Features()
    {
        return available2017Features;
    }

    /**
     * Gets the 2018 features.
     *
     * @return The 2018 features.
     */
    public long getAvailable2018Features(){
        return available2018Features;
    }

    /**
     * Gets the 2019 features.
     *
     * @return The 2019 features.
     */
    public long getAvailable2019Features(){
        return available2019Features;
    }

    /**
     * Gets the 2020 features.
     *
     * @return The 2020 features.
     */
    public long getAvailable2020Features(){
        return available2020Features;
    }

    /**
     * Gets the 2021 features.
     *
     * @return The 2021 features.
     */
    public long getAvailable2021Features(){
        return available2021Features;
    }

    /**
     * Gets the 2022 features.
     *
     * @return The 2022 features.
     */
    public long getAvailable2022Features(){
        return available2022Features;
    }

    /**
     * Gets a value indicating whether the user is allowed to indicate that a device is trusted in logins to this server.
     *
     * @return  The allow trusted device state.
     */
    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    /**
     * Gets the two factor allowed destinations associated with this user and the server
     *
     * @return The two factor allowed destinations for this user.
     */
    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    /**
     * Gets the masked email associated with the 2-factor authentication for this user
     *
     * @return The masked email.
     */
    public String getMaskedEmail() {
        return maskedEmail;
    }

    /**
     * Gets the masked phone number associated with the 2-factor authentication for this user
     *
     * @return The masked phone number.
     */
    public String getMaskedPhone() {
        return maskedPhone;
    }

    /**
     * Gets the current status of the two-factor authentication
     *
     * @return The status.
     */
    public TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    /**
     * Gets the ticket encryption method.
     *
     * @return The ticket encryption method.
     */
    public TicketEncryptionMethod getTicketEncryptionMethod() {
        return ticketEncryptionMethod;
    }

    /**
     * Returns whether or not this user is enrolled in Care Companion.
     *
     * @return A boolean value indicating whether or not the user is enrolled in Care Companion.
     */
    boolean isCareCompanionEnrolled()
    {
        return isCareCompanionEnrolled;
    }

    /**
     * Gets the MyChart Branding Configuration Url
     *
     * @return The string of the MyChart Branding Configuration Url; may be null.
     */
    public String getMyChartBrandingConfigurationUrl() {
        return myChartBrandingConfigurationUrl;
    }

    /**
     * Gets the Banner Logo FileName.
     *
     * @return The string of the Banner Logo FileName.
     */
    public String getPath() {
        // Returns the banner logo file name, not a file system path built from it.
        return bannerLogoFileName;
    }

    /**
     * Gets the set of disabled features.
     * 
     * @return The set of disabled features.
     */
    public Set<String> getDisabledFeatures() {
        // Returns the live set; changes made through it affect this response.
        return disabledFeatures;
    }

    /**
     * Gets the set of enabled features.
     * 
     * @return The set of enabled features.
     */
    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public boolean canRedirectToPasswordResetFlag() {
        return canRedirectToPasswordReset;
    }

    /**
     * Gets a flag value indicating max password reset tries reached.
     *
     * @return Returns true if max password reset tries reached. False, otherwise.
     */
    public boolean isMaxPasswordResetTriesReachedFlag() {
        return maxPasswordResetTriesReached;
    }

    /**
     * Gets a flag value indicating if the user is proxying for a restricted subject.
     *
     * @return Returns true if the user is proxying for a restricted subject. False, otherwise.
     */
    @Override
    public boolean isRestrictedToProxySubjectAccess() {
        return isRestrictedToProxySubject;
    }

    public boolean isUsingBluetoothBeaconsFlag() {return usingBluetoothBeacons; }

    public boolean isLaunchedForTheUserContext()
    {
        return launchedForTheUserContext;
    }

    public boolean requiresCopyrightLinkFlag()
    {
        return requiresCopyrightLink;
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    public void setRestricted(boolean restricted)
    {
        this.restricted = restricted;
    }

    public boolean isFullyAuthenticated()
    {
        // Reports only the dataLoaded flag. It stays false until setDataLoaded(true) is called,
        // whatever the login result.
        return dataLoaded;
    }

    /**
     * Marks whether the data loaded after login (accesses, terms, menus) is in place for this user.
     */
    public void setDataLoaded(boolean dataLoaded)
    {
        this.dataLoaded = dataLoaded;
    }
    // </editor-fold>

    // <editor-fold desc="Setters">
    private void setAvailable2011Features(final long available2011Features)
    {
        // Private setters like this one are only reached from parseFromXml.
        this.available2011Features = available2011Features;
    }


    /**
     * Sets the 2012 features.
     *
     * @param available2012Features The 2012 features.
     */
    private void setAvailable2012Features(final long available2012Features)
    {
        this.available2012Features = available2012Features;
    }


    private void setAvailable2013Features(final long available2013Features)
    {
        this.available2013Features = available2013Features;
    }

    private void setAvailable2014Features(final long available2014Features)
    {
        this.available2014Features = available2014Features;
    }

    private void setAvailable2015Features(final long available2015Features){
        this.available2015Features = available2015Features;
    }

    private void setAvailable2016Features(final long available2016Features){
        this.available2016Features = available2016Features;
    }

    private void setAvailable2017Features(final long available2017Features){
        this.available2017Features = available2017Features;
    }

    private void setAvailable2018Features(long available2018Features) { this.available2018Features = available2018Features; }

    /**
     * The only public one of these setters, so code outside this class can overwrite the 2019 bit
     * field after parsing.
     */
    public void setAvailable2019Features(final long available2019Features){
        this.available2019Features = available2019Features;
    }

    private void setAvailable2020Features(long available2020Features) { this.available2020Features = available2020Features; }

    private void setAvailable2021Features(long available2021Features) { this.available2021Features = available2021Features; }

    private void setAvailable2022Features(long available2022Features) { this.available2022Features = available2022Features; }



    /**
     * Sets a value indicating whether server is in read only mode.
     *
     * @param readOnlyServer The is read only server state.
     */
    private void setReadOnlyServer(final boolean readOnlyServer)
    {
        this.isReadOnlyServer = readOnlyServer;
    }


    /**
     * Sets the method to be used to encrypt tickets.
     *
     * @param ticketEncryptionMethod The ticket encryption method.
     */
    private void setTicketEncryptionMethod(final TicketEncryptionMethod ticketEncryptionMethod) {
        this.ticketEncryptionMethod = ticketEncryptionMethod;
    }
    // </editor-fold>

    // <editor-fold desc="Implementation of IParcelable">
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no special content flags to report.
        return 0;
    }

    /**
     * Every write here has a matching read in the Parcel constructor, in the same order.
     * loginResult and the ticket encryption method must be non-null, because toString is called on
     * both.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeInt(disabledFeatures.size());
        // The size is written ahead of the array so the reader can allocate an array of that
        // length before reading.
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));
        dest.writeInt(enabledFeatures.size());
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(showTerms);
        // Read back with LoginResult.valueOf, so the written text must be the constant's name.
        dest.writeString(loginResult.toString());
        dest.writeParcelable(ticket, flags);
        dest.writeLong(ticketTimeout);
        dest.writeLong(deviceTimeout);
        dest.writeLong(available2011Features);
        dest.writeLong(available2012Features);
        dest.writeLong(available2013Features);
        dest.writeLong(available2014Features);
        dest.writeLong(available2015Features);
        dest.writeLong(available2016Features);
        dest.writeLong(available2017Features);
        dest.writeLong(available2018Features);
        dest.writeLong(available2019Features);
        dest.writeLong(available2020Features);
        dest.writeLong(available2021Features);
        dest.writeLong(available2022Features);
        dest.writeString(getTicketEncryptionMethod().toString());
        // The array position of each flag is the index the Parcel constructor reads it from, 0 for
        // isPatient through 13 for requiresCopyrightLink. New flags belong at the end, and the
        // reader's array size of 14 must grow with them.
        dest.writeBooleanArray(new boolean[]{isPatient,
                                             isReadOnlyServer,
                                             isAdmitted,
                                             allowRxRefill,
                                             showNonProductionWarning,
                                             isInED,
                                             isFinlandEnv,
                                             isCareCompanionEnrolled,
                                             canRedirectToPasswordReset,
                                             maxPasswordResetTriesReached,
                                             usingBluetoothBeacons,
                                             launchedForTheUserContext,
                                             isRestrictedToProxySubject,
                                             requiresCopyrightLink
        });
        // Strings, lists and the color index follow the flags. Their order here must match the
        // reads after readBooleanArray, with samlToken last.
        dest.writeString(nickname);
        dest.writeString(myChartBrandingConfigurationUrl);
        dest.writeString(bannerLogoFileName);
        dest.writeStringList(allowedServiceAreas);
        dest.writeString(nowContextId);
        dest.writeStringList(allowedHosts);
        dest.writeInt(colorIndex);
        dest.writeString(samlToken);
    }

    /**
     * The creator is a static field, and it builds each object through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AuthenticateResponse> CREATOR
            = new Parcelable.Creator<AuthenticateResponse>()
    {
        // Android finds this static field by name when rebuilding instances from a Parcel; each
        // call runs the Parcel constructor.
        public AuthenticateResponse createFromParcel(final Parcel parcel)
        {
            return new AuthenticateResponse(parcel);
        }


        public AuthenticateResponse[] newArray(final int size)
        {
            return new AuthenticateResponse[size];
        }
    };
    // </editor-fold>

    // <editor-fold desc="Implementation of IWPUser">
    @Override
    public String getFullname()
    {
        // Prefers the session patient's full name, then a non-empty name, then the legal name,
        // which may itself be null.
        IPEPerson patient = getPatient();
        if (patient != null)
        {
            return patient.getFullname();
        }
        if (!StringUtils.isNullOrEmpty(getName()))
        {
            return getName();
        }
        return getLegalName();
    }


    @Override
    public String getNickname()
    {
        // Passes no context and disallows current-user pronouns.
        return getNickname(null, false);
    }

    @Override
    public String getIdentifier()
    {
        // Returns the raw account ID, which may be null, unlike getAccountId.
        return accountId;
    }

    @Override
    public String getAppID()
    {
        // The app ID, device ID and locale come from app-wide helpers, not from this response.
        return MyChartManager.getAppId();
    }

    @Override
    public String getDeviceID()
    {
        return DeviceUtil2.getDeviceId();
    }

    @Override
    public String getLocaleString()
    {
        return LocaleUtil.getLocaleString();
    }

    @Override
    public String getUsername()
    {
        // Set only by parsing or by the adapter constructor; after a Parcel round trip it is null.
        return authUsername;
    }

    @Override
    public int getColor(Context context)
    {
        // A patient user takes the patient's color. Otherwise the stored colorIndex is looked up
        // in the current organization's branding, which must be available in SessionStore.
        IPEPerson patient = getPatient();
        if (patient != null)
        {
            return patient.getColor(context);
        }
        // A lookup result of 0 counts as no color for that index, so the branding's per-person
        // color for this user is used instead.
        int color = SessionStore.getCurrentOrganization().getBrandingConfiguration().getPersonColor(context, colorIndex);
        // Fall back to the user's default color when the index has no color
        return color == 0 ? SessionStore.getCurrentOrganization().getBrandingConfiguration().getColorForPerson(context, this) : color;
    }

    @Override
    public int getTextColor(Context context)
    {
        // Follows the same rules as getColor: the patient's value first, then the color for
        // colorIndex, with 0 falling back to the per-person text color.
        IPEPatient patient = getPatient();
        if (patient != null)
        {
            return patient.getTextColor(context);
        }
        int textColor = SessionStore.getCurrentOrganization().getBrandingConfiguration().getPersonTextColor(context, colorIndex);
        return textColor == 0 ? SessionStore.getCurrentOrganization().getBrandingConfiguration().getTextColorForPerson(context, this) : textColor;
    }

    @Override
    public IPEPatient getPatient()
    {
        // Only patient users have a patient, and it is whatever SessionStore holds at index 0, not
        // one chosen by accountId.
        if (isPatient())
        {
            return SessionStore.getPatient(0);
        }
        return null;
    }

    @Override
    public Bitmap getPhoto(Context context)
    {
        // Asks for a generated placeholder, so callers get an image even without a stored photo.
        return getPhoto(context, true);
    }

    @Override
    public String getToken(TokenType type)
    {
        // Only the one token type checked here gets a value. It is built by WebServiceClient from
        // session state, not from this object's ticket field; every other type gets null.
        if (type == TokenType.MyChart)
        {
            return WebServiceClient.buildAuthorizationValue();
        }
        return null;
    }

    @Override
    public void setToken(String token, TokenType type)
    {
        // Empty tokens and other token types are ignored. An accepted token updates SessionStore's
        // current ticket and restarts the session timeout timer. If the store has no ticket,
        // neither step happens.
        if (!StringUtils.isNullOrEmpty(token) && type == TokenType.MyChart)
        {
            SessionTicket sessionTicket = SessionStore.getSessionTicket();
            if (sessionTicket != null)
            {
                sessionTicket.updateTicket(token);
                SessionTimeoutTimer.restartTimer();
            }
        }
    }

    @Override
    public String getWebServiceUrl(UrlType type)
    {
        // Only the one URL type checked here gets an address; every other type gets null.
        if (type == UrlType.Interconnect)
        {
            return MyChartManager.getUrlForWebServices();
        }
        return null;
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint)
    {
        // The query is upper-cased before lookup, so only upper-case entries in the enabled set
        // can ever match. For example, "abc" is checked as "ABC". A null securityPoint throws
        // NullPointerException.
        return getEnabledFeatures().contains(securityPoint.toUpperCase());
    }

    @Override
    public boolean isTimeout()
    {
        // Reports the app-wide idle timeout state, not anything stored in this response.
        return IdleTimeoutManager.isTimeoutExpired();
    }

    @Override
    public void updateColorIndex(int colorIndex)
    {
        // Only this object's field changes. For patient users, getColor and getTextColor read the
        // patient instead, so the new index shows only for non-patient users.
        this.colorIndex = colorIndex;
    }

    @Override
    public void updateNickname(String nickname)
    {
        // Like updateColorIndex, this only takes effect for non-patient users, because getNickname
        // asks the patient first.
        this.nickname = nickname;
    }

    @Override
    public void updatePhoto(Bitmap photo)
    {
        // A null photo also clears the base64 text, so decodePhoto cannot rebuild the old image. A
        // non-null photo leaves the text as it was, but decodePhoto returns the cached bitmap
        // first.
        photoBitmap = photo;
        if (photo == null)
        {
            photoBase64 = "";
        }
    }
    // </editor-fold desc="Implementation of IWPUser">

    @Override
    public IWPUser asUser()
    {
        return this;
    }

    @Override
    public IWPPatient asPatient()
    {
        // Returns null for non-patient users. The cast throws ClassCastException if the session
        // patient does not implement IWPPatient.
        return (IWPPatient) getPatient();
    }

    @Override
    public String getNickname(Context context, boolean allowCurrentUserPronouns)
    {
        // Patient users get the patient's nickname. Otherwise the stored nickname is used, and an
        // empty one falls back to the full name.
        IPEPerson patient = getPatient();
        String nickname;
        if(patient != null){
            nickname = patient.getNickname(context, allowCurrentUserPronouns);
        }
        else{
            nickname = this.nickname;
            if(StringUtils.isNullOrEmpty(nickname)){
                // The patient is null on this branch, so getFullname resolves to the name or the
                // legal name.
                nickname = getFullname();
            }
        }
        return nickname;
    }

    @Override
    public Bitmap getPhoto(Context context, boolean generateDefault)
    {
        IPEPerson patient = getPatient();
        // Patient users get the patient's photo. Otherwise, with generateDefault, a placeholder is
        // built from the decoded photo (possibly null), the user color and the nickname, sized at
        // 150 dp converted to pixels. Without generateDefault, the decoded photo is returned,
        // which may be null.
        return patient != null ? patient.getPhoto(context, generateDefault) :
               generateDefault ? UiUtil.createPlaceholderBitmap(context, decodePhoto(), getColor(context), getNickname(),
                                                                 (int)UiUtil.dipToPixels(context, 150))
                               : decodePhoto();
    }

    /**
     * Read the feature set from the XML stream.
     * 
     * @param parser The parser to use.
     * @param eventType The current event type.
     * @param features The set to populate.
     * @param featureName The name of the feature set element.
     * @throws XmlPullParserException
     * @throws IOException 
     */
    private int readFeatureSet(final XmlPullParser parser, final int eventType, final Set<String> features,
    		final String featureName) throws XmlPullParserException, IOException {
    	// Returns XmlUtil's result unchanged; both callers in parseFromXml ignore it.
    	return XmlUtil.readStringCollection(parser, eventType, features, featureName);
    }

    // <editor-fold desc="Implementation of parseFromXML">

    @Override
    public void parseFromXml(final XmlPullParser parser, final String parentTagName)
            throws XmlPullParserException, IOException
    {
        // The parser must sit on the parent's start tag: the first next() moves to the first
        // child, and each pass ends by advancing again until XmlUtil reports no more children. Tag
        // names are lower-cased before matching, so element case in the XML does not matter, and
        // unknown elements are skipped.
        int eventType;
        eventType = parser.next();

        // The ticket text is held until the loop ends because the Method element may come after
        // the Ticket element. The SessionTicket is built only once both are known.
        String ticketTxt = null;

        while (XmlUtil.hasMoreChildren(parser, eventType, parentTagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (StringUtil.toLowerCase(XmlUtil.getTagName(parser)))
                {
                    case "disabledfeatures":
                    {
                        // Clearing first makes a repeated parse replace the set rather than merge
                        // into it.
                        disabledFeatures.clear();
                        readFeatureSet(parser,
                                eventType,
                                disabledFeatures,
                                "DisabledFeatures");
                        break;
                    }
                    case "enabledfeatures":
                    {
                        enabledFeatures.clear();
                        readFeatureSet(parser,
                                eventType,
                                enabledFeatures,
                                "EnabledFeatures");
                        break;
                    }
                    case "accountid":
                    {
                        accountId = parser.nextText();
                        break;
                    }
                    case "homeurl":
                    {
                        homeUrl = parser.nextText();
                        break;
                    }
                    case "name":
                    {
                        name = parser.nextText();
                        break;
                    }
                    case "legalname":
                    {
                        legalName = parser.nextText();
                        break;
                    }
                    case "showterms":
                    {
                        // Stored as the element's raw text, with no conversion.
                        showTerms = parser.nextText();
                        break;
                    }
                    case "status":
                    {
                        try
                        {
                            // An empty status becomes LoginServerError. A name that is not a
                            // LoginResult constant makes valueOf throw, and the catch also maps
                            // that to LoginServerError.
                            String result = parser.nextText();
                            if (StringUtil.isNullOrEmpty(result))
                            {
                                result = LoginResult.LoginServerError.toString();
                            }
                            loginResult = LoginResult.valueOf(result);
                        }
                        catch (Exception e)
                        {
                            loginResult = LoginResult.LoginServerError;
                        }
                        break;
                    }
                    case "ticket":
                    {
                        ticketTxt = parser.nextText();
                        break;
                    }
                    case "tickettimeout":
                    {
                        try
                        {
                            // The server sends minutes: "20" becomes 20 × 60 × 1000 = 1,200,000
                            // ms. Non-numeric text leaves the earlier value, 0 on a fresh object.
                            // Values above about 1.5 × 10^14 minutes overflow long and wrap.
                            ticketTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        }
                        catch (NumberFormatException nfe)
                        {
                            // Leave ticketTimeout default
                        }
                        break;
                    }
                    case "devicetimeout":
                    {
                        try
                        {
                            deviceTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                        }
                        catch (NumberFormatException nfe)
                        {
                            // Leave deviceTimeout default
                        }
                        break;
                    }
                    case "ispatient":
                    {
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // empty or any other text gives false.
                        isPatient = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "readonlyserver":
                    {
                        try
                        {
                            // parseBoolean itself never throws, so the catch only covers a failure
                            // in nextText, which falls back to not read-only.
                            setReadOnlyServer(Boolean.parseBoolean(parser.nextText()));
                        }
                        catch (Exception e)
                        {
                            setReadOnlyServer(false);
                        }
                        break;
                    }
                    case "isadmitted":
                    {
                        isAdmitted = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "isined": {
                        isInED = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "shownonproductionwarning":
                    {
                        showNonProductionWarning = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "allowrxrefill":
                    {
                        allowRxRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "available2011features":
                    {
                        // These bit-field reads are not guarded. Empty or non-numeric text throws
                        // NumberFormatException out of parseFromXml, leaving the object only
                        // partly filled.
                        setAvailable2011Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2012features":
                    {
                        setAvailable2012Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2013features":
                    {
                        setAvailable2013Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2014features":
                    {
                        setAvailable2014Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2015features":
                    {
                        setAvailable2015Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2016features":
                    {
                        setAvailable2016Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2017features":
                    {
                        setAvailable2017Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2018features":
                    {
                        setAvailable2018Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2019features":
                    {
                        setAvailable2019Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2020features":
                    {
                        setAvailable2020Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2021features":
                    {
                        setAvailable2021Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "available2022features":
                    {
                        setAvailable2022Features(Long.parseLong(parser.nextText()));
                        break;
                    }
                    case "allowedserviceareas":
                    {
                        // Entries are added to the existing list, which is not cleared first, so
                        // entries from an earlier parse remain.
                        XmlUtil.readStringCollection(parser, eventType, allowedServiceAreas, "allowedserviceareas");
                        break;
                    }
                    case "nowcontextid":
                    {
                        nowContextId = parser.nextText();
                        break;
                    }
                    case "allowedhosts":
                    {
                        // Like the service areas, hosts are appended to whatever the list already
                        // holds.
                        XmlUtil.readStringCollection(parser, eventType, allowedHosts, "allowedhosts");
                        break;
                    }
                    case "method":
                    {
                        try
                        {
                            String text = parser.nextText();
                            // Empty text is treated as code 0. Any failure, such as non-numeric
                            // text, is swallowed and leaves the method as it was, null if never
                            // set.
                            if (StringUtil.isNullOrEmpty(text))
                            {
                                text = "0";
                            }
                            setTicketEncryptionMethod(TicketEncryptionMethod.getEnum(Integer.parseInt(text)));
                        }
                        catch (Exception e)
                        {
                            // Do nothing
                        }
                        break;
                    }
                    case "twofactorstatus":
                    {
                        String result = parser.nextText();
                        try
                        {
                            // Accepts a number or a constant name. "3" maps to NoDestinations, and
                            // an unmatched number maps to Unknown. Non-numeric text such as
                            // "CodeSent" goes to valueOf, which throws IllegalArgumentException
                            // out of parseFromXml for a name that is not a constant.
                            twoFactorStatus = TwoFactorAuthenticationStatus.getEnum(Integer.parseInt(result));
                        }
                        catch (NumberFormatException nfe)
                        {
                            twoFactorStatus = TwoFactorAuthenticationStatus.valueOf(result);
                        }
                        break;
                    }
                    case "twofactoralloweddestinations":
                    {
                        twoFactorAllowedDestinations = parser.nextText();
                        break;
                    }
                    case "allowtrusteddevices":
                    {
                        allowTrustedDevices = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "maskedemail":
                    {
                        maskedEmail = parser.nextText();
                        break;
                    }
                    case "maskedphone":
                    {
                        maskedPhone = parser.nextText();
                        break;
                    }
                    case "authusername":
                    {
                        authUsername = parser.nextText();
                        break;
                    }
                    case "ssousernameforcache":
                    {
                         ssoUsernameForCache = parser.nextText();
                        break;
                    }
                    case "displayname":
                    {
                        // Unlike the other text fields, the display name passes through
                        // StringUtil.sanitize before it is stored.
                        nickname = StringUtil.sanitize(parser.nextText());
                        break;
                    }
                    case "communityconsentstatus":
                    {
                        String text = parser.nextText();
                        try
                        {
                            // Non-numeric text is ignored, keeping the earlier status, which is
                            // NoStatus on a fresh object.
                            communityConsentStatus = CommunityUtil.CommunityConsentStatus.getEnum(Integer.parseInt(text));
                        }
                        catch(NumberFormatException nfe)
                        {
                            //Do nothing
                        }

                        break;
                    }
                    case "isfinlandenv":
                    {
                        isFinlandEnv = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "iscarecompanionenrolled":
                    {
                        isCareCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
                    }

                    case "mychartbrandingconfigurationurl":
                    {
                        myChartBrandingConfigurationUrl = parser.nextText();
                        break;
                    }

                    case "bannerlogofilename":
                    {
                        bannerLogoFileName = parser.nextText();
                        break;
                    }

                    case "colorindex":
                    {
                        // Not guarded: empty or non-numeric text throws NumberFormatException out
                        // of parseFromXml.
                        colorIndex = Integer.valueOf(parser.nextText());
                        break;
                    }

                    case "photo":
                    {
                        // Only the base64 text is stored here; decodePhoto turns it into a bitmap
                        // on first use.
                        photoBase64 = parser.nextText();
                        break;
                    }
                    case "canredirecttopasswordreset":
                    {
                        canRedirectToPasswordReset = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "maxpasswordresettriesreached":
                    {
                        maxPasswordResetTriesReached = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "isusingbluetoothbeacons":
                    {
                        usingBluetoothBeacons = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "requirescopyrightlink":
                    {
                        requiresCopyrightLink = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "educationcontentsourceflags":
                    {
                        try
                        {
                            // A fresh list is read each time and handed to the shared provider.
                            // Any failure is swallowed, leaving the provider's earlier flags in
                            // place.
                            ArrayList<String> educationToAdapt = new ArrayList<>();
                            XmlUtil.readStringCollection(parser, eventType, educationToAdapt, "educationcontentsourceflags");
                            InlineEducationContextProvider.getInstance().setContentSourceFlags(educationToAdapt);
                        }
                        catch (Exception e)
                        {
                            // Do nothing
                        }
                        break;
                    }
                }
            }

            // Advancing here, after the switch, moves past the element just handled.
            eventType = parser.next();
        }

        // Built even when no Ticket element arrived, in which case the text is null.
        ticket = new SessionTicket(ticketTxt, getTicketEncryptionMethod());
    }
    // </editor-fold>

    public enum Available2022Features
    {
        /**
         * Each constant sets a single bit, so constants can be combined in the matching available
         * bit field. The shifts are int expressions widened to long, so bits 0 to 30 are the
         * usable range. A bit at position 31 or higher would need a long literal such as 1L << 31,
         * because 1 << 31 is a negative int.
         */
        MO_TEST_RESULTS(1),
        H2GPP_WORKFLOW_UPDATE (1 << 1),
        ENCOUNTER_SUMMARY_PDF_DOWNLOAD (1 << 2),
        MO_EDUCATION_IP (1 << 3),
        APPOINTMENT_REQUESTS(1 << 4),
        H2G_COVID_VACCINE_SYNC (1 << 5),
        /**
         * Bits 7, 10, 13, 15 and 17 are not assigned in this enum.
         */
        MSG_TYPE_SPECIFIC_SUBTOPICS (1 << 6),

        // MO Communication Preferences
        MO_COMMUNICATION_PREFERENCES (1 << 8),
        NEW_BDSD_QNR_SECURITY (1 << 9),

        // Account Deactivation
        ACCOUNT_DEACTIVATION(1 << 11),
        FEATURE_LIBRARY(1 << 12),
        FEATURE_USAGE_LOGGING(1 << 14),
        MO_PROVIDER_DETAILS(1 << 16),
        TWO_FACTOR_INFO_FOR_LOGIN(1 << 18);

        long _value;

        Available2022Features(long value) {
            _value = value;
        }

        public long getValue() {
            return _value;
        }
    }

    public enum Available2021Features
    {
        /**
         * Bits 1, 2, 7, 14, 19 and 21 are not assigned in this enum.
         */
        TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(1),
        UPCOMING_ORDERS(1 << 3),
        HP_REMOVE_FUN_ICONS (1 << 4),
        HOW_TO_VIDEOS (1 << 5),
        MO_PERSONAL_INFORMATION(1 << 6),
        MO_TO_DO (1 << 8),
        MO_IMMUNIZATIONS (1 << 9),
        MO_EDUCATION(1 << 10),
        COVID_PDF(1 << 11),
        PRELOGIN_COVID(1 << 12),
        EMMI_EDUCATION(1 << 13),
        COVID_REGISTRY_QUERY (1 << 15),
        HOME_PAGE_MENU_AUDIT(1 << 16),
        APPLE_WATCH_SNOWFLAKE (1 << 17),
        COVID_VACCINE_RECONCILIATION (1 << 18),
        COVID_TEST_RESULTS(1 << 20),
        COVID_CREDENTIALS_HOW_TO_VIDEO(1 << 22),
        COVID_STATUS_ALWAYS_ON(1 << 23);

        long _value;

        Available2021Features(long value) {
            _value= value;
        }

        public long getValue() {
            return _value;
        }
    }

    public enum Available2020Features
    {
        /**
         * As in the newer feature enums, each constant is one bit of the 2020 bit field.
         */
        MO_MESSAGES(1),
        MO_SHORTCUT_PERSONALIZATION (1 << 1),
        EXPLORE_MORE_AUDITING (1 << 2),
        COVID_STATUS (1 << 3),
        MO_CONTACT_VERIFICATION (1 << 4),
        MO_TO_DO_CHANGE_DETAILS(1 << 5),
        BRANDING_PATHS_LOOKUP (1 << 7),
        TO_DO_PERSISTENT_QUESTIONNAIRES (1 << 9);

        long _value;

        Available2020Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2019Features
    {
        /**
         * Like the other feature enums, each constant is one bit; bit 15 is not assigned here.
         */
        SCREENINGS(1),
        HomePage(1 << 1),
        TwoFactorOptIn(1 << 2),
        MO_MY_DOCUMENTS(1 << 3),
        MO_MEDICATIONS(1 << 4),
        HMScheduling(1 << 5),
        CUSTOMER_SERVICE_MESSAGES(1 << 6),
        PANEL_APPOINTMENTS(1 << 7),
        Patient_Created_Task(1 << 8),
        PushNotificationDeepLink(1 << 9),
        TODO_PROGRESS(1 << 10),
        NewCommunityConnectionAlert(1 << 11),
        H2GActions(1 << 12),
        MYC3_TASK_TYPE_NOTIFICATIONS(1 << 13),
        H2GPPR2D2(1 << 14),
        UPCOMING_ED_VISITS(1 << 16),
        TREATMENT_TEAM(1 << 17),
        GENERIC_MO_JUMP(1 << 18),
        PAST_ADMISSIONS(1 << 19),
        H2GAffiliateBranding(1 << 20),
        H2GPP_ASYN_LOADING(1 << 21),
        UseHomePage(1 << 22);

        long _value;

        Available2019Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2018Features
    {
        /**
         * TREATMENT_TEAM here is bit 10 of the 2018 field, distinct from the TREATMENT_TEAM
         * constant in the 2019 enum.
         */
        LOGOUT(1),
        SENT_MESSAGES(1 << 1),
        MO_BILLING(1 << 2),
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(1 << 3),
        MYC3_NOTIFICATION_SETTINGS(1 << 4),
        ON_MY_WAY(1 << 5),
        MO_SYMPTOMCHECKER(1 << 6),
        RECENT_ENCOUNTER_ALERT(1 << 7),
        MO_LETTERS(1 << 8),
        WEB_ONLY_ALERT_JUMP(1 << 9),
        TREATMENT_TEAM(1 << 10),
        EDUCATION(1 << 12),
        HAPPENING_SOON(1 << 14),
        NEW_EMAIL_VALIDATE_API(1 << 15),
        PHARMACY_FILTERING(1 << 16),
        ENCOUNTER_PROBLEM_LIST(1 << 17),
        NPP_MOBILE_OPTIMIZED_JUMP(1 << 18),
        ENCOUNTERSPECIFIC_MEDICATIONS(1 << 19),
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(1 << 20),
        XORG_TELEHEALTH(1 << 21),
        MO_HAPPYTOGETHER(1 << 22),
        MO_PREMIUM_BILLING(1 << 23),
        MO_DIRECT_URL(1 << 24),
        MYCVC_TIMEZONE_CUSTOMIZATION(1 << 25);
        
        long _value;

        Available2018Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2017Features {
        /**
         * This enum starts at bit 1; bits 0 and 10 are not assigned.
         */
        MESSAGE_VIEWERS (1 << 1),
        GEOLOCATION_SIGNIN (1 << 2),
        VISIT_GUIDE (1 << 3),
        APPOINTMENT_FDI_LINKS (1 << 4),
        H2G_ENABLED (1 << 5),
        PASSWORD_SERVICES (1 << 6),
        EXTERNALBILLINGPAGE (1 << 7),
        CARETEAM_SCHEDULING(1 << 8),
        PATIENT_ESTIMATES(1 << 9),
        MARK_HMTOPIC_COMPLETE (1 << 11),
        MED_LEVEL_COMMENTS (1 << 12),
        MYC3_PERSONALIZATION (1 << 13),
        TODO (1 << 14),
        EVISIT (1 << 15),
        CAMPAIGNS (1 << 16),
        SHARE_EVERYWHERE (1 << 17),
        GOOGLE_FIT(1 << 18),
        TICKET_SCHEDULING (1 << 19),
        ;

        long _value;

        Available2017Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2016Features {
        /**
         * Bits 6 and 7 are not assigned in this enum.
         */
        PUSH_NOTIFICATIONS (1),
        CLINICAL_INFO (1 << 1),
        PREFERENCES_EDIT (1 << 2),
        ALERTS (1 << 3),
        SPLIT_MESSAGES (1 << 4),
        TEST_RESULTS_LIST (1 << 5),
        PROVIDER_PHOTOS (1 << 8),
        GET_PREFERENCES (1 << 9),
        PATIENT_FRIENDLY_NAME(1 << 10),;

        long _value;

        Available2016Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2015Features {
        /**
         * The three constants take bits 0, 1 and 2.
         */
        MobileOptimizedWeb(1 << 0),
        CheckMessageReply(1 << 1),
        NonPatientBilling(1 << 2);

        long _value;

        Available2015Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    public enum Available2014Features {
        /**
         * The six constants take bits 0 through 5.
         */
        CustomFeatures(1),
        PatientEnteredFlowsheets(1 << 1),
        GetMedications(1 << 2),
        AutoWaitList(1 << 3),
        Insurance(1 << 4),
        GoogleFitMultiRow(1 << 5),;

        long _value;

        Available2014Features(long value){
            _value = value;
        }

        public long getValue(){
            return _value;
        }
    }

    /**
     * The numbers are the codes getEnum matches, both for the adapted status value and for numeric
     * status text in parseFromXml.
     */
    public enum TwoFactorAuthenticationStatus {
        Unknown(0),
        CodeSent(1),
        NotRequired(2),
        NoDestinations(3),
        InvalidDestination(4),
        Disabled(5),
        MustChooseDestination(6),
        CouldNotObtainLock(7),
        EnrollmentRequired(8);

        private final int _value;

        TwoFactorAuthenticationStatus(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches. For
         * example, 6 returns MustChooseDestination, while 9 or -1 matches nothing and returns
         * Unknown.
         */
        public static TwoFactorAuthenticationStatus getEnum(int value) {
            for (TwoFactorAuthenticationStatus type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            return Unknown;
        }
    }
}
