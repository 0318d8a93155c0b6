/*
 * Opens a URL before login in a fragment hosted by this activity. getWebViewIntent packs the URL,
 * the allowed hosts, the extensibility flag and the organization id into intent extras. onCreate
 * unpacks them into the fragment on first creation only.
 */
package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.authentication.R;

/**
 * Hosts a {@link PreloginInternalWebViewFragment} for a URL opened before login.
 */
public class PreloginInternalWebViewActivity extends AppCompatActivity {

    /**
     * Extra keys are prefixed with the class name so they cannot collide with other extras on the
     * intent.
     */
    private static final String EXTRA_URL = "PreloginInternalWebViewActivity.Url";
    private static final String EXTRA_ALLOWED_HOSTS = "PreloginInternalWebViewActivity.AllowedHosts";
    private static final String EXTRA_IS_PRELOGIN_EXTENSIBILITY = "PreloginInternalWebViewActivity.IsPreloginExtensibility";
    private static final String EXTRA_ORG_ID = "PreloginInternalWebViewActivity.OrgId";

    /**
     * Creates the intent that opens the URL in the prelogin web view.
     */
    public static Intent getWebViewIntent(Context context, String url, String[] allowedHosts, boolean isPreloginExtensibility, String orgId) {
        Intent intent = new Intent(context, PreloginInternalWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // The host array is stored as a String array extra and read back with getStringArrayExtra.
        intent.putExtra(EXTRA_ALLOWED_HOSTS, allowedHosts);
        intent.putExtra(EXTRA_IS_PRELOGIN_EXTENSIBILITY, isPreloginExtensibility);
        intent.putExtra(EXTRA_ORG_ID, orgId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain wp_fragment_frame, the container the fragment is placed in.
        setContentView(R.layout.wp_login_activity);

        // After a recreation the fragment manager restores the existing fragment. Adding a new one
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing flag extra reads as false. Missing string extras arrive as null.
            PreloginInternalWebViewFragment fragment = PreloginInternalWebViewFragment.newInstance(
                    intent.getStringExtra(EXTRA_URL),
                    intent.getStringArrayExtra(EXTRA_ALLOWED_HOSTS),
                    intent.getBooleanExtra(EXTRA_IS_PRELOGIN_EXTENSIBILITY, false),
                    intent.getStringExtra(EXTRA_ORG_ID));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.wp_fragment_frame, fragment)
                    .commit();
        }
    }
}
