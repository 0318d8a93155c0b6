/*
 * Turns each component appointment of a visit into an AppointmentItemViewModel3 row and publishes
 * them together as one list. setListener must run before onAppointmentEvent, because each row
 * captures the listener at the moment it is built and never sees a later one.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;

/**
 * The appointments that make up a visit, one stop each.
 */
public class ComponentVisitSectionViewModel implements ViewModelBinder {

    public interface AppointmentListener extends ProviderDepartmentViewModel.VideoVisitListener {
        void onAddToCalendar(Appointment appointment);
    }

    public final PEChangeObservable<ArrayList<AppointmentItemViewModel3>> items = new PEChangeObservable<>(null);

    private AppointmentListener listener;

    public static boolean hasComponentAppointments(AppointmentBinding binding) {
        return binding.appointment != null && binding.appointment.hasComponentAppointments();
    }

    @Override
    public void setListener(Object listener) {
        // An object of any other type is ignored, and the previous listener stays in place.
        if (listener instanceof AppointmentListener) {
            this.listener = (AppointmentListener) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        Appointment appointment = appointmentBinding.appointment;
        // A null appointment, or one without components, publishes null rather than an empty list.
        if (appointment == null || !appointment.hasComponentAppointments()) {
            items.setValue(null);
            return;
        }
        ArrayList<AppointmentItemViewModel3> components = new ArrayList<>();
        // Rows keep the order returned by getComponentAppointments.
        for (Appointment component : appointment.getComponentAppointments()) {
            components.add(new AppointmentItemViewModel3(component, listener));
        }
        items.setValue(components);
    }
}
