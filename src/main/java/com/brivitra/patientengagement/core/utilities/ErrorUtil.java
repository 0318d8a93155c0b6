package com.brivitra.patientengagement.core.utilities;

/**
 * Reports members that a restricted-access session does not provide.
 */
public final class ErrorUtil {

    private ErrorUtil() {
    }

    /**
     * Throws, because the information asked for is not available in this session.
     */
    public static void throwIfUnavailable() {
        throw new UnsupportedOperationException("This information is not available for a restricted-access session.");
    }
}
