/*
 * Shows the detail screen for one upcoming appointment and turns each event raised by its
 * FutureAppointmentsViewModel into a dialog, popup or started activity. onCreate picks the
 * appointment either from deep-link query parameters or from plain intent extras, then initializes
 * the view model. onCreateView inflates the layout, reconnects any composite popup that survived
 * recreation, binds the view model's properties and events, and then refreshes. Section views are
 * built by reflection from the view model's section list and kept index-aligned with it. Results
 * from launched activities return through onActivityResult and onPostLoginActivityResult, which
 * refresh the view model, clear popup selections, broadcast a list refresh or close the screen.
 * Inner helpers join video visits, hold the scroll position while sections change, prompt about
 * notifications and load custom appointment links.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.mvvmObserver.IPEEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.VideoCardView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDialogs;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.FutureAppointmentsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentListViewModel2;
import epic.mychart.android.library.appointments.ViewModels.WaitListViewModel;
import epic.mychart.android.library.appointments.Views.AppointmentSelectionDialog;
import epic.mychart.android.library.appointments.Views.CopayDetailDialog;
import epic.mychart.android.library.appointments.Views.DetailViewModelBinder;
import epic.mychart.android.library.appointments.Views.EcheckinDetailDialog;
import epic.mychart.android.library.appointments.Views.QuestionnaireDetailDialog;
import epic.mychart.android.library.appointments.Views.StartVideoButton;
import epic.mychart.android.library.appointments.Views.VideoConnectingView;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.CompletionListener;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomFeatureService;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.AppointmentCalendarUtil;
import epic.mychart.android.library.utilities.DeviceUtil2;
import epic.mychart.android.library.utilities.FeatureIconLoader;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for displaying information about a future appointment.
 */
