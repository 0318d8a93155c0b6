/*
 * Token login request using the shared builder; unlike the other two requests, it passes on the
 * caller's usernameEncrypted flag, which the builder writes as UsernameEncrypted.
 */
package epic.mychart.android.library.general;

/**
 * A request to authenticate a patient with a token.
 */
public class AuthenticateTokenRequest2 extends BaseAuthenticateRequest {
    @Override
    String getRequestName() {
        return "AuthenticateTokenRequest";
    }

    @Override
    String getCredentialKey() {
        return "Token";
    }

    public AuthenticateTokenRequest2(String username, String encodedToken, String websiteName, boolean usernameEncrypted) {
        super(username, encodedToken, websiteName, usernameEncrypted);
    }
}
