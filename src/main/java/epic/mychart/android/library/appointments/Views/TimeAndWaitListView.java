/*
 * Stacks three child views (appointment time, wait list details, video visit participants) and
 * drives all of them from one AppointmentActionsViewModel. Construction inflates the layout into
 * this view, looks up the three children and, when a theme is present, applies its background
 * color. setViewModel subscribes to three properties of the actions view model. Each listener
 * either hides its child or shows it and hands it the child view model. The child fields must be
 * resolved by initViews before any listener runs, because each listener dereferences one of them.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentActionsViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentWaitListViewModel;
import epic.mychart.android.library.appointments.ViewModels.CancelRescheduleViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.appointments.ViewModels.VideoParticipantsViewModel;

public class TimeAndWaitListView extends FrameLayout implements DetailViewModelBinder {
    /**
     * Each child field is toggled by exactly one of the listeners in setViewModel.
     */
    private TimeView timeView;
    private WaitListDetailView waitListDetailView;
    private VideoVisitParticipantsDetailView videoVisitParticipantsDetailView;

    @Keep
    public TimeAndWaitListView(Context context) {
        super(context);
        initViews();
    }

    public TimeAndWaitListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeAndWaitListView(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the parent attaches the layout's children directly, so the
        // findViewById lookups below search them. The casts require those ids to have those view
        // types.
        inflate(getContext(), R.layout.wp_time_and_wait_list_action_container, this);
        timeView = (TimeView) findViewById(R.id.wp_time_view);
        waitListDetailView = (WaitListDetailView) findViewById(R.id.wp_wait_list_detail_view);
        videoVisitParticipantsDetailView = (VideoVisitParticipantsDetailView)findViewById(R.id.wp_vv_participants_detail_view);
        // Apply the current theme
        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the background is left as the layout set it.
        if (theme != null) {
            setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Other view model types and null are ignored, and the existing bindings stay in place.
        if (!(viewModel instanceof AppointmentActionsViewModel)) {
            return;
        }

        final AppointmentActionsViewModel actions = (AppointmentActionsViewModel) viewModel;
        // Called before subscribing, so it does not affect the three subscriptions added below.
        PEBindingManager.release(this);

        // Bind the time view.
        actions.actionButtons.subscribeAndNotify(this, new IPEChangeEventListener<TimeAndWaitListView, CancelRescheduleViewModel>() {
            @Override
            public void onChange(TimeAndWaitListView view, CancelRescheduleViewModel oldVM, CancelRescheduleViewModel newVM) {
                // The null check is required because TimeView.setViewModel reads from its argument
                // at once and would fail on null.
                if (newVM == null) {
                    view.timeView.setVisibility(View.GONE);
                }
                else {
                    view.timeView.setVisibility(View.VISIBLE);
                    view.timeView.setViewModel(newVM);
                }
            }
        });

        // Bind the wait list detail view.
        actions.secondaryAction.subscribeAndNotify(this, new IPEChangeEventListener<TimeAndWaitListView, AppointmentWaitListViewModel>() {
            @Override
            public void onChange(TimeAndWaitListView view, AppointmentWaitListViewModel oldVM, AppointmentWaitListViewModel newVM) {
                // Hiding does not reset the child, so it keeps whatever view model it was last
                // given until a non-null one arrives.
                if (newVM == null) {
                    view.waitListDetailView.setVisibility(View.GONE);
                }
                else {
                    view.waitListDetailView.setVisibility(View.VISIBLE);
                    view.waitListDetailView.setViewModel(newVM);
                }
            }
        });

        //Bind video participants view
        actions.tertiaryAction.subscribeAndNotify(this, new IPEChangeEventListener<TimeAndWaitListView, VideoParticipantsViewModel>() {
            @Override
            public void onChange(TimeAndWaitListView view, VideoParticipantsViewModel oldVM, VideoParticipantsViewModel newVM) {
                // Short-circuit evaluation keeps hasParticipants from being called on null. A view
                // model with no participants is treated like null: the child is hidden and is not
                // given the new view model.
                if (newVM != null && newVM.hasParticipants() ) {
                    view.videoVisitParticipantsDetailView.setVisibility(View.VISIBLE);
                    view.videoVisitParticipantsDetailView.setViewModel(newVM);
                }
                else {
                    view.videoVisitParticipantsDetailView.setVisibility(View.GONE);
                }
            }
        });
    }
}
