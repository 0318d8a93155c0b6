package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Defines public methods for the authentication component.
 */

public interface IAuthenticationComponentAPI extends IComponentAPI {
    /**
     * Represents a phonebook entry, providing information about a corresponding organization.
     */
    interface IPhonebookEntry {
        /**
         * Gets the organization ID.
         *
         * @return the organization ID
         */
        String getOrgId();

        /**
         * Gets whether the entry should be visible in the phonebook.
         *
         * @return {@code true} if visible, {@code false} otherwise
         */
        boolean isVisible();

        /**
         * Gets the entry code.
         *
         * @return the code
         */
        String getCode();

        /**
         * Gets the entry category.
         *
         * @return the category
         */
        String getCategory();

        /**
         * Gets the entry name.
         *
         * @return the name
         */
        String getName();

        /**
         * Gets the entry display name.
         *
         * @return the display name
         */
        String getDisplayName();

        /**
         * Gets the entry title.
         *
         * @return the title
         */
        String getTitle();

        String getLoginPasswordLabel();

        /**
         * Gets the entry description.
         *
         * @return the description
         */
        String getDescription();

        /**
         * Gets the entry's brand name.
         * @return the brand name
         */
        String getMyChartBrandName();

        /**
         * Gets whether the logo needs fixed dimensions.
         * @return true if the logo should be constrained, false to allow to scale naturally
         */
        public boolean getFixedLogoDimensions();

        /**
         * Gets the URL for the logo.
         * @return the logo url
         */
        public String getLogoUrl();

        /**
         * Gets the logo bitmap.
         * @return the logo bitmap
         */
        public Bitmap getLogo();

        /**
         * Gets the region.
         * @return the region
         */
        String getRegion();

        /**
         * Gets the organization slug
         *
         * @return The slug for the organization
         */
        public String getSlug();

        /**
         * Gets the organization website name
         *
         * @return The name to display for the website
         */
        public String getWebsiteName();

        /**
         * Gets the organization website url
         *
         * @return The url to the website
         */
        public String getUrl();
        /**
         * Gets the subtitle for the org link
         *
         * @return Subtitle to display in the organization link view
         */
        public String getSubtitle();

        /**
         * Gets the icon res id for the organization link
         *
         * @return Returns the int for the icon resource.
         */
        public int getIconResId(Context context);

        /**
         * Gets the sort order.
         * @return the sort order
         */
        int getSortOrder(Context context);

        /**
         * Gets whether this org is pinned
         *
         * @return is pinned
         */
        public boolean isPinned();

        /**
         * Gets the color
         *
         * @param context the that is used to get the color resource from
         * @return the color id int
         */
        public int getColor(Context context);

        /**
         * Gets whether the enabled flag is set.
         *
         * @return {@code true} if it is enabled, {@code false} otherwise
         */
        boolean isMyChartEnabled();

        /**
         * Gets whether the default org flag is set.
         */
        boolean isDefault();

        /**
         * Gets associated links for this org
         *
         * @return Returns a collection of string link ids
         */
        Collection<? extends String> getLinkedOrgIds();

        /**
         * Gets whether the user has favorited this item.
         *
         * @return {@code true} if the item has been favorited
         */
        boolean isFavorited();

        /**
         * Sets the user favorite state.
         */
        void setFavorited(boolean isFavorited);

        /**
         * Gets the nickname set for this org.
         * @return the nickname
         */
        String getNickname();

        /**
         * Sets a nickname for this org.
         * @param nickname the nickname to set
         */
        void setNickname(String nickname);

        /**
         * Checks whether the phonebook entry can open the org
         * @param context - android app context (resources)
         */
        boolean canOpen(Context context);

        /**
         * Clears the cached json for the org
         */
        void clearCache();

        /**
         * Gets the organization unread count
         */
        int getUnreadCount(Context context);

        /**
         * Triggers a refresh on the phonebook entry info
         */
        void refreshData(Context context);

        /**
         * Opens the website of the organization url
         */
        void openWebsite(Context context);

        /**
         * Shows the details for the given organization
         */
        void showDetails(Context context);

        /**
         * Gets the address of the organization's login configuration file.
         */
        String getAddress();

        /**
         * Gets the support email address.
         */
        String getName3();

        /**
         * Gets whether username and password login is allowed.
         */
        boolean isExpired();

        /**
         * Gets whether a passcode has been set up for this organization.
         */
        boolean isPasscodeEnabled();

        /**
         * Gets whether biometric login has been turned on for this organization.
         */
        boolean isBiometricLoginEnabled(Context context);

        /**
         * Turns off biometric login for this organization.
         */
        void disableBiometricLogin(Context context);

        /**
         * Turns off passcode login for this organization.
         */
        void disablePasscode(Context context);

        /**
         * Gets the URL of the organization's prelogin page, if it has one.
         */
        String getPreloginExtensibilityUrl();

        /**
         * Records whether the last automatic login to this organization succeeded.
         */
        void setLastLoginSuccessful(boolean successful);
    }

    /**
     * Represents the data required for a login request.
     */
    class LoginRequest {

