package epic.mychart.android.library.appointments.ViewModels;

/**
 * An interface for view models that bind appointment data to the view.
 */
public interface ViewModelBinder {

    /**
     * This method should be used to set the listener for any button click actions.
     * @param listener An object that will handle button click actions.
     */
    void setListener(Object listener);

    /**
     * This method should be called when the AppointmentBinding object changes and the viewmodel bindings need to be updated.
     * @param appointmentBinding The updated AppointmentBinding object.
     */
    void onAppointmentEvent(AppointmentBinding appointmentBinding);
}
