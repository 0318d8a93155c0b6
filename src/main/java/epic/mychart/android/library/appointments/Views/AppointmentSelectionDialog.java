/*
 * Shows an appointment's rows in a dialog fragment and keeps them in step with a
 * `RowListViewModel` that is supplied at construction. Subclasses put the appointment into the
 * fragment arguments with `createArguments`, provide a view for each row, and return the listener
 * that hears about dismissal. `onCreateDialog` inflates the layout, applies the theme, loads the
 * stored appointment into the view model and then binds it. The section-change listener rebuilds
 * the header, footer, rows and loading state on each change. The view fields are set in
 * `onCreateDialog` before binding, because the listener writes to them.
 */
package epic.mychart.android.library.appointments.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.ViewModels.RowListViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Abstract base class for selection dialogs that allow an appointment to be selected
 */
public abstract class AppointmentSelectionDialog<RowViewModelType, ViewModelType extends RowListViewModel<RowViewModelType>> extends AppCompatDialogFragment {
    /**
     * Listener used to notify the caller when this dialog is dismissed.
     */
    public interface DismissListener {
        /**
         * Called when the dialog is dismissed, including when the close button is pressed.
         */
        void onDismissed(AppointmentSelectionDialog sender);
    }

    /**
     * Key for the appointment parcelable in the arguments; `createArguments` writes it and
     * `onCreateDialog` reads it.
     */
    private final static String APPOINTMENT_KEY = "ComponentAppointmentSelectionDialog.CompositeAppointmentsKey";
    /**
     * Created by the subclass constructor and kept for the fragment's lifetime; `clearSelection`,
     * `selectAppointment` and `onCreateDialog` all drive this one instance.
     */
    private final ViewModelType viewModel;

    /**
     * These view fields stay null until `onCreateDialog` inflates the layout, and also when it
     * falls back to the default dialog.
     */
    private TextView titleLabel;
    private TextView subtitleLabel;
    private LinearLayout rowLayout;
    private ProgressBar loadingIndicator;
    private TextView closeButton;

    /**
     * Initializer
     * @param viewModel the view model backing this dialog
     */
    public AppointmentSelectionDialog(ViewModelType viewModel){
        this.viewModel =  viewModel;
    }

    /**
     * Build a bundle with the specified appointment
     */
    protected static Bundle createArguments(Appointment appointments) {
        // A null appointment can be stored here; `onCreateDialog` then calls `clearSection`
        // instead of loading an appointment.
        Bundle arguments = new Bundle();
        arguments.putParcelable(APPOINTMENT_KEY, appointments);
        return arguments;
    }

    /**
     * Apply branding colors.
     */
    private void applyTheme() {
        // With no current theme, the colors from the layout are kept; this must run after the
        // label fields are assigned, or it would dereference null views.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null) {
            return;
        }

        titleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        subtitleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        closeButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Clear the active selection
     */
    public void clearSelection() {
        // Only the view model changes here; the visible rows follow through the section
        // subscription made in `bindViewModel`.
        viewModel.clearSection();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();

        // Without an activity or arguments, a plain dialog is returned with no layout, no theme
        // and no binding, so the view fields remain null.
        if (activity == null || arguments == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // The layout is inflated with no parent, since the `AlertDialog` takes it through
        // `setView`.
        View view = getActivity().getLayoutInflater().inflate(R.layout.wp_component_appointment_selection_dialog, null);
        titleLabel = (TextView) view.findViewById(R.id.wp_title_label);
        subtitleLabel = (TextView) view.findViewById(R.id.wp_subtitle_label);
        rowLayout = (LinearLayout) view.findViewById(R.id.wp_row_linear_layout);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.wp_loading_indicator);
        closeButton = (TextView) view.findViewById(R.id.wp_close_button);

        // Theming comes after the `findViewById` calls because it sets colors on the title,
        // subtitle and close views.
        applyTheme();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A missing appointment leads to `clearSection`; otherwise the appointment is loaded
        // before binding, so the first section delivered reflects it.
        Appointment appointment = arguments.getParcelable(APPOINTMENT_KEY);
        if (appointment == null) {
            viewModel.clearSection();
        } else {
            viewModel.loadAppointment(appointment);
        }
        // Binding comes after the view fields are assigned, because the section listener writes
        // straight into them.
        bindViewModel(viewModel);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base dismissal runs first; the subclass may return a null listener, in which case no
        // one is notified.
        super.onDismiss(dialog);
        DismissListener listener = this.getDismissListener();
        if (listener != null) {
            listener.onDismissed(this);
        }
    }

    /**
     * Update the dialog to show the specified appointment.
     */
    public void selectAppointment(Appointment appointment) {
        // Loads a different appointment into the same view model; the visible rows change only
        // through the section subscription.
        viewModel.loadAppointment(appointment);
    }

    /**
     * Binds the selected view model to display data and handle events
     */
    protected void bindViewModel(ViewModelType viewModel) {
        // Bindings held for this dialog are released before subscribing; subclass overrides call
        // this method first, so their own event listeners are added after the release.
        PEBindingManager.release(this);
        viewModel.sectionChanges.subscribeAndNotify(this, new IPEChangeEventListener<AppointmentSelectionDialog<RowViewModelType, ViewModelType>,
                RowListViewModel.Section<RowViewModelType>>() {
            @Override
            public void onChange(AppointmentSelectionDialog<RowViewModelType, ViewModelType> sender,
                          RowListViewModel.Section<RowViewModelType> oldValue,
                          RowListViewModel.Section<RowViewModelType> newValue) {
                // A null section, or a fragment that is no longer attached to a context, leaves
                // the current views untouched.
                if (newValue == null || sender.getContext() == null) {
                    return;
                }

                //headers and titles
                SessionUtil.setLabelText(sender.titleLabel, newValue.getHeaderText(sender.getContext()));
                // The subtitle label shows the section's footer text.
                SessionUtil.setLabelText(sender.subtitleLabel, newValue.getFooterText(sender.getContext()));

                //rows
                sender.rowLayout.removeAllViews();
                // A thin separator goes before every row except the first, so 3 rows give row,
                // separator, row, separator, row: five children. Separators are skipped while no
                // activity is attached.
                boolean first = true;
                for (RowViewModelType rowViewModel : newValue.getRows()) {
                    if (!first && sender.getActivity() != null) {
                        sender.rowLayout.addView(sender.getActivity().getLayoutInflater().inflate(R.layout.wp_thin_separator, null),
                                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(sender.getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                    }

                    View view = sender.createRowView(rowViewModel);
                    LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Each row gets weight 1, so the rows share any extra space in the linear
                    // layout equally.
                    layoutParams.weight = 1;

                    sender.rowLayout.addView(view, layoutParams);

                    first = false;
                }

                //loading state
                if (newValue.isLoading()) {
                    // Rows are rebuilt even while loading but stay hidden; only the spinner shows
                    // until the section stops loading.
                    sender.loadingIndicator.setVisibility(View.VISIBLE);
                    sender.rowLayout.setVisibility(View.GONE);
                } else {
                    sender.loadingIndicator.setVisibility(View.GONE);
                    sender.rowLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Must be overridden to provide a suitable view for each row in this dialog
     * @param rowViewModel the view model of the row
     * @return   a view for the row
     */
    protected  abstract View createRowView(RowViewModelType rowViewModel);

    /**
     * Must be overridden to provide a suitable listener
     * @return is the listener
     */
    protected abstract DismissListener getDismissListener();
}
