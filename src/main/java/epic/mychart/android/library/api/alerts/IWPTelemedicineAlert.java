/*
 * An alert for an upcoming video visit that exposes the appointment ID, the provider name and the
 * formatted appointment date.
 */
package epic.mychart.android.library.api.alerts;

/**
 * A video visit is coming up.
 */
public interface IWPTelemedicineAlert extends IWPAlert {
    String getAppointmentId();

    String getProviderName();

    IWPFormattedDate getAppointmentDate();
}
