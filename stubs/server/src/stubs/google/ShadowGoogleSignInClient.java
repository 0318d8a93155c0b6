/*
 * Stand-in (stubs/): Google's sign-in service for the Google Sign-In client under Robolectric. Revoking a
 * sign-in needs Google Play services, which cannot run here; this answers as the service does once the
 * app's access to the account is revoked. Everything else of the client is the real library.
 */
package stubs.google;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {

    @Implementation
    protected Task<Void> revokeAccess() {
        // Already succeeded on return, whereas the real client's task completes later and can
        // fail.
        return Tasks.forResult(null);
    }
}
