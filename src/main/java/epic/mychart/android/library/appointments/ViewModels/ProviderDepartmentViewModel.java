/*
 * Turns an appointment into observable texts, an image and two button models for its provider and
 * department, and passes call and map taps to a VideoVisitListener. Values are filled by
 * loadAppointment, either from the constructor or from each onAppointmentEvent. Every observable
 * is overwritten on each load, so values from an earlier appointment do not linger. The department
 * field kept here is what the tap handlers read, so taps do nothing until an appointment with a
 * physical department has been loaded. The listener may come from the constructor or later through
 * setListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * The provider and the department of an appointment: where to go, how to get there and how to
 * call.
 */
public class ProviderDepartmentViewModel implements ViewModelBinder {

    /**
     * Receives the taps; openMap and callDepartment compute the arguments from the loaded
     * department.
     */
    public interface VideoVisitListener {
        void onLocationClick(String locationName, LatLng latlng);
        void onContactDetails(String name, String content);
    }

    public final PEChangeObservable<LocalizedText> providerName = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> providerType = new PEChangeObservable<>(null);
    public final PEChangeObservable<ImageSource2> providerImage = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> departmentName = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> arrivalLocation = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> departmentAddress = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> arrivalInstructions = new PEChangeObservable<>(null);
    public final PEChangeObservable<Boolean> showMoreVisible = new PEChangeObservable<>(false);
    public final PEChangeObservable<LocalizedText> departmentPhone = new PEChangeObservable<>(null);
    public final PEChangeObservable<ButtonViewModel> callButtonViewModel = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> callButtonDescription = new PEChangeObservable<>(null);
    public final PEChangeObservable<ButtonViewModel> mapButtonViewModel = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> mapButtonDescription = new PEChangeObservable<>(null);

    /**
     * Null when no appointment has been loaded, when the appointment has no department, or when it
     * is a virtual visit; the tap handlers then do nothing.
     */
    private Department department;
    private VideoVisitListener listener;

    /**
     * Leaves every observable at its initial value until onAppointmentEvent delivers an
     * appointment and setListener supplies a listener.
     */
    public ProviderDepartmentViewModel() {
    }

    public ProviderDepartmentViewModel(@NonNull Appointment appointment, VideoVisitListener listener) {
        this.listener = listener;
        loadAppointment(appointment);
    }

    /**
     * True only for a single appointment, one without component appointments, that has a primary
     * provider, a department or both; a binding with no appointment gives false.
     */
    public static boolean shouldShowProviderDepartment(AppointmentBinding binding) {
        Appointment appointment = binding.appointment;
        return appointment != null && !appointment.hasComponentAppointments()
                && (appointment.getPrimaryProvider() != null || appointment.getDepartment() != null);
    }

    /**
     * Any object that is not a VideoVisitListener is ignored, and the current listener stays.
     */
    @Override
    public void setListener(Object listener) {
        if (listener instanceof VideoVisitListener) {
            this.listener = (VideoVisitListener) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        // An event without an appointment keeps the values already shown rather than clearing
        // them.
        if (appointmentBinding.appointment != null) {
            loadAppointment(appointmentBinding.appointment);
        }
    }

    private void loadAppointment(@NonNull Appointment appointment) {
        final Provider provider = appointment.getPrimaryProvider();
        if (provider == null) {
            providerName.setValue(null);
            providerType.setValue(null);
            providerImage.setValue(null);
        } else {
            providerName.setValue(new LocalizedText.PlainText(provider.getName()));
            // The specialty is read when the text is resolved with a Context, not now, and a null
            // specialty resolves to null.
            providerType.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    CharSequence specialty = provider.getSpecialtyName();
                    return specialty == null ? null : specialty.toString();
                }
            }));
            // The Provider itself is handed over as the image source.
            providerImage.setValue(provider);
        }

        // Virtual visits are treated as having no department, so no address, phone or buttons are
        // shown for them.
        department = appointment.isVirtualVisit() ? null : appointment.getDepartment();
        if (department == null) {
            departmentName.setValue(null);
            arrivalLocation.setValue(null);
            departmentAddress.setValue(null);
            arrivalInstructions.setValue(null);
            departmentPhone.setValue(null);
            callButtonViewModel.setValue(null);
            callButtonDescription.setValue(null);
            mapButtonViewModel.setValue(null);
            mapButtonDescription.setValue(null);
            // Returning here leaves the department field null, so callDepartment and openMap do
            // nothing.
            return;
        }

        // Held in a final local so the button descriptions can format it later, when they are
        // resolved with a Context.
        final String name = department.getName();
        departmentName.setValue(toText(name));
        arrivalLocation.setValue(toText(department.getArrivalLocation()));
        departmentAddress.setValue(toText(department.getDisplayAddress()));
        arrivalInstructions.setValue(toText(department.getArrivalInstructions()));

        // callDepartment reads the same phone again when the button is tapped.
        final String phone = department.getBestPhone();
        departmentPhone.setValue(toText(phone));
        // A blank or missing phone hides the call button and its description together.
        if (StringUtils.isBlank(phone)) {
            callButtonViewModel.setValue(null);
            callButtonDescription.setValue(null);
        } else {
            callButtonViewModel.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_call_button_title), R.drawable.wp_icon_call));
            callButtonDescription.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_future_appointment_call_button_description, name, phone);
                }
            }));
        }

        // The directions button needs either coordinates or a nonblank display address; it is
        // hidden only when both are missing.
        if (department.getLatLng() == null && StringUtils.isBlank(department.getDisplayAddress())) {
            mapButtonViewModel.setValue(null);
            mapButtonDescription.setValue(null);
        } else {
            mapButtonViewModel.setValue(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointment_directions_button_title), R.drawable.wp_icon_directions));
            mapButtonDescription.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_future_appointment_directions_button_description, name);
                }
            }));
        }
    }

    @Nullable
    private static LocalizedText toText(@Nullable String value) {
        return StringUtils.isBlank(value) ? null : new LocalizedText.PlainText(value);
    }

    /**
     * The Context argument is not used; the listener gets the department name and its best phone.
     */
    public void callDepartment(Context context) {
        if (listener != null && department != null) {
            listener.onContactDetails(department.getName(), department.getBestPhone());
        }
    }

    public void openMap(Context context) {
        if (listener != null && department != null) {
            // getLatLng gives (0, 0) when the department has no coordinates.
            LatLng latLng = department.getLatLng();
            // Example: a department reporting (0, 0) ends with latLng null, so the listener gets
            // the display address and no coordinates; a department with real coordinates gets its
            // name and those coordinates.
            if (latLng != null && latLng.latitude == 0 && latLng.longitude == 0) {
                latLng = null;
            }
            listener.onLocationClick(latLng == null ? department.getDisplayAddress() : department.getName(), latLng);
        }
    }
}
