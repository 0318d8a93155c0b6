/*
 * Built through createIntent with string resource ids for the title and the message. showContent
 * reads those ids back and applies each one only when it is nonzero, so a missing id leaves the
 * layout's own text in place. onCreate marks the new-feature flag as seen as soon as the screen is
 * created, before the user does anything. The remaining load-cycle overrides report data as
 * present and content as not yet loaded, and they keep no saved or retained state. The Done button
 * only finishes the screen.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.DeviceUtil2;

/**
 * Tells the user that records from other organizations can now be seen, and where to manage them.
 * Once shown, the new-feature alert that leads here is not offered again.
 */
public class CommunityOnboardingActivity extends MyChartActivity {

    private static final String EXTRA_TITLE = "epic.mychart.android.library.community.CommunityOnboardingActivity#title";
    private static final String EXTRA_MESSAGE = "epic.mychart.android.library.community.CommunityOnboardingActivity#message";

    private TextView mTitleView;
    private TextView mMessageView;

    public static Intent createIntent(Context context, int titleResId, int messageResId) {
        Intent intent = new Intent(context, CommunityOnboardingActivity.class);
        intent.putExtra(EXTRA_TITLE, titleResId);
        intent.putExtra(EXTRA_MESSAGE, messageResId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_community_onboarding_activity);
        setupActionBarViews();
        // This runs on every creation, including recreation after a configuration change, so
        // marking the flag more than once has to be harmless.
        DeviceUtil2.markNewFeatureSeen(String.valueOf(AuthenticateResponse.Available2017Features.H2G_ENABLED));
    }

    @Override
    protected void initialize() {
        // The views are looked up here and used later in showContent, so showContent relies on
        // initialize having run first.
        mTitleView = findViewById(R.id.wp_community_onboarding_title);
        mMessageView = findViewById(R.id.wp_community_onboarding_message);
        Button doneButton = findViewById(R.id.wp_community_onboarding_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected void showContent() {
        // getIntExtra returns 0 when the extra is absent. No Android resource has id 0, so 0 means
        // "keep the layout text". For example, createIntent(context, 0, someId) changes only the
        // message.
        int titleResId = getIntent().getIntExtra(EXTRA_TITLE, 0);
        int messageResId = getIntent().getIntExtra(EXTRA_MESSAGE, 0);
        if (titleResId != 0) {
            mTitleView.setText(titleResId);
        }
        if (messageResId != 0) {
            mMessageView.setText(messageResId);
        }
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void saveState(Bundle state) {
    }

    @Override
    protected void restoreState(Bundle state) {
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        return false;
    }
}
