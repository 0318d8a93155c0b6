/*
 * Shows the share screen for one patient: a how-to video card, branded description and optional
 * disclaimer text, and a button that asks for an accessor name in a child dialog. On confirm, a
 * share token web request runs under a loading dialog. On success the button fades out and a child
 * token fragment slides in; when that fragment reports dismissal or expiry, it animates out and
 * the button returns. The patient context travels in the arguments set by getInstance and is read
 * back on each use. A token that arrives while the fragment is not resumed is stored in the
 * pending fields and replayed from onResume.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AnimationUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Date;

@Keep
public class ShareEverywhereFragment extends Fragment implements ShareTokenRequestDialog.ShareTokenRequestListener, ShareEverywhereTokenFragment.ShareTokenListener
        , Observer<VideoResponse> {
    /**
     * Argument key under which getInstance stores the patient context and getPatientContext reads
     * it back.
     */
    private static final String KEY_PATIENT_CONTEXT = "ShareEverywhereFragment_PatientContext";
    /**
     * Set in onAttach only when the host activity implements the interface. If it stays null,
     * service errors fall back to the generic toast.
     */
    private IComponentHost _componentHost;
    private NestedScrollView _scrollView;
    private CoreButton _requestShareTokenButton;
    private LinearLayout _scrollViewContent;
    private VideoCardView _videoCardView;
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT";
    /**
     * Tag under which the token fragment is added to the child manager; removeShareTokenFragment
     * looks it up by this tag.
     */
    private static final String TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN = ".shareeverywhere.ShareEverywhereFragment#TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN";
    /**
     * Set when a token result arrives while the fragment is not resumed, together with the three
     * fields below. onResume clears it before replaying the stored values.
     */
    private boolean _hasPendingShareToken;
    private String _pendingToken;
    private Date _pendingExpirationDate;
    private String _pendingAccessorName;

    @Override
    public void onResume() {
        super.onResume();
        if (_hasPendingShareToken) {
            _hasPendingShareToken = false;
            // The replay goes through the same method, so it dismisses the loading dialog left up
            // by the deferred branch.
            onObtainedShareToken(_pendingToken, _pendingExpirationDate, _pendingAccessorName);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other context leaves the host unset; later code treats a null host as having no
        // custom error handling.
        if (context instanceof IComponentHost) {
            _componentHost = (IComponentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_sew2_fragment, container, false);

        _videoCardView = rootView.findViewById(R.id.wp_video_card_container);
        // The video card receives the same host, so it may be null here too.
        _videoCardView.setComponentHost(_componentHost);

        // The response comes from an activity-scoped view model and is observed with the view's
        // lifecycle. The observer therefore goes away with the view, and a recreated view observes
        // again.
        ViewModelProviders.of(getActivity())
                .get(VideoResponseViewModel.class)
                .getVideoResponse(getPatientContext(), "ShareEverywhereHowToMobile")
                .observe(getViewLifecycleOwner(), this);

        TextView descriptionText = rootView.findViewById(R.id.wp_share_everywhere_description_text);

        // Branding and the disclaimer lookup below are applied only when an organization is present.
        if(getPatientContext() != null && getPatientContext().getOrganization() != null) {
            rootView.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            String brandName = getPatientContext().getOrganization().getMyChartBrandName();
            descriptionText.setText(getContext().getString(R.string.wp_share_everywhere_description_text, brandName));
        }

        TextView disclaimerText = rootView.findViewById(R.id.wp_custom_disclaimer_text);
        // Without an organization the string is empty, so the blank check below hides the
        // disclaimer.
        String disclaimerString = (getPatientContext() != null && getPatientContext().getOrganization() != null)
                ? getPatientContext().getOrganization().getCustomString(getActivity(), IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE_ADDITIONAL_TEXT) : "";
        // Blank text, including whitespace only, hides the view with GONE so it takes no space.
        if(StringUtils.isBlank(disclaimerString)) {
            disclaimerText.setVisibility(View.GONE);
        } else {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(disclaimerString);
        }

        _scrollView = rootView.findViewById(R.id.wp_share_everywhere_scroll_view);
        _scrollViewContent = rootView.findViewById(R.id.wp_share_everywhere_scroll_view_content);

        _requestShareTokenButton = rootView.findViewById(R.id.wp_share_everywhere_request_token_button);
        _requestShareTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRequestShareTokenButton();
            }
        });

        // Posted so it runs after layout, when the button has a real height. Run synchronously,
        // getHeight would still be 0 and only the general padding would be applied.
        _scrollViewContent.post(new Runnable() {
            @Override
            public void run() {
                updateScrollViewContentPadding(true);
            }
        });

        return rootView;
    }

    /**
     * Keeping the context in the arguments rather than a field lets it be restored when the system
     * recreates the fragment.
     */
    public static Fragment getInstance(PatientContext patientContext) {
        ShareEverywhereFragment fragment = new ShareEverywhereFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String shareEverywhereTitle = "";
        // The title prefers the organization's custom string and falls back to the resource title
        // when that string is blank or unavailable. With no context, the title stays empty.
        if (getContext() != null && ContextProvider.getInstance().createOrganizationContext() != null && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            shareEverywhereTitle = ContextProvider.getInstance().createOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.SHARE_EVERYWHERE);
        }
        if (getContext() != null && StringUtils.isBlank(shareEverywhereTitle)) {
            shareEverywhereTitle = getContext().getString(R.string.wp_share_everywhere_title);
        }
        getActivity().setTitle(shareEverywhereTitle);
    }

    /**
     * Returns null when there are no arguments or the key is absent. Callers either check for null
     * or pass it on.
     */
    private PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        } else {
            return null;
        }
    }

    private void onClickRequestShareTokenButton() {
        // Disabled to block a second request while the dialog is up. It is re-enabled on cancel,
        // on failure, on a deferred result, or once the token fragment leaves.
        _requestShareTokenButton.setEnabled(false);
        FragmentManager fragmentManager = getChildFragmentManager();
        ShareTokenRequestDialog dialogFragment = ShareTokenRequestDialog.newInstance();
        dialogFragment.setListener(this);
        // Shown through the child manager, so the dialog belongs to this fragment and reports back
        // through the listener set above.
        dialogFragment.show(fragmentManager, TAG_FRAGMENT_SHARE_EVERYWHERE_REQUEST_TOKEN_ALERT);
    }

    @Override
    public void onCancelTokenRequest() {
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onConfirmTokenRequest(final String accessorName) {
        // The loading dialog is dismissed in onObtainedShareToken when resumed, or in
        // onFailedToObtainShareToken.
        LoadingDialog.showFrom(this);
        ShareTokenServiceProvider.getInstance().createShareTokenRequest(getPatientContext(),
                accessorName).setCompleteListener(new OnWebServiceCompleteListener<ShareEverywhereToken>() {
            @Override
            public void onWebServiceComplete(ShareEverywhereToken result) {
                // The accessor name comes from the confirmed dialog input captured in the closure,
                // not from the response.
                onObtainedShareToken(result.getToken(), result.getExpiration(), accessorName);
            }
        }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                onFailedToObtainShareToken(ex);
            }
        }).run();
    }

    public void onObtainedShareToken(String token, Date expirationDate, String accessorName) {
        // If the result arrives after the fragment has paused, the token is held and shown when
        // the fragment resumes, so committing a transaction while paused is avoided.
        if(!this.isResumed()) {
            // In this branch the loading dialog stays up and no fragment is added. The replay from
            // onResume performs both.
            _requestShareTokenButton.setEnabled(true);
            _pendingToken = token;
            _pendingExpirationDate = expirationDate;
            _pendingAccessorName = accessorName;
            _hasPendingShareToken = true;
            return;
        }
        // The order matters: hide the loader, fade out the button and reset padding, then add the
        // token fragment.
        LoadingDialog.dismissFrom(this);
        setRequestShareTokenButtonVisible(false);
        addShareTokenFragment(token, expirationDate, accessorName);
    }

    public void onFailedToObtainShareToken(WebServiceFailedException ex) {
        LoadingDialog.dismissFrom(this);
        // The host gets the first chance to handle the error. The toast appears only if the host
        // returns false or there is no host.
        if(_componentHost != null) {
            if(!_componentHost.handleServiceError(ex)) {
                showGenericErrorAlert();
            }
        } else {
            showGenericErrorAlert();
        }
        // Re-enabled on every failure path so the user can try again.
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onShareTokenDismissed(String token) {
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    @Override
    public void onShareTokenExpired(String token) {
        // Expiry is handled exactly like dismissal: the token view is removed and the request
        // button is restored.
        removeShareTokenFragment();
        setRequestShareTokenButtonVisible(true);
        _requestShareTokenButton.setEnabled(true);
    }

    private void setRequestShareTokenButtonVisible(boolean visible) {
        if(visible) {
            AnimationUtil.fadeIn(getContext(), _requestShareTokenButton, -1);
        } else {
            AnimationUtil.fadeOut(getContext(), _requestShareTokenButton, -1);
        }
        // The padding follows visibility, so a hidden button leaves no reserved gap at the bottom
        // of the content.
        updateScrollViewContentPadding(visible);
    }

    private void updateScrollViewContentPadding(boolean addPadding) {
        int paddingAddition = (int) getContext().getResources().getDimension(R.dimen.wp_general_padding);
        // Reserves room below the content equal to the button height plus general padding. For
        // example, a 48px button and 16px padding give 64px of bottom padding; when addPadding is
        // false the padding is 0.
        int padding = _requestShareTokenButton.getHeight() + paddingAddition;
        _scrollViewContent.setPadding(0, 0, 0, (addPadding) ? padding : 0);
    }

    private void addShareTokenFragment(String token, Date expirationDate, String accessorName) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Sets only an enter animation; 0 for exit means no exit animation. Removal is animated by
        // hand in removeShareTokenFragment.
        transaction.setCustomAnimations(R.anim.wp_in_bottom, 0);

        ShareEverywhereTokenFragment fragment = ShareEverywhereTokenFragment.newInstance(token, expirationDate, accessorName, getPatientContext());
        // If newInstance returns null, nothing is added and the empty transaction is skipped
        // rather than committed.
        if(fragment != null) {
            fragment.setShareTokenListener(this);
            transaction.add(R.id.wp_share_everywhere_token_fragment_container, fragment, TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        }

        if(!transaction.isEmpty()) {
            // commitNow adds the token view synchronously, so it is in the layout before the
            // posted scroll runs.
            transaction.commitNow();
        }

        // scroll to the bottom so the token is in view
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_DOWN);
                // The difference is negative only when the content is taller than the viewport.
                // For example, 800 minus 1200 gives -400, which notifies the host with false.
                if(_scrollView.getChildAt(0) != null && (_scrollView.getMeasuredHeight() - _scrollView.getChildAt(0).getHeight()) < 0) {
                    _componentHost.onFocusChanged(false);
                }

            }
        });
    }

    private void removeShareTokenFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment tokenFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_SHARE_EVERYWHERE_TOKEN);
        // Returns quietly when no token fragment is present, so a repeated dismissal is harmless.
        if (tokenFragment == null) {
            return;
        }
        _scrollView.post(new Runnable() {
            @Override
            public void run() {
                _scrollView.fullScroll(View.FOCUS_UP);
            }
        });
        // The fragment stays attached while its view plays the slide-out. It is removed only when
        // the animation ends.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_out_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(tokenFragment);
                if (!transaction.isEmpty()) {
                    transaction.commitNow();
                }
            }

            @Override public void onAnimationRepeat(Animation animation) { }
        });

        tokenFragment.getView().startAnimation(anim);
    }

    private void showGenericErrorAlert() {
        ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChanged(VideoResponse newVal) {
        // bindResponse reports whether the response could be shown, and the card's visibility
        // follows that result.
        if(_videoCardView.bindResponse(newVal)){
            _videoCardView.setVisibility(View.VISIBLE);
        } else {
            _videoCardView.setVisibility(View.GONE);
        }

    }
}
