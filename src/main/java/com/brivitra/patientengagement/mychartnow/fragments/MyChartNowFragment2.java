/*
 * Shows a full-screen MyChartNow screen that hides the activity's action bar and drives its own
 * collapsing app bar. As the app bar collapses, onOffsetChanged fades the header fragment out and
 * the toolbar title in, and moves and resizes the toolbar profile image from the header image's
 * place to the toolbar's. Enter and return shared-element listeners are added in onViewCreated and
 * removed in onDestroy; they fade the main content and close action and blend the root background
 * between white and the branded color. When content arrives, showContent either clears the context
 * and dismisses the screen if there is no encounter, or reveals the close controls and opens a
 * one-time secondary deep link. When the view is destroyed it refetches now info and switches to a
 * bedside context built from the returned encounter.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;
import com.brivitra.patientengagement.mychartnow.utilities.BedsideUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyChartNowFragment2 extends MyChartNowFragment implements AppBarLayout.OnOffsetChangedListener {

    @SuppressWarnings("WeakerAccess")
    public static Fragment createWithArguments(PatientContext patientContext, String secondaryDeepLinkUrl, boolean isAnimated) {
        Fragment fragment = new MyChartNowFragment2();

        Bundle bundle = new Bundle();
        bundle.putParcelable("MyChartNowFragment.KEY_PATIENT_CONTEXT", patientContext);
        bundle.putString("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL", secondaryDeepLinkUrl);
        bundle.putBoolean("MyChartNowFragment.KEY_IS_ANIMATED", isAnimated);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Its left edge is part of the horizontal offset in onOffsetChanged, because the toolbar image
     * is positioned inside this container.
     */
    private ConstraintLayout toolbarContainer;
    private PersonImageView toolbarProfileImage;
    private TextView toolbarTitle;
    private TextView closeMenuActionView;
    private TextView homeDescription;

    private Button closeButton;
    private AppBarLayout appBarLayout;
    private NestedScrollView scrollView;
    private View headerFragmentHolder;
    private View mainContent;
    /**
     * Set in onViewCreated only when the patient context has a patient: white when there is no
     * organization, otherwise the theme's branded background. It stays 0 when there is no patient,
     * and both transition animations blend to or from this value.
     */
    private int brandedBackgroundColor;
    /**
     * Both listener instances are kept so onDestroy can remove these exact objects from the
     * window's transitions, which belong to the activity and can outlive the fragment.
     */
    private ExitTransitionListener returnTransitionListener;
    private EnterTransitionListener enterTransitionListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the fragment take part in the options menu while the activity's own action bar is
        // hidden below.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.wp_mychart_now_fullscreen_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.wp_mychart_now_fullscreen_scrollview);
        headerFragmentHolder = view.findViewById(R.id.header_fragment_holder);
        mainContent = view.findViewById(R.id.wp_mychart_now_fullscreen_main_content);
        closeButton = view.findViewById(R.id.wp_mychart_now_fullscreen_close_button);
        homeDescription = view.findViewById(R.id.wp_now_home_desc);
        appBarLayout = view.findViewById(R.id.wp_mychart_now_fullscreen_appBarLayout);
        toolbarTitle = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_title);
        toolbarProfileImage = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_profileImage);
        toolbarContainer = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar_container);

        // The layout supplies its own toolbar and app bar, so the activity's action bar is hidden
        // to avoid a second bar above it.
        if(getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        }

        Toolbar toolbar = view.findViewById(R.id.wp_mychart_now_fullscreen_toolbar);
        // The close menu is inflated here so its action view can be fetched further down, wired to
        // closeScreen, hidden and tinted.
        toolbar.inflateMenu(R.menu.wp_mychart_now_close_menu);

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
            // When a screen reader moves focus into the app bar, the bar expands at once and the
            // scroll view jumps to the top, so the focused header is fully on screen rather than
            // half collapsed.
            appBarLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (appBarLayout != null && scrollView != null) {
                            appBarLayout.setExpanded(true, false);
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }

        if (mainContent != null) {
            // The reverse case: focus entering the main content collapses the app bar instantly,
            // which gives the content the room the header would take.
            mainContent.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        if (appBarLayout != null) {
                            appBarLayout.setExpanded(false, false);
                        }
                    }
                    return super.onRequestSendAccessibilityEvent(host, child, event);
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });

            // The close button stays hidden until showContent has content to show, and that is the
            // only place that makes it visible again.
            closeButton.setVisibility(View.GONE);
        }

        // The description has three forms: a proxy with a nickname gets brand and name, a proxy
        // with a blank or missing nickname gets the no-name string, and anyone else gets the plain
        // brand string. With no patient context, desc stays as initialized.
        PatientContext patientContext = getPatientContext();
        String desc = "";
        if (patientContext != null) {
            IPEOrganization organization = getPatientContext().getOrganization();
            // A missing organization gives an empty brand string, so the format still has an
            // argument to fill.
            String brand = organization != null ? organization.getMyChartBrandName() : "";
            if (patientContext.isPatientProxy()) {
                String name = (patientContext.getPatient() != null) ? patientContext.getPatient().getNickname() : "";
                if (StringUtils.isBlank(name)) {
                    desc = getString(R.string.wp_now_home_desc_proxy_no_name, brand);
                } else {
                    desc = getString(R.string.wp_now_home_desc_proxy, brand, name);
                }
            } else {
                desc = getString(R.string.wp_now_home_desc, brand);
            }
        }
        homeDescription.setText(desc);

        MenuItem mi = toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item);
        closeMenuActionView = (TextView) mi.getActionView();
        if (closeMenuActionView != null) {
            closeMenuActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen();
                }
            });

            // Like the close button, the toolbar close action starts hidden and is shown by
            // showContent.
            closeMenuActionView.setVisibility(View.GONE);
        }

        // All branding here needs a patient, because the now context id comes from the patient
        // record.
        if (patientContext != null && patientContext.getPatient() != null) {
            brandedBackgroundColor = Color.WHITE;
            if(patientContext.getOrganization() != null) {
                brandedBackgroundColor = patientContext.getOrganization()
                        .getTheme()
                        .getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            }

            if (toolbarProfileImage != null) {
                // The image is set up at 80dp converted to pixels; onOffsetChanged later sets its
                // actual size through layout params.
                toolbarProfileImage.setPerson(patientContext.getPatient(), (int) UiUtil.dipToPixels(getContext(), 80f));
                // A top-left pivot keeps any scale applied to the image anchored at the same
                // corner that the translations in onOffsetChanged are measured from.
                toolbarProfileImage.setPivotX(0);
                toolbarProfileImage.setPivotY(0);
            }

            // A recognised now context id sets the status bar, toolbar text colors, app bar
            // background and title from its own colors and short description; an unrecognised id
            // leaves the defaults in place.
            NowContextID nowContextID = NowContextID.getValueFromString(patientContext.getPatient().getNowContextId());
            if (nowContextID != null) {
                int headerBackgroundColor = nowContextID.getHeaderBackgroundColor(getContext());
                int headerTextColor = nowContextID.getItemFeedHeaderTextColor(getContext());
                getActivity().getWindow().setStatusBarColor(headerBackgroundColor);
                toolbar.setTitleTextColor(headerTextColor);
                toolbar.setSubtitleTextColor(headerTextColor);

                MenuItem closeItem = toolbar.getMenu().findItem(R.id.wp_mychart_now_close_menu_item);
                TextView closeMenuView = (TextView) closeItem.getActionView();
                if (closeMenuView != null) {
                    closeMenuView.setTextColor(brandedBackgroundColor);
                }
                if(appBarLayout != null) {
                    appBarLayout.setBackgroundColor(headerBackgroundColor);
                }
                String contextName = nowContextID.getShortDescription(getContext(), patientContext).toString();
                // The title is only replaced when the description is not blank, so an empty
                // description keeps whatever the layout already shows.
                if (toolbarTitle != null && !StringUtils.isBlank(contextName)) {
                    toolbarTitle.setText(contextName);
                    toolbarTitle.setTextColor(headerTextColor);
                }
            }
        }

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The return transition is set to a clone of the enter transition, so it is a separate
            // object and each listener added below fires only for its own direction; on one shared
            // instance both listeners would run on enter and on return.
            getActivity().getWindow().setSharedElementReturnTransition(getActivity().getWindow().getSharedElementEnterTransition().clone());
            enterTransitionListener = new EnterTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterTransitionListener);
            returnTransitionListener = new ExitTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(returnTransitionListener);
        }

        // Theme colors are applied after the context colors, so for the close button and close
        // action they take precedence.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int brandedButtonBackgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR);
            closeButton.setBackgroundColor(brandedButtonBackgroundColor);
            UiUtil.applyTint(closeMenuActionView.getBackground(), brandedButtonBackgroundColor);

            int brandedButtonTextColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR);
            closeButton.setTextColor(brandedButtonTextColor);
            closeMenuActionView.setTextColor(brandedButtonTextColor);
        }

        if (getComponentHost() != null) {
            // The host is told the component is not visible before the base class finishes view
            // setup.
            getComponentHost().onVisibilityChanged(false);
        }

        // The base setup runs last, after every view field and color above has been assigned.
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // Each listener is removed only if it was added, then nulled so a second call does nothing
        // for it.
        if (getActivity() != null && getActivity().getWindow() != null) {
            if (enterTransitionListener != null) {
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterTransitionListener);
                enterTransitionListener = null;
            }

            if (returnTransitionListener != null) {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(returnTransitionListener);
                returnTransitionListener = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Returns early until every view the layout math needs has been bound.
        if (this.appBarLayout == null || toolbarTitle == null || toolbarProfileImage == null ||
                toolbarContainer == null || headerFragmentHolder == null) {
            return;
        }

        float totalScrollRange = appBarLayout.getTotalScrollRange();
        float currentScrollPercentage = ((float) Math.abs(verticalOffset) / totalScrollRange);
        float inverseScrollPercentage = 1f - currentScrollPercentage;

        // Expand toolbar background
        this.appBarLayout.getBackground().setAlpha((int) (Math.min((2f * currentScrollPercentage), 1f) * 255));
        // Fade in the collapsed header title as AppBar collapses.
        toolbarTitle.setAlpha(Math.max((2f * currentScrollPercentage) - 1f, 0f));
        // Fade out the original header fragment as app bar approaches completely closed state
        headerFragmentHolder.setAlpha(Math.max((2f * inverseScrollPercentage) - 1f, 0f));

        View headerFragmentImageView = null;
        // The toolbar image can only follow the header image once the header fragment and its
        // image view exist; without them, only the fades and visibility below change.
        if (getContext() != null && getHeaderFragment() != null && getHeaderFragment().getPersonImageView() != null) {
            headerFragmentImageView = getHeaderFragment().getPersonImageView();

            // Adjust profile image depending on the drawer collapse state
            float horizontalDelta = (headerFragmentImageView.getLeft() - toolbarProfileImage.getLeft() - toolbarContainer.getLeft()) * inverseScrollPercentage;
            float verticalDelta = (headerFragmentImageView.getTop() - toolbarProfileImage.getTop()) * inverseScrollPercentage;
            toolbarProfileImage.setTranslationX(horizontalDelta);
            toolbarProfileImage.setTranslationY(verticalDelta);

            // Size is the toolbar size plus the size difference times inverseScrollPercentage:
            // with a 120px header image and a 40px toolbar image, half collapse gives 40 + 80 ×
            // 0.5 = 80px. The title is moved left by the same delta, so it tracks the image's
            // changing width.
            int headerProfileSize = getContext().getResources().getDimensionPixelSize(R.dimen.now_header_profile_image_size);
            int toolbarAvatarSize = getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size);
            float profileSizeDelta = (headerProfileSize - toolbarAvatarSize) * (inverseScrollPercentage);
            int finalProfileImageSize = (int) (getContext().getResources().getDimensionPixelSize(R.dimen.now_toolbar_profile_image_size) + profileSizeDelta);
            ViewGroup.LayoutParams profileImageLayoutParams = toolbarProfileImage.getLayoutParams();
            profileImageLayoutParams.width = finalProfileImageSize;
            profileImageLayoutParams.height = finalProfileImageSize;
            toolbarProfileImage.setLayoutParams(profileImageLayoutParams);
            toolbarTitle.setTranslationX(-profileSizeDelta);
        }

        // Hide all but the appropriate content when scrolled down and when the drawer is closed.
        if(verticalOffset == 0) {
            toolbarTitle.setVisibility(View.INVISIBLE);
            toolbarProfileImage.setVisibility(View.INVISIBLE);
            headerFragmentHolder.setVisibility(View.VISIBLE);
            if (headerFragmentImageView != null) {
                headerFragmentImageView.setVisibility(View.VISIBLE);
            }

        } else if(Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarProfileImage.setVisibility(View.VISIBLE);
            headerFragmentHolder.setVisibility(View.INVISIBLE);
            if (headerFragmentImageView != null) {
                headerFragmentImageView.setVisibility(View.INVISIBLE);
            }

        } else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarProfileImage.setVisibility(View.VISIBLE);
            headerFragmentHolder.setVisibility(View.VISIBLE);
            if (headerFragmentImageView != null) {
                headerFragmentImageView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Runs when the activity's shared-element enter transition starts and ends; onViewCreated adds
     * it and onDestroy removes it.
     */
    private class EnterTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {
            if (getView() != null && mainContent != null && closeMenuActionView != null) {
                // Main content and close action start fully transparent and fade in with the
                // default view animator while the shared element moves into place.
                mainContent.setAlpha(0f);
                closeMenuActionView.setAlpha(0f);
                mainContent.animate().alpha(1f);
                closeMenuActionView.animate().alpha(1f);
                getView().setBackgroundColor(Color.WHITE);

                // Blends the root background from white to the branded color with ArgbEvaluator;
                // each frame checks that the view still exists, because the animator can keep
                // running after the view is gone.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, brandedBackgroundColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        //noinspection ConstantConditions
                        if (getView() != null) {
                            getView().setBackgroundColor((Integer) animator.getAnimatedValue());
                        }
                    }

                });

                colorAnimation.start();
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // The saved transaction is discarded only after the enter transition has finished.
            discardSavedTransaction();
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            //no-op
        }

        @Override
        public void onTransitionPause(Transition transition) {
            //no-op
        }

        @Override
        public void onTransitionResume(Transition transition) {
            //no-op
        }

    }


    /**
     * Mirrors the enter listener for the return transition: content and close action fade out, and
     * the background blends from the branded color back to white.
     */
    private class ExitTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {
            if (getView() != null && mainContent != null && closeMenuActionView != null) {
                mainContent.animate().alpha(0f);
                closeMenuActionView.animate().alpha(0f);
                // The background is set to the branded color first, so the blend starts from the
                // same color the enter animation left, even if that animation did not finish.
                getView().setBackgroundColor(brandedBackgroundColor);

                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), brandedBackgroundColor, Color.WHITE);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        if (getView() != null) {
                            getView().setBackgroundColor((Integer) animator.getAnimatedValue());
                        }
                    }

                });

                colorAnimation.start();
            }
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            //no-op
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            //no-op
        }

        @Override
        public void onTransitionPause(Transition transition) {
            //no-op
        }

        @Override
        public void onTransitionResume(Transition transition) {
            //no-op
        }
    }


    @Override
    public void onDestroyView() {
        // The bedside sync is started while the fragment still has its context, before the base
        // class tears down the view.
        syncBedsideContext();
        super.onDestroyView();
    }

    /**
     * Each step needs the one before it: the application API, then its user context, then its
     * patient context; if any is missing, nothing is fetched.
     */
    private void syncBedsideContext() {
        IApplicationComponentAPI appApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appApi == null) {
            return;
        }

        final UserContext userContext = appApi.getUserContext();
        if (userContext == null) {
            return;
        }

        final PatientContext patientContext = appApi.getPatientContext();
        if (patientContext == null) {
            return;
        }

        MyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        // If no MyChartNow API is registered, a new instance is created so the fetch still runs.
        if (api == null) {
            api = new MyChartNowComponentAPI();
        }

        api.fetchNowInfo(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo nowInfo) {
                // A response without an encounter leaves the current context untouched.
                NowEncounter nowEncounter = nowInfo.getEncounter();
                if (nowEncounter == null) {
                    return;
                }
                // The encounter list is replaced with just this encounter before a bedside context
                // is built from the same organization, user, patient and encounter.
                ContextProvider.getInstance().setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(nowEncounter));
                BedsideContext newContext = ContextProvider.getInstance().createBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), nowEncounter);
                if (newContext == null) {
                    return;
                }

                // The response may arrive after the fragment has detached, so the switch happens
                // only while a context is still available.
                if (getContext() != null && getContext().getApplicationContext() != null) {
                    BedsideUtils.switchToBedsideContext(getContext(), userContext, patientContext, newContext);
                }
            }

        }, new OnWebServiceErrorListener() {
            // A failed fetch changes nothing, so the app stays on its current context.
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
            }
        });
    }

    @Override
    void showContent(NowInfo nowInfo) {
        // With no encounter, the patient's now context id is cleared, secondary login setup is
        // opened if its API exists, and this screen is dismissed; the base showContent is skipped
        // in that case.
        if (nowInfo.getEncounter() == null) {
            getPatientContext().getPatient().setNowContextId(null);
            IMyChartRefComponentAPI refApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (refApi != null) {
                refApi.showSecondaryLoginSetup(getContext());
            }

            if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }
            return;
        }
        super.showContent(nowInfo);

        // Close controls and the description appear only once real content has been shown.
        if (closeButton != null && homeDescription != null) {
            closeButton.setVisibility(View.VISIBLE);
            homeDescription.setVisibility(View.VISIBLE);
            closeMenuActionView.setVisibility(View.VISIBLE);
        }
        // The deep link is opened after the base class has shown the content, so navigation starts
        // from a filled-in screen.
        openSecondaryDeepLink();
    }

    @SuppressWarnings("WeakerAccess")
    public static Fragment getInstance(PatientContext newContext) {
        return createWithArguments(newContext, "", false);
    }

    String getSecondaryDeepLinkUrl() {
        // Returns null when there are no arguments or the key is absent; openSecondaryDeepLink
        // then skips navigation.
        String url = null;
        if (getArguments() != null && getArguments().containsKey("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL")) {
            url = getArguments().getString("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL");
        }
        return url;
    }

    /**
     * Opens the secondary deep link at most once per fragment: the URL key is removed after the
     * attempt, whether or not the deep link API was found, so later showContent calls do not
     * navigate again.
     */
    private void openSecondaryDeepLink() {
        String url = getSecondaryDeepLinkUrl();
        if (!StringUtils.isBlank(url)) {
            IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (api != null) {
                // The WprId replacement is only added when a patient is known; options always ask
                // the deep link manager to switch person context.
                Map<DeepLinkParam, Object> replacementParams = new HashMap<>();
                if (getPatientContext() != null && getPatientContext().getPatient() != null) {
                    replacementParams.put(DeepLinkParam.WprId, getPatientContext().getPatient().getWPRID());
                }

                Set<DeepLinkOption> options = new HashSet<>();
                options.add(DeepLinkOption.SwitchPersonContext);
                api.navigateToLink(getContext(), url, replacementParams, options);
            }
            getArguments().remove("MyChartNowFragment.KEY_SECONDARY_DEEP_LINK_URL");
        }
    }

    /**
     * The app bar is reset to expanded without animation, then the host is asked to dismiss this
     * component by its id.
     */
    private void closeScreen() {
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, false);
        }

        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }
}
