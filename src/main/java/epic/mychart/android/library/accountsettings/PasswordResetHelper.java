/*
 * Sends password change requests to the server and reports each outcome through a small callback
 * interface. It also renews a restricted access token once the password changes. resetPassword and
 * setNewPassword share one path: wrap the caller's callback in a response handler that parses the
 * reply into a PasswordResetResponse, build the request body with SoapRequestBuilder, then post it
 * for the local user. checkCovidStatus does not use that path; it goes through the authentication
 * component and the session's server and user.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

/**
 * Changes the user's password, and renews the stored access tokens that depend on it.
 */
public class PasswordResetHelper {

    /**
     * Outcome of resetPassword. onPasswordReset always gets a parsed, non-null response. onError
     * covers a failed request, a reply that parses to nothing, and an IOException while building
     * the body.
     */
    public interface ResetPasswordCallback {
        void onPasswordReset(PasswordResetResponse response);

        void onError(ServiceError error);
    }

    /**
     * Outcome of setNewPassword, with the same split between a parsed response and every kind of
     * failure.
     */
    public interface SetPasswordCallback {
        void onPasswordSet(PasswordResetResponse response);

        void onServiceError(ServiceError error);
    }

    /**
     * Outcome of checkCovidStatus. onSuccess is also called when there was no token to renew.
     */
    public interface CovidTokenCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Posts the old and new password together. If building the body throws an IOException, onError
     * is called directly, before this method returns.
     */
    public static void resetPassword(String oldPassword, String newPassword, final ResetPasswordCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                PasswordResetResponse result = XmlUtil.parseSingleObject(response, "PasswordResetResponse", PasswordResetResponse.class);
                // A reply that does not parse as PasswordResetResponse is reported as a default
                // ServiceError, so callers never receive a null response.
                if (result == null) {
                    callback.onError(new ServiceError());
                } else {
                    callback.onPasswordReset(result);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });
        // The task's namespace is set to the same namespace the request body is built in.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
            // The body is built in order: begin, the request element with its parameters, then
            // end. It is read with toString only after end.
            builder.begin();
            builder.openElement("PasswordResetRequest");
            builder.addParameter("OldPassword", oldPassword);
            builder.addParameter("NewPassword", newPassword);
            builder.closeElement("PasswordResetRequest");
            builder.end();
            // The request goes to the password/reset path for the user at ServiceLocator's local
            // user index.
            task.postWithTimeout("password/reset", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            // Wrapping the exception in a ServiceError lets callers handle build failures and
            // failed requests in one place.
            callback.onError(new ServiceError(ex));
        }
    }

    /**
     * Same flow as resetPassword, but only the new password is sent. The request is
     * SetPasswordRequest posted to password/set, and results go to onPasswordSet or
     * onServiceError.
     */
    public static void setNewPassword(String newPassword, final SetPasswordCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                PasswordResetResponse result = XmlUtil.parseSingleObject(response, "PasswordResetResponse", PasswordResetResponse.class);
                // As in resetPassword, a reply that parses to null becomes a default ServiceError.
                if (result == null) {
                    callback.onServiceError(new ServiceError());
                } else {
                    callback.onPasswordSet(result);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onServiceError(error);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        try {
            SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
            builder.begin();
            builder.openElement("SetPasswordRequest");
            builder.addParameter("NewPassword", newPassword);
            builder.closeElement("SetPasswordRequest");
            builder.end();
            task.postWithTimeout("password/set", builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            callback.onServiceError(new ServiceError(ex));
        }
    }

    /**
     * A prelogin COVID status token was issued for the old password; it is issued again for the
     * user so it keeps working after the change.
     */
    public static void checkCovidStatus(Context context, String username, String password, final CovidTokenCallback callback) {
        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        IAuthenticationComponentAPI.RestrictedAccessTokenType type = IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus;
        // Reports success without further work in two cases: no authentication component is
        // available, or there is no stored prelogin status token for this username.
        if (authAPI == null || !authAPI.hasRestrictedAccessToken(type, username)) {
            callback.onSuccess();
            return;
        }
        // The user context is built from the session's server and user. Without one the token
        // cannot be renewed, so the caller gets onFailure.
        UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
        if (userContext == null) {
            callback.onFailure();
            return;
        }
        // Renewal uses the session server's org id. The listener's error message is dropped, and
        // the caller only sees onFailure.
        authAPI.recreateRestrictedAccessTokenIfNeeded(context, userContext, type, SessionStore.getServer().getOrgId(),
                new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        callback.onFailure();
                    }
                });
    }
}
