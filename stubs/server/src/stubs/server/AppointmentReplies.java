/* Server replacement (stubs/): the appointments calls and pages. */
package stubs.server;

import org.w3c.dom.NodeList;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.time.temporal.ChronoUnit;

final class AppointmentReplies extends Replies {
    AppointmentReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (call.command.toLowerCase(Locale.US).startsWith("scheduling/")) {
            return scheduling(call, patient, call.command.split("/"));
        }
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
            case "guide": {
                ZonedDateTime now = ZonedDateTime.now();
                List<String> lines = new ArrayList<>();
                lines.add("Your visit guide");
                for (PortalData.Appointment appointment : patient == null ? List.<PortalData.Appointment>of() : patient.appointments) {
                    if (appointment.visitGuide && !appointment.status.equals("Canceled") && appointment.start(now).isAfter(now)) {
                        lines.add(appointment.visitType + " with " + appointment.provider + " on "
                                + appointment.start(now).format(DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US)) + ", " + appointment.department);
                        if (appointment.instructions != null) {
                            lines.add(appointment.instructions);
                        }
                    }
                }
                return PortalServer.Reply.xml("<GetPatientVisitGuideResponse>" + PortalServer.tag("Result", lines.size() > 1 ? "SUCCESS" : "INVALID")
                        + PortalServer.tag("Document", lines.size() > 1 ? Base64.getEncoder().encodeToString(pdf(lines)) : "") + "</GetPatientVisitGuideResponse>");
            }
            case "pastappointmentdetails": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "DAT"));
                if (appointment == null) {
                    return PortalServer.Reply.status(400, "No such appointment");
                }
                ZonedDateTime now = ZonedDateTime.now();
                List<String> lines = new ArrayList<>();
                lines.add("After Visit Summary: " + appointment.visitType);
                lines.add(appointment.start(now).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy 'at' h:mm a", Locale.US)) + ", " + appointment.department);
                lines.add("Seen by " + appointment.provider);
                lines.addAll(appointment.summary);
                return PortalServer.Reply.xml("<GetPastAppointmentDetailsResponse>" + PortalServer.tag("Dat", appointment.csn) + PortalServer.tag("csn", appointment.csn)
                        + PortalServer.tag("Date", appointment.start(now).toLocalDateTime().toString()) + PortalServer.tag("VisitType", appointment.visitType)
                        + "<Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider) + "</Provider>"
                        + PortalServer.tag("FollowUpInstructions", String.join(" ", appointment.summary))
                        + "<AvsPdfs><AvsPdf>" + PortalServer.tag("FileBlob", Base64.getEncoder().encodeToString(pdf(lines)))
                        + PortalServer.tag("FileName", "After Visit Summary " + appointment.csn + ".pdf") + PortalServer.tag("DocumentId", "AVS-" + appointment.csn)
                        + "</AvsPdf></AvsPdfs><Organizations/>" + PortalServer.tag("IsCommunityEnabled", "false") + "</GetPastAppointmentDetailsResponse>");
            }
            case "checkinappointment": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "CSN"));
                ZonedDateTime now = ZonedDateTime.now();
                // A self-arrival visit checks in within twelve hours of its start, also when that falls on another date.
                boolean today = appointment != null && appointment.selfArrival && Math.abs(ChronoUnit.HOURS.between(now, appointment.start(now))) < 12
                        && !appointment.status.equals("Canceled");
                if (today) {
                    appointment.arrival = 2;
                }
                return PortalServer.Reply.xml("<CheckInAppointmentResponse>" + PortalServer.tag("ArrivalStatus", today ? "2" : "0")
                        + (today ? "" : PortalServer.tag("ErrorMessage", "This visit cannot be checked in today.")) + "</CheckInAppointmentResponse>");
            }
            case "getproviderstatus": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "CSN"));
                return PortalServer.Reply.xml("<GetProviderStatusResponse>" + PortalServer.tag("IsProviderConnected", String.valueOf(appointment != null && appointment.providerJoined))
                        + "</GetProviderStatusResponse>");
            }
            case "initialize": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "Dat"));
                boolean canJoin = appointment != null && canJoin(appointment, ZonedDateTime.now());
                return PortalServer.Reply.xml("<InitializeResponse>" + PortalServer.tag("CanJoinVideoVisit", String.valueOf(canJoin))
                        + (canJoin ? PortalServer.tag("VideoVisitKey", "VV-" + appointment.csn) : "") + "</InitializeResponse>");
            }
            case "setconnectionstatus": {
                PortalData.Appointment appointment = find(patient, PortalServer.param(call, "Dat"));
                if (appointment == null || !("VV-" + appointment.csn).equals(PortalServer.param(call, "VideoVisitKey"))) {
                    return PortalServer.Reply.status(400, "No such video visit");
                }
                String status = PortalServer.param(call, "ConnectionStatus");
                appointment.connection = "1".equals(status) ? "joined" : "2".equals(status) ? "hung up" : "3".equals(status) ? "waiting" : status;
                return PortalServer.Reply.xml(PortalServer.tag("string", appointment.connection));
            }
            case "getextensiblelink": {
                String fdi = PortalServer.param(call, "fdiID");
                PortalData.Appointment appointment = fdi == null ? null : find(patient, fdi.substring(fdi.indexOf('-') + 1));
                boolean hardwareTest = fdi != null && fdi.startsWith("HWTEST-");
                if (appointment == null || !appointment.video || !(fdi.startsWith("VIDEO-") || fdi.startsWith("LOBBY-") || hardwareTest && appointment.hardwareTest)) {
                    return null;
                }
                String visit = appointment.visitType + " with " + appointment.provider;
                String page = hardwareTest ? "Test your camera, microphone and speaker before your " + visit + "."
                        : fdi.startsWith("LOBBY-")
                        ? "Waiting room for your " + visit + ". " + (appointment.providerJoined ? appointment.provider + " has joined." : appointment.provider + " has not joined yet.")
                        : "Video visit " + "VV-" + appointment.csn + ": " + visit + ".";
                return PortalServer.Reply.xml("<GetExtensibleLinkResponse>" + PortalServer.tag("Url", mServer.webUrl(call.org, page))
                        + PortalServer.tag("LaunchMode", fdi.startsWith("VIDEO-") ? "2" : "1") + "<AllowedHosts>" + PortalServer.tag("string", "127.0.0.1")
                        + "</AllowedHosts></GetExtensibleLinkResponse>");
            }
            default:
                return null;
        }
    }

    /** A video visit can be joined from half an hour before it starts until it is due to end. */
    private static boolean canJoin(PortalData.Appointment appointment, ZonedDateTime now) {
        ZonedDateTime start = appointment.start(now);
        return appointment.video && !appointment.status.equals("Canceled") && !now.isBefore(start.minusMinutes(30))
                && now.isBefore(start.plusMinutes(appointment.durationMinutes));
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

    /** The guests invited to a video visit, as the client's Appointment parser collects them (one child element each). */
    private static String guests(PortalData.Appointment appointment) {
        StringBuilder xml = new StringBuilder("<VideoVisitInvitedGuests>");
        for (String guest : appointment.guests) {
            xml.append(PortalServer.tag("string", guest));
        }
        return xml.append("</VideoVisitInvitedGuests>").toString();
    }

    private static String featureLinks(PortalData.Appointment appointment) {
        if (appointment.featureLinks.isEmpty()) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<AdditionalActions>");
        for (String fdiId : appointment.featureLinks) {
            xml.append(PortalServer.tag("string", fdiId));
        }
        return xml.append("</AdditionalActions>").toString();
    }

    /** The visit's surgery as its one surgical case: the day, the start time with its offset, the procedures with their surgeons, and what to do before. */
    private static String surgery(PortalData.Appointment appointment, ZonedDateTime now) {
        PortalData.Surgery surgery = appointment.surgery;
        if (surgery == null) {
            return "";
        }
        ZonedDateTime start = appointment.start(now).with(LocalTime.parse(surgery.time));
        StringBuilder xml = new StringBuilder("<Cases><SurgicalCase>").append(PortalServer.tag("DateIso", start.toLocalDate().toString()))
                .append(PortalServer.tag("SurgeryTime", start.format(DateTimeFormatter.ofPattern("HH:mm:ssXXX")))).append("<Procedures>");
        for (PortalData.SurgicalProcedure procedure : surgery.procedures) {
            xml.append("<Procedure>").append(PortalServer.tag("Name", procedure.name))
                    .append("<Providers><Provider>").append(PortalServer.tag("Name", procedure.surgeon)).append("</Provider></Providers></Procedure>");
        }
        xml.append("</Procedures>");
        if (surgery.instructions != null) {
            xml.append(PortalServer.tag("PlainPatientInstructions", surgery.instructions));
        }
        return xml.append("</SurgicalCase></Cases>").toString();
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

    /** A one-page PDF document that shows the lines as text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 72 720 Td 16 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String iso(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ---- native scheduling ----

    private PortalServer.Reply scheduling(PortalServer.Call call, PortalData.Patient patient, String[] path) {
        PortalData.Scheduling scheduling = call.org.scheduling;
        if (scheduling == null || patient == null) {
            return PortalServer.Reply.status(404, "No scheduling");
        }
        PortalData.VisitReason reason = path.length > 2 ? reason(scheduling, path[2]) : reason(scheduling, PortalServer.param(call, "ReasonForVisitIndex"));
        ZonedDateTime now = ZonedDateTime.now();
        StringBuilder xml = new StringBuilder();
        switch (path[1].toLowerCase(Locale.US)) {
            case "information":
                xml.append("<SchedulingInformation>").append(PortalServer.tag("Allowed", "true")).append("<ReasonsForVisit>");
                for (PortalData.VisitReason each : scheduling.reasons) {
                    xml.append("<ReasonForVisit>").append(PortalServer.tag("ID", each.id)).append(PortalServer.tag("Name", each.name)).append("</ReasonForVisit>");
                }
                return PortalServer.Reply.xml(xml.append("</ReasonsForVisit></SchedulingInformation>").toString());
            case "visittypes":
                return PortalServer.Reply.xml("<VisitTypeInformation>" + PortalServer.tag("IsSchedulable", String.valueOf(reason != null))
                        + PortalServer.tag("StartDate", now.toLocalDate().plusDays(1).toString())
                        + PortalServer.tag("EndDate", now.toLocalDate().plusDays(scheduling.daysAhead + 1).toString()) + "</VisitTypeInformation>");
            case "providers": {
                xml.append("<SchedulingProvidersInformation>").append(PortalServer.tag("CanSchedule", String.valueOf(reason != null)));
                StringBuilder centers = new StringBuilder("<Centers>");
                StringBuilder departments = new StringBuilder("<SchedulingDepartments>");
                StringBuilder providers = new StringBuilder("<SchedulingProviders>");
                for (PortalData.SchedulingProvider provider : providers(scheduling, reason)) {
                    String center = "<Center>" + PortalServer.tag("ID", provider.centerId) + PortalServer.tag("Name", provider.center) + "</Center>";
                    if (centers.indexOf(center) < 0) {
                        centers.append(center);
                    }
                    departments.append("<SchedulingDepartment>").append(PortalServer.tag("ID", provider.departmentId))
                            .append(PortalServer.tag("Name", provider.department)).append(center).append("</SchedulingDepartment>");
                    providers.append("<SchedulingProvider>").append(PortalServer.tag("ID", provider.id)).append(PortalServer.tag("Name", provider.name))
                            .append(PortalServer.tag("IsPcp", String.valueOf(provider.pcp))).append("<DepartmentIDs>")
                            .append(PortalServer.tag("string", provider.departmentId)).append("</DepartmentIDs></SchedulingProvider>");
                }
                return PortalServer.Reply.xml(xml.append(centers).append("</Centers>").append(departments).append("</SchedulingDepartments>")
                        .append(providers).append("</SchedulingProviders></SchedulingProvidersInformation>").toString());
            }
            case "slots": {
                LocalDate date = LocalDate.parse(PortalServer.param(call, "Date"));
                xml.append("<Slots>");
                NodeList asked = call.xml.getElementsByTagNameNS("*", "ProviderID");
                for (PortalData.SchedulingProvider provider : providers(scheduling, reason)) {
                    for (int i = 0; i < asked.getLength(); i++) {
                        if (asked.item(i).getTextContent().equals(provider.id)) {
                            for (ZonedDateTime slot : freeSlots(scheduling, provider, date, now)) {
                                xml.append("<Slot>").append(PortalServer.tag("DateTime", iso(slot))).append(PortalServer.tag("ProviderID", provider.id))
                                        .append(PortalServer.tag("DepartmentID", provider.departmentId)).append(PortalServer.tag("DepartmentName", provider.department))
                                        .append(PortalServer.tag("VisitTypeID", reason.visitTypeId)).append("</Slot>");
                            }
                        }
                    }
                }
                return PortalServer.Reply.xml(xml.append("</Slots>").toString());
            }
            case "slotreview":
            case "post": {
                PortalData.SchedulingProvider provider = provider(scheduling, PortalServer.param(call, "ProviderID"));
                String time = PortalServer.param(call, "DateTime");
                ZonedDateTime start = time == null ? null : ZonedDateTime.parse(time).withZoneSameInstant(now.getZone());
                boolean free = reason != null && provider != null && start != null && freeSlots(scheduling, provider, start.toLocalDate(), now).contains(start);
                if (path[1].equalsIgnoreCase("post")) {
                    if (!free) {
                        return PortalServer.Reply.xml("<PostAppointmentInformation>" + PortalServer.tag("Success", "false") + "</PostAppointmentInformation>");
                    }
                    PortalData.Appointment booked = book(patient, reason, provider, start, now, PortalServer.param(call, "Comments"));
                    return PortalServer.Reply.xml("<PostAppointmentInformation>" + PortalServer.tag("Success", "true") + PortalServer.tag("AppointmentCSN", booked.csn)
                            + "</PostAppointmentInformation>");
                }
                if (!free) {
                    return PortalServer.Reply.xml("<SlotReviewInformation>" + PortalServer.tag("ErrorCode", "SLOTTAKEN") + "</SlotReviewInformation>");
                }
                return PortalServer.Reply.xml("<SlotReviewInformation>" + PortalServer.tag("CommentRequired", "false")
                        + PortalServer.tag("Date", start.toLocalDate().toString()) + PortalServer.tag("Time", start.toLocalDateTime().toString())
                        + PortalServer.tag("Instructions", reason.instructions)
                        + "<DepartmentProviders><DepartmentProvider><Department>" + PortalServer.tag("ID", provider.departmentId) + PortalServer.tag("Name", provider.department)
                        + PortalServer.tag("Phone", provider.departmentPhone) + address(provider.departmentAddress)
                        + "</Department><Provider>" + PortalServer.tag("ID", provider.id) + PortalServer.tag("Name", provider.name) + "</Provider></DepartmentProvider></DepartmentProviders>"
                        + "<VisitType>" + PortalServer.tag("ID", reason.visitTypeId) + PortalServer.tag("Name", reason.visitType) + "</VisitType><Warnings/></SlotReviewInformation>");
            }
            default:
                return PortalServer.Reply.status(404, "Unknown command " + call.command);
        }
    }

    /** An address as the client's Address parser reads it, or nothing. */
    private static String address(PortalData.Address address) {
        if (address == null) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<Address><Lines>");
        for (String line : address.lines) {
            xml.append(PortalServer.tag("string", line));
        }
        return xml.append("</Lines>").append(PortalServer.tag("City", address.city)).append("<State>").append(PortalServer.tag("Name", address.state))
                .append("</State>").append(PortalServer.tag("ZIP", address.zip)).append("</Address>").toString();
    }

    private static PortalData.VisitReason reason(PortalData.Scheduling scheduling, String id) {
        for (PortalData.VisitReason reason : scheduling.reasons) {
            if (reason.id.equals(id)) {
                return reason;
            }
        }
        return null;
    }

    private static PortalData.SchedulingProvider provider(PortalData.Scheduling scheduling, String id) {
        for (PortalData.SchedulingProvider provider : scheduling.providers) {
            if (provider.id.equals(id)) {
                return provider;
            }
        }
        return null;
    }

    private static List<PortalData.SchedulingProvider> providers(PortalData.Scheduling scheduling, PortalData.VisitReason reason) {
        List<PortalData.SchedulingProvider> providers = new ArrayList<>();
        for (PortalData.SchedulingProvider provider : scheduling.providers) {
            if (reason != null && reason.providers.contains(provider.id)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** The provider's hours on a weekday within the booking window that no visit of any patient takes. */
    private List<ZonedDateTime> freeSlots(PortalData.Scheduling scheduling, PortalData.SchedulingProvider provider, LocalDate date, ZonedDateTime now) {
        List<ZonedDateTime> slots = new ArrayList<>();
        if (!date.isAfter(now.toLocalDate()) || date.isAfter(now.toLocalDate().plusDays(scheduling.daysAhead))
                || date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return slots;
        }
        for (String hour : scheduling.hours) {
            ZonedDateTime slot = date.atTime(LocalTime.parse(hour)).atZone(now.getZone());
            boolean taken = false;
            for (PortalData.User user : mServer.data().users) {
                for (PortalData.Patient patient : user.patients) {
                    for (PortalData.Appointment appointment : patient.appointments) {
                        taken |= !appointment.requested && !appointment.status.equals("Canceled") && provider.id.equals(appointment.providerId)
                                && appointment.start(now).equals(slot);
                    }
                }
            }
            if (!taken) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** The provider's next three free slots. */
    private String openTimes(PortalData.Scheduling scheduling, PortalData.SchedulingProvider provider) {
        ZonedDateTime now = ZonedDateTime.now();
        List<String> times = new ArrayList<>();
        for (int day = 1; day <= scheduling.daysAhead && times.size() < 3; day++) {
            for (ZonedDateTime slot : freeSlots(scheduling, provider, now.toLocalDate().plusDays(day), now)) {
                if (times.size() < 3) {
                    times.add(slot.format(DateTimeFormatter.ofPattern("EEE, MMM d 'at' h:mm a", Locale.US)));
                }
            }
        }
        return times.isEmpty() ? "none" : String.join(", ", times);
    }

    private static PortalData.Appointment book(PortalData.Patient patient, PortalData.VisitReason reason, PortalData.SchedulingProvider provider,
                                               ZonedDateTime start, ZonedDateTime now, String comments) {
        int csn = 7000;
        for (PortalData.Appointment appointment : patient.appointments) {
            csn = Math.max(csn, Integer.parseInt(appointment.csn));
        }
        PortalData.Appointment booked = new PortalData.Appointment();
        booked.csn = String.valueOf(csn + 1);
        booked.daysFromToday = (int) ChronoUnit.DAYS.between(now.toLocalDate(), start.toLocalDate());
        booked.time = start.toLocalTime().toString();
        booked.durationMinutes = reason.minutes;
        booked.visitType = reason.visitType;
        booked.provider = provider.name;
        booked.providerId = provider.id;
        booked.department = provider.department;
        booked.departmentId = provider.departmentId;
        booked.instructions = comments == null || comments.trim().isEmpty() ? reason.instructions : (reason.instructions == null ? "" : reason.instructions + " ") + "Your note: " + comments.trim();
        patient.appointments.add(booked);
        return booked;
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Scheduling scheduling = call.org.scheduling;
        String ticket = pageParameter(call, "ticketId");
        if (scheduling != null && (mode.equalsIgnoreCase("scheduling") || mode.equalsIgnoreCase("ticket") && ticket == null)) {
            StringBuilder text = new StringBuilder("Schedule an appointment.");
            for (PortalData.VisitReason reason : scheduling.reasons) {
                text.append(" ").append(reason.name).append(" (").append(reason.visitType).append("):");
                for (PortalData.SchedulingProvider provider : providers(scheduling, reason)) {
                    text.append(" open times with ").append(provider.name).append(" at ").append(provider.department).append(": ").append(openTimes(scheduling, provider)).append(".");
                }
            }
            return text.toString();
        }
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        String csn = MessageReplies.pageParam(call, "epichttp") != null ? MessageReplies.linkParam(call, "csn")
                : pageParameter(call, "csn") != null ? pageParameter(call, "csn") : pageParameter(call, "referenceid");
        PortalData.Appointment appointment = find(patient, ticket != null && ticket.startsWith("T") ? ticket.substring(1) : csn);
        ZonedDateTime now = ZonedDateTime.now();
        if (appointment == null && patient != null && mode.equalsIgnoreCase("onmyway")) {
            for (PortalData.Appointment next : patient.appointments) {
                if (!next.requested && !next.status.equals("Canceled") && next.start(now).isAfter(now) && (appointment == null || next.start(now).isBefore(appointment.start(now)))) {
                    appointment = next;
                }
            }
        }
        if (appointment == null) {
            return null;
        }
        if (scheduling != null && (mode.equalsIgnoreCase("reschedule") || mode.equalsIgnoreCase("ticket"))) {
            PortalData.SchedulingProvider provider = provider(scheduling, appointment.providerId);
            return "Reschedule " + appointment.visitType + " with " + appointment.provider + ", now on "
                    + appointment.start(ZonedDateTime.now()).format(DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US)) + "."
                    + (provider == null ? " Call " + appointment.department + " to reschedule." : " Open times: " + openTimes(scheduling, provider) + ".");
        }
        String visit = appointment.visitType + " with " + appointment.provider + " on "
                + appointment.start(ZonedDateTime.now()).format(DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US)) + ", " + appointment.department;
        switch (mode) {
            case "echeckin":
                if (appointment.eVisit != null && appointment.eVisit.response != null) {
                    return "E-visit for " + appointment.eVisit.reason.toLowerCase(Locale.US) + ": " + appointment.provider + " answered: " + appointment.eVisit.response;
                }
                return "eCheck-in for " + visit + ". Review your personal information, insurance, medications and allergies"
                        + (appointment.questionnaires.isEmpty() ? "." : ", then answer: " + String.join(", ", appointment.questionnaires) + ".");
            case "visitpayment":
                return String.format(Locale.US, "Copay for %s: $%.2f due, $%.2f paid.", visit, appointment.copay - appointment.copayPaid, appointment.copayPaid);
            case "appointmentquestionnaires":
                return "Questionnaires for " + visit + ": " + (appointment.questionnaires.isEmpty() ? "none." : String.join(", ", appointment.questionnaires) + ".");
            case "visitsummary":
            case "visitnotes":
            case "dxrvisit":
                return "Visit summary for " + visit + ": " + (appointment.summary.isEmpty() ? "no notes yet." : String.join(" ", appointment.summary));
            case "postcheckin":
                return "You are checked in for " + visit + ".";
            case "onmyway":
                return "Let " + appointment.department + " know you are on your way to your " + visit + ".";
            case "videovisitparticipants":
                return !appointment.video ? null : "Taking part in your " + visit + ": " + patient.name + " and " + appointment.provider
                        + (appointment.providerJoined ? ", who has joined." : ", who has not joined yet.")
                        + (appointment.guests.isEmpty() ? "" : " Your guests: " + String.join(", ", appointment.guests) + ".");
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

    /** The patient's visit of this CSN, or the part of a panel visit of it. */
    static PortalData.Appointment find(PortalData.Patient patient, String csn) {
        for (PortalData.Appointment appointment : patient == null ? java.util.List.<PortalData.Appointment>of() : patient.appointments) {
            if (appointment.csn.equals(csn)) {
                return appointment;
            }
            for (PortalData.Appointment part : appointment.components) {
                if (part.csn.equals(csn)) {
                    return part;
                }
            }
        }
        return null;
    }

    private static String components(PortalData.Appointment appointment, ZonedDateTime now) {
        if (appointment.components.isEmpty()) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<ComponentAppointments>");
        for (PortalData.Appointment component : appointment.components) {
            xml.append(appointment(component, now));
        }
        return xml.append("</ComponentAppointments>").toString();
    }

    /** A square check-in code of the key: a row of eight modules for each digit, its bits and its place's, on white. */
    private static byte[] barcode(String key) {
        int size = 8 * key.length();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, size, size);
        graphics.setColor(java.awt.Color.BLACK);
        int module = size / 8;
        for (int row = 0; row < key.length(); row++) {
            int bits = Character.getNumericValue(key.charAt(row)) << 4 | row;
            for (int column = 0; column < 8; column++) {
                if ((bits >> column & 1) == 1) {
                    graphics.fillRect(column * module, row * 8, module, 8);
                }
            }
        }
        graphics.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    /** One visit as the client's Appointment parser reads it. */
    static String appointment(PortalData.Appointment appointment, ZonedDateTime now) {
        return "<Appointment>"
                + PortalServer.tag("Dat", appointment.csn)
                + PortalServer.tag("Csn", appointment.csn)
                + PortalServer.tag("VisitType", appointment.visitType)
                + PortalServer.tag("DateTime", iso(appointment.start(now)))
                + PortalServer.tag("Duration", String.valueOf(appointment.durationMinutes))
                + (appointment.arriveEarlyMinutes == 0 ? "" : PortalServer.tag("ArrivalDateTime", iso(appointment.start(now).minusMinutes(appointment.arriveEarlyMinutes))))
                + (appointment.earlyArrivalReason == null ? "" : PortalServer.tag("EarlyArrivalReason", appointment.earlyArrivalReason))
                + PortalServer.tag("IsCanceled", String.valueOf(appointment.status.equals("Canceled")))
                + PortalServer.tag("SurgeryTimeOfDay", "")
                + (appointment.video ? PortalServer.tag("IsTelemedicine", "true") + PortalServer.tag("CanJoinVideoVisit", String.valueOf(canJoin(appointment, now)))
                        + PortalServer.tag("CannotJoinReason", canJoin(appointment, now) ? "0" : "1")
                        + PortalServer.tag("FdiId", "VIDEO-" + appointment.csn) + PortalServer.tag("WaitingRoomFdiId", "LOBBY-" + appointment.csn)
                        + (appointment.hardwareTest ? PortalServer.tag("HardwareTestFdiid", "HWTEST-" + appointment.csn) : "")
                        + guests(appointment) : "")
                + PortalServer.tag("ConfirmStatus", String.valueOf(appointment.confirmStatus))
                + PortalServer.tag("CancelDirectAllowed", String.valueOf(appointment.cancelDirect))
                + (appointment.cancelRequest ? PortalServer.tag("CancelRequestAllowed", "true") : "")
                + PortalServer.tag("CanReschedule", String.valueOf(appointment.reschedule))
                + PortalServer.tag("HasPvg", String.valueOf(appointment.visitGuide))
                + PortalServer.tag("IsUserInitiatedArrivalAllowed", String.valueOf(appointment.selfArrival))
                + PortalServer.tag("ArrivalStatus", String.valueOf(appointment.arrival))
                + (appointment.reschedule ? PortalServer.tag("TicketId", "T" + appointment.csn) : "")
                + PortalServer.tag("CancelRequestSent", String.valueOf(appointment.cancelRequestSent))
                + (appointment.clinicalNote ? PortalServer.tag("IsClinicalNoteAvailable", "true") : "")
                + "<Provider>" + PortalServer.tag("ID", appointment.providerId) + PortalServer.tag("Name", appointment.provider)
                + (appointment.providerPhone == null ? "" : PortalServer.tag("Phone", appointment.providerPhone)) + "</Provider>"
                + "<PrimaryDepartment>" + PortalServer.tag("ID", appointment.departmentId) + PortalServer.tag("Name", appointment.department)
                + (appointment.departmentPhone == null ? "" : PortalServer.tag("Phone", appointment.departmentPhone))
                + (appointment.departmentLatitude == null ? "" : PortalServer.tag("Latitude", String.valueOf(appointment.departmentLatitude))
                        + PortalServer.tag("Longitude", String.valueOf(appointment.departmentLongitude)) + PortalServer.tag("Radius", String.valueOf(appointment.departmentRadius)))
                + "</PrimaryDepartment>"
                + (appointment.departmentPhone == null ? "" : PortalServer.tag("Barcode", Base64.getEncoder().encodeToString(barcode(appointment.csn)))
                        + PortalServer.tag("BarcodeKey", appointment.csn))
                + components(appointment, now)
                + (appointment.instructions == null ? "" : PortalServer.tag("PatientInstruction", appointment.instructions))
                + PortalServer.tag("CanAddToWaitList", String.valueOf(appointment.canWaitList))
                + PortalServer.tag("IsOnWaitList", String.valueOf(appointment.onWaitList))
                + waitListEntry(appointment, now)
                + (appointment.echeckin == 0 ? "" : PortalServer.tag("ECheckInStatus", String.valueOf(appointment.echeckin)))
                + (appointment.additionalSteps ? PortalServer.tag("AreAdditionalStepsRequired", "true") : "")
                + (appointment.eVisit == null ? "" : "<EVisit>" + PortalServer.tag("ReasonForVisit", appointment.eVisit.reason)
                        + (appointment.eVisit.response == null ? "" : PortalServer.tag("HasResponsibleProvider", "true") + PortalServer.tag("HasAnyResponse", "true")
                                + PortalServer.tag("HasUnreadResponse", String.valueOf(!appointment.eVisit.responseRead))) + "</EVisit>")
                + featureLinks(appointment)
                + surgery(appointment, now)
                + (appointment.webSummary ? PortalServer.tag("AvsType", "2") : "")
                + questionnaires(appointment)
                + (appointment.copay == 0 ? "" : "<Copay>" + PortalServer.tag("Amount", money(appointment.copay - appointment.copayPaid))
                        + PortalServer.tag("AmountPaid", money(appointment.copayPaid)) + PortalServer.tag("IsPaid", String.valueOf(appointment.copayPaid >= appointment.copay))
                        + PortalServer.tag("EnablePayment", "true") + "</Copay>")
                + "</Appointment>";
    }
}
