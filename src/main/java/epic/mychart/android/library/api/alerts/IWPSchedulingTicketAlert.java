package epic.mychart.android.library.api.alerts;

/**
 * An appointment can be scheduled from a ticket.
 */
public interface IWPSchedulingTicketAlert extends IWPAlert {}
