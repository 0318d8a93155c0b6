/* Server replacement (stubs/): the messages, documents, letters, orders, insurance, sharing and other web features calls and pages. */
package stubs.server;

import static stubs.server.PortalServer.param;
import static stubs.server.PortalServer.tag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class MessageReplies extends Replies {
    private static final long SHARE_CODE_LIFETIME = 60 * 60 * 1000L;

    MessageReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        String command = call.command.toLowerCase(Locale.US);
        if (command.startsWith("insurance/getidcard")) {
            return idCard(call, command.substring(command.lastIndexOf('/') + 1));
        }
        if (command.startsWith("community/getorganizations")) {
            return PortalServer.Reply.xml("<ArrayOfOrganizationInfo><OrganizationInfo>" + tag("OrganizationID", call.org.id)
                    + tag("OrganizationName", call.org.name) + tag("IsExternal", "false") + "</OrganizationInfo></ArrayOfOrganizationInfo>");
        }
        switch (method) {
            case "messagedetail":
                return messageDetail(call);
            case "getmessageattachments":
                return messageAttachments(call);
            case "checkreply":
                return checkReply(call);
            case "deletemessages":
                return deleteMessages(call);
            case "getdocument":
                return document(call);
            case "getcoverages":
                return coverages(call);
            case "getsharetoken":
                return shareToken(call);
            default:
                return null;
        }
    }

    private static PortalData.Patient patient(PortalServer.Call call) {
        return PortalServer.patient(call.session.user, call.index);
    }

    private PortalData.Message message(PortalServer.Call call, String id) {
        PortalData.Patient patient = patient(call);
        if (patient == null || id == null) {
            return null;
        }
        for (PortalData.Message message : patient.messages) {
            if (message.id.equals(id.trim())) {
                return message;
            }
        }
        return null;
    }

    private PortalData.Message message(PortalServer.Call call) {
        return message(call, param(call, "MessageID"));
    }

    // ---- messages ----

    /** The whole message; opening an inbox message marks it read. */
    private PortalServer.Reply messageDetail(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        if ("inbox".equals(message.folder)) {
            message.read = true;
        }
        boolean incomplete = false;
        StringBuilder tasks = new StringBuilder();
        for (PortalData.MessageTask task : message.tasks) {
            incomplete |= !task.completed;
            tasks.append("<MessageTask>").append(tag("ObjectID", task.id)).append(tag("Name", task.name))
                    .append(tag("Type", String.valueOf(task.type))).append(tag("IsCompleted", String.valueOf(task.completed))).append("</MessageTask>");
        }
        StringBuilder xml = new StringBuilder("<GetMessageDetailResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><MessageDetail>")
                .append(tag("ObjectID", message.id))
                .append(tag("Subject", message.subject))
                .append(tag("Body", message.body))
                .append(tag("Date", message.date))
                .append(tag("Read", String.valueOf(message.read)))
                .append(tag("MessageType", "11"))
                .append(tag("CanBeReplied", String.valueOf(message.canReply)))
                .append(tag("HasAttachments", String.valueOf(!message.attachments.isEmpty())))
                .append(tag("AttachmentCount", String.valueOf(message.attachments.size())))
                .append(tag("HasIncompleteTask", String.valueOf(incomplete)))
                .append(tasks);
        if (!message.canReply && "inbox".equals(message.folder)) {
            xml.append(tag("note_id", "88"));
        }
        if (message.from != null) {
            xml.append("<From>").append(tag("Name", message.from)).append("</From>");
        }
        if (message.to != null) {
            xml.append("<To>").append(tag("Name", message.to)).append("</To>");
        }
        return PortalServer.Reply.xml(xml.append("</MessageDetail><Organizations/>").append(tag("IsCommunityEnabled", "false"))
                .append("</GetMessageDetailResponse>").toString());
    }

    private PortalServer.Reply messageAttachments(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        StringBuilder xml = new StringBuilder("<GetMessageAttachmentsResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">");
        for (PortalData.Attachment attachment : message.attachments) {
            xml.append("<Attachment>")
                    .append(tag("Label", attachment.label))
                    .append(tag("FileExtension", attachment.extension))
                    .append(tag("Base64Data", Base64.getEncoder().encodeToString(content(attachment))))
                    .append(tag("DcsID", attachment.id))
                    .append("</Attachment>");
        }
        return PortalServer.Reply.xml(xml.append("</GetMessageAttachmentsResponse>").toString());
    }

    /** Status 1 when the patient may still reply to the message. */
    private PortalServer.Reply checkReply(PortalServer.Call call) {
        PortalData.Message message = message(call);
        boolean allowed = message != null && message.canReply && "inbox".equals(message.folder);
        return PortalServer.Reply.xml("<CheckMessageReplyResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\">" + tag("Status", allowed ? "1" : "2")
                + "</CheckMessageReplyResponse>");
    }

    private PortalServer.Reply deleteMessages(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        patient(call).messages.remove(message);
        mServer.data().audit(call.session.user.username + ": deleted message " + message.id);
        return PortalServer.Reply.xml(tag("boolean", "true"));
    }

    // ---- documents, insurance, sharing ----

    /** A document of the patient's document center, as the file the app opens. */
    private PortalServer.Reply document(PortalServer.Call call) {
        PortalData.Patient patient = patient(call);
        String id = param(call, "DocumentID");
        List<PortalData.Attachment> documents = patient == null ? new ArrayList<PortalData.Attachment>() : new ArrayList<>(patient.documents);
        documents.add(CareReplies.vaccineRecord(patient, id));
        for (PortalData.Attachment document : documents) {
            if (document != null && document.id.equals(id)) {
                JsonArray data = new JsonArray();
                for (byte b : content(document)) {
                    data.add(b);
                }
                JsonObject attachment = new JsonObject();
                attachment.addProperty("Label", document.label);
                attachment.add("Data", data);
                attachment.addProperty("FileExtension", document.extension);
                attachment.addProperty("DcsId", document.id);
                JsonObject response = new JsonObject();
                response.add("Attachment", attachment);
                return PortalServer.Reply.json(mServer.mGson.toJson(response));
            }
        }
        return PortalServer.Reply.status(400, "No such document");
    }

    private PortalServer.Reply coverages(PortalServer.Call call) {
        PortalData.Patient patient = patient(call);
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        StringBuilder xml = new StringBuilder("<CoveragesResponse xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\"><Coverages>");
        for (PortalData.Coverage coverage : patient.coverages) {
            xml.append("<Coverage>").append(tag("CoverageID", coverage.id)).append(tag("DisplayName", coverage.payer + " " + coverage.plan))
                    .append(tag("MemberID", coverage.memberId)).append("</Coverage>");
        }
        return PortalServer.Reply.xml(xml.append("</Coverages></CoveragesResponse>").toString());
    }

    /** The ID card of one coverage, as the HTML the app shows; none for a coverage without a card. */
    private PortalServer.Reply idCard(PortalServer.Call call, String coverageId) {
        PortalData.Patient patient = patient(call);
        for (PortalData.Coverage coverage : patient == null ? new ArrayList<PortalData.Coverage>() : patient.coverages) {
            if (coverage.id.equalsIgnoreCase(coverageId)) {
                String html = "<html><body><h2>" + PortalServer.esc(coverage.payer) + "</h2><p>Plan: " + PortalServer.esc(coverage.plan) + "</p><p>Member: "
                        + PortalServer.esc(coverage.subscriber) + ", ID " + PortalServer.esc(coverage.memberId) + "</p><p>Group: " + PortalServer.esc(coverage.group)
                        + "</p><p>Member services: <a href=\"tel:" + coverage.phone + "\">" + coverage.phone + "</a></p></body></html>";
                return PortalServer.Reply.xml("<IDCardResponse xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\">" + tag("HTMLString", coverage.idCard ? html : "") + "</IDCardResponse>");
            }
        }
        return PortalServer.Reply.status(400, "No such coverage");
    }

    /** A new code that lets the named person see the patient's record for an hour. */
    private PortalServer.Reply shareToken(PortalServer.Call call) {
        PortalData.Patient patient = patient(call);
        String accessor = param(call, "AccessorName");
        if (patient == null || accessor == null || accessor.trim().isEmpty()) {
            return PortalServer.Reply.status(400, "No accessor");
        }
        PortalData.ShareCode code = new PortalData.ShareCode();
        String secret = mServer.data().newSecret(6).toUpperCase(Locale.US);
        code.code = secret.substring(0, 4) + "-" + secret.substring(4, 8) + "-" + secret.substring(8);
        code.accessor = accessor.trim();
        code.expires = System.currentTimeMillis() + SHARE_CODE_LIFETIME;
        patient.shareCodes.add(code);
        JsonObject response = new JsonObject();
        response.addProperty("ShareEverywhereToken", code.code);
        response.addProperty("Expiration", "/Date(" + code.expires + ")/");
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    // ---- web pages ----

    /** The feature (lower case, without its query) of the epichttp link a handleepichttp page is opened for, or null for another page. */
    static String link(PortalServer.Call call, String mode) {
        String link = mode.equalsIgnoreCase("handleepichttp") ? pageParam(call, "epichttp") : null;
        if (link == null) {
            return null;
        }
        link = link.replaceFirst("(?i)^epichttp://", "");
        return (link.contains("?") ? link.substring(0, link.indexOf('?')) : link).toLowerCase(Locale.US);
    }

    /** A value in the query of the epichttp link a handleepichttp page is opened for. */
    static String linkParam(PortalServer.Call call, String name) {
        return PortalServer.parseQuery(java.net.URI.create(pageParam(call, "epichttp")).getRawQuery()).get(name);
    }

    /** A value the app hands the page in the token request's parameter list (XML Parameter or JSON Parameters). */
    static String pageParam(PortalServer.Call call, String name) {
        JsonElement parameters = call.params == null ? null : call.params.get("Parameters");
        if (parameters != null && parameters.isJsonArray()) {
            for (JsonElement parameter : parameters.getAsJsonArray()) {
                JsonObject pair = parameter.getAsJsonObject();
                if (pair.has("Name") && pair.get("Name").getAsString().equalsIgnoreCase(name) && pair.has("Value") && !pair.get("Value").isJsonNull()) {
                    return pair.get("Value").getAsString();
                }
            }
        }
        if (call.xml != null) {
            NodeList nodes = call.xml.getElementsByTagNameNS("*", "Parameter");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element parameter = (Element) nodes.item(i);
                NodeList names = parameter.getElementsByTagNameNS("*", "Name");
                NodeList values = parameter.getElementsByTagNameNS("*", "Value");
                if (names.getLength() > 0 && names.item(0).getTextContent().equalsIgnoreCase(name) && values.getLength() > 0) {
                    return values.item(0).getTextContent();
                }
            }
        }
        return null;
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = patient(call);
        if (patient == null) {
            return null;
        }
        switch (mode) {
            case "commcenter":
                return inboxPage(patient, "8".equals(pageParam(call, "folder")));
            case "educationquestion":
                return "New question from " + patient.name + " about your education to " + recipients(patient, null) + ".";
            case "sharinghub":
            case "sharinghub/2": {
                List<String> linked = new ArrayList<>();
                for (String id : patient.linkedOrganizations) {
                    linked.add(mData.organization(id).name);
                }
                return familyAccessPage(call.session.user) + " Your record is shared with " + (linked.isEmpty() ? "no other organisation." : String.join(", ", linked) + ".");
            }
            case "medicaladvice":
                return "New message from " + patient.name + " to " + recipients(patient, pageParam(call, "provRecip")) + "."
                        + subject(pageParam(call, "subject"));
            case "askquestion":
                return "Ask a question, " + patient.name + ": a medical question goes to " + recipients(patient, null) + "; any other question goes to "
                        + call.org.name + " customer service.";
            case "customerservice":
                return "New message from " + patient.name + " to " + call.org.name + " customer service.";
            case "billingcustsvc":
                return billingQuestionPage(call, patient);
            case "conversation":
                return conversationPage(call, patient);
            case "questionnaire":
            case "historyquestionnaire":
            case "ticket":
            case "messageappointmentmake":
                return messageTaskPage(call, patient);
            case "documentcenter":
            case "documentcenteradmission":
            case "documents":
                return documentsPage(call, patient);
            case "letters":
                return lettersPage(patient);
            case "upcomingorders":
                return ordersPage(patient);
            case "evisit":
                return "Start an e-visit, " + patient.name + ": answer a few questions and " + recipients(patient, null) + " will reply within one business day.";
            case "symptomchecker":
                return "Symptom checker for " + patient.name + ": tell us how you feel and we will suggest where to get care. Your primary care provider: "
                        + primaryCare(patient) + ".";
            case "familyaccess":
                return familyAccessPage(call.session.user);
            case "screening":
                return linkPage(call, patient);
            case "custommode":
                return customModePage(call, patient);
            case "contactverification":
            case "emailverification":
            case "mobileverification":
                return "Please confirm your contact information, " + call.session.user.name + ": email " + call.session.user.email + ", mobile phone "
                        + call.session.user.phone + ".";
            default:
                return null;
        }
    }

    /** The communication center: the patient's messages, or with the stay's folder (8) only those of the patient's current stay. */
    private static String inboxPage(PortalData.Patient patient, boolean stay) {
        int inbox = 0;
        int unread = 0;
        int sent = 0;
        List<String> subjects = new ArrayList<>();
        for (PortalData.Message message : patient.messages) {
            if (stay && (patient.admission == null || !patient.admission.csn.equals(message.encounter))) {
                continue;
            }
            if ("inbox".equals(message.folder)) {
                inbox++;
                unread += message.read ? 0 : 1;
                subjects.add(message.subject);
            } else {
                sent++;
            }
        }
        return "Messages for " + patient.name + (stay ? " during this stay" : "") + ": " + inbox + " in your inbox (" + unread + " unread), " + sent + " sent. " + String.join("; ", subjects);
    }

    /** The care-team members the patient may message (or the one named), as the care team's "Send a message" offers them. */
    private static String recipients(PortalData.Patient patient, String providerId) {
        List<String> names = new ArrayList<>();
        for (PortalData.CareTeamMember member : patient.careTeam) {
            if ((providerId == null || member.id.equals(providerId)) && member.messageableBy(patient)) {
                names.add(member.role == null ? member.name : member.name + " (" + member.role + ")");
            }
        }
        return names.isEmpty() ? "your care team" : String.join(", ", names);
    }

    private static String primaryCare(PortalData.Patient patient) {
        for (PortalData.CareTeamMember member : patient.careTeam) {
            if (member.pcp) {
                return member.name;
            }
        }
        return "none on file";
    }

    private static String subject(String subject) {
        return subject == null || subject.isEmpty() ? "" : " Subject: " + subject;
    }

    private String conversationPage(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Message message = message(call, pageParam(call, "id"));
        if (message == null) {
            return "This conversation could not be found.";
        }
        if (!message.canReply) {
            return "You can no longer reply to \"" + message.subject + "\".";
        }
        return "Reply from " + patient.name + " to " + message.from + " about \"" + message.subject + "\". " + message.from + " wrote: " + message.body;
    }

    private String billingQuestionPage(PortalServer.Call call, PortalData.Patient patient) {
        String id = pageParam(call, "account") != null ? pageParam(call, "account") : pageParam(call, "context");
        for (PortalData.BillingAccount account : patient.billingAccounts) {
            if (account.id.equals(id)) {
                double due = -account.paid;
                for (PortalData.Charge charge : account.charges) {
                    due += charge.amount;
                }
                return String.format(Locale.US, "Billing question from %s about %s account %s (amount due $%.2f), to %s customer service.",
                        patient.name, account.type, account.id, due, call.org.name);
            }
        }
        return "Billing question from " + patient.name + " to " + call.org.name + " customer service.";
    }

    private String messageTaskPage(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Message message = message(call, pageParam(call, "mid"));
        String taskId = pageParam(call, "task");
        if (message != null) {
            for (PortalData.MessageTask task : message.tasks) {
                if (task.id.equals(taskId)) {
                    return task.name + " for " + patient.name + ", from the message \"" + message.subject + "\"" + (task.completed ? ": already answered." : ".");
                }
            }
        }
        return "This task could not be found.";
    }

    /** Each document with the link the document center opens it through (dcsid and docExt). */
    private String documentsPage(PortalServer.Call call, PortalData.Patient patient) {
        if (patient.documents.isEmpty()) {
            return "You have no documents.";
        }
        StringBuilder text = new StringBuilder("Documents for " + patient.name + ":");
        for (PortalData.Attachment document : patient.documents) {
            text.append(" ").append(document.label).append(" - open ").append(mServer.baseUrl()).append("/").append(call.org.id)
                    .append("/web/document?dcsid=").append(document.id).append("&docExt=").append(document.extension).append(" ;");
        }
        return text.toString();
    }

    private static String lettersPage(PortalData.Patient patient) {
        if (patient.letters.isEmpty()) {
            return "You have no letters.";
        }
        StringBuilder text = new StringBuilder("Letters for " + patient.name + ":");
        for (PortalData.Letter letter : patient.letters) {
            text.append(" ").append(letter.title).append(" from ").append(letter.from).append(" (").append(letter.date).append("): ").append(letter.text);
        }
        return text.toString();
    }

    private static String ordersPage(PortalData.Patient patient) {
        if (patient.upcomingOrders.isEmpty()) {
            return "You have no upcoming orders.";
        }
        StringBuilder text = new StringBuilder("Upcoming orders for " + patient.name + ":");
        for (PortalData.Order order : patient.upcomingOrders) {
            text.append(" ").append(order.name).append(", ordered by ").append(order.orderedBy).append(", due by ").append(order.due).append(".");
        }
        return text.toString();
    }

    private static String familyAccessPage(PortalData.User user) {
        List<String> others = new ArrayList<>();
        for (PortalData.Patient patient : user.patients) {
            if (!patient.self) {
                others.add(patient.name);
            }
        }
        return "Family access for " + user.name + ": " + (others.isEmpty() ? "you do not have access to anyone else's record." : "you can see the records of "
                + String.join(", ", others) + ".");
    }

    /** The page the epichttp://screening link opens (through handleepichttp): the COVID-19 screening submission it names, else the patient's screenings. */
    private static String linkPage(PortalServer.Call call, PortalData.Patient patient) {
        String submission = linkParam(call, "submission");
        if (submission != null) {
            PortalData.CovidScreening screening = patient.covid.screenings.get(Integer.parseInt(submission));
            return "COVID-19 screening for " + patient.name + ", answered " + screening.hoursAgo + " hours ago: "
                    + RISK_LEVELS.get(Integer.parseInt(screening.status)) + ". " + screening.description;
        }
        if (patient.screenings.isEmpty()) {
            return "You have no screenings.";
        }
        StringBuilder text = new StringBuilder("Screenings for " + patient.name + ":");
        for (PortalData.Screening screening : patient.screenings) {
            text.append(" ").append(screening.title).append(": ").append(screening.status < 5 ? screening.instructions : "Completed.");
        }
        return text.toString();
    }

    /** The risk level of each COVID-19 screening status, as the client's codes give it. */
    private static final List<String> RISK_LEVELS = List.of("Not screened", "Low risk", "Medium risk", "High risk", "Positive test", "No score");

    /** An organisation's own page (its custom web mode), named by the mode parameter. */
    private static String customModePage(PortalServer.Call call, PortalData.Patient patient) {
        String mode = pageParam(call, "mode");
        String title = mode == null || call.org.customModes == null ? null : call.org.customModes.get(mode.toLowerCase(Locale.US));
        return title == null ? null : title + " for " + patient.name + ".";
    }

    // ---- files ----

    private static byte[] content(PortalData.Attachment attachment) {
        return "pdf".equalsIgnoreCase(attachment.extension) ? pdf(attachment.label, attachment.text) : attachment.text.getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF showing a title and a line of text (plain ASCII). */
    static byte[] pdf(String title, String text) {
        String content = "BT /F1 14 Tf 72 720 Td (" + pdfText(title) + ") Tj /F1 11 Tf 0 -24 Td (" + pdfText(text) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
