/*
 * Turns a URL string into an ACTION_VIEW intent, and reports whether the device's manufacturer and
 * model strings match one specific pair, compared without regard to case.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class IntentUtil
{
    private IntentUtil()
    {
        //Utility class should not be instantiated
    }

    public static Intent createViewIntent(String url)
    {
        if (StringUtils.isBlank(url))
        {
            // Blank or null input yields null, so callers must check for null before starting the
            // intent.
            return null;
        }
        Uri uri = Uri.parse(url);
        return buildViewIntent(uri);
    }

    /**
     * Builds the View intent with passed in uri
     */
    private static Intent buildViewIntent(Uri uri)
    {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Boolean isOnePlusKb2000(){
        return Build.MANUFACTURER.equalsIgnoreCase("oneplus") && Build.MODEL.equalsIgnoreCase("kb2000");
    }
}