public class FutureAppointmentFragment
    extends MyChartFragment
    implements VisitGuideDialogFragment.VisitGuideReceivedListener,
        EcheckinDetailDialog.EcheckinDetailListener,
        QuestionnaireDetailDialog.QuestionnaireListener,
        CopayDetailDialog.CopayDetailListener, Observer<VideoResponse>, IRemoteOrganizationSupport {

    /**
     * Constants to be used when deciding which composite appointment popup window to show.
     */
    public enum CompositeAppointmentSelectionPopupType {
        /**
         * Saved under COMPOSITE_APPOINTMENT_POPUP_TYPE. After recreation, onCreateView uses it to
         * check which dialog subclass a restored popup should be and to reconnect the matching
         * listener.
         */
        ECHECKIN, COPAY, QUESTIONNAIRE
    }

    /**
     * Feature keys passed to the SessionStore access checks in checkAppointmentType. The set is
     * wrapped unmodifiable, so the shared static value cannot be changed through this reference.
     */
    private static final Set<String> APPOINTMENT_DETAILS_FEATURES = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("APPTDETAILS")));

    /**
     * Request codes for startActivityForResult, compared against in onActivityResult and
     * onPostLoginActivityResult. Some other launches pass literal codes (16, 17, 18420) at their
     * call sites instead.
     */
    private static final int ONLINE_CHECKIN_INTENT = 13;
    private static final int POST_CHECKIN_INTENT = 14;
    private static final int COPAY_INTENT = 11;
    private static final int SCHEDULING_INTENT = 18;
    private static final int ADDITIONAL_QUESTIONNAIRE_INTENT = 15;
    private static final int CANCEL_ACTIVITY_INTENT = 2;
    private static final int PARTICIPANTS_INTENT = 19;

    /**
     * Bundle key under which onSaveInstanceState stores popupType. The stored value is a
     * Serializable enum constant, or null when no composite popup is tracked.
     */
    private static final String COMPOSITE_APPOINTMENT_POPUP_TYPE = "active component popup type bundle key";

    /**
     * View references filled in onCreateView from the inflated layout. The view-model callbacks
     * write to them, so they must be assigned before bindViewModel runs.
     */
    private NestedScrollView scrollView;
    private LinearLayout sectionsLayout;
    private StartVideoButton startVideoButton;
    private TextView externalActionsLabel;
    private VideoConnectingView videoConnectingView;
    private VideoCardView videoCardView;

    /**
     * Obtained in onCreate from ViewModelProviders scoped to this fragment, so the same instance
     * outlives view recreation. Most handlers still check it for null before use.
     */
    private FutureAppointmentsViewModel viewModel;
    /**
     * The type and weak reference of the composite popup currently shown. showPopup sets both
     * together, and closePopup and onDismissed clear both together. The weak reference does not
     * keep a dismissed dialog reachable from this fragment.
     */
    private CompositeAppointmentSelectionPopupType popupType;
    private WeakReference<AppointmentSelectionDialog> popupRef;

    /**
     * Captured in onAttach only when the host context implements IComponentHost, otherwise null.
     * onCreateView hands it to the video card.
     */
    private IComponentHost componentHost;

    /**
     * Helpers created once per fragment instance. TelemedicineJoinHandler keeps its joinInProgress
     * flag for the fragment's whole life, not per view.
     */
    private final AppointmentLinksLoader linksLoader = new AppointmentLinksLoader();
    private final ScrollHelper scrollHelper = new ScrollHelper();
    private final TelemedicineJoinHandler telemedicineJoinHandler = new TelemedicineJoinHandler(this);
    private final VideoNotificationPrompter videoNotificationPrompter = new VideoNotificationPrompter();
    /**
     * Becomes true the first time onChanged successfully binds a video response. After that,
     * updateVideoCard only shows the card instead of observing again. Nothing in this class sets
     * it back to false.
     */
    private boolean videoCardVisible = false;
    /**
     * Set in onCreate when a deep link asks to start the video visit. It is consumed by
     * updateStartVideoButton the first time the start button becomes visible, and it is saved
     * across recreation so the join is not repeated.
     */
    private boolean pendingStartVideo;

    // Set while WebSchedulingActivity is open; suppresses automatic refreshes until it returns.
    private boolean webSchedulingInFlight = false;
    
    /**
     * Inflates the layout and blanks every dynamic view; only then does it restore popup state,
     * bind the view model and refresh. When the view model or the context is missing, the inflated
     * layout is returned unbound and empty.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.wp_apt_future_appointment, container, false);
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            // Without a current theme the layout keeps its own background.
            currentView.setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        scrollView = currentView.findViewById(R.id.wp_future_appointment_scroll_view);
        sectionsLayout = currentView.findViewById(R.id.wp_future_appointment_sections_linear_layout);
        videoCardView = currentView.findViewById(R.id.wp_video_card_container);
        externalActionsLabel = currentView.findViewById(R.id.wp_future_appointment_external_actions_unavailable_label);
        startVideoButton = currentView.findViewById(R.id.wp_start_video_button);
        videoConnectingView = currentView.findViewById(R.id.wp_video_connecting_view);
        final View bottomSpacer = currentView.findViewById(R.id.wp_scrollview_bottom_spacer);
        // componentHost is already set here because the fragment lifecycle runs onAttach before
        // onCreateView.
        videoCardView.setComponentHost(componentHost);

        // Recomputes the bottom spacer after every layout pass, so the last section can scroll
        // clear of the start-video button whenever its visibility or size changes.
        startVideoButton.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateSpacerHeight(bottomSpacer));

        // Starts from a known state: no section views and every optional view gone, until the
        // bound properties show them again.
        resetViews();

        if (viewModel == null || getContext() == null) {
            return currentView; //Static view in fail state
        }

        // popupType is read back here because it is only needed to decide what to do with a popup
        // dialog that the fragment manager kept across recreation.
        if (savedInstanceState != null) {
            popupType = (CompositeAppointmentSelectionPopupType) savedInstanceState.getSerializable(COMPOSITE_APPOINTMENT_POPUP_TYPE);
        }

        // The popup dialog is its own fragment, found by the same tag showPopup uses. It survives
        // recreation, while this fragment's fields start over.
        FragmentManager maybeFragmentManager = getFragmentManager();
        if (maybeFragmentManager != null) {
            Fragment maybePopupFragment = maybeFragmentManager.findFragmentByTag("composite appointment popup dialog tag");
            if (maybePopupFragment instanceof AppointmentSelectionDialog) {
                AppointmentSelectionDialog popupDialog = (AppointmentSelectionDialog) maybePopupFragment;
                if (popupType == null) {
                    //No saved popup type, so dismiss the lingering window
                    popupDialog.dismiss();
                } else {
                    // Reconnects the restored dialog to this new fragment instance, but only when
                    // its class matches the saved type. A dialog of another class is still tracked
                    // by popupRef and still has its selection cleared.
                    switch (popupType) {
                        case COPAY:
                            if (popupDialog instanceof CopayDetailDialog) {
                                ((CopayDetailDialog) popupDialog).setListener(this);
                            }
                            break;
                        case ECHECKIN:
                            if (popupDialog instanceof EcheckinDetailDialog) {
                                ((EcheckinDetailDialog) popupDialog).setListener(this);
                            }
                            break;
                        case QUESTIONNAIRE:
                            if (popupDialog instanceof QuestionnaireDetailDialog) {
                                ((QuestionnaireDetailDialog) popupDialog).setListener(this);
                            }
                            break;
                        default:
                            break;
                    }
                    // Clearing the selection makes the reconnected popup start without a
                    // previously selected appointment.
                    popupRef = new WeakReference<>(popupDialog);
                    popupDialog.clearSelection();
                }
            }
        }

        // Bindings are made before the refresh, so values produced by the refresh reach the newly
        // created views.
        bindViewModel(viewModel);
        // While webSchedulingInFlight is set, the automatic refresh is skipped; onSchedulingResult
        // refreshes or loads the rescheduled appointment when the scheduling activity returns.
        if (viewModel != null && !webSchedulingInFlight) {
            viewModel.refresh(getContext());
        }

        return currentView;
    }

    /**
     * Removes all section views and hides the video button, banner label, connecting view and
     * video card. The property bindings make each visible again when their values call for it.
     */
    private void resetViews() {
        sectionsLayout.removeAllViews();
        startVideoButton.setVisibility(View.GONE);
        externalActionsLabel.setVisibility(View.GONE);
        videoConnectingView.setVisibility(View.GONE);
        videoCardView.setVisibility(View.GONE);
    }

    /**
     * Release comes first: it drops the bindings registered under this fragment, so binding again
     * after the view is recreated does not add a second listener for each property and event. The
     * prompter binds under its own object and releases that itself in subscribe.
     */
    private void bindViewModel(FutureAppointmentsViewModel vm) {
        PEBindingManager.release(this);

        bindSections(vm);
        bindDialogs(vm);
        bindSpecialActions(vm);
        bindPopups(vm);
        bindNavigation(vm);
        bindActions(vm);
        bindVideo(vm);

        videoNotificationPrompter.subscribe(vm);
    }

    /**
     * Keeps sectionsLayout's children in one-to-one index order with vm.sectionManager.sections.
     * Every callback edits children by list index, so each entry must get exactly one child.
     */
    private void bindSections(FutureAppointmentsViewModel vm) {
        vm.sectionManager.sections.subscribeAndNotify(this, new IPEListEventListener<FutureAppointmentFragment, FutureAppointmentsViewModel.FutureSectionManager.SectionEntry>() {

            @Override
            public void onListReset(FutureAppointmentFragment context, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> previousValue, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> nextValue) {
                // A full reset rebuilds every child. The scroll position is held for 100 ms first,
                // so removing and re-adding the views does not move the screen.
                context.sectionsLayout.removeAllViews();
                context.scrollHelper.scrollToTemporarily(100);
                for (FutureAppointmentsViewModel.FutureSectionManager.SectionEntry entry : nextValue) {
                    // Each section view class must be a View with a declared constructor taking
                    // only a Context, and it must implement DetailViewModelBinder. A failed
                    // lookup, construction or cast lands in the catch and is rethrown as an Error
                    // carrying the first stack frame.
                    try {
                        Class<?> sectionViewClass = entry.sectionType.getSectionViewClass();
                        Constructor constructor = sectionViewClass.getDeclaredConstructor(Context.class);
                        View newView = (View) constructor.newInstance(getContext());
                        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // An entry without a view model still gets a child, left hidden, so that
                        // child indexes keep matching list indexes for later range updates.
                        if (entry.viewModel == null) {
                            newView.setVisibility(View.GONE);
                        } else {
                            ((DetailViewModelBinder)newView).setViewModel(entry.viewModel);
                        }
                        sectionsLayout.addView(newView);
                    } catch (Exception e) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + e.toString() + " at " + e.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onRangeReplaced(FutureAppointmentFragment context, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> previousValue, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> nextValue, PEIndexRange oldRange, PEIndexRange newRange) {
                // Removes from the end of the old range backwards, so each removal leaves the
                // lower indexes still to be removed unchanged. For a range starting at 2 with end
                // 5 (exclusive), the views at 4, 3 and 2 go in that order.
                for (int index = oldRange.getEnd() - 1; index >= oldRange.getStart(); index--) {
                    sectionsLayout.removeViewAt(index);
                }
                context.scrollHelper.scrollToTemporarily(100);
                // New entries are built and inserted at their list index from newRange's start
                // upward. With start 2 and length 2, entries 2 and 3 land at children 2 and 3,
                // each directly after the one before.
                for (int index = newRange.getStart(); index < newRange.getStart() + newRange.getLength(); index++) {
                    try {
                        FutureAppointmentsViewModel.FutureSectionManager.SectionEntry entry = nextValue.get(index);
                        Class<?> sectionViewClass = entry.sectionType.getSectionViewClass();
                        Constructor constructor = sectionViewClass.getDeclaredConstructor(Context.class);
                        View newView = (View) constructor.newInstance(getContext());
                        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (entry.viewModel == null) {
                            newView.setVisibility(View.GONE);
                        } else {
                            ((DetailViewModelBinder)newView).setViewModel(entry.viewModel);
                        }
                        sectionsLayout.addView(newView, index);
                    } catch (Exception e) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + e.toString() + " at " + e.getStackTrace()[0].toString());
                    }
                }
            }

            @Override
            public void onRangeRemoved(FutureAppointmentFragment context, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> previousValue, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> nextValue, PEIndexRange removeRange) {
                // Same backward removal as a replacement, but each index is checked first, so a
                // negative index or one with no child is skipped rather than removed. Unlike the
                // other callbacks, this one does not hold the scroll position.
                for (int index = removeRange.getEnd() - 1; index >= removeRange.getStart(); index--) {
                    if (index >= 0 && sectionsLayout.getChildAt(index) != null) {
                        sectionsLayout.removeViewAt(index);
                    }
                }
            }

            @Override
            public void onRangeInserted(FutureAppointmentFragment context, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> previousValue, List<FutureAppointmentsViewModel.FutureSectionManager.SectionEntry> nextValue, PEIndexRange addRange) {
                // Children from addRange's start onward shift down by one as each new child is
                // inserted at its list index.
                context.scrollHelper.scrollToTemporarily(100);
                for (int index = addRange.getStart(); index < addRange.getStart() + addRange.getLength(); index++) {
                    try {
                        FutureAppointmentsViewModel.FutureSectionManager.SectionEntry entry = nextValue.get(index);
                        Class<?> sectionViewClass = entry.sectionType.getSectionViewClass();
                        Constructor constructor = sectionViewClass.getDeclaredConstructor(Context.class);
                        View newView = (View) constructor.newInstance(getContext());
                        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        if (entry.viewModel == null) {
                            newView.setVisibility(View.GONE);
                        } else {
                            ((DetailViewModelBinder)newView).setViewModel(entry.viewModel);
                        }
                        sectionsLayout.addView(newView, index);
                    } catch (Exception e) {
                        throw new Error("FutureAppointmentFragment - The class that is implementing IFutureDetailsSectionView must extend from View. Also, it must contain the constructor that has Context as its only parameter. That is not enforced, but we need that constructor to enable abstract instantiation via reflection. Original exception: " + e.toString() + " at " + e.getStackTrace()[0].toString());
                    }
                }
            }
        });

        // The banner text drives externalActionsLabel; a null or blank text, or a missing context,
        // hides the label.
        vm.bannerState.subscribeAndNotify(this, (context, oldValue, newValue) -> updateExternalActionsLabel(context, oldValue, newValue));
    }

    /**
     * Loading state, service errors, loss of authorization and organization-unavailable events. An
     * auth-required event closes the fragment through finishFragment.
     */
    private void bindDialogs(FutureAppointmentsViewModel vm) {
        vm.isLoading.subscribeAndNotify(this, (context, oldValue, newValue) -> updateLoadingState(context, oldValue, newValue));

        vm.errorEvent.addEventListener(this, (context, newValue) -> handleWebServiceFailure(context, newValue));

        vm.authRequiredEvent.addEventListener(this, context -> finishSelf(context));

        vm.organizationEvent.addEventListener(this, (context, newValue) -> showOrganizationAlert(context, newValue));
    }

    /**
     * Each event carries the appointment or data to act on. The handlers mostly check the payload
     * and the context before starting anything, so an event that arrives while the fragment is
     * detached is dropped.
     */
    private void bindActions(FutureAppointmentsViewModel vm) {

        vm.confirmErrorEvent.addEventListener(this, (context, newValue) -> showConfirmingError(context, newValue));

        vm.billPaymentEvent.addEventListener(this, (context, newValue) -> showLinkedBilling(context, newValue));

        vm.copayPopupEvent.addEventListener(this, (context, newValue) -> showCopayPopup(context, newValue));

        vm.checkInFlowEvent.addEventListener(this, (context, newValue) -> startOnlineCheckIn(context, newValue));

        // Arrival setup needs a UserContext built from the session's server and user; when none
        // can be created, nothing is launched. Its result comes back under request code 18420 in
        // onActivityResult.
        vm.arrivalSetupEvent.addEventListener(this, new IPEEventListener<FutureAppointmentFragment>() {
            @Override
            public void onEvent(FutureAppointmentFragment context) {
                if (context.getContext() != null) {
                    UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
                    if (userContext != null) {
                        context.startActivityForResult(AppointmentArrivalSetupActivity.createIntent(context.getContext(), userContext), 18420);
                    }
                }
            }
        });

        vm.fallbackEvent.addEventListener(this, (context, newValue) -> startPostCheckIn(context, newValue));

        vm.videoVisitEvent.addEventListener(this, (context, newValue) -> showECheckInPopup(context, newValue));

        vm.openMessagesEvent.addEventListener(this, (context, newValue) -> showMessages(context, newValue));

        vm.questionnairePopupEvent.addEventListener(this, (context, newValue) -> showQuestionnairePopup(context, newValue));

        vm.dismissEvent.addEventListener(this, (context) -> showLoadingPopup(context));

        // The event value's run method becomes the CompletionListener, so the view model's
        // continuation runs once custom links and their icons have loaded, or as soon as the fetch
        // yields nothing or fails.
        vm.locationReadyEvent.addEventListener(this, (context, newValue) -> loadAppointmentLinks(context, newValue::run));

        // A null appointment closes the composite popup; otherwise the popup, if it still exists,
        // moves its selection to that appointment.
        vm.checkInCompletedEvent.addEventListener(this, (context, newValue) -> updateSelectedAppointment(context, newValue));

        vm.customFeatureEvent.addEventListener(this, (context, newValue) -> launchCustomFeature(context, newValue));

        // The selection's providerName and organization go to onOrganizationSelected, which starts
        // the questionnaire activity.
        vm.organizationSelectEvent.addEventListener(this, (context, newValue) -> startQuestionnaire(context, newValue));

        vm.secondaryEvent.addEventListener(this, (context, newValue) -> startTelemedicineCheck(context, newValue));
    }

    private void bindPopups(FutureAppointmentsViewModel vm) {
        vm.locationEvent.addEventListener(this, (context, newValue) -> showLocationOnMap(context, newValue));

        vm.addToCalendarEvent.addEventListener(this, (context, newValue) -> addToCalendar(context, newValue));

        vm.linkEvent.addEventListener(this, (context, newValue) -> openLink(context, newValue));

        vm.contactDetailsEvent.addEventListener(this, (context, newValue) -> showContactDetails(context, newValue));
    }

    /**
     * Wait-list and offer events. Each confirmation callback reaches the view model through a
     * static helper, which does nothing if the view model is gone.
     */
    private void bindSpecialActions(FutureAppointmentsViewModel vm) {
        vm.offerErrorEvent.addEventListener(this, (context, newValue) -> showSchedulingFailedAlert(context, newValue));

        vm.offerResponseEvent.addEventListener(this, (context, newValue) -> showRespondToOfferResult(context, newValue));

        vm.waitListOfferPromptEvent.addEventListener(this, (context) -> showWaitListOfferPrompt(context));

        vm.waitListAddErrorEvent.addEventListener(this, (context, newValue) -> showWaitListAddError(context, newValue));

        vm.waitListRemovalErrorEvent.addEventListener(this, (context, newValue) -> showWaitListRemovalError(context, newValue));

        vm.waitListEvent.addEventListener(this, (context, newValue) -> showWaitListPrompt(context, newValue));

        vm.waitListRemovedEvent.addEventListener(this, (context, newValue) -> showRemoveWaitListPrompt(context, newValue));
    }

    /**
     * The start button and the video card follow view-model properties, while join and
     * participants requests arrive as events.
     */
    private void bindVideo(FutureAppointmentsViewModel vm) {
        vm.startVideoButton.getVisibility().subscribeAndNotify(this, (context, oldValue, newValue) -> updateStartVideoButton(context, oldValue, newValue));

        // A join event does not start the call itself. It goes through checkEcheckIn, which shows
        // the Echeckin prompt only when the view model's appointment has a non-blank csn.
        vm.joinVideoEvent.addEventListener(this, (context, newValue) -> joinVideoVisit(context, newValue));

        vm.participantsEvent.addEventListener(this, (context, newValue) -> context.openParticipantsLink(context, newValue));

        vm.checkInEnabled.subscribeAndNotify(this, (context, oldValue, newValue) -> updateVideoCard(context, oldValue, newValue));
    }

    private void bindNavigation(FutureAppointmentsViewModel vm) {
        vm.changeAppointmentEvent.addEventListener(this, (context) -> showAppointmentMenu(context));

        // scheduledEvent reschedules by csn under literal request code 16, and rescheduleEvent
        // opens full web scheduling by ticket id under SCHEDULING_INTENT.
        // onPostLoginActivityResult routes both results to onSchedulingResult.
        vm.scheduledEvent.addEventListener(this, (context, newValue) -> context.startScheduling(context, newValue));

        vm.directCancelEvent.addEventListener(this, (context, newValue) -> startCancelAppointmentKeepVisit(context, newValue));

        vm.requestCancelEvent.addEventListener(this, (context, newValue) -> startCancelAppointment(context, newValue));

        vm.callCancelEvent.addEventListener(this, (context, newValue) -> showCancelByPhoneAlert(context, newValue));

        vm.noCancelEvent.addEventListener(this, (context, newValue) -> showCancelErrorAlert(context, newValue));

        vm.arrivalCheckInEvent.addEventListener(this, (context, newValue) -> startArrivalCheckIn(context, newValue));

        vm.rescheduleEvent.addEventListener(this, (context, newValue) -> context.startWebScheduling(context, newValue));
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  View binding helpers
    // -----------------------------------------------------------------------------------------------------------------

    private static void handleWebServiceFailure(FutureAppointmentFragment fragment, ServiceError error) {
        // Hands the error to the base fragment's service-failure handling with its boolean
        // argument set to true.
        fragment.onWebServiceTaskFailed(error, true);
    }

    private static void finishSelf(FutureAppointmentFragment fragment) {
        fragment.finishFragment();
    }

    /**
     * The loading dialog is shown only for a true value while a context exists; null, false or a
     * detached fragment all hide it. onResume repeats the same check against the current value.
     */
    private static void updateLoadingState(FutureAppointmentFragment fragment, Boolean oldValue, Boolean value) {
        if (fragment.getContext() != null && value != null && value) {
            fragment.showLoadingDialog(fragment.getContext().getString(R.string.wp_generic_loading_info_message));
        } else {
            fragment.hideLoadingDialog();
        }
    }

    /**
     * The error's contents are not displayed; the alert is built from the context alone.
     */
    private static void showConfirmingError(FutureAppointmentFragment fragment, ServiceError error) {
        if (fragment.getContext() != null) {
            AppointmentDisplayUtils.buildConfirmingErrorAlert(fragment.getContext()).show(fragment.getContext());
        }
    }

    /**
     * A billing link opens the payment screen through onAppointmentSelected, which additionally
     * requires a non-blank csn.
     */
    private static void showLinkedBilling(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.onAppointmentSelected(appointment);
        }
    }

    /**
     * Three events open one of the three composite popups through showPopup; a null appointment is
     * ignored.
     */
    private static void showCopayPopup(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.showPopup(appointment, CompositeAppointmentSelectionPopupType.COPAY);
        }
    }

    /**
     * Online check-in goes through onViewDetails, which either starts the check-in web activity or
     * shows a server-error toast.
     */
    private static void startOnlineCheckIn(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.onViewDetails(appointment);
        }
    }

    /**
     * Fallback events start the post-check-in flow through onCheckIn.
     */
    private static void startPostCheckIn(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.onCheckIn(appointment);
        }
    }

    private static void showECheckInPopup(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.showPopup(appointment, CompositeAppointmentSelectionPopupType.ECHECKIN);
        }
    }

    /**
     * Message requests open the messages feature through openMessages.
     */
    private static void showMessages(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.openMessages(appointment);
        }
    }

    private static void showQuestionnairePopup(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment != null) {
            fragment.showPopup(appointment, CompositeAppointmentSelectionPopupType.QUESTIONNAIRE);
        }
    }

    /**
     * Shows a retained visit-guide dialog whose result comes back through onVisitGuideReceived.
     * The listener is attached before the activity check, but with no activity the dialog is never
     * shown.
     */
    private static void showLoadingPopup(FutureAppointmentFragment fragment) {
        VisitGuideDialogFragment loadingDialog = VisitGuideDialogFragment.newInstance();
        loadingDialog.setVisitGuideReceivedListener(fragment);
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        loadingDialog.setRetainInstance(true);
        loadingDialog.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
    }

    private static void loadAppointmentLinks(FutureAppointmentFragment fragment, CompletionListener listener) {
        fragment.linksLoader.loadLinks(listener);
    }

    /**
     * Custom features need an Activity context. A feature that supplies a launch intent is started
     * with that intent; otherwise the feature launches itself with the entry's items.
     */
    private void launchCustomFeature(FutureAppointmentFragment context, FutureAppointmentsViewModel.FeatureEntry entry) {
        Context localContext = getContext();
        if (entry == null || !(localContext instanceof Activity)) return;

        CustomFeature feature = entry.feature;
        Intent intent = feature.getLaunchIntent(localContext);
        if (intent != null) {
            feature.launchIntent((Activity) localContext, intent);
        } else {
            feature.launch((Activity) localContext, entry.items, null);
        }
    }

    /**
     * The label is visible only while the banner text resolves to non-blank text, and it is
     * updated with that text each time.
     */
    private static void updateExternalActionsLabel(FutureAppointmentFragment fragment, LocalizedText oldValue, LocalizedText value) {
        if (value == null || fragment.getContext() == null || StringUtils.isBlank(value.getString(fragment.getContext()))) {
            fragment.externalActionsLabel.setVisibility(View.GONE);
        } else {
            fragment.externalActionsLabel.setText(value.getString(fragment.getContext()));
            fragment.externalActionsLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blank provider names are ignored. The selection's providerName is passed on as the ecsn
     * argument of onOrganizationSelected, together with its organization.
     */
    private static void startQuestionnaire(FutureAppointmentFragment context, FutureAppointmentsViewModel.OrganizationSelection organizationSelection) {
        if (organizationSelection == null || StringUtils.isBlank(organizationSelection.providerName)) return;
        context.onOrganizationSelected(organizationSelection.providerName, organizationSelection.organization);
    }

    /**
     * Keeps the open composite popup in step with check-in progress: a null appointment closes it,
     * and any other appointment becomes its selection.
     */
    private void updateSelectedAppointment(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment == null) {
            closePopup();
        } else if (fragment.popupRef != null && fragment.popupRef.get() != null) {
            fragment.popupRef.get().selectAppointment(appointment);
        }
    }

    /**
     * Null appointments are ignored; the rest go to startTelemedicine.
     */
    private static void startTelemedicineCheck(FutureAppointmentFragment fragment, Appointment appointment) {
        if (appointment == null) return;

        fragment.startTelemedicine(appointment);
    }

    /**
     * Maps open only when the host activity is the app's base activity type and location info is
     * present.
     */
    private static void showLocationOnMap(FutureAppointmentFragment context, FutureAppointmentsViewModel.LocationInfo info) {
        Activity activity = context.getActivity();
        if (activity instanceof MyChartActivity && info != null) {
            // Without coordinates the location name carries the department's address.
            if (info.latLng == null) {
                SessionUtil.openMap(activity, info.locationName, null);
            } else {
                SessionUtil.showLocationOnMap((MyChartActivity) activity, info.locationName, null, info.latLng.latitude, info.latLng.longitude);
            }
        }
    }

    /**
     * The user chooses whether appointment details go into the calendar event. Starting the
     * calendar intent throws when no app can handle it, and that failure becomes a no-calendar
     * alert.
     */
    private void addToCalendar(final FutureAppointmentFragment context, final Appointment appointment) {
        final Activity localActivity = context.getActivity();
        if (localActivity == null || appointment == null) return;

        AppointmentCalendarUtil.showAddToCalendarDialog(localActivity, new AppointmentCalendarUtil.CalendarChoiceListener() {
            @Override
            public void onOptionSelected(boolean includeAppointmentInfo) {
                Intent intent = AppointmentCalendarUtil.createCalendarIntent(localActivity, appointment, includeAppointmentInfo);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    AlertDialogs.showAlertFromResource(localActivity, R.string.wp_futureappointment_alert_nocalendar_message);
                }
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Links open only through the app's base activity type; with any other host the call does
     * nothing.
     */
    private static void openLink(FutureAppointmentFragment fragment, String link) {
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof MyChartActivity) {
            SessionUtil.openLink((MyChartActivity) activity, link);
        }
    }

    private static void showContactDetails(FutureAppointmentFragment fragment, FutureAppointmentsViewModel.StringPair info) {
        if (fragment.getContext() != null && info != null) {
            AlertDialogs.showMessageAlert(fragment.getContext(), info.first, info.second);
        }
    }

    /**
     * The error detail is not used; a fixed scheduling-failed alert is shown.
     */
    private static void showSchedulingFailedAlert(FutureAppointmentFragment fragment, ServiceError error) {
        if (fragment.getContext() != null) {
            AppointmentDialogs.showSchedulingFailedAlert(fragment.getContext());
        }
    }

    /**
     * After the accept or decline outcome is shown, the appointment list is told to refresh and
     * the host activity's result is set to OK.
     */
    private static void showRespondToOfferResult(FutureAppointmentFragment fragment, final AppointmentListViewModel2.OfferResponseEvent response) {
        if (fragment.getContext() != null && response != null) {
            AppointmentDialogs.showRespondToOfferResult(fragment.getContext(), response.response, response.accepted);
            fragment.sendRefreshBroadcast();
        }
    }

    /**
     * Static wait-list helpers that forward to the view model, doing nothing if it is null.
     */
    private static void refreshWaitList(FutureAppointmentFragment fragment) {
        if (fragment.viewModel != null) {
            fragment.viewModel.refreshWaitList();
        }
    }

    private static void joinWaitList(FutureAppointmentFragment fragment, Context context, WaitListEntry entry) {
        if (fragment.viewModel != null) {
            fragment.viewModel.acceptWaitListOffer(context, entry);
        }
    }

    private static void removeFromWaitList(FutureAppointmentFragment fragment, Context context, WaitListEntry oldEntry) {
        if (fragment.viewModel != null) {
            fragment.viewModel.declineWaitListOffer(context, oldEntry);
        }
    }

    /**
     * The prompt's callback refreshes the wait list through the view model.
     */
    private static void showWaitListOfferPrompt(FutureAppointmentFragment context) {
        Context localContext = context.getContext();
        if (localContext == null) return;

        AppointmentDialogs.showWaitListOfferPrompt(localContext, () -> refreshWaitList(context));
    }

    private static void showWaitListRemovalError(FutureAppointmentFragment context, ServiceError error) {
        if (context.getContext() != null) {
            AppointmentDisplayUtils.buildWaitListRemovalErrorAlert(context.getContext()).show(context.getContext());
        }
    }

    /**
     * Confirming the accept prompt asks the view model to accept the offer for this entry, using
     * the context captured when the prompt was shown.
     */
    private static void showWaitListPrompt(FutureAppointmentFragment context, WaitListEntry entry) {
        Context localContext = context.getContext();
        if (localContext != null && entry != null) {
            AppointmentDialogs.showAcceptOfferAlert(localContext, entry, () -> joinWaitList(context, localContext, entry));
        }
    }

    /**
     * Confirming the decline prompt asks the view model to decline the offer for this entry.
     */
    private static void showRemoveWaitListPrompt(FutureAppointmentFragment context, WaitListEntry entry) {
        Context localContext = context.getContext();
        if (localContext != null && entry != null) {
            AppointmentDialogs.showDeclineOfferAlert(localContext, entry, () -> removeFromWaitList(context, localContext, entry));
        }
    }

    /**
     * The chosen ChangeAppointmentType is handed back to the view model through changeAppointment.
     */
    private static void showAppointmentMenu(FutureAppointmentFragment fragment) {
        if (fragment.getContext() != null) {
            AppointmentDialogs.showChangeAppointmentChoice(fragment.getContext(), type -> changeAppointment(fragment, type));
        }
    }

    private static void showWaitListAddError(FutureAppointmentFragment fragment, ServiceError ignoredError) {
        if (fragment.getContext() != null) {
            AppointmentDisplayUtils.buildWaitListAddErrorAlert(fragment.getContext()).show(fragment.getContext());
        }
    }

    private static void showCancelByPhoneAlert(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            AppointmentDialogs.showCancelByPhoneAlert(context, appointment);
        }
    }

    private static void showCancelErrorAlert(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            AppointmentDialogs.showCancelErrorAlert(context, appointment);
        }
    }

    /**
     * Arrival check-in is started without requesting a result, so no result handler here reacts to
     * its completion.
     */
    private static void startArrivalCheckIn(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            context.startActivity(AppointmentArrivalCheckInActivity.createIntent(context, SessionStore.getPatientContext(), new CheckInData(SessionStore.getCurrentPatientAccess(), appointment)));
        }
    }

    /**
     * Passes false as newIntent's boolean; the keep-visit variant below passes true. Both results
     * return under CANCEL_ACTIVITY_INTENT, and result code 101 closes this screen.
     */
    private static void startCancelAppointment(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            final Intent cancelIntent = CancelAppointmentActivity.newIntent(context, appointment, false);
            fragment.startActivityForResult(cancelIntent, CANCEL_ACTIVITY_INTENT);
        }
    }

    private static void startCancelAppointmentKeepVisit(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            final Intent cancelIntent = CancelAppointmentActivity.newIntent(context, appointment, true);
            fragment.startActivityForResult(cancelIntent, CANCEL_ACTIVITY_INTENT);
        }
    }

    /**
     * Forwards the user's choice of change type to the view model, if it still exists.
     */
    private static void changeAppointment(FutureAppointmentFragment fragment, AppointmentService.ChangeAppointmentType type) {
        if (fragment.viewModel != null) {
            fragment.viewModel.changeAppointment(type);
        }
    }

    /**
     * Rescheduling needs a non-blank csn. The in-flight flag is set before launching, so a view
     * recreated in the meantime skips its automatic refresh and onSchedulingResult can tell the
     * result belongs to this launch.
     */
    private void startScheduling(FutureAppointmentFragment fragment, Appointment appointment) {
        if (fragment.getContext() != null && appointment != null && !StringUtils.isBlank(appointment.getCsn())) {
            final Intent schedulingIntent = WebSchedulingActivity.createRescheduleIntent(
                    fragment.getContext(),
                    appointment.getCsn(),
                    appointment.getOrganizationInfo(),
                    WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS);
            webSchedulingInFlight = true;
            fragment.startActivityForResult(schedulingIntent, 16);
        }
    }

    /**
     * Uses the appointment's ticket id and passes null for the two middle identifiers. In-flight
     * handling and result routing are the same as in startScheduling.
     */
    private void startWebScheduling(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context != null && appointment != null) {
            final Intent rescheduleIntent = WebSchedulingActivity.createFullIntent(
                    context,
                    appointment.getTicketId(),
                    null,
                    null,
                    appointment.getOrganizationInfo(),
                    WebSchedulingActivity.SchedulingLaunchedFrom.VISITDETAILS);
            webSchedulingInFlight = true;
            fragment.startActivityForResult(rescheduleIntent, SCHEDULING_INTENT);
        }
    }

    /**
     * Launches with the appointment's hardware-test fdiid, not its regular fdiid.
     */
    private void startTelemedicine(Appointment appointment) {
        TelemedicineUtil.launch(appointment, appointment.getHardwareTestFdiid(), getActivity());
    }

    /**
     * Passes true as isRemovingFragment.
     */
    private static void showOrganizationAlert(FutureAppointmentFragment fragment, OrganizationInfo info) {
        fragment.showOrgDetailsAlert(info, true);
    }

    /**
     * Carries out a start-video request. joinVideo checks for an appointment with an fdiid,
     * checkJoinReason turns a refusal into the matching alert, and startTelemedicineJoin opens
     * either the waiting room or the telemedicine status popup, depending on the provider's
     * status. videoConnectingView is shown only while the status call is pending and is hidden on
     * each path that opens something.
     */
    private class TelemedicineJoinHandler {
        /**
         * Always the fragment that created this handler, the same as the enclosing instance.
         */
        FutureAppointmentFragment fragment;
        /**
         * Set the first time the conference is reported full and never cleared here, so only the
         * first such report stops the video visit and shows the alert.
         */
        private boolean joinInProgress = false;

        private TelemedicineJoinHandler(FutureAppointmentFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Prompts only when the appointment has a non-blank csn; the prompt's callback opens
         * online check-in for the appointment it returns. The connecting view is hidden, and its
         * click listener removed, as soon as the prompt is shown.
         */
        private void checkEcheckIn(final Context localContext) {
            Appointment kAppointment = viewModel == null ? null : viewModel.getAppointment();
            if (kAppointment != null && !StringUtils.isBlank(kAppointment.getCsn())) {
                AppointmentDialogs.showEcheckinPrompt(localContext, kAppointment, appointment -> openCheckIn(localContext, appointment));
                videoConnectingView.setVisibility(View.GONE);
                videoConnectingView.setOnClickListener(null);
            }
        }

        /**
         * The early-start duration is passed as delayRemaining, which is used only for the
         * OUTSIDE_WINDOW reason.
         */
        private void checkJoinReason(Appointment appt) {
            Context localContext = fragment.getContext();
            if (localContext != null) {
                if (!appt.canJoinVideoVisit()) {
                    handleCannotJoin(appt.getCannotJoinReason(), localContext, false, appt.getEarlyStartDuration());
                } else {
                    startTelemedicineJoin(appt);
                }
            }
        }

        /**
         * The only caller passes false for cancelCurrentView, so OUTSIDE_WINDOW shows the delay
         * dialog here. Any reason not listed, including null, falls through to the generic
         * video-init failure alert.
         */
        private void handleCannotJoin(Appointment.TelemedicineCannotJoinReason telemedicineCannotJoinReason, Context context, boolean cancelCurrentView, int delayRemaining) {
            if (telemedicineCannotJoinReason == Appointment.TelemedicineCannotJoinReason.CONFERENCE_FULL) {
                handleConferenceFull();
            } else if (telemedicineCannotJoinReason == Appointment.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE) {
                checkEcheckIn(context);
            } else if (telemedicineCannotJoinReason == Appointment.TelemedicineCannotJoinReason.OUTSIDE_WINDOW) {
                if (cancelCurrentView) {
                    AppointmentDialogs.showVideoTestSucceededAlert(context);
                } else {
                    AppointmentDialogs.showDialogForResource(context, delayRemaining);
                }
            } else if (telemedicineCannotJoinReason == Appointment.TelemedicineCannotJoinReason.HAS_DENY_JOINING_VISIT_SECURITY_POINT) {
                AppointmentDialogs.showNotAllowedToJoinVideoAlert(context);
            } else if (telemedicineCannotJoinReason == Appointment.TelemedicineCannotJoinReason.RULE_PREVENTING_JOINING_VIDEO_VISIT) {
                AppointmentDialogs.showCannotJoinVideoAlert(context);
            } else {
                AppointmentDialogs.showVideoInitFailedAlert(context);
            }
        }

        private void handleConferenceFull() {
            if (joinInProgress) {
                return;
            }

            joinInProgress = true;
            if (viewModel != null) {
                viewModel.stopVideoVisit();

                if (fragment.getContext() != null) {
                    AppointmentDialogs.showVideoConferenceFullAlert(fragment.getContext());
                }
            }
        }

        /**
         * Same check as onViewDetails: a blank csn gives a server-error toast; otherwise online
         * check-in starts under ONLINE_CHECKIN_INTENT.
         */
        private void openCheckIn(Context localContext, Appointment appt) {
            if (StringUtils.isBlank(appt.getCsn())) {
                ToastUtil.makeText(localContext, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            } else {
                final Intent checkInIntent = WebCheckInOnlineActivity.createIntent(localContext, appt.getCsn(), appt.getOrganizationInfo(), appt.isAdmission(), false, appt.hasEVisit());
                fragment.startActivityForResult(checkInIntent, ONLINE_CHECKIN_INTENT);
            }
        }

        private void showTelemedicineError(final Appointment appointment) {
            openTelemedicineStatus(appointment);
        }

        private void openWaitingRoom(final Appointment appointment) {
            videoConnectingView.setVisibility(View.GONE);

            Context localContext = fragment.getContext();
            if (localContext == null) return;

            Intent intent = TelehealthWaitingRoomActivity.createIntent(localContext, appointment);
            fragment.startActivityForResult(intent, 17);
        }

        /**
         * With a waiting-room fdiid, the provider status is fetched and the connecting view is
         * shown meanwhile. A connected provider or a failed status call both lead to the
         * telemedicine status popup; only a provider not yet connected opens the waiting room.
         * Without a waiting-room fdiid, the status popup opens at once.
         */
        private void startTelemedicineJoin(final Appointment appt) {
            if (appt.hasWaitingRoomFdiid()) {
                TelemedicineUtil.getProviderStatus(appt, new TelemedicineUtil.ProviderStatusCallback() {
                    @Override
                    public void onError(ServiceError error) {
                        showTelemedicineError(appt);
                    }

                    @Override
                    public void onSuccess(GetProviderStatusResponse result) {
                        if (result.getProviderConnected()) {
                            showTelemedicineError(appt);
                        } else {
                            openWaitingRoom(appt);
                        }
                    }
                });
                videoConnectingView.setVisibility(View.VISIBLE);
            } else {
                showTelemedicineError(appt);
            }
        }

        /**
         * Hides the connecting view first, then launches with the appointment's regular fdiid and
         * true for the popup flag.
         */
        private void openTelemedicineStatus(Appointment appt) {
            videoConnectingView.setVisibility(View.GONE);

            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                TelemedicineUtil.launchWithPopup(appt, appt.getFdiid(), activity, true);
            }
        }

        /**
         * A missing appointment or one without an fdiid ends the request silently.
         */
        private void joinVideo() {
            Appointment appointment = viewModel == null ? null : viewModel.getAppointment();
            if (appointment == null) return;
            boolean hasFdiid = appointment.hasFdiid();
            if (!hasFdiid) return;

            checkJoinReason(appointment);
        }
    }

    /**
     * Holds the scroll view at its current position for a short time while sections are rebuilt. A
     * scroll listener snaps back to the saved offset on any scroll change until a Timer task
     * removes that listener.
     */
    private class ScrollHelper {
        private TimerTask hideTask;
        private Timer hideTimer;
        private ViewTreeObserver.OnScrollChangedListener scrollListener;

        /**
         * Each call replaces the previous listener and cancels the previous removal task, so
         * overlapping calls extend the hold. With 100 ms and calls at 0 ms and 60 ms, the hold
         * lasts until about 160 ms. The removal task runs on the Timer's own background thread.
         */
        private void scrollToTemporarily(int durationMillis) {
            // remove any old forced scroll listener
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

            // hold the current scroll position
            final int scrollY = scrollView.getScrollY();
            // scrollY is captured now, so the listener restores this exact offset however the
            // content changes.
            scrollListener = () -> scrollTo(scrollY);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

            // cancel the previous task.
            if (hideTask != null) hideTask.cancel();

            // remove the added listener after durationMillis
            hideTask = new TimerTask() {
                @Override
                public void run() {
                    scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            };
            hideTimer = new Timer();
            hideTimer.schedule(hideTask, durationMillis);
        }

        private void scrollTo(int scrollY) {
            scrollView.scrollTo(scrollView.getScrollX(), scrollY);
        }
    }

    /**
     * Listens for the telemedicine event. Unless a notification has already been sent for the
     * appointment, it checks whether the user can get video-visit notifications and prompts
     * accordingly.
     */
    class VideoNotificationPrompter {

        /**
         * Releases its own earlier bindings first, because bindViewModel calls subscribe again
         * each time the view is created.
         */
        private void subscribe(FutureAppointmentsViewModel vm) {
            PEBindingManager.release(this);

            vm.telemedicineEvent.addEventListener(this, prompter -> prompter.prompt());
        }

        private void prompt() {
            Context localContext = FutureAppointmentFragment.this.getContext();
            if (localContext == null) return;
            Appointment appointment = viewModel.getAppointment();
            // requireNonNull throws a NullPointerException if the view model has no appointment
            // when the event fires.
            if (Objects.requireNonNull(appointment).hasNotificationBeenSent()) return;

            // Three outcomes: with system notifications off, the user is offered the app's
            // notification settings; with push status ON, an informational message is shown; with
            // any other push status, the user is asked about registering the device, handled by
            // SaveDeviceDialogListener.
            if (!NotificationManagerCompat.from(localContext).areNotificationsEnabled()) {
                AlertDialogs.showYesNoFromResources(localContext, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationonsblockedtext, R.string.wp_generic_yes, R.string.wp_generic_no, new AlertDialogs.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                        // Older platform versions read the app_package and app_uid extras for this
                        // settings screen, while newer versions read the provider extra set below.
                        // Setting both lets one intent work on either.
                        i.putExtra("app_package", localContext.getPackageName());
                        i.putExtra("app_uid", localContext.getApplicationInfo().uid);

                        i.putExtra("android.provider.extra.APP_PACKAGE", localContext.getPackageName());

                        startActivity(i);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            } else {
                if (DeviceUtil2.getInstance().getPushNotificationStatus() == Device.PnStatus.ON) {
                    AlertDialogs.showResourceMessage(localContext, R.string.wp_videovisit_notificationontitle, R.string.wp_videovisit_notificationontext);
                } else {
                    AlertDialogs.showYesNoFromResources(localContext, R.string.wp_videovisit_notificationtitle, R.string.wp_videovisit_notificationtext, R.string.wp_generic_yes, R.string.wp_generic_no, new SaveDeviceDialogListener(this, localContext));
                }
            }
        }
    }

    /**
     * The event's appointment is not passed on; checkEcheckIn reads the appointment from the view
     * model instead.
     */
    private static void joinVideoVisit(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        fragment.telemedicineJoinHandler.checkEcheckIn(context);
    }

    /**
     * Each time the button becomes visible, its click listener and view model are set again. A
     * pending deep-link start is consumed here, so the join waits until the button shows, and the
     * flag is cleared before joining so a later visibility change does not join again.
     */
    private static void updateStartVideoButton(FutureAppointmentFragment fragment, Boolean oldValue, Boolean newValue) {
        if (newValue == null || !newValue) {
            fragment.startVideoButton.setVisibility(View.GONE);
        } else {
            fragment.startVideoButton.setVisibility(View.VISIBLE);
            fragment.startVideoButton.setOnClickListener(v -> onStartVideoClicked(fragment, v));

            if (fragment.viewModel != null) {
                fragment.startVideoButton.setViewModel(fragment.viewModel.startVideoButton);
            }

            if (fragment.pendingStartVideo) {
                fragment.pendingStartVideo = false;
                fragment.telemedicineJoinHandler.joinVideo();
            }
        }
    }

    private static void onStartVideoClicked(FutureAppointmentFragment fragment, View view) {
        fragment.telemedicineJoinHandler.joinVideo();
    }

    /**
     * Disabled or null hides the card. When enabled, a card that was already bound is simply
     * shown; otherwise the video response is observed and onChanged decides whether the card
     * appears.
     */
    private static void updateVideoCard(FutureAppointmentFragment fragment, Boolean oldValue, Boolean newValue) {
        if (newValue == null || !newValue) {
            fragment.videoCardView.setVisibility(View.GONE);
        } else {
            if (fragment.videoCardVisible) {
                fragment.videoCardView.setVisibility(View.VISIBLE);
            } else {
                fragment.observeVideoResponse();
            }
        }
    }

    /**
     * Builds a participants deep link carrying the csn, and adds the organization's id, name and
     * logo URL only for an external organization. Its result, whether OK or canceled, triggers a
     * refresh in onActivityResult.
     */
    private void openParticipantsLink(FutureAppointmentFragment fragment, Appointment appointment) {
        Context context = fragment.getContext();
        if (context == null || appointment == null || StringUtils.isBlank(appointment.getCsn())) {
            return;
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("csn", appointment.getCsn());

        OrganizationInfo organizationInfo = appointment.getOrganizationInfo();
        if (organizationInfo != null && organizationInfo.isExternal()) {
            parameters.put("h2g_org_id", organizationInfo.getOrganizationId());
            parameters.put("remoteOrgName", organizationInfo.getOrganizationName());
            parameters.put("remoteOrgLogoUrl", organizationInfo.getLogoUrl());
        }

        Intent participantsIntent = DeepLinkRouter.createUrlIntent(DeepLinkRouter.buildUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.VIDEO_VISIT_PARTICIPANTS,
                parameters), context);
        startActivityForResult(participantsIntent, PARTICIPANTS_INTENT);
    }

    /**
     * The video response view model is scoped to the activity, but the observation is tied to this
     * fragment's view lifecycle, so onChanged stops being called once the view is destroyed.
     */
    private void observeVideoResponse() {
        ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class).getVideoResponse(SessionStore.getPatientContext(), "VideoVisitHowToMobile").observe(getViewLifecycleOwner(), this);
    }

    /**
     * Refreshes the appointment when its arrival status changes, unless web scheduling is in progress.
     */
    private final BroadcastReceiver arrivalStatusReceiver = new BroadcastReceiver() {
        // Only the arrival-status action leads to a refresh. Other actions in the filter,
        // including the list-refresh broadcast this fragment sends itself, fall through without
        // effect.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (StringUtils.isBlank(action)) {
                return;
            }

            if ("APPOINTMENT_ARRIVAL_STATUS_CHANGED".equals(action)) {
                if (viewModel == null) return;
                if (!webSchedulingInFlight) {
                    viewModel.refresh(context);
                }
            }
        }
    };

    /**
     * Runs before onCreateView. It fetches the view model, restores the arrived and web-scheduling
     * flags, chooses the appointment from a deep link or from intent extras, and registers the
     * broadcast receiver that onDestroy unregisters.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(this).get(FutureAppointmentsViewModel.class);

        boolean arrived = false;
        // Both flags are restored only when the arrived key exists. onSaveInstanceState always
        // writes that key but writes the web-scheduling key only when true, so a missing key reads
        // as false.
        if (savedInstanceState != null && savedInstanceState.containsKey("arrived_appointment")) {
            arrived = savedInstanceState.getBoolean("arrived_appointment");
            webSchedulingInFlight = savedInstanceState.getBoolean("web_scheduling_activity_in_flight");
        }

        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        pendingStartVideo = false;
        if (intent != null && intent.hasExtra("queryparameters")) {
            //Coming from a deep link.
            boolean csnEncrypted = false;
            String appointmentCsn = null;
            boolean arriving = false;
            String organizationId = null;

            // Parameters are read in list order, and later ones win. With ecsn=A followed by
            // csn=B, the csn becomes B while csnEncrypted stays true, because only isCsnEncrypted
            // can set it back to false.
            for (Parameter parameter : intent.<Parameter>getParcelableArrayListExtra("queryparameters")) {
                if (parameter.getName().equalsIgnoreCase("csn")) {
                    appointmentCsn = parameter.getValue();
                }
                if (parameter.getName().equalsIgnoreCase("isCsnEncrypted")) {
                    // Boolean.valueOf yields true only for the text true in any case; any other
                    // text gives false.
                    csnEncrypted = Boolean.valueOf(parameter.getValue());
                }
                if (parameter.getName().equalsIgnoreCase("ecsn")) {
                    appointmentCsn = parameter.getValue();
                    csnEncrypted = true;
                }
                if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    organizationId = parameter.getValue();
                }
                if (parameter.getName().equalsIgnoreCase("ArriveAppointment")) {
                    // Only the numeric value 1 means arriving; a non-numeric value makes
                    // Integer.valueOf throw NumberFormatException.
                    arriving = Integer.valueOf(parameter.getValue()) == 1;
                }
                // A start-video request sets pendingStartVideo on a first launch, or after
                // recreation only if the saved flag is still true. Once updateStartVideoButton has
                // consumed it, onSaveInstanceState saves false, so a recreated fragment does not
                // start the video again.
                if (parameter.getName().equalsIgnoreCase("startVideoVisit") &&
                        Boolean.valueOf(parameter.getValue()) &&
                        (savedInstanceState == null || !savedInstanceState.containsKey("startVideoVisit") || savedInstanceState.getBoolean("startVideoVisit"))) {
                    pendingStartVideo = true;
                }
            }

            // A blank organization id is normalized to null, so no OrganizationInfo is built for
            // it.
            if (!StringUtils.isBlank(appointmentCsn)) {
                if (StringUtils.isBlank(organizationId)) {
                    organizationId = null;
                }

                // A deep link supplies no wait-list entry or scheduling details. It passes its own
                // arriving flag alongside the restored arrived flag.
                OrganizationInfo organizationInfo = organizationId != null ? new OrganizationInfo(organizationId, null, true) : null;
                viewModel.initialize(appointmentCsn, csnEncrypted, organizationInfo, null, null, arriving, arrived);
            } else {
                //Can't show appointment details without a csn.
                getActivity().finish();
            }
        } else {
            // Plain launches read the extras that getIntentForCsn writes, under the same keys.
            Bundle args = (intent == null) ? null : intent.getExtras();

            if (args != null) {
                // The extras are cast directly, so an extra of the wrong type is logged and
                // initialize is never called.
                try {
                    String csn = args.getString("CSN");
                    OrganizationInfo organizationInfo = (OrganizationInfo) args.get("extras_organization_info");
                    WaitListEntry entry = (WaitListEntry) args.get("extras_wait_list_entry");
                    boolean isEncrypted = args.getBoolean("is_encrypted");
                    JustScheduledDetails info = args.getParcelable("justScheduledDetails");

                    viewModel.initialize(csn, isEncrypted, organizationInfo, entry, info, false, false);
                } catch (ClassCastException castException) {
                    Log.e("MyChartError", "FutureAppointmentFragment - Intent extra passed as the wrong type.");
                }
            }
        }

        // The receiver is registered with the local broadcast manager for the arrival-status
        // action and the list-refresh action.
        Context localContext = getContext();
        if (localContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
            filter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            LocalBroadcastManager.getInstance(localContext).registerReceiver(arrivalStatusReceiver, filter);
        }
    }

    /**
     * Re-syncs the loading dialog with the view model's current isLoading value whenever the
     * fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (viewModel != null) {
            Boolean loading = viewModel.isLoading.getValue();
            if (loading != null && loading) {
                if (getContext() != null) {
                    showLoadingDialog(getContext().getString(R.string.wp_generic_loading_info_message));
                }
            } else {
                hideLoadingDialog();
            }
        }
    }

    /**
     * Handles results that only need a refresh. 18420 is the arrival-setup request from
     * bindActions; on OK, location monitoring is updated before the refresh. Cancel, copay and
     * scheduling results are handled in onPostLoginActivityResult instead, which also clears popup
     * selections for check-in and questionnaire results.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        if (requestCode == 18420 && responseCode == Activity.RESULT_OK) {
            AppointmentLocationManager.updateMonitoring(getActivity());
            if (viewModel != null && getContext() != null) {
                viewModel.refresh(getContext());
            }
        }
        if (requestCode == ADDITIONAL_QUESTIONNAIRE_INTENT && responseCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.refresh(getContext());
        }
        if (requestCode == ONLINE_CHECKIN_INTENT && responseCode == Activity.RESULT_OK && viewModel != null && getContext() != null) {
            viewModel.refresh(getContext());
        }
        // Participants results refresh whether the user finished or backed out.
        if (requestCode == PARTICIPANTS_INTENT && (responseCode == Activity.RESULT_OK || responseCode == Activity.RESULT_CANCELED) && viewModel != null && getContext() != null) {
            viewModel.refresh(getContext());
        }
    }

    /**
     * Runs before onCreateView, so componentHost is ready when the video card needs it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    /**
     * Saves the popup type so a surviving popup can be reconnected, the pending start-video flag,
     * and the arrived state. viewModel is used without a null check; onCreate assigns it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(COMPOSITE_APPOINTMENT_POPUP_TYPE, popupType);
        outState.putBoolean("startVideoVisit", pendingStartVideo);
        outState.putBoolean("arrived_appointment", viewModel.isArrived());
        if (webSchedulingInFlight) {
            outState.putBoolean("web_scheduling_activity_in_flight", true);
        }
    }

    /**
     * Opens web bill payment for the appointment's csn under COPAY_INTENT; a blank csn or a
     * missing context does nothing. onCopayResult refreshes when a payment was made.
     */
    @Override
    public void onAppointmentSelected(Appointment selectedAppointment) {
        Context localContext = getContext();
        if (localContext != null) {
            if (!StringUtils.isBlank(selectedAppointment.getCsn())) {
                final Intent externalSchedulingIntent = WebBillPaymentActivity.createIntent(localContext, selectedAppointment.getCsn());
                startActivityForResult(externalSchedulingIntent, COPAY_INTENT);
            }
        }
    }

    /**
     * A blank csn shows a server-error toast instead of launching. A successful check-in refreshes
     * in onActivityResult and also broadcasts a list refresh and clears the popup selection in
     * onPostLoginActivityResult.
     */
    @Override
    public void onViewDetails(Appointment appointment) {
        Context localContext = getContext();
        if (localContext == null) return;
        if (StringUtils.isBlank(appointment.getCsn())) {
            ToastUtil.makeText(localContext, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        } else {
            final Intent checkInIntent = WebCheckInOnlineActivity.createIntent(localContext, appointment.getCsn(), appointment.getOrganizationInfo(), appointment.isAdmission(), false, appointment.hasEVisit());
            startActivityForResult(checkInIntent, ONLINE_CHECKIN_INTENT);
        }
    }

    /**
     * A blank csn does nothing. createIntent can return null, which is reported as a server-error
     * toast.
     */
    @Override
    public void onCheckIn(Appointment appointment) {
        Context localContext = getContext();
        if (localContext != null && !StringUtils.isBlank(appointment.getCsn())) {
            Intent intent = WebPostCheckInOnlineActivity.createIntent(localContext, appointment.getCsn(), appointment.getOrganizationInfo());
            if (intent != null) {
                startActivityForResult(intent, POST_CHECKIN_INTENT);
            } else {
                ToastUtil.makeText(localContext, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The visit guide's document is shown in a PdfFragment, wrapped in a component activity.
     */
    @Override
    public void onVisitGuideReceived(GetVisitGuideResponse response) {
        if (response != null && getContext() != null) {
            PdfFragment fragment = PdfFragment.newInstance(getContext(), response.getDocument(), null, true);
            Intent pdfIntent = ComponentActivity.createIntent(getContext(), fragment);
            startActivity(pdfIntent);
        }
    }

    /**
     * Called when a composite popup closes. Clearing both fields keeps closePopup from dismissing
     * it again and stops its type from being saved.
     */
    @Override
    public void onDismissed(AppointmentSelectionDialog dialog) {
        popupRef = null;
        popupType = null;
    }

    /**
     * bindResponse reports whether the response could be shown. False hides the card without
     * setting videoCardVisible, so a later enablement observes again.
     */
    @Override
    public void onChanged(VideoResponse response) {
        if (videoCardView.bindResponse(response)) {
            videoCardView.setVisibility(View.VISIBLE);
            videoCardVisible = true;
        } else {
            videoCardView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Starts the questionnaire activity under ADDITIONAL_QUESTIONNAIRE_INTENT; a null intent is
     * reported as a server-error toast, and a blank ecsn does nothing.
     */
    @Override
    public void onOrganizationSelected(String ecsn, OrganizationInfo organizationInfo) {
        Context localContext = getContext();
        if (localContext != null && !StringUtils.isBlank(ecsn)) {
            final Intent questionnaireIntent = WebAppointmentQuestionnairesActivity.createIntent(localContext, ecsn, organizationInfo);
            if (questionnaireIntent == null) {
                ToastUtil.makeText(localContext, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(questionnaireIntent, ADDITIONAL_QUESTIONNAIRE_INTENT);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Titles the host activity with the appointments list feature's name.
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }
    
    /**
     * Also sets the host activity's result to RESULT_OK for whatever started it.
     */
    private void sendRefreshBroadcast() {
        // Signal the appointment list that it needs to be refreshed.
        if (getContext() == null) return;
        Intent broadcastIntent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }
    
    /**
     * Clears the selection but keeps the popup open. closePopup below closes it.
     */
    private void clearPopupSelection() {
        // Clears the selection and keeps the popup open; nothing happens when no popup is tracked.
        if (popupRef != null && popupRef.get() != null) {
            popupRef.get().clearSelection();
        }
    }

    /**
     * Does nothing when no popup is tracked or the dialog has been collected. Otherwise it
     * dismisses the dialog and clears both tracking fields, as onDismissed also does.
     */
    private void closePopup() {
        if (popupRef != null && popupRef.get() != null) {
            popupRef.get().dismiss();
            popupRef = null;
            popupType = null;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate; without a context at this point it
        // stays registered.
        Context localContext = getContext();
        if(localContext != null)
            LocalBroadcastManager.getInstance(localContext).unregisterReceiver(arrivalStatusReceiver);
    }

    /**
     * Only result code 101 from the cancel activity closes this screen, after broadcasting a list
     * refresh; any other result leaves the screen as it is.
     */
    private void onCancelResult(int resultCode) {
        if (resultCode == 101 && getContext() != null) {
            sendRefreshBroadcast();
            finishFragment();
        }
    }

    /**
     * Refreshes only when the payment activity reports CopayPaymentMade as true; the popup stays
     * open with its selection cleared.
     */
    private void onCopayResult(Intent data) {
        if (data != null && viewModel != null && getContext() != null) {
            Bundle args = data.getExtras();
            if (args != null && args.getBoolean("CopayPaymentMade")) {
                clearPopupSelection();
                viewModel.refresh(getContext());
            }
        }
    }

    /**
     * On OK, a list refresh is broadcast; if this launch was tracked and returned data, the
     * appointment named by the eCSN extra is loaded and its just-scheduled details and banner are
     * shown. On any other result, a tracked launch just refreshes. The flag is cleared in both
     * cases, except for a non-OK result with no view model.
     */
    private void onSchedulingResult(int responseCode, Intent data) {
        if (getContext() == null) return;

        if (responseCode == Activity.RESULT_OK) {
            sendRefreshBroadcast();
            if (viewModel != null && data != null && webSchedulingInFlight) {
                viewModel.loadAppointmentById(getContext(), data.getStringExtra("eCSN"), true);

                JustScheduledDetails
                        justScheduledDetails = data.getParcelableExtra("justScheduledDetails");

                viewModel.setJustScheduledDetails(justScheduledDetails);
                viewModel.showJustScheduledBanner();
            }
            webSchedulingInFlight = false;
        } else if (webSchedulingInFlight) {
            if (viewModel != null) {
                viewModel.refresh(getContext());
                webSchedulingInFlight = false;
            }
        }
    }

    /**
     * Routes results by request code; the literal 16 and SCHEDULING_INTENT share the scheduling
     * handler. POST_CHECKIN_INTENT and ADDITIONAL_QUESTIONNAIRE_INTENT only clear the popup
     * selection, and ONLINE_CHECKIN_INTENT also broadcasts a list refresh. Refreshes for those
     * codes happen in onActivityResult.
     */
    @Override
    protected void onPostLoginActivityResult(int requestCode, int responseCode, Intent data) {
        if (getContext() == null) return;

        switch (requestCode) {
            case CANCEL_ACTIVITY_INTENT:
                onCancelResult(responseCode);
                break;
            case COPAY_INTENT:
                onCopayResult(data);
                break;
            case 16:
            case SCHEDULING_INTENT:
                onSchedulingResult(responseCode, data);
                break;
            case ONLINE_CHECKIN_INTENT:
                sendRefreshBroadcast();
                clearPopupSelection();
                break;
            case POST_CHECKIN_INTENT:
            case ADDITIONAL_QUESTIONNAIRE_INTENT:
                clearPopupSelection();
                break;
            default:
                break;
        }
    }
    
    /**
     * Closes any current popup first, so at most one composite popup is tracked at a time. The new
     * dialog is shown under the tag onCreateView searches for, and its type is recorded for
     * onSaveInstanceState. Without a fragment manager, nothing is shown or recorded.
     */
    private void showPopup(Appointment selectedAppointment, CompositeAppointmentSelectionPopupType popupType) {
        closePopup();
        DialogFragment newPopup = null;
        switch (popupType) {
            case ECHECKIN:
                newPopup = EcheckinDetailDialog.newInstance(selectedAppointment, this);
                break;
            case COPAY:
                newPopup = CopayDetailDialog.newInstance(selectedAppointment, this);
                break;
            case QUESTIONNAIRE:
                newPopup = QuestionnaireDetailDialog.newInstance(selectedAppointment, this);
                break;
        }
        
        if (newPopup == null) return;
        
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            newPopup.show(manager, "composite appointment popup dialog tag");
            popupRef = new WeakReference<>((AppointmentSelectionDialog) newPopup);
            this.popupType = popupType;
        }
    }

    /**
     * Same as checkAppointmentType with no access state, so any context with the feature counts.
     */
    public static boolean canShowAppointments() {
        return checkAppointmentType(null);
    }

    @Override
    public boolean supportsRemoteOrganizations() {
        return true;
    }

    public static FutureAppointmentFragment newInstance() {
        return new FutureAppointmentFragment();
    }
    
    /**
     * Returns null when the session lacks appointment-details access, so callers must handle a
     * missing intent.
     */
    public static Intent getLaunchIntent(Context context) {
        if (!canShowAppointments()) {
            return null;
        }
        return ComponentActivity.createIntent(context, newInstance());
    }

    /**
     * A csn taken from an appointment object is passed as not encrypted, along with the
     * appointment's organization, wait-list entry and scheduling details.
     */
    public static Intent getIntentForAppointment(Context context, Appointment appointment) {
        return getIntentForCsn(context, appointment.getCsn(), false, appointment.getOrganizationInfo(), appointment.getWaitListEntry(), appointment.getJustScheduledDetails());
    }

    /**
     * Writes the extras that onCreate reads back under the same keys; returns null without access.
     */
    public static Intent getIntentForCsn(Context context, String csn, boolean isEncrypted, OrganizationInfo organizationInfo, @Nullable WaitListEntry waitListEntry, @Nullable JustScheduledDetails justScheduledDetails) {
        if (!canShowAppointments()) {
            return null;
        }
        Intent intent = ComponentActivity.createIntent(context, newInstance());

        intent.putExtra("CSN", csn);
        intent.putExtra("is_encrypted", isEncrypted);
        intent.putExtra("extras_organization_info", organizationInfo);
        intent.putExtra("extras_wait_list_entry", waitListEntry);
        intent.putExtra("justScheduledDetails", justScheduledDetails);

        return intent;
    }

    /**
     * With a null state, access anywhere in the session counts; otherwise access is checked at the
     * given pksAccessState.
     */
    public static boolean checkAppointmentType(Integer pksAccessState)
    {
        boolean access;
        if (pksAccessState == null)
        {
            access = SessionStore.hasAnyAccess(APPOINTMENT_DETAILS_FEATURES);
        } else {
            access = SessionStore.hasAnyAccessAt(APPOINTMENT_DETAILS_FEATURES, pksAccessState);
        }
        
        return access;
    }

    /**
     * Fetches the custom appointment links, stores them in the session, loads their icons and then
     * calls the last callback given to loadLinks. The callback runs after the icons load, or at
     * once when the fetch returns no list or fails.
     */
    private class AppointmentLinksLoader {

        private CompletionListener callback;

        /**
         * Icon loading counts as cancelled once there is no activity or the activity is finishing.
         */
        private FeatureIconLoader viewModelHolder = new FeatureIconLoader(new FeatureIconLoader.IconLoadCallback() {
            @Override
            public boolean isCancelled() {
                if (getActivity() != null) {
                    return getActivity().isFinishing();
                } else {
                    return true;
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

        /**
         * Each call replaces the stored callback, so the icon loader notifies only the most recent
         * caller. The cache flag is set before the fetch starts, whatever its outcome.
         */
        private void loadLinks(CompletionListener callback) {
            this.callback = callback;

            SessionStore.putCacheValue("keep_appointmentLinksLoaded", Boolean.TRUE);
            CustomFeatureService.fetchCustomLinks(new CustomFeatureService.CustomLinkListener() {
                @Override
                public void onLinksLoaded(ItemList<CustomFeature> customLinks) {
                    if (customLinks != null) {
                        ArrayList<CustomFeature> links = new ArrayList<>(customLinks.getItems());
                        SessionStore.setUpcomingApptLinks(links);
                        viewModelHolder.loadIcons(getContext(), links);
                    } else if (callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public void onLinksFailed(ServiceError error) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
        }

    }

    /**
     * Opens the messages feature through its deep link; the link is the same for every
     * appointment.
     */
    public void openMessages(Appointment appointment) {
        Context localContext = getContext();
        if (localContext == null) return;

        DeepLinkRouter.executeUrl(localContext, new WPAPIActivityIdentifier.Messages().deepLinkUrl());
    }

    /**
     * The spacer's height is the button's height plus the general margin above and below it: a 48
     * px button with a 16 px margin gives an 80 px spacer. A zero height means the button has not
     * been laid out yet, so the spacer stays hidden until a later layout pass.
     */
    private void updateSpacerHeight(View bottomSpacer) {
        if(startVideoButton.getVisibility() == View.VISIBLE && startVideoButton.getHeight() != 0) {
            int padding = 0;
            if (getContext() != null) {
                padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin));
            }
            bottomSpacer.getLayoutParams().height = startVideoButton.getHeight() + padding * 2;
            bottomSpacer.setVisibility(View.VISIBLE);
        } else {
            bottomSpacer.setVisibility(View.GONE);
        }
    }

    /**
     * Displays an alert informing the user that the appointment details are not available,
     * naming the organization when it is known.
     *
     * @param isRemovingFragment passed on to the alert as whether the fragment is finished with it
     */
    private void showOrgDetailsAlert(OrganizationInfo orgInfo, boolean isRemovingFragment) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The first branch covers a patient session at local user index 0. Every other session
        // gets the proxy messages, which include the current patient access's nickname when an
        // organization name is known.
        if (SessionStore.getUser().isPatient() && SessionStore.getLocalUserIndex() == 0) {
            if (orgInfo != null && !StringUtils.isBlank(orgInfo.getOrganizationName())) {
                displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org, orgInfo.getOrganizationName()), context.getString(R.string.wp_alert_title_details_not_available), isRemovingFragment);
            } else {
                displayOkAlertForFragment(R.string.wp_alert_message_appt_details_not_available, R.string.wp_alert_title_details_not_available, isRemovingFragment);
            }
        } else if (orgInfo != null && !StringUtils.isBlank(orgInfo.getOrganizationName())) {
            displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_org_proxy, orgInfo.getOrganizationName(), SessionStore.getCurrentPatientAccess().getNickname()), context.getString(R.string.wp_alert_title_details_not_available), isRemovingFragment);
        } else {
            displayOkAlertForFragment(context.getString(R.string.wp_alert_message_appt_details_not_available_proxy), context.getString(R.string.wp_alert_title_details_not_available), isRemovingFragment);
        }
    }

}
