/* Server replacement (stubs/): the appointments calls and pages. */
package stubs.server;

import org.w3c.dom.NodeList;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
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
            case "respondtooffer": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "WaitListCSN"));
                PortalData.Offer offer = appointment == null ? null : appointment.offer;
                if (offer == null || !offer.id.equals(PortalServer.param(call, "ID")) || offer.status != 0) {
                    return PortalServer.Reply.xml("<RespondToOfferResponse>" + PortalServer.tag("Result", "Failure") + "</RespondToOfferResponse>");
                }
                offer.viewed = true;
                if (Boolean.parseBoolean(PortalServer.param(call, "IsAccept"))) {
                    offer.status = 1;
                    appointment.daysFromToday = offer.daysFromToday;
                    appointment.time = offer.time;
                    appointment.onWaitList = false;
                } else {
                    offer.status = 2;
                }
                return PortalServer.Reply.xml("<RespondToOfferResponse>" + PortalServer.tag("Result", "Success") + PortalServer.tag("OfferStatus", String.valueOf(offer.status))
                        + (offer.status == 1 ? appointment(appointment, ZonedDateTime.now()) : "") + "</RespondToOfferResponse>");
            }
            case "markoffersasviewed": {
                NodeList ids = call.xml.getElementsByTagNameNS("*", "ID");
                NodeList csns = call.xml.getElementsByTagNameNS("*", "WaitListCSN");
                for (int i = 0; i < ids.getLength() && i < csns.getLength(); i++) {
                    PortalData.Appointment appointment = find(patient, csns.item(i).getTextContent());
                    if (appointment != null && appointment.offer != null && appointment.offer.id.equals(ids.item(i).getTextContent())) {
                        appointment.offer.viewed = true;
                    }
                }
                return PortalServer.Reply.xml(PortalServer.tag("boolean", "true"));
            }
            case "addappointmenttowaitlist": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "CSN"));
                boolean done = appointment != null && appointment.canWaitList;
                if (done) {
                    appointment.onWaitList = "1".equals(PortalServer.param(call, "AddRemove"));
                }
                return PortalServer.Reply.xml("<AddAppointmentToWaitListResponse>" + PortalServer.tag("Success", String.valueOf(done)) + "</AddAppointmentToWaitListResponse>");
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

    private static String questionnaires(PortalData.Appointment appointment) {
        StringBuilder xml = new StringBuilder("<Questionnaires>");
        for (int i = 0; i < appointment.questionnaires.size(); i++) {
            xml.append("<Questionnaire>").append(PortalServer.tag("ID", appointment.csn + "-" + (i + 1)))
                    .append(PortalServer.tag("Name", appointment.questionnaires.get(i))).append(PortalServer.tag("IsCompleted", "false")).append("</Questionnaire>");
        }
        return xml.append("</Questionnaires>").toString();
    }

    /** A wait-listed visit's entry: the visit as it stands and the slot its offer holds for it. */
    private static String waitListEntry(PortalData.Appointment appointment, ZonedDateTime now) {
        if (!appointment.onWaitList && appointment.offer == null) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<WaitListEntry>").append(PortalServer.tag("Csn", appointment.csn))
                .append(slot("CurrentAppointment", appointment, appointment.start(now)));
        PortalData.Offer offer = appointment.offer;
        if (offer != null) {
            ZonedDateTime sent = now.toLocalDate().atTime(LocalTime.parse(offer.sentTime)).atZone(now.getZone());
            ZonedDateTime slot = now.toLocalDate().plusDays(offer.daysFromToday).atTime(LocalTime.parse(offer.time)).atZone(now.getZone());
            xml.append("<Offers><Offer>").append(PortalServer.tag("ID", offer.id)).append(PortalServer.tag("Status", String.valueOf(offer.status)))
                    .append(PortalServer.tag("SentInstantUtc", iso(sent))).append(PortalServer.tag("ExpirationInstantUtc", iso(sent.plusHours(offer.hoursToRespond))))
                    .append(slot("OfferedAppointment", appointment, slot)).append("</Offer></Offers>");
        }
        return xml.append("</WaitListEntry>").toString();
    }

    private static String slot(String element, PortalData.Appointment appointment, ZonedDateTime start) {
        return "<" + element + ">" + PortalServer.tag("Csn", appointment.csn) + PortalServer.tag("DateTime", iso(start))
                + "<Providers><Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider) + "</Provider></Providers>"
                + "<VisitType>" + PortalServer.tag("Name", appointment.visitType) + "</VisitType></" + element + ">";
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String iso(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Appointment appointment = find(PortalServer.patient(call.session.user, call.index), pageParameter(call, "csn"));
        if (appointment == null) {
            return null;
        }
        String visit = appointment.visitType + " with " + appointment.provider + " on "
                + appointment.start(ZonedDateTime.now()).format(DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US)) + ", " + appointment.department;
        switch (mode.toLowerCase(Locale.US)) {
            case "echeckin":
                return "eCheck-in for " + visit + ". Review your personal information, insurance, medications and allergies"
                        + (appointment.questionnaires.isEmpty() ? "." : ", then answer: " + String.join(", ", appointment.questionnaires) + ".");
            case "visitpayment":
                return String.format(Locale.US, "Copay for %s: $%.2f due, $%.2f paid.", visit, appointment.copay - appointment.copayPaid, appointment.copayPaid);
            case "appointmentquestionnaires":
                return "Questionnaires for " + visit + ": " + (appointment.questionnaires.isEmpty() ? "none." : String.join(", ", appointment.questionnaires) + ".");
            default:
                return null;
        }
    }

    /** A parameter the client hands a web page in its login-token request (Parameters/Parameter with Name and Value). */
    private static String pageParameter(PortalServer.Call call, String name) {
        NodeList parameters = call.xml == null ? null : call.xml.getElementsByTagNameNS("*", "Parameter");
        for (int i = 0; parameters != null && i < parameters.getLength(); i++) {
            String parameterName = null;
            String value = null;
            for (org.w3c.dom.Node child = parameters.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                if ("Name".equalsIgnoreCase(child.getLocalName())) {
                    parameterName = child.getTextContent();
                } else if ("Value".equalsIgnoreCase(child.getLocalName())) {
                    value = child.getTextContent();
                }
            }
            if (name.equalsIgnoreCase(parameterName)) {
                return value;
            }
        }
        return null;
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
                + PortalServer.tag("DateTime", iso(appointment.start(now)))
                + PortalServer.tag("Duration", String.valueOf(appointment.durationMinutes))
                + PortalServer.tag("IsCanceled", String.valueOf(appointment.status.equals("Canceled")))
                + PortalServer.tag("SurgeryTimeOfDay", "")
                + PortalServer.tag("ConfirmStatus", String.valueOf(appointment.confirmStatus))
                + PortalServer.tag("CancelDirectAllowed", String.valueOf(appointment.cancelDirect))
                + PortalServer.tag("CancelRequestSent", String.valueOf(appointment.cancelRequestSent))
                + "<Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider) + "</Provider>"
                + "<PrimaryDepartment>" + PortalServer.tag("ID", appointment.departmentId) + PortalServer.tag("Name", appointment.department) + "</PrimaryDepartment>"
                + (appointment.instructions == null ? "" : PortalServer.tag("PatientInstruction", appointment.instructions))
                + PortalServer.tag("CanAddToWaitList", String.valueOf(appointment.canWaitList))
                + PortalServer.tag("IsOnWaitList", String.valueOf(appointment.onWaitList))
                + waitListEntry(appointment, now)
                + (appointment.echeckin == 0 ? "" : PortalServer.tag("ECheckInStatus", String.valueOf(appointment.echeckin)))
                + questionnaires(appointment)
                + (appointment.copay == 0 ? "" : "<Copay>" + PortalServer.tag("Amount", money(appointment.copay - appointment.copayPaid))
                        + PortalServer.tag("AmountPaid", money(appointment.copayPaid)) + PortalServer.tag("IsPaid", String.valueOf(appointment.copayPaid >= appointment.copay))
                        + PortalServer.tag("EnablePayment", "true") + "</Copay>")
                + "</Appointment>";
    }
}
