/*
 * Username-and-password login request: names the request element and the credential element for
 * the shared builder, and sends the username unencrypted.
 */
package epic.mychart.android.library.general;

/**
 * An authenticate request with a username and password.
 */
public class Authenticate extends BaseAuthenticateRequest {
    @Override
    String getRequestName() {
        return "Authenticate";
    }

    @Override
    String getCredentialKey() {
        return "Password";
    }

    public Authenticate(String username, String password, String wpId) {
        super(username, password, wpId, false);
    }
}
