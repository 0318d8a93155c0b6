package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Fragment for telling the user that we cannot proceed with two-factor delivery because we don't have phone number or email address on file.
 */
public class TwoFactorMissingContactInfoFragment extends Fragment {
    /**
     * Null when the attaching context is not an IComponentHost; the host title message is then
     * skipped.
     */
    private IComponentHost host;

    private TextView titleTextView;
    private TextView instructionsTextView;

    /**
     * Creates a new instance of {@link TwoFactorMissingContactInfoFragment}.
     * @param userContext The user context this fragment is based on.
     * @param twoFactorWorkflow The particular workflow this fragment is for.
     * @return A new instance of {@link TwoFactorMissingContactInfoFragment}.
     */
    public static TwoFactorMissingContactInfoFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        // Only a context and a workflow are stored; this screen has no actions and just explains
        // why delivery cannot go ahead.
        TwoFactorMissingContactInfoFragment fragment = new TwoFactorMissingContactInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_CONTEXT, userContext);
        args.putSerializable(ARG_TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_USER_CONTEXT = "userContext";
    private static final String ARG_TWO_FACTOR_WORKFLOW = "twoFactorWorkflow";

    public TwoFactorMissingContactInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_two_factor_missing_contact_info_fragment, container, false);

        titleTextView = root.findViewById(R.id.wp_title_text_view);
        instructionsTextView = root.findViewById(R.id.wp_instructions_text_view);

        setViewStrings();
        // Must follow the findViewById calls, and the background depends on the workflow read from
        // the arguments.
        applyThemeBackground(root);

        // Hide the title if this is a post-Login workflow
        if(getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is targeted even for post-login workflows, where the code above hides it.
        setAccessibilityFocus(titleTextView);
    }

    /**
     * Never returns null; missing or null arguments give UNKNOWN.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        if(getArguments() != null && getArguments().containsKey(ARG_TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow twoFactorWorkflow = (TwoFactorWorkflow)getArguments().getSerializable(ARG_TWO_FACTOR_WORKFLOW);
            if(twoFactorWorkflow != null) {
                return twoFactorWorkflow;
            }
        }

        // If we don't have a workflow set, it's not a supported two factor workflow
        return TwoFactorWorkflow.UNKNOWN;
    }

    /**
     * Skipped before the view exists. The 500 ms delay gives the screen time to settle before the
     * focus event is sent.
     */
    private void setAccessibilityFocus(final View view) {
        if(getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500L);
    }


    private void setViewStrings() {
        titleTextView.setText(R.string.wp_two_factor_missing_contact_info_title);

        if(host != null) {
            // The host gets the general authentication title, not this screen's own title string.
            host.showMessage(getString(R.string.wp_two_factor_authentication_title));
        }

        // Two paragraphs separated by a blank line: the shared explanation first, then advice that
        // depends on whether the user is already logged in.
        String info = TextUtils.join("\n\n", new String[] {
                getString(R.string.wp_two_factor_missing_contact_info_instructions_p1),
                // Display a special set of instructions based on whether this is post-Login
                getTwoFactorWorkflow().isPostLoginWorkflow() ?
                        getString(R.string.wp_two_factor_missing_contact_info_instructions_p2_postlogin) :
                        getString(R.string.wp_two_factor_missing_contact_info_instructions_p2_prelogin)
        });

        instructionsTextView.setText(info);
    }

    /**
     * The branded background is used only for post-login workflows and needs a user context,
     * organization and theme to all be present.
     */
    private void applyThemeBackground(View parentView){
        if(getUserContext() != null && getUserContext().getOrganization() != null) {
            IPETheme theme = getUserContext().getOrganization().getTheme();
            if (theme == null) {
                return;
            }
            // Only apply theme background color if this is post-login workflow
            if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
                parentView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }
    }

    @Nullable
    private UserContext getUserContext() {
        if(getArguments() != null && getArguments().containsKey(ARG_USER_CONTEXT)) {
            return getArguments().getParcelable(ARG_USER_CONTEXT);
        }

        return null;
    }
}
