/*
 * Accepts an address only if it is non-null and, after trimming surrounding spaces, fully matches
 * Android's EMAIL_ADDRESS pattern.
 */
package epic.mychart.android.library.utilities;

import android.util.Patterns;

/**
 * Checks e-mail addresses.
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
