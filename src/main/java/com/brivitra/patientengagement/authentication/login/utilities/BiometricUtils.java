package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.authentication.R;

import java.util.concurrent.Executor;

public class BiometricUtils {
    private BiometricUtils() {
    }

    /**
     * Translates BiometricPrompt outcomes into the three or four callback events the login screens
     * react to.
     */
    private static BiometricPrompt.AuthenticationCallback getAuthenticationCallback(final IOnBiometricLogin callback) {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // Lockouts are reported as max attempts, the three cancel codes as cancel, and
                // every other error code as a generic failure.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_LOCKOUT: // User biometric lockouts
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT: // User biometric lockouts
                        callback.onMaxAttempts();
                        break;
                    case BiometricPrompt.ERROR_CANCELED: // Programmatic cancellation via cancellationSignal
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON: // User clicked negativeButton
                    case BiometricPrompt.ERROR_USER_CANCELED: // User cancelled the prompt
                        callback.onCancel();
                        break;
                    default:
                        callback.onFailure();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                callback.onSuccess();
            }
        };
    }

    private static Executor getExecutor(Context context) {
        // Callbacks run on the main thread, so callers may touch UI directly from them.
        return ContextCompat.getMainExecutor(context);
    }

    private static BiometricPrompt.PromptInfo getPromptInfo(Context context, String username) {
        // A negative button is required when device credentials are not allowed; the cancel text
        // fills that role and its press arrives as ERROR_NEGATIVE_BUTTON.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder().setTitle(context.getString(R.string.wp_login_biometric_popup_title, username))
                .setSubtitle(context.getString(R.string.wp_login_biometric_popup_subtitle))
                .setNegativeButtonText(context.getString(R.string.wp_generic_cancel))
                .setDeviceCredentialAllowed(false)
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        return builder.build();
    }

    /**
     * Returns true if biometric authentication is available for the given context.
     *
     * @param context The context to check
     */
    public static boolean isBiometricAvailable(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        } else if (canAuthenticate == BiometricManager.BIOMETRIC_STATUS_UNKNOWN && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // On API 29 an unknown status falls back to checking weak biometrics
            canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

            return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
        } else {
            return false;
        }
    }

    /**
     * Shows a biometric prompt on the given {@link Fragment}. The {@code username} provided is shown in the prompt's
     * title. The {@link IOnBiometricLogin} provided will be called with the result of the biometric prompt, and allows
     * the caller to respond to success and errors. Nothing is shown if the fragment has no context.
     *
     * @param activity The fragment
     * @param username A username for use in the prompt
     * @param callback A callback
     */
    @SuppressWarnings("unused")
    public static void showBiometricPrompt(Fragment activity, String username, IOnBiometricLogin callback) {
        // A detached fragment has no context, so no prompt is shown and the callback is never
        // invoked.
        Context context = activity.getContext();

        if (context == null) {
            return;
        }

        BiometricPrompt.PromptInfo info = getPromptInfo(context, username);
        Executor executor = getExecutor(context);
        BiometricPrompt.AuthenticationCallback authCallback = getAuthenticationCallback(callback);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, authCallback);

        prompt.authenticate(info);
    }

    /**
     * Shows a biometric prompt on the given {@link FragmentActivity}. The {@code username} provided is shown in the
     * prompt's title. The {@link IOnBiometricLogin} provided will be called with the result of the biometric prompt,
     * and allows the caller to respond to success and errors.
     *
     * @param activity Context
     * @param username A username for use in the prompt
     * @param callback A callback
     */
    public static void showBiometricPrompt(FragmentActivity activity, String username, IOnBiometricLogin callback) {
        // Unlike the fragment overload, there is no null check; the activity itself serves as the
        // context.
        BiometricPrompt.PromptInfo info = getPromptInfo(activity, username);
        Executor executor = getExecutor(activity);
        BiometricPrompt.AuthenticationCallback authCallback = getAuthenticationCallback(callback);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor, authCallback);

        prompt.authenticate(info);
    }

    public interface IOnBiometricLogin {
        /**
         * Called when the user successfully uses their biometrics to log in.
         */
        void onSuccess();

        /**
         * Called when the user fails their biometric login enough times that further login attempts are
         * disabled.
         */
        void onMaxAttempts();

        /**
         * Called when the user cancels biometric login, gracefully or otherwise
         */
        default void onCancel() {
        }

        /**
         * Called when biometric login is failed by reasons outside of user cancellation and too many failed attempts
         */
        default void onFailure() {
        }
    }
}