        /**
         * The authentication type to use during authentication
         */
        public enum AuthType {
            /**
             * A plain password credential.
             */
            PASSWORD,
            /**
             * A credential bound to the device, as opposed to a password.
             */
            DEVICE_TOKEN,
            /**
             * A token-based login.
             */
            TOKEN,
            /**
             * An OAuth token login.
             */
            OAUTH_TOKEN
        }

        /**
         * These fields are set only in the constructors and never change afterwards.
         */
        private IPhonebookEntry phonebookEntry;
        private String username;
        /**
         * This holds the credential for whichever auth type is chosen, which is not always a
         * literal password.
         */
        private String password;
        private AuthType authType;
        private boolean remember;
        private boolean autoLogin;

        public LoginRequest(IPhonebookEntry phonebookEntry, String username, String password, AuthType authType, boolean remember) {
            this.phonebookEntry = phonebookEntry;
            this.username = username;
            this.password = password;
            this.authType = authType;
            this.remember = remember;
            // The shorter constructor always marks the request as a manual login.
            this.autoLogin = false;
        }

        /**
         * Use this form when the request is an automatic re-login attempt.
         */
        public LoginRequest(IPhonebookEntry phonebookEntry, String username, String password, AuthType authType, boolean remember, boolean autoLogin) {
            this.phonebookEntry = phonebookEntry;
            this.username = username;
            this.password = password;
            this.authType = authType;
            this.remember = remember;
            this.autoLogin = autoLogin;
        }

        /**
         * Gets the authentication type to use during authentication.
         *
         * @return The enumeration of the authentication type to use.
         */
        public AuthType getAuthType() {
            return authType;
        }

        /**
         * Gets the user password to be used during authentication.
         *
         * @return The user password for authentication.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Gets the phonebook entry to be used during authentication.
         *
         * @return The phonebook entry for authentication.
         */
        public IPhonebookEntry getPhonebookEntry() {
            return phonebookEntry;
        }

        /**
         * Gets the user username
         *
         * @return The username for authentication.
         */
        public String getUsername() {
            return username;
        }

        /**
         * Gets whether the user wants to "remember me" and retain username credentials after
         * logging in.
         *
         * @return {@code true} if the user wants to "be remembered", {@code false} otherwise.
         */
        public boolean isRemembered() {
            return remember;
        }

        /**
         * Gets whether this is an automatic re-login attempt.
         *
         * @return {@code true} if this is an automatic re-login attempt, {@code false} otherwise.
         */
        public boolean isAutoLogin() { return autoLogin; }

    }

    /**
     * Interface for getting two factor status information.
     */
    interface ITwoFactorInformation extends Serializable {
        /**
         * Whether or not the patient has opted into two factor authentication.
         *
         * @return {@code true} if two factor is enabled, {@code false} otherwise.
         */
        boolean isOptedIn();

        /**
         * Whether the user is allowed to opt in to two factor authentication.
         *
         * @return {@code true} if opting in is allowed, {@code false} otherwise.
         */
        boolean allowOptIn();
    }

    /**
     * Listener for the result of a create restricted access token request.
     */
    interface ICreateRestrictedAccessTokenListener {

        /**
         * Handle a successfully finished create call to the API.
         */
        void onSuccess();

        /**
         * Handle an error during the create call to the API.
         *
         * @param errorMessage
         *         message described by the API.
         */
        void onError(final String errorMessage);

    }

    /**
     * Listener for the result of a login with a restricted access token.
     */
    interface IRestrictedAccessTokenLoginListener {

        /**
         * Handle a successfully finished login call to the API.
         *
         * @param patient
         *         the patient information for the logged in user.
         */
        void onLoginSuccess(PatientContext patient);

        /**
         * Handle an error during the login call to the API.
         *
         * @param errorMessage
         *         message described by the API.
         */
        void onLoginError(String errorMessage);

    }

    /**
     * Enum for access type.
     */
    public enum RestrictedAccessTokenType {

        /**
         * The Gson name "2" matches the numeric value, so the serialized form and fromValue agree.
         * A new entry needs both kept in step.
         */
        @SerializedName("2") PreloginCovidStatus(2);

        /**
         * The numeric code used by fromValue and by serialization.
         */
        private int _value;

        RestrictedAccessTokenType(int value) {
            _value = value;
        }

