package epic.mychart.android.library.appointments.ViewModels;

/**
 * Class for any constants used in the appointment ViewModels
 */
public final class AppointmentViewModelConstants {

    /**
     * Key for the contextual FDI param that represents the appointment CSN
     */
    public final static String CONTEXTUAL_FDI_CSN_KEY = "CSN";
    /**
     * Key for the contextual FDI param that represents the appointment patient instruction (Dat)
     */
    public final static String CONTEXTUAL_FDI_DAT_KEY = "DAT";
}
