/*
 * Confirms that a two-factor opt-in, opt-out or enrollment step has finished. On first creation it
 * sends a workflow request and, in post-login workflows, sets an OK activity result. onCreateView
 * fills in the text, the button label and the image according to the workflow argument. onStart
 * gives the image a short scale-up-then-down pulse and moves accessibility focus to the subtitle.
 * The finish button either reports a successful enrollment to the TwoFactorHost or simply finishes
 * the activity.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthenticationWebServiceFactory;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.TwoFactorHost;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Fragment that displays the user's TwoFactor Opt In confirmation information
 */
public class TwoFactorOptInConfirmationFragment extends Fragment {
    /**
     * Each host reference is set only when the attaching context implements that interface; both
     * may stay null.
     */
    private IComponentHost componentHost;
    private TwoFactorHost twoFactorHost;

    private TextView titleTextView;
    private ImageView imageView;
    private TextView subtitleTextView;
    private TextView reminderTextView;
    private CoreButton finishButton;

    public static TwoFactorOptInConfirmationFragment newInstance(final UserContext userContext, final TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorOptInConfirmationFragment fragment = new TwoFactorOptInConfirmationFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }

        if (context instanceof TwoFactorHost) {
            twoFactorHost = (TwoFactorHost)context;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The OK result is set on every creation, including recreation. It is what the hosting
        // activity returns if it is later finished directly by the finish button.
        if (getActivity() != null && getTwoFactorWorkflow().isPostLoginWorkflow()) {
            getActivity().setResult(Activity.RESULT_OK);
        }

        // Returning on recreation keeps the workflow request from being sent a second time.
        if (savedInstanceState != null) {
            // Fragment is being recreated
            return;
        }

        // Runs in onCreate, before any view exists, so the request does not wait for the UI.
        runWorkflowRequest();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate view
        View fragmentView = inflater.inflate(R.layout.wp_two_factor_opt_in_confirmation_fragment, container, false);

        // Get text views
        titleTextView = fragmentView.findViewById(R.id.wp_title_text_view);
        imageView = fragmentView.findViewById(R.id.wp_image_view);
        subtitleTextView = fragmentView.findViewById(R.id.wp_subtitle_text_view);
        reminderTextView = fragmentView.findViewById(R.id.wp_reminder_text_view);
        finishButton = fragmentView.findViewById(R.id.wp_finish_button);

        // Run updates for view
        setViewStrings();
        setFinishClickListener();
        applyBackground(fragmentView);

        // If this view is being used in the postlogin workflows hide the header
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
        }

        // Enrollment resizes the image to 160 dp, converted to pixels for the current display, and
        // swaps in the enrollment-skipped icon.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT) {
            imageView.getLayoutParams().height = (int)UiUtil.dipToPixels(getContext(), 160);
            imageView.setImageResource(R.drawable.wp_two_factor_enrollment_skipped_icon);
        }

        // Return fragment view
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to the subtitle because the title may be hidden in post-login workflows.
        setAccessibilityFocus(subtitleTextView);
        // After 300 ms the image grows to 1.33 times its size over 333 ms, then the end action
        // shrinks it back to 1.0 over another 333 ms. The whole pulse takes about 966 ms and
        // repeats on each onStart.
        imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewPropertyAnimator scaleUpAnimation = imageView.animate();
                scaleUpAnimation.scaleX(1.33f);
                scaleUpAnimation.scaleY(1.33f);
                scaleUpAnimation.setDuration(333);
                scaleUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                scaleUpAnimation.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A ViewPropertyAnimator starts on its own once configured, so no start
                        // call is needed.
                        ViewPropertyAnimator scaleDownAnimation = imageView.animate();
                        scaleDownAnimation.scaleX(1.0f);
                        scaleDownAnimation.scaleY(1.0f);
                        scaleDownAnimation.setDuration(333);
                        scaleDownAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                });
            }
        }, 300);
    }

    private void setViewStrings() {
        // Enrollment writes the title into the view. Other workflows leave the title view as laid
        // out and pass the title to the component host instead.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT) {
            titleTextView.setText(R.string.wp_two_factor_enrollment_title);
        }
        else {
            if (componentHost != null) {
                componentHost.showMessage(getString(R.string.wp_two_factor_opt_in_confirm_title));
            }
        }

        // OPT_OUT and ENROLLMENT share the opt-out subtitle and reminder. Any other workflow, such
        // as UNKNOWN, keeps the layout's default text.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_IN) {
            subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_in);
            reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_in);
        }
        else if ((getTwoFactorWorkflow() == TwoFactorWorkflow.OPT_OUT || getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT)) {
            subtitleTextView.setText(R.string.wp_two_factor_opt_in_confirm_subtitle_opt_out);
            reminderTextView.setText(R.string.wp_two_factor_opt_in_confirm_reminder_opt_out);
        }

        if(getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT){
            finishButton.setText(getString(R.string.wp_two_factor_enrollment_continue_button));
        }else{
            finishButton.setText(getString(R.string.wp_two_factor_opt_in_finish_button));
        }
    }

    private void setAccessibilityFocus(final View viewToFocus) {
        if (getView() == null) {
            return;
        }

        // Posted with a 500 ms delay and skipped if the view is not created yet.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewToFocus.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    private void setFinishClickListener() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Enrollment with a TwoFactorHost ends the whole workflow as a success; in the
                // host activities shown, that broadcasts the outcome and sets result 10000. Every
                // other case, including enrollment without a host, just finishes the activity with
                // whatever result was set earlier.
                if (getTwoFactorWorkflow() == TwoFactorWorkflow.ENROLLMENT && twoFactorHost != null ){
                    twoFactorHost.finishTwoFactorWorkflow(true, false);
                }else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    private void runWorkflowRequest() {
        // Without a user context no request is made.
        if (getUserContext() == null) {
            return;
        }

        final UserContext context = getUserContext();
        // The request gets no completion or error listener, so its outcome is not observed here.
        IWebService webService = AuthenticationWebServiceFactory.getInstance().createWorkflowRequest(context);
        webService.run();
    }

    /**
     * Gets the UserContext for this Fragment from the fragment arguments
     * @return The UserContext; null is possible.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return (UserContext)getArguments().getParcelable("userContext");
        }
        return null;
    }

    /**
     * Gets the TwoFactorWorkflow for this Fragment from the fragment arguments
     * @return The TwoFactorWorkflow; UNKNOWN if none is set.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        TwoFactorWorkflow twoFactorWorkflow = TwoFactorWorkflow.UNKNOWN;
        // A missing or null workflow argument becomes UNKNOWN, which matches none of the specific
        // branches above.
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            twoFactorWorkflow = (TwoFactorWorkflow)getArguments().getSerializable("twoFactorWorkflow");
            if (twoFactorWorkflow == null) {
                twoFactorWorkflow = TwoFactorWorkflow.UNKNOWN;
            }
        }
        return twoFactorWorkflow;
    }

    private void applyBackground(final View view) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // The branded background is applied only in post-login workflows, and only when a theme is
        // available.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }
}