        /**
         * Obtain the entry with given value.
         *
         * @param value
         *         value to evaluate.
         * @return the enum entry for the value, or {@code null} if there is none.
         */
        public static RestrictedAccessTokenType fromValue(int value) {
            // This is a linear scan, which is fine for so few entries. The first match wins, so
            // values must stay unique.
            for (RestrictedAccessTokenType item : values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            // An unknown code gives null rather than an exception, so callers must check for it.
            return null;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Holds the org and user information for a restricted access token.
     */
    public interface IRestrictedAccessToken {

        /**
         * This gets if the object has valid values or if it should just be discarded.
         *
         * @return a boolean of if this object is valid.
         */
        boolean hasValues();

        /**
         * Gets the org id for the token.
         *
         * @return the org id that the token is valid for.
         */
        String getOrgId();

        /**
         * Gets the username for the token.
         *
         * @return the username that the token is attached to.
         */
        String getUsername();

    }

    /**
     * Gets the SAML token for the active account.
     *
     * @return The String that represents the SAML access token.
     */
    String getSamlToken();

    /**
     * Gets the list of the currently favorited organizations.
     *
     * @return The list of favorited phonebook entries.
     */
    List<IPhonebookEntry> getFavoritedOrgs();

    /**
     * Sets the list of the currently favorited organizations.
     *
     * @param favoritedOrgs
     *         The new list of favorited phonebook entries.
     */
    void setFavoritedOrgs(List<IPhonebookEntry> favoritedOrgs);

    /**
     * Obtains the class for the login activity to use.
     *
     * @return The class that represents the login activity to use.
     */
    Class<? extends Activity> getClassForLogin();

    /**
     * Obtain the fragment that should be displayed when an user is enabling two-factor.
     *
     * @param loginResult
     *         the result from the login response.
     * @param twoFactorInformation
     *         the status for two-factor.
     * @return a fragment that is setup to be displayed.
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext loginResult, ITwoFactorInformation twoFactorInformation);

    /**
     * Obtain the fragment that should be displayed when an user is going through two-factor onboarding.
     *
     * @param userContext
     *         the result from the login response.
     * @param twoFactorInformation
     *         the status for two-factor.
     * @return a fragment that is setup to be displayed.
     */
    Fragment getFragmentForTwoFactorOnboarding(UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Obtain the intent that should be launched when an user is going through two-factor enrollment.
     *
     * @param context
     *         the context of the app.
     * @param userContext
     *         the result from the login response.
     * @param twoFactorInformation
     *         the status for two-factor.
     * @return an intent that is setup to be launched.
     */
    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Obtain the intent that should be launched when an user is going through two-factor authentication.
     *
     * @param context
     *         the context of the app.
     * @param userContext
     *         the result from the login response.
     * @param twoFactorInformation
     *         the status for two-factor.
     * @return an intent that is setup to be launched.
     */
    Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Handles getting the two factor information for a user and their opted in status.
     *
     * @param userContext
     *         the result from the login response.
     * @param callback
     *         the success callback for when we get information.
     * @param errorListener
     *         the error callback for when we fail to get information.
     */
    void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> callback, OnWebServiceErrorListener errorListener);

    /**
     * Gets whether we should support the two factor opt in process.
     *
     * @param userContext
     *         the result from the login response.
     * @return whether two factor opt in is supported.
     */
    boolean supportsTwoFactorOptIn(UserContext userContext);

    /**
     * Clears the current Restricted Access session, if one is present.
     */
    void clearCurrentRestrictedAccessSession();

    /**
     * Obtain the current Restricted Access organization, if one is present.
     *
     * @return The current organization.
     */
    IPEOrganization getCurrentRestrictedAccessOrganization();

    /**
     * Gets whether we have a current Restricted Access session.
     *
     * @return is Restricted Access session.
     */
    boolean hasCurrentRestrictedAccessSession();

    /**
     * Creates a restricted access token.
     *
     * @param context
     *         the context of the app.
     * @param userContext
     *         the user context of the current session.
     * @param type
     *         the type of token which should be created.
     * @param orgId
     *         the org id in which to create the token.
     * @param listener
     *         the listener for when the create call is complete.
     */
    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType type, String orgId, ICreateRestrictedAccessTokenListener listener);

    /**
     * Gets a token from storage to be used.
     *
     * @param type
     *         the type of token that should be checked and returned.
     * @return an IRestrictedAccessToken object to use.
     */
    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType type);

    /**
     * Checks to see if there exists a valid token for the given type locally.
     *
     * @param type
     *         the type of token that should be checked.
     * @param userName
     *         the user name in which to check for.
     * @return if a valid token exists.
     */
    boolean hasRestrictedAccessToken(RestrictedAccessTokenType type, String userName);

    /**
     * Removes the token of the given type from the device.
     *
     * @param type
     *         the type of token that should be removed.
     */
    void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType type);

    /**
     * Recreates the restricted access token if needed.
     *
     * @param context
     *         the context of the app.
     * @param userContext
     *         the user context of the current session.
     * @param type
     *         the type of token that should be checked.
     * @param orgId
     *         the org id in which to create the token.
     * @param listener
     *         the listener for when the create call is complete.
     */
    void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType type,
                                               String orgId, ICreateRestrictedAccessTokenListener listener);

    /**
     * Removes the token of the given type from the device and the server.
     *
     * @param type
     *         the type of token that should be cleared off the server and device.
     * @param userContext
     *         the result from the login response.
     */
    void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType type, UserContext userContext);

    /**
     * Tries to login with a restricted access token from the device.
     *
     * @param context
     *         the context of the app.
     * @param type
     *         the type of restricted token to be used for login.
     * @param theme
     *         the theme to use for the patient
     * @param phonebookEntry
     *         the organization to log into.
     * @param listener
     *         the listener for when the login call is complete.
     */
    public void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType type, IPhonebookEntry phonebookEntry,
                                               IPETheme theme, IRestrictedAccessTokenLoginListener listener);

}
