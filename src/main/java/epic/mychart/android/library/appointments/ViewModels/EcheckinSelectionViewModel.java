/*
 * Drives a selection list of the component e-check-ins inside a composite appointment.
 * loadAppointment turns each enabled component into an EcheckinDetailViewModel registered with
 * this object. It groups them into one section with a header and a completed-count footer, and
 * publishes that section through sectionChanges. The rows call back through EcheckinActions, which
 * this class turns into events on its three observables. The static hasMultipleCheckins lets a
 * caller decide whether a selection is needed at all.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class EcheckinSelectionViewModel extends RowListViewModel<EcheckinDetailViewModel> implements EcheckinDetailViewModel.EcheckinActions {
    public final PEEventInfoObservable<Appointment> notStartedEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> inProgressEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> completedEvent = new PEEventInfoObservable<>();

    /**
     * Counts only components that AppointmentDisplayUtils treats as e-check-in enabled, and
     * ignores Completed ones. For example, one in progress and two not started gives true; three
     * not started and none in progress gives false; two in progress gives true.
     */
    public static boolean hasMultipleCheckins(@NonNull Appointment appointment){
        if(!appointment.hasComponentAppointments()){
            return false;
        }
        int numInProgress = 0;
        int numNotStarted = 0;
        List<Appointment> components = appointment.getComponentAppointments();
        for(Appointment childAppt : components){
            if(!AppointmentDisplayUtils.isECheckInEnabled(childAppt)) {
                continue;
            }
            switch (childAppt.getECheckInStatus()) {
                case NotStarted:
                    numNotStarted++;
                    break;
                case InProgress:
                    numInProgress++;
                    break;
                default:
                    break;
            }
        }
        //we have multiple checkins if we have multiple to be completed, or if we have a new one and an in progress one
        return numInProgress > 1 || (numInProgress > 0 && numNotStarted > 0);
    }

    @Override
    public void openEcheckin(@NonNull Appointment compositeAppointment) {
        // Only logs a message; no e-check-in is opened from this level.
        DebugLogger.getInstance().logMessage("tappedEcheckinButtonWithCompositeAppointment should never get called " +
                "in EcheckinSelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }

    @Override
    public void loadAppointment(@NonNull final Appointment appointment) {
        // A non-composite appointment publishes nothing, which leaves any previous section in
        // place.
        if(!appointment.hasComponentAppointments()){
            return;
        }
        Section<EcheckinDetailViewModel> section = new Section<>();
        section.setLoading(false);
        List<EcheckinDetailViewModel> echeckins = new ArrayList<>();
        int completed = 0;
        int numEnabled = 0;
        List<Appointment> components = appointment.getComponentAppointments();
        for(Appointment childAppt : components){
            if(!EcheckinDetailViewModel.isEcheckinEnabled(childAppt)){
                continue;
            }
            numEnabled++;
            if(childAppt.getECheckInStatus() == Appointment.ECheckInStatus.Completed){
                completed++;
            }
            EcheckinDetailViewModel detailViewModel = new EcheckinDetailViewModel();
            // Registering this view model before loading lets the row report its actions back
            // through EcheckinActions.
            detailViewModel.onUpdate(this);
            detailViewModel.loadAppointment(childAppt);
            echeckins.add(detailViewModel);
        }
        section.setRows(echeckins);
        // The header and footer are computed only when the view asks for them, using the Context
        // it supplies.
        section.setHeaderText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
            }
        }));
        // Anonymous classes can capture only effectively final locals, so the loop counters are
        // copied first. With 2 of 3 enabled components completed, the footer receives "2" and "3".
        final int numCompleted = completed;
        final int finalNumEnabled = numEnabled;
        section.setFooterText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(@NonNull Context context) {
                return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                        AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment),
                        Integer.toString(numCompleted), Integer.toString(finalNumEnabled));
            }
        }));
        // The whole section is replaced at once, and observers redraw from this single value.
        sectionChanges.setValue(section);
    }

    @Override
    public void viewCompletedEcheckin(@NonNull Appointment appointment) {
        inProgressEvent.fire(appointment);
    }

    @Override
    public void openAppointmentDetails(Appointment appointment) {
        notStartedEvent.fire(appointment);
    }

    @Override
    public void openEvisitResponse(Appointment eCheckin) {
        completedEvent.fire(eCheckin);
    }
}
