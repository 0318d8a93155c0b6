/*
 * Chooses one of six fixed layouts for an appointment's details screen. For the chosen layout it
 * also supplies two ordered lists: the detail sections and the get-ready items.
 * displayConfigurationForAppointment runs a chain of checks on the appointment to pick the
 * constant, and callers then ask that constant for its two lists. A list's position is the display
 * position. Each call to either list method builds and returns a new ArrayList, so a caller can
 * filter or reorder its copy without affecting later calls.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for which order to display sections and cells in an appointment's details screen.
 * Each configuration contains its own lists for showing a specific order.
 */

public enum AppointmentDisplayConfiguration {
    /**
     * REGULAR is the fallback when none of the checks in displayConfigurationForAppointment match.
     * It has the fullest layout: 13 sections and 9 get-ready items.
     */
    REGULAR {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            // Double-brace initialization: the inner braces are an instance initializer of an
            // anonymous ArrayList subclass. The list is therefore created and filled again on
            // every call.
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.VISIT_MODE);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.ECHECKIN_BANNER);
                add(FutureDetailsSectionType.USER_INITIATED_ARRIVAL);
                add(FutureDetailsSectionType.WAIT_LIST_OFFER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.VIDEO_VISIT_QUEUE_TIME);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }
        // The order in which get-ready items are listed for this layout. Unlike INPATIENT, it
        // includes HARDWARE_TEST and HELLO_PATIENT.
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.HARDWARE_TEST);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    },
    /**
     * INPATIENT is the only layout with the INPATIENT section. It omits CANCELLED_INDICATOR,
     * VISIT_MODE and TIME_AND_WAIT_LIST.
     */
    INPATIENT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.INPATIENT);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.CASES);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    },
    /**
     * COMPOSITE shows COMPONENT_APPOINTMENTS where REGULAR shows CASES. Its get-ready list ends
     * with COMPOSITE_INSTRUCTIONS instead of PATIENT_INSTRUCTIONS.
     */
    COMPOSITE {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
                add(FutureDetailsSectionType.COMPONENT_APPOINTMENTS);
                add(FutureDetailsSectionType.GET_READY);
            }};
        }
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.CONFIRMATION);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.VISIT_GUIDE);
                add(GetReadyItemType.HELLO_PATIENT);
                add(GetReadyItemType.COMPOSITE_INSTRUCTIONS);
            }};
        }
    },
    /**
     * EMERGENCY has no GET_READY section, and its get-ready list is empty.
     */
    EMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            // Returns an empty list rather than null, so callers that loop over the items simply
            // get none.
            return new ArrayList<GetReadyItemType>() {{
            }};
        }
    },
    /**
     * INPROGRESSEMERGENCY places GET_READY before PROVIDER_DEPARTMENT, and QUESTIONNAIRES before
     * COPAY.
     */
    INPROGRESSEMERGENCY {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.BARCODE);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.QUESTIONNAIRES);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.VISIT_GUIDE);
            }};
        }
    },
    /**
     * EVISIT places GET_READY second, ahead of CANCELLED_INDICATOR and the time section.
     */
    EVISIT {
        @Override
        public List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections() {
            return new ArrayList<FutureDetailsSectionType>() {{
                add(FutureDetailsSectionType.HEADER);
                add(FutureDetailsSectionType.GET_READY);
                add(FutureDetailsSectionType.CANCELLED_INDICATOR);
                add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
                add(FutureDetailsSectionType.PROVIDER_DEPARTMENT);
            }};
        }
        @Override
        public List<GetReadyItemType> getOrderedGetReadyItems() {
            return new ArrayList<GetReadyItemType>() {{
                add(GetReadyItemType.ECHECKIN);
                add(GetReadyItemType.COPAY);
                add(GetReadyItemType.CUSTOM_FEATURES);
                add(GetReadyItemType.PATIENT_INSTRUCTIONS);
            }};
        }
    };

    /**
     * Each constant must override both list methods, so adding a constant without its two lists
     * fails to compile.
     */
    public abstract List<FutureDetailsSectionType> getOrderedFutureAppointmentDetailSections();
    public abstract List<GetReadyItemType> getOrderedGetReadyItems();

    /**
     * The checks run top to bottom and the first match wins. For example, an appointment that has
     * component appointments and is also an admission gets COMPOSITE. An upcoming ED appointment
     * gets one of the emergency layouts even if it has an e-visit. A null appointment throws
     * NullPointerException at the first check.
     */
    public static AppointmentDisplayConfiguration displayConfigurationForAppointment(Appointment appointment) {
        if (appointment.hasComponentAppointments()) {
            return AppointmentDisplayConfiguration.COMPOSITE;
        } else if (appointment.isUpcomingED()){
            // Inside the ED branch, an appointment in progress gets INPROGRESSEMERGENCY; any other
            // upcoming ED appointment gets EMERGENCY.
            if (appointment.isInProgress()){
                return AppointmentDisplayConfiguration.INPROGRESSEMERGENCY;
            }
            return AppointmentDisplayConfiguration.EMERGENCY;
        } else if (appointment.isAdmission()) {
            return AppointmentDisplayConfiguration.INPATIENT;
        } else if (appointment.hasEVisit()) {
            return AppointmentDisplayConfiguration.EVISIT;
        }
        // Reached only when no component appointments, ED, admission or e-visit check matched.
        return AppointmentDisplayConfiguration.REGULAR;
    }
}
