package com.brivitra.patientengagement.authentication.login.models;

import android.util.Base64;

import com.brivitra.patientengagement.authentication.models.SessionTicket;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapper around the authentication response from a connection.
 */
public class AuthenticateResponse {

    /**
     * Raw server code; read it through getStatus, which maps it to LoginStatus.
     */
    @SerializedName("Status")
    private int _status;

    @SerializedName("AccountID")
    private String _accountID;

    @SerializedName("SamlToken")
    private String _samlToken;

    @SerializedName("SsoUsernameForCache")
    private String _ssoUsernameForCache;

    @SerializedName("Ticket")
    private String _ticket;

    @SerializedName("LegalName")
    private String _legalName;

    /**
     * Raw photo bytes; null when the server sends none. getPhotoBase64 encodes and caches them.
     */
    @SerializedName("Photo")
    private byte[] _photo;

    /**
     * Raw encryption code; read it through getMethod, which may return null for unknown values.
     */
    @SerializedName("Method")
    private int _method;

    /**
     * Minutes as sent by the server; getTicketTimeout converts to milliseconds.
     */
    @SerializedName("TicketTimeout")
    private long _ticketTimeout;

    @SerializedName("DisplayName")
    private String _displayName;

    @SerializedName("Name")
    private String _name;

    @SerializedName("TwoFactorAllowedDestinations")
    private String _twoFactorAllowedDestinations;

    /**
     * Raw code mapped through TwoFactorAuthenticationStatus.getEnum; 0 or absent means Unknown.
     */
    @SerializedName("TwoFactorStatus")
    private int _twoFactorStatus;

    /**
     * Raw code mapped through TermsStatus.getEnum; absent decodes as NewTerms, not DoNotShow.
     */
    @SerializedName("ShowTerms")
    private int _showTerms;

    @SerializedName("TermsConditions")
    private String _termsConditions;

    @SerializedName("ShowNonProductionWarning")
    private boolean _showNonProductionWarning;

    @SerializedName("BannerLogoFileName")
    private String _bannerLogoFileName;

    @SerializedName("FeatureInformation")
    private AccessInformation _featureInformation;

    /**
     * Each AvailableNNNNFeatures field is a 64-bit flag set. Test it with
     * hasAvailableFeaturesHelper; an absent key leaves 0, which offers no features.
     */
    @SerializedName("Available2014Features")
    private long _available2014Features;

    @SerializedName("Available2015Features")
    private long _available2015Features;

    @SerializedName("Available2016Features")
    private long _available2016Features;

    @SerializedName("Available2017Features")
    private long _available2017Features;

    @SerializedName("Available2018Features")
    private long _available2018Features;

    @SerializedName("Available2019Features")
    private long _available2019Features;

    @SerializedName("Available2020Features")
    private long _available2020Features;

    @SerializedName("Available2021Features")
    private long _available2021Features;

    @SerializedName("Available2022Features")
    private long _available2022Features;

    @SerializedName("Available2013Features")
    private long _available2013Features;

    @SerializedName("Available2012Features")
    private long _available2012Features;

    @SerializedName("Available2011Features")
    private long _available2011Features;

    /**
     * Minutes as sent by the server; getDeviceTimeout converts to milliseconds.
     */
    @SerializedName("DeviceTimeout")
    private long _deviceTimeout;

    @SerializedName("HomeURL")
    private String _homeUrl;

    @SerializedName("AuthUsername")
    private String _authUsername;

    /**
     * Has no SerializedName, so it stays null after parsing unless setPatientAccesses is called.
     * Callers must handle null.
     */
    private List<PatientAccess> _patientAccesses = null;

    /**
     * Lazily filled cache for getPhotoBase64. It stays null until that method first runs.
     */
    private String _base64Photo;

    @SerializedName("IsAdmitted")
    private boolean _isAdmitted;

    @SerializedName("IsInED")
    private boolean _isInED;

    @SerializedName("IsPatient")
    private boolean _isPatient;

    @SerializedName("IsFinlandEnv")
    private boolean _isFinlandEnv;

    @SerializedName("AllowedServiceAreas")
    private String[] _allowedServiceAreas;

