/* Server replacement (stubs/): the appointments calls and pages. */
package stubs.server;

import org.w3c.dom.NodeList;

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
            case "linkedappointments": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "Dat"));
                if (appointment == null) {
                    return PortalServer.Reply.status(400, "No such appointment");
                }
                return PortalServer.Reply.xml("<GetLinkedAppointmentsResponse>" + linkedAppointments(call.org, patient, appointment)
                        + "<Organizations/>" + PortalServer.tag("IsCommunityEnabled", "false") + "</GetLinkedAppointmentsResponse>");
            }
            case "cancelappointment":
            case "cancelappointmentrequest": {
                boolean canceled = false;
                NodeList dats = call.xml.getElementsByTagNameNS("*", "Dat");
                for (int i = 0; i < dats.getLength(); i++) {
                    PortalData.Appointment appointment = find(patient, dats.item(i).getTextContent());
                    if (appointment != null && !appointment.status.equals("Canceled")) {
                        appointment.cancelReason = PortalServer.param(call, "Reason");
                        appointment.cancelComment = PortalServer.param(call, "Comment");
                        if (method.equals("cancelappointment") && appointment.cancelDirect) {
                            appointment.status = "Canceled";
                        } else {
                            appointment.cancelRequestSent = true;
                        }
                        canceled = true;
                    }
                }
                return PortalServer.Reply.xml(PortalServer.tag("boolean", String.valueOf(canceled)));
            }
            default:
                return null;
        }
    }

    /** What cancelling a visit takes: the organisation's reasons (one required), and the patient's other visits that day, cancelled with it. */
    private String linkedAppointments(PortalData.Organization org, PortalData.Patient patient, PortalData.Appointment appointment) {
        ZonedDateTime now = ZonedDateTime.now();
        StringBuilder xml = new StringBuilder("<LinkedAppointments>").append(PortalServer.tag("AllowComments", "true"))
                .append(PortalServer.tag("CancelReasonRequired", String.valueOf(!org.cancelReasons.isEmpty()))).append("<CancelReasons>");
        for (PortalData.CancelReason reason : org.cancelReasons) {
            xml.append("<WPObject>").append(PortalServer.tag("ObjectID", reason.id)).append(PortalServer.tag("Name", reason.name)).append("</WPObject>");
        }
        xml.append("</CancelReasons><Appointments>");
        for (PortalData.Appointment other : patient.appointments) {
            if (other != appointment && !other.requested && !other.status.equals("Canceled") && other.daysFromToday == appointment.daysFromToday) {
                xml.append(appointment(other, now));
            }
        }
        return xml.append("</Appointments></LinkedAppointments>").toString();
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
                + PortalServer.tag("CancelDirectAllowed", String.valueOf(appointment.cancelDirect))
                + PortalServer.tag("CancelRequestSent", String.valueOf(appointment.cancelRequestSent))
                + "<Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider) + "</Provider>"
                + "<PrimaryDepartment>" + PortalServer.tag("ID", appointment.departmentId) + PortalServer.tag("Name", appointment.department) + "</PrimaryDepartment>"
                + (appointment.instructions == null ? "" : PortalServer.tag("PatientInstruction", appointment.instructions))
                + "</Appointment>";
    }
}
