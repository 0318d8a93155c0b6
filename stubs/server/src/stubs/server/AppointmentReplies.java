/* Server replacement (stubs/): the appointments calls and pages. */
package stubs.server;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

final class AppointmentReplies extends Replies {
    AppointmentReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        switch (method) {
            case "futureappointmentdetails": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "CSN"));
                if (appointment == null) {
                    return PortalServer.Reply.status(400, "No such appointment");
                }
                return PortalServer.Reply.xml("<GetFutureAppointmentDetailsResponse xmlns=\"urn:Epic-com:MyChartMobile." + call.year + ".Services\">"
                        + appointment(appointment, ZonedDateTime.now()) + "<Organizations/>" + PortalServer.tag("IsCommunityEnabled", "false")
                        + "</GetFutureAppointmentDetailsResponse>");
            }
            case "confirmappointment": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "Csn", "Dat"));
                if (appointment != null && appointment.confirmStatus == 0) {
                    appointment.confirmStatus = 1;
                }
                return PortalServer.Reply.xml("<ConfirmAppointmentResponse>" + PortalServer.tag("Success", String.valueOf(appointment != null && appointment.confirmStatus == 1))
                        + "</ConfirmAppointmentResponse>");
            }
            default:
                return null;
        }
    }

    static PortalData.Appointment find(PortalData.Patient patient, String csn) {
        for (PortalData.Appointment appointment : patient == null ? java.util.List.<PortalData.Appointment>of() : patient.appointments) {
            if (appointment.csn.equals(csn)) {
                return appointment;
            }
        }
        return null;
    }

    /** One visit as the client's Appointment parser reads it. */
    static String appointment(PortalData.Appointment appointment, ZonedDateTime now) {
        return "<Appointment>"
                + PortalServer.tag("Dat", appointment.csn)
                + PortalServer.tag("Csn", appointment.csn)
                + PortalServer.tag("VisitType", appointment.visitType)
                + PortalServer.tag("DateTime", appointment.start(now).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                + PortalServer.tag("Duration", String.valueOf(appointment.durationMinutes))
                + PortalServer.tag("IsCanceled", String.valueOf(appointment.status.equals("Canceled")))
                + PortalServer.tag("SurgeryTimeOfDay", "")
                + PortalServer.tag("ConfirmStatus", String.valueOf(appointment.confirmStatus))
                + "<Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider) + "</Provider>"
                + "<PrimaryDepartment>" + PortalServer.tag("ID", appointment.departmentId) + PortalServer.tag("Name", appointment.department) + "</PrimaryDepartment>"
                + (appointment.instructions == null ? "" : PortalServer.tag("PatientInstruction", appointment.instructions))
                + "</Appointment>";
    }
}