    @SerializedName("AllowTrustedDevices")
    private boolean _allowTrustedDevices;

    @SerializedName("IsRestrictedToProxySubject")
    private boolean _isRestrictedToProxySubject;

    @SerializedName("CommunityConsentStatus")
    private int _communityConsentStatus;

    @SerializedName("MyChartBrandingConfigurationUrl")
    private String _myChartBrandingConfigurationUrl;

    @SerializedName("EducationContentSourceFlags")
    private String[] _educationContentSourceFlags;

    @SerializedName("AllowedHosts")
    private String[] _allowedHosts;

    @SerializedName("MaskedPhone")
    private String _maskedPhone;

    @SerializedName("MaskedEmail")
    private String _maskedEmail;

    @SerializedName("LaunchedForTheUserContext")
    private boolean _launchedForTheUserContext;

    @SerializedName("ColorIndex")
    private int _colorIndex;

    @SerializedName("NowContextID")
    private String _nowContextID;

    @SerializedName("RequiresCopyrightLink")
    private boolean _requiresCopyrightLink;

    @SerializedName("CanRedirectToPasswordReset")
    private boolean _canRedirectToPasswordReset;

    @SerializedName("MaxPasswordResetTriesReached")
    private boolean _maxPasswordResetTriesReached;

    @SerializedName("IsUsingBluetoothBeacons")
    private boolean _isUsingBluetoothBeacons;

    @SerializedName("IsCareCompanionEnrolled")
    private boolean _isCareCompanionEnrolled;

    @SerializedName("ReadOnlyServer")
    private boolean _readOnlyServer;

    // Booleans to track which parts of the login flow have been completed
    private boolean _termsAndConditionsSuccessful = false;
    private boolean _twoFactorSuccessful = false;
    private boolean _passwordExpiredSuccessful = false;
    private boolean _myChartRefAsyncLoginDone = false;

    /**
     * Gets the user's patient accesses
     */
    public List<PatientAccess> getPatientAccesses() {
        return _patientAccesses;
    }

    /**
     * Overwrites the user's patient accesses.
     */
    public void setPatientAccesses(List<PatientAccess> patientAccesses) {
        // Stores the given list reference as is and replaces any previous value, including with
        // null.
        this._patientAccesses = patientAccesses;
    }

    /**
     * Gets the user's username (if known) that MyChart provided in the response.
     */
    public String getAuthUsername() {
        return _authUsername;
    }

    /**
     * Sets the user name.
     */
    public void setAuthUsername(String value) {
        _authUsername = value;
    }

    /**
     * Gets the home URL for this user.
     */
    public String getHomeUrl() { return _homeUrl; }

    public String getDisplayName() {
        return _displayName;
    }

    public String getName() {
        return _name;
    }

    /**
     * The device timeout, sent by the server in minutes
     *
     * @return Milliseconds until the device times out
     */
    public long getDeviceTimeout() {
        // The server sends minutes. The multiply runs in long because the field is long, so large
        // values do not hit int overflow. For example, 15 minutes becomes 900000 ms.
        return _deviceTimeout * 60 * 1000;
    }

    /**
     * The number of minutes until mobile ticket expires
     *
     * @return Milliseconds until ticket expires
     */
    public long getTicketTimeout() {
        // Same minutes-to-milliseconds conversion as getDeviceTimeout; 30 becomes 1800000 ms.
        return _ticketTimeout * 60 * 1000;
    }

