/*
 * An alert offering an earlier appointment slot; it exposes only the appointment type.
 */
package epic.mychart.android.library.api.alerts;

/**
 * An earlier appointment slot is offered.
 */
public interface IWPFastPassOfferAlert extends IWPAlert {
    String getAppointmentType();
}
