/*
 * Represents the logged-in account of a restricted-access session, built from the authentication
 * response and the phonebook entry. It keeps the response's session ticket and its own
 * construction time. getToken reads the ticket, setToken updates it, and isTimeout compares the
 * time elapsed since construction with the response's ticket timeout. Patient-related answers are
 * delegated to the patient held by AuthenticationSessionProvider. The app id, device id and locale
 * come from components looked up through ComponentAPIProvider, and color, photo and update methods
 * call ErrorUtil.throwIfUnavailable.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.utilities.AuthenticationSessionProvider;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.Date;

public class RestrictedAccessUser implements IPEUser {

    AuthenticateResponse _authResponse;
    IAuthenticationComponentAPI.IPhonebookEntry _phonebookEntry;
    SessionTicket _sessionTicket;
    /**
     * Set to the current time in the constructor. isTimeout measures the session lifetime from
     * this moment, not from when the server issued the ticket.
     */
    Date _creationTimestamp;

    public RestrictedAccessUser (AuthenticateResponse response, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry){
        _authResponse = response;
        _phonebookEntry = phonebookEntry;
        _sessionTicket = response.getTicket();
        _creationTimestamp = new Date();
    }

    @Override
    public String getAppID() {
        // When no application component is registered, the app id is null rather than an error;
        // getDeviceID follows the same rule.
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            return applicationComponentAPI.getAppId();
        }
        return null;
    }

    @Override
    public int getColor(Context context) {
        ErrorUtil.throwIfUnavailable();
        return 0;
    }

    @Override
    public int getTextColor(Context context) {
        ErrorUtil.throwIfUnavailable();
        return 0;
    }

    @Override
    public String getDeviceID() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            return applicationComponentAPI.getDeviceId();
        }
        return null;
    }

    @Override
    public String getFullname() {
        // The user's full name is the response's display name, whereas the patient model prefers
        // the name and then the legal name.
        return _authResponse.getDisplayName();
    }

    @Override
    public String getIdentifier() {
        return _authResponse.getAccountID();
    }

    @Override
    public String getLocaleString() {
        // The locale is the default language tag of the MyChartRef component, or null when that
        // component is absent.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            return myChartRefComponentAPI.getDefaultLanguageTag();
        }
        return null;
    }

    @Override
    public String getNickname() {
        // The nickname is taken from the session's current patient, and is null when the session
        // holds none.
        IPEPerson person = getPatient();
        if (person != null) {
            return person.getNickname();
        } else {
            return null;
        }
    }

    @Override
    public String getNickname(Context context, boolean b) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public IPEPatient getPatient() {
        // Reads the provider singleton on each call, so the result follows whatever patient the
        // session currently holds.
        return AuthenticationSessionProvider.getInstance().getPatient();
    }

    @Override
    public Bitmap getPhoto(Context context) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public Bitmap getPhoto(Context context, boolean b) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public String getToken(TokenType tokenType) {
        // Builds a colon-separated token from the username, the ticket value and the
        // encryption-method value. For example, "user1", "abc123" and "2" give "user1:abc123:2".
        // The token type argument is not read, so every type gets the same string.
        return String.format("%s:%s:%s",
                _authResponse.getAuthUsername(),
                _sessionTicket.getValue(),
                _sessionTicket.getEncryptionMethod().getValue());
    }

    @Override
    public String getUsername() {
        return _authResponse.getAuthUsername();
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        if (urlType == UrlType.Interconnect){
            return !StringUtils.isBlank(_authResponse.getHomeUrl()) ? _authResponse.getHomeUrl() : _phonebookEntry.getUrl();
        }

        return null;
    }

    @Override
    public boolean hasSecurityPoint(String s) {
        // Without a patient in the session, no security point is granted.
        if (getPatient() != null) {
            return getPatient().hasSecurityPoint(s);
        } else {
            return false;
        }
    }

    @Override
    public boolean isRestrictedToProxySubjectAccess() {
        return false;
    }

    @Override
    public boolean isTimeout() {
        // Treat the session as expired one minute before the ticket timeout
        long applicationTimeout = _authResponse.getTicketTimeout() - 60000L;
        // Worked example: a ticket timeout of 1,200,000 ms becomes 1,140,000 ms, so a user created
        // at time T expires once the clock passes T plus 19 minutes. A timeout of 60,000 or less
        // makes the offset zero or negative, and the session counts as expired at once.
        long timeoutMilliseconds = _creationTimestamp.getTime() + applicationTimeout;
        Date timeoutTimestamp = new Date();
        timeoutTimestamp.setTime(timeoutMilliseconds);

        Date currentTimestamp = new Date();

        // The comparison is strict: at exactly the computed millisecond the session is still
        // valid.
        return currentTimestamp.after(timeoutTimestamp);
    }

    @Override
    public void setToken(String token, TokenType tokenType) {
        // Only MyChart tokens are stored, and other token types are ignored. getToken reads the
        // same SessionTicket instance that receives this update.
        if (tokenType == TokenType.MyChart){
            _sessionTicket.updateTicket(token);
        }
    }

    /**
     * Updates are not supported for the user model; each one only calls throwIfUnavailable.
     */
    @Override
    public void updateColorIndex(int i) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void updateNickname(String s) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void updatePhoto(Bitmap bitmap) {
        ErrorUtil.throwIfUnavailable();
    }
}