    /**
     * Gets the bit-flagged set of MyChart 2011 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2011 feature availability for the current session
     */
    public long getAvailable2011Features() {
        return _available2011Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2012 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2012 feature availability for the current session
     */
    public long getAvailable2012Features() {
        return _available2012Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2013 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2013 feature availability for the current session
     */
    public long getAvailable2013Features() {
        return _available2013Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2014 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2014 feature availability for the current session
     */
    public long getAvailable2014Features() {
        return _available2014Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2015 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2015 feature availability for the current session
     */
    public long getAvailable2015Features() {
        return _available2015Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2016 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2016 feature availability for the current session
     */
    public long getAvailable2016Features() {
        return _available2016Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2017 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2017 feature availability for the current session
     */
    public long getAvailable2017Features() {
        return _available2017Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2018 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2018 feature availability for the current session
     */
    public long getAvailable2018Features() {
        return _available2018Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2019 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2019 feature availability for the current session
     */
    public long getAvailable2019Features() {
        return _available2019Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2020 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2020 feature availability for the current session
     */
    public long getAvailable2020Features() {
        return _available2020Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2021 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2021 feature availability for the current session
     */
    public long getAvailable2021Features() {
        return _available2021Features;
    }

    /**
     * Gets the bit-flagged set of MyChart 2022 feature availability for the current session
     *
     * @return Bit flagged set of MyChart 2022 feature availability for the current session
     */
    public long getAvailable2022Features() {
        return _available2022Features;
    }

    /**
     * Gets the MyChart account's ID
     */
    public String getAccountID() {
        return _accountID;
    }

    /**
     * Gets the user's photo in base64 encoding
     */
    public String getPhotoBase64() {
        // The encoded photo is computed once and cached. Later calls return the cached string,
        // even an empty one.
        if (_base64Photo != null) {
            return _base64Photo;
        }
        if (this.getPhoto() != null) {
            // Base64.DEFAULT inserts line breaks in long output. Callers that need a single-line
            // string must strip them or use other flags.
            _base64Photo = Base64.encodeToString(this.getPhoto(), Base64.DEFAULT);
        } else {
            // A missing photo is cached as the empty string rather than null, so callers always
            // get a non-null result.
            _base64Photo = "";
        }
        return _base64Photo;
    }

    /**
     * Gets the user's photo in byte array
     */
    public byte[] getPhoto() {
        return _photo;
    }

    /**
     * The login status reported by the server
     */
    public LoginStatus getStatus() {
        // Any code not in LoginStatus, including 0 when the key is absent, maps to
        // LoginServerError rather than null.
        return LoginStatus.fromInt(_status);
    }

    /**
     * The type of encryption method used for MyChart sessions
     */
    public TicketEncryptionMethod getMethod() {
        // Returns null for a code not in TicketEncryptionMethod, including 0 when the key is
        // absent.
        return TicketEncryptionMethod.getEnum(_method);
    }

    /**
     * Gets the token/authtoken that this server instance has authorized this client to have access for.
     */
    public SessionTicket getTicket() {
        // Builds a new SessionTicket on every call, pairing the raw ticket string with
        // getMethod(). That method may be null for an unrecognised code.
        return new SessionTicket(_ticket, getMethod());
    }

    /**
     * Gets which terms, if any, to show the user upon logging in with MyChart
     */
    public TermsStatus getShowTerms() {
        // An unrecognised code, or an absent key, maps to NewTerms. The terms are then shown
        // rather than skipped. Only an explicit 0 yields DoNotShow.
        return TermsStatus.getEnum(_showTerms);
    }

    /**
     * Indicates whether or not copyright link should be displayed if terms and conditions is displayed.
     */
    public boolean requiresCopyrightLink() {
        return _requiresCopyrightLink;
    }

    /**
     * Whether the non-production-use warning should be shown to this user before granting access to MyChart.
     */
    public boolean isShowNonProductionWarning() {
        return _showNonProductionWarning;
    }

    /**
     * Represents which authentication tickets can be used for this connection
     */
    public enum TicketEncryptionMethod {
        NO_ENCRYPTION(1),
        AES128_ENCRYPTION(2);

        private final int _value;

        TicketEncryptionMethod(int val) {
            _value = val;
        }

        /**
         * Linear lookup by wire value. Unlike the other enums here, a miss returns null.
         */
        public static TicketEncryptionMethod getEnum(int value) {
            for (TicketEncryptionMethod encVal : TicketEncryptionMethod.values()) {
                if (encVal.getValue() == value) {
                    return encVal;
                }
            }

            return null;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * The types of Two Factor Authentication possibly available from the server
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

        ;

        private final int _value;

        TwoFactorAuthenticationStatus(int val) {
            _value = val;
        }

        /**
         * Linear lookup by wire value; a miss returns Unknown instead of null.
         */
        public static TwoFactorAuthenticationStatus getEnum(int value) {
            for (TwoFactorAuthenticationStatus encVal : TwoFactorAuthenticationStatus.values()) {
                if (encVal.getValue() == value) {
                    return encVal;
                }
            }

            // Unrecognised codes fall back to Unknown, so this never returns null.
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Which terms, if any, need to be shown to the user
     */
    public enum TermsStatus {
        DoNotShow(0),
        NewTerms(1),
        UpdatedTerms(2),
        ProxyDisclaimerOnly(3);

        ;

        private final int _value;

        TermsStatus(int val) {
            _value = val;
        }

        /**
         * Linear lookup by wire value; a miss returns NewTerms instead of null.
         */
        public static TermsStatus getEnum(int value) {
            for (TermsStatus encVal : TermsStatus.values()) {
                if (encVal.getValue() == value) {
                    return encVal;
                }
            }

            // Defaulting to NewTerms makes unknown server values show the terms.
            return NewTerms;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * This collection represents possible response values that can come from a logon attempt to the target server
     */
    public enum LoginStatus {
        Success(1),
        Failed(2),
        PasswordExpired(3),
        LoginInactive(4),
        LoginDeleted(5),
        LoginExpired(6),
        UnauthorizedWebsite(7),
        NonHomeAccess(8),
        ReHomeOrMergeInProgress(9),
        RemotelyAuthorized(10),
        RemoteAuthorizationFailed(11),
        RemoteProxyLogin(12),
        RemoteProxySelfLogin(13),
        PointerMisMatch(14),
        ProxyOnly(15),
        MaxAttemptsExceeded(16),
        RequestForEncryptedPassword(18),
        RedirectToHome(40),
        LoginServerError(50),
        AppVersionTooLow(60),
        SecondaryLoginUnknownError(4001),
        SecondaryLoginInvalidAuthToken(4002),
        SecondaryLoginPasswordChanged(4003),
        SecondaryLoginDeviceInActive(4004),
        SecondaryLoginDeviceNotFound(4005);

        private int _value;

        LoginStatus(int value) {
            this._value = value;
        }

        /**
         * This is a linear scan over the values, compared against the raw numeric code. The codes
         * are not contiguous; 17 is not defined, for example.
         */
        public static LoginStatus fromInt(int i) {
            for (LoginStatus status : LoginStatus.values()) {
                if (status._value == i) {
                    return status;
                }
            }

            // Unrecognised server codes are treated as a server error, so the login flow sees a
            // failure rather than a null status.
            return LoginServerError;
        }
    }

    public boolean isTermsAndConditionsSuccessful() {
        return _termsAndConditionsSuccessful;
    }

    public void setTermsAndConditionsSuccessful(boolean termsAndConditionsSuccessful) {
        _termsAndConditionsSuccessful = termsAndConditionsSuccessful;
    }

    public boolean isTwoFactorSuccessful() {
        return _twoFactorSuccessful;
    }

    public void setTwoFactorSuccessful(boolean twoFactorSuccessful) {
        _twoFactorSuccessful = twoFactorSuccessful;
    }

    /**
     * This flag can be used to tell if the user has changed their password due to expiration requirements or not.
     */
    public boolean isPasswordExpiredSuccessful() {
        return _passwordExpiredSuccessful;
    }

    public void setPasswordExpiredSuccessful(boolean passwordExpiredSuccessful) {
        _passwordExpiredSuccessful = passwordExpiredSuccessful;
    }

    /**
     * Returns the TwoFactorAuthenticationStatus reported by the server
     *
     * @return the TwoFactorAuthenticationStatus
     */
    public TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return TwoFactorAuthenticationStatus.getEnum(this._twoFactorStatus);
    }

    /**
     * Whether or not this user is admitted into the hospital.
     */
    public boolean isAdmitted() {
        return _isAdmitted;
    }

    /**
     * The features the server enabled and disabled for this user.
     */
    public AccessInformation getFeatureInformation() {
        return _featureInformation;
    }

    /**
     * Whether this device may be remembered as trusted after two-factor authentication.
     */
    public boolean isAllowTrustedDevices() {
        return _allowTrustedDevices;
    }

    /**
     * Whether or not this user is restricted to a proxy subject.
     */
    public boolean getIsRestrictedToProxySubject() {
        return _isRestrictedToProxySubject;
    }

    /**
     * Gets the service areas allowed for this user.
     */
    public String[] getAllowedServiceAreas() {
        return _allowedServiceAreas;
    }

    /**
     * Returns the hosts allowed for this session.
     */
    public String[] getAllowedHosts() {
        return _allowedHosts;
    }

    /**
     * Gets the user's info consent status.
     */
    public int getCommunityConsentStatus() {
        return _communityConsentStatus;
    }

    /**
     * Whether or not the current user can be redirected to password reset
     */
    public boolean canRedirectToPasswordReset() {
        return _canRedirectToPasswordReset;
    }

    /**
     * Returns the flags representing the education content sources the server makes available.
     */
    public String[] getEducationContentSourceFlags() {
        return _educationContentSourceFlags;
    }

    /**
     * Whether this connection is to a server running the Finland environment.
     */
    public boolean isFinlandEnv() {
        return _isFinlandEnv;
    }

    /**
     * Indicates whether or not this is a patient or not.
     */
    public boolean isPatient() {
        return _isPatient;
    }

    /**
     * Returns whether the session was launched for the user's context.
     */
    public boolean getLaunchedForTheUserContext() {
        return _launchedForTheUserContext;
    }

    /**
     * The SAML token string.
     */
    public String getSamlToken() {
        return _samlToken;
    }

    /**
     * The masked phone number the user would have to send to
     */
    public String getMaskedPhone() {
        return _maskedPhone;
    }

    /**
     * The masked email address the user would have to send to
     */
    public String getMaskedEmail() {
        return _maskedEmail;
    }

    /**
     * The URL of the MyChart branding configuration.
     */
    public String getMyChartBrandingConfigurationUrl() {
        return _myChartBrandingConfigurationUrl;
    }

    /**
     * Whether or not the user is in the ED.
     */
    public boolean isInED() {
        return _isInED;
    }

    /**
     * Returns the number corresponding to the color-code-index used for this user.
     */
    public int getColorIndex() {
        return _colorIndex;
    }

    /**
     * Gets the NOW context ID.
     */
    public String getNowContextID() {
        return _nowContextID;
    }

    public String getLegalName() {
        return _legalName;
    }

    /**
     * Gets the file name of the banner logo.
     */
    public String getBannerLogoFileName() {
        return _bannerLogoFileName;
    }

    /**
     * Gets the users remaining two factor destinations.
     */
    public String getTwoFactorAllowedDestinations() {
        return this._twoFactorAllowedDestinations;
    }

    /**
     * Gets whether the max password reset tries is reached or not.
     */
    public boolean isMaxPasswordResetTriesReached() {
        return _maxPasswordResetTriesReached;
    }

    /**
     * Indicates whether or not the user is using bluetooth beacons.
     */
    public boolean isUsingBluetoothBeacons() {
        return _isUsingBluetoothBeacons;
    }

    /**
     * Returns whether or not the user is enrolled in Care Companion.
     */
    public boolean isCareCompanionEnrolled() {
        return _isCareCompanionEnrolled;
    }

    /**
     * Denotes whether or not mychart is in a read-only mode
     */
    public boolean isReadOnlyServer() {
        return _readOnlyServer;
    }

    /**
     * Represents the username to cache for sso authtoken calls.
     * <p>
     * Not to be confused with AuthUsername
     */
    public String getSsoUsernameForCache() {
        return _ssoUsernameForCache;
    }

    public boolean isMyChartRefAsyncLoginDone() {
        return _myChartRefAsyncLoginDone;
    }

    public void setMyChartRefAsyncLoginDone(boolean myChartRefAsyncLoginDone) {
        _myChartRefAsyncLoginDone = myChartRefAsyncLoginDone;
    }

    public boolean hasAvailableFeaturesHelper(long availableFeatures, long requestedFeature) {
        // True only when every bit of requestedFeature is set in availableFeatures, not just any
        // one of them. With available 0b1011, requested 0b0011 gives true but 0b0110 gives false.
        // A requested value of 0 is always true.
        return ((availableFeatures & requestedFeature) == requestedFeature);
    }
}
