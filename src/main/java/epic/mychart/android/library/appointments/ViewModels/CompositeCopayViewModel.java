/*
 * Turns a composite appointment into one section of CopayDetailViewModel rows, one for each
 * appointment listed by CopaySummary, with a payment header and a footer of totals. The section is
 * published through sectionChanges. This view model also serves as each row's action listener: pay
 * requests are re-fired on copayEvents, and a choose-visit request is only logged as an error.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.CurrencyUtil;
import epic.mychart.android.library.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A RowListViewModel implementation that shows a list of CopayDetailViewModels for a CompositeAppointment.
 */
public class CompositeCopayViewModel extends RowListViewModel<CopayDetailViewModel> implements CopayDetailViewModel.CopayActionListener {

    /**
     * Observers receive the sub appointment whose pay button was requested.
     */
    public final PEEventInfoObservable<Appointment> copayEvents = new PEEventInfoObservable<>();

    @Override
    public void loadAppointment(@NonNull Appointment appointment) {
        // A non-composite appointment, or a summary with no appointments, returns before
        // sectionChanges is set, so observers see no new section.
        if(!appointment.isComposite()){
            return;
        }
        CopayDetailViewModel.CopaySummary copaySummary = new CopayDetailViewModel.CopaySummary(appointment);
        if(copaySummary.getAppointments().size() == 0) {
            return;
        }
        final Section<CopayDetailViewModel> section = new Section<>();
        section.setLoading(false);
        List<CopayDetailViewModel> rows = new ArrayList<>();
        for (Appointment subAppointment : copaySummary.getAppointments()) {
            final CopayDetailViewModel copayDetailViewModel = new CopayDetailViewModel(subAppointment);
            // Hands this view model to each row through onUpdate; this class implements the row's
            // CopayActionListener.
            copayDetailViewModel.onUpdate(this);
            rows.add(copayDetailViewModel);
        }
        section.setRows(rows);

        // Both totals are formatted once here and captured by the footer source. Each resolve call
        // then builds two localized lines joined by a newline.
        final String totalDue = CurrencyUtil.formatCurrency(copaySummary.getEstimatedTotal());
        final String totalPaid = CurrencyUtil.formatCurrency(copaySummary.getPaidTotal());
        section.setFooterText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return context.getString(R.string.wp_composite_appointment_total_payment_due, totalDue) + "\n" +
                       context.getString(R.string.wp_composite_appointment_total_payment_paid, totalPaid);
            }
        }));

        final LocalizedText headerText = new LocalizedText.FormattedResourceText(
                R.string.wp_appointment_payment_name
        );
        section.setHeaderText(headerText);

        // Publishes the finished section to sectionChanges observers in a single step, after rows,
        // footer and header are all set.
        sectionChanges.setValue(section);
    }

    @Override
    public void onPayRequested(@NonNull Appointment appointment) {
        copayEvents.fire(appointment);
    }

    @Override
    public void onChooseCopayVisit(@NonNull Appointment appointment) {
        // Only logs; no event is fired and no dialog is shown.
        LogUtil.getInstance().logError("launchCompositeCopaySelectionDialog should never get called in CopaySelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }
}
