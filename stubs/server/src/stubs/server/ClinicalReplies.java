/* Server replacement (stubs/): the test results, health summary, tracking and medications calls and pages. */
package stubs.server;

import static stubs.server.PortalServer.tag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ClinicalReplies extends Replies {
    ClinicalReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (patient == null) {
            return null;
        }
        if (call.command.toLowerCase(Locale.US).startsWith("googlefit/")) {
            return googleFit(call, patient, method);
        }
        switch (method) {
            case "testdetail":
                return testDetail(call, patient);
            case "getblobscan":
                return blobScan(call, patient);
            case "allergies":
                return allergies(call, patient);
            case "currenthealthissues":
                return healthIssues(call, patient);
            case "immunizations":
                return immunizations(call, patient);
            case "getscreenings":
                return screenings(patient);
            case "healthadvisory":
                return healthAdvisories(call, patient);
            case "markcomplete":
                return markComplete(call, patient);
            case "flowsheets":
                return flowsheets(call, patient);
            case "flowsheetinfo":
                return flowsheetInfo(call, patient);
            case "getreadings":
                return readings(call, patient);
            case "addreadings":
                return addReadings(call, patient);
            case "getpreferredpharmacies":
            case "preferredpharmacies":
                return preferredPharmacies(call, patient);
            case "requestrefill":
                return requestRefill(call, patient);
            case "getinlineeducationurl":
                return inlineEducation(call, patient);
            default:
                return null;
        }
    }

    private static String namespace(PortalServer.Call call) {
        return " xmlns=\"urn:Epic-com:MyChartMobile." + (call.year.isEmpty() ? "2010" : call.year) + ".Services\"";
    }

    private static String iso(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private String organization(PortalServer.Call call, String element) {
        return organization(call, call.org, element);
    }

    /** An organisation as the XML replies name one, in the given element; external when it is not the one the call is made to. */
    static String organization(PortalServer.Call call, PortalData.Organization org, String element) {
        return "<" + element + ">" + tag("OrganizationID", org.id) + tag("OrganizationName", org.name) + tag("IsExternal", String.valueOf(!org.id.equals(call.org.id)))
                + "</" + element + ">";
    }

    /** The orgInfo of an allergy or health issue: the organisations its data names (ids), else the call's own; the others are external. */
    private String orgInfo(PortalServer.Call call, List<String> ids) {
        StringBuilder xml = new StringBuilder("<orgInfo>");
        for (String id : ids.isEmpty() ? List.of(call.org.id) : ids) {
            xml.append(organization(call, mData.organization(id), "OrganizationInfo"));
        }
        return xml.append("</orgInfo>").toString();
    }

    private static String community(PortalData.Patient patient, String root) {
        return "<Organizations/>" + tag("IsCommunityEnabled", String.valueOf(!patient.linkedOrganizations.isEmpty())) + tag("HasMore", "false") + "</" + root + ">";
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = call.index < 0 ? PortalServer.self(call.session.user) : PortalServer.patient(call.session.user, call.index);
        switch (mode) {
            case "labdetail":
                return labDetailPage(patient, pageParameter(call, "eorderid"));
            case "testresults/details":
                return labDetailPage(patient, pageParameter(call, "orderid"));
            case "healthsummary":
                return healthSummaryPage(patient);
            case "immunizations":
                return immunizationsPage(patient);
            case "trendsdashboard":
                return trendsPage(patient);
            case "preventivecare":
                return preventiveCarePage(patient);
            case "screeningdetails":
                return screeningPage(patient, pageParameter(call, "type"));
            case "app/implants":
                return patient.implants.isEmpty() ? "No implants are on file for " + patient.name + "." : "Implants on file for " + patient.name + ": " + String.join("; ", patient.implants) + ".";
            case "researchstudies":
                return patient.researchStudies.isEmpty() ? patient.name + " takes part in no research studies." : "Research studies of " + patient.name + ": " + String.join("; ", patient.researchStudies) + ".";
            case "reportviewer":
                return patient.reports.get(String.valueOf(MessageReplies.linkParam(call, "reportMnemonic")));
            default:
                return null;
        }
    }

    /** A value of the page's own parameters (the Parameters list of Name and Value the login token call sends, in JSON or XML). */
    private static String pageParameter(PortalServer.Call call, String name) {
        NodeList elements = call.xml == null ? null : call.xml.getElementsByTagNameNS("*", "Parameter");
        for (int i = 0; elements != null && i < elements.getLength(); i++) {
            Element parameter = (Element) elements.item(i);
            if (parameter.getElementsByTagNameNS("*", "Name").item(0).getTextContent().equalsIgnoreCase(name)) {
                return parameter.getElementsByTagNameNS("*", "Value").item(0).getTextContent();
            }
        }
        JsonElement parameters = call.params == null ? null : call.params.get("Parameters");
        for (int i = 0; parameters != null && parameters.isJsonArray() && i < parameters.getAsJsonArray().size(); i++) {
            JsonObject parameter = parameters.getAsJsonArray().get(i).getAsJsonObject();
            if (parameter.has("Name") && parameter.get("Name").getAsString().equalsIgnoreCase(name)) {
                return parameter.get("Value").getAsString();
            }
        }
        return null;
    }

    private static PortalData.TestResult result(PortalData.Patient patient, String id) {
        for (PortalData.TestResult result : patient.testResults) {
            if (result.id.equals(id)) {
                return result;
            }
        }
        return null;
    }

    /** The address of the inline education page of the item the app names by its INI and id: a stay's medication (ERX) or a health issue (EDG). */
    private PortalServer.Reply inlineEducation(PortalServer.Call call, PortalData.Patient patient) {
        String ini = null;
        String id = null;
        for (JsonElement item : com.google.gson.JsonParser.parseString(PortalServer.param(call, "ContextDictionary")).getAsJsonArray()) {
            String name = item.getAsJsonObject().get("Name").getAsString();
            if (name.startsWith("EducationKeyINI^")) {
                ini = name.substring("EducationKeyINI^".length());
                id = item.getAsJsonObject().get("Value").getAsString();
            }
        }
        String page = null;
        if ("ERX".equals(ini) && patient.admission != null) {
            for (PortalData.EncounterMedication medication : patient.admission.medications) {
                page = medication.id.equals(id) && medication.education != null ? medication.name + ". " + medication.education : page;
            }
        } else if ("EDG".equals(ini)) {
            for (PortalData.HealthIssue issue : patient.healthIssues) {
                page = issue.id.equals(id) && issue.education != null ? issue.name + ". " + issue.education : page;
            }
        }
        JsonObject url = new JsonObject();
        if (page != null) {
            url.addProperty("Url", mServer.webUrl(call.org, page));
            url.addProperty("LinkType", 1);
        }
        return PortalServer.Reply.json(url.toString());
    }

    // ---- test results ----

    /** The report page of a result whose detail is a portal page: its narrative and a link to each scan. */
    private static String healthSummaryPage(PortalData.Patient patient) {
        List<String> allergies = new ArrayList<>();
        for (PortalData.Allergy allergy : patient.allergies) {
            allergies.add(allergy.name);
        }
        List<String> issues = new ArrayList<>();
        for (PortalData.HealthIssue issue : patient.healthIssues) {
            issues.add(issue.name);
        }
        List<String> medications = new ArrayList<>();
        for (PortalData.Medication medication : patient.medications) {
            medications.add(medication.name);
        }
        return "Health summary for " + patient.name + ". Allergies: " + (allergies.isEmpty() ? "none" : String.join(", ", allergies)) + ". Health issues: "
                + (issues.isEmpty() ? "none" : String.join(", ", issues)) + ". Medications: " + (medications.isEmpty() ? "none" : String.join(", ", medications)) + ".";
    }

    private static String immunizationsPage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Immunizations for " + patient.name + ":");
        for (PortalData.Immunization immunization : patient.immunizations) {
            text.append(' ').append(immunization.name).append(" (").append(String.join(", ", immunization.dates)).append(").");
        }
        return patient.immunizations.isEmpty() ? "You have no immunizations on file." : text.toString();
    }

    /** The latest reading of each flowsheet row the patient tracks. */
    private static String trendsPage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Trends for " + patient.name + ":");
        for (PortalData.Flowsheet flowsheet : patient.flowsheets) {
            for (PortalData.FlowsheetRow row : flowsheet.rows) {
                PortalData.Reading latest = null;
                for (PortalData.Reading reading : flowsheet.readings) {
                    if (reading.rowId.equals(row.id) && (latest == null || reading.taken().isAfter(latest.taken()))) {
                        latest = reading;
                    }
                }
                if (latest != null) {
                    text.append(String.format(Locale.US, " %s: %s %s on %s.", row.name, java.math.BigDecimal.valueOf(latest.value).stripTrailingZeros().toPlainString(),
                            row.unit, latest.taken().toLocalDate()));
                }
            }
        }
        return text.toString();
    }

    private String labDetailPage(PortalData.Patient patient, String orderId) {
        PortalData.TestResult result = result(patient, orderId);
        if (result == null) {
            return "This result is not available.";
        }
        StringBuilder text = new StringBuilder(result.name + " (ordered by " + result.orderedBy + "): " + result.narrative);
        for (PortalData.ResultScan scan : result.scans) {
            text.append(" Scan ").append(scan.fileName).append(": epichttp://blobscanpdf?blobKey=").append(scan.id)
                    .append("&eordId=").append(result.id).append("&displayName=").append(scan.fileName);
        }
        return text.toString();
    }

    /** A scan of one of the patient's results, as a file and its extension. */
    private PortalServer.Reply blobScan(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.TestResult result = result(patient, PortalServer.param(call, "OrderProcedureKey"));
        for (PortalData.ResultScan scan : result == null ? new ArrayList<PortalData.ResultScan>() : result.scans) {
            if (scan.id.equals(PortalServer.param(call, "OrderProcedureID"))) {
                JsonObject file = new JsonObject();
                file.addProperty("Data", scan.data);
                file.addProperty("Extension", scan.fileType);
                return PortalServer.Reply.json(file.toString());
            }
        }
        return PortalServer.Reply.status(400, "No such scan");
    }

    /** A result's detail: its components with their ranges and flags, narrative and scans. Opening it marks it read. */
    private PortalServer.Reply testDetail(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.TestResult result = result(patient, PortalServer.param(call, "TestDetailID"));
        if (result == null) {
            return PortalServer.Reply.status(500, "No such result");
        }
        result.read = true;
        StringBuilder xml = new StringBuilder("<GetTestDetailsResponse" + namespace(call) + "><TestDetail>")
                .append(tag("ObjectID", result.id))
                .append(tag("Name", result.name))
                .append(tag("DAT", result.id))
                .append(tag("Status", result.status))
                .append(tag("Read", "true"))
                .append(tag("OrderedBy", result.orderedBy))
                .append(tag("IsAbnormal", String.valueOf(result.abnormal)))
                .append(tag("ResultDate", iso(ZonedDateTime.now().minusDays(result.daysAgo))))
                .append(tag("ShowFlag", "true"))
                .append(tag("ShouldUseCustomReport", String.valueOf(result.webReport)))
                .append(tag("EncryptedOrderID", result.id))
                .append("<Components>");
        for (PortalData.ResultComponent component : result.components) {
            xml.append("<Component>")
                    .append(tag("Name", component.name))
                    .append(tag("Value", component.value))
                    .append(tag("Unit", component.unit))
                    .append(tag("Low", component.low))
                    .append(tag("High", component.high))
                    .append(tag("RefRange", component.low + " - " + component.high + " " + component.unit))
                    .append(tag("Flag", component.flag));
            if (component.html != null) {
                xml.append(tag("HtmlValue", component.html));
            }
            xml.append("</Component>");
        }
        xml.append("</Components>");
        if (result.narrative != null) {
            xml.append(tag("Narrative", result.narrative));
        }
        if (result.impression != null) {
            xml.append(tag("Impression", result.impression));
        }
        if (result.htmlReport != null) {
            xml.append(tag("HtmlNarrativeImpression", result.htmlReport));
        }
        if (result.note != null) {
            xml.append(tag("ResultNote", result.note));
        }
        if (!result.transcriptions.isEmpty()) {
            xml.append("<HtmlTranscriptions>");
            for (String transcription : result.transcriptions) {
                xml.append("<Transcription>").append(tag("Text", transcription)).append("</Transcription>");
            }
            xml.append("</HtmlTranscriptions>");
        }
        if (!result.addenda.isEmpty()) {
            xml.append("<HtmlAddenda>");
            for (PortalData.ResultAddendum addendum : result.addenda) {
                xml.append("<Addendum>").append(tag("Text", addendum.text)).append(tag("Name", addendum.signedBy))
                        .append(tag("DateTime", iso(ZonedDateTime.now().minusDays(addendum.daysAgo)))).append("</Addendum>");
            }
            xml.append("</HtmlAddenda>");
        }
        if (!result.recipients.isEmpty()) {
            xml.append("<Recipients>");
            for (String id : result.recipients) {
                PortalData.CareTeamMember member = CareReplies.member(patient, id);
                xml.append("<WPMessageRecipient>").append(tag("ObjectID", id)).append(tag("Name", member == null ? null : member.name))
                        .append(tag("IsPCP", String.valueOf(member != null && member.pcp))).append("</WPMessageRecipient>");
            }
            xml.append("</Recipients>");
        }
        xml.append(tag("HasScans", String.valueOf(!result.scans.isEmpty()))).append("<Scans>");
        for (PortalData.ResultScan scan : result.scans) {
            xml.append("<Scan>")
                    .append(tag("FileName", scan.fileName))
                    .append(tag("FileType", scan.fileType))
                    .append(tag("DcsID", scan.id))
                    .append(tag("EncryptedDcsID", scan.id))
                    .append(tag("ScanDateTime", iso(ZonedDateTime.now().minusDays(scan.daysAgo == null ? result.daysAgo : scan.daysAgo))))
                    .append(tag("Data", scan.data))
                    .append("</Scan>");
        }
        xml.append("</Scans>").append(organization(call, result.organization == null ? call.org : mData.organization(result.organization), "Organization")).append("</TestDetail>");
        return PortalServer.Reply.xml(xml.append(community(patient, "GetTestDetailsResponse")).toString());
    }

    // ---- health summary ----

    private PortalServer.Reply allergies(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetAllergiesResponse" + namespace(call) + "><Allergies>");
        for (PortalData.Allergy allergy : patient.allergies) {
            xml.append("<Allergy>").append(tag("ID", allergy.id)).append(tag("Name", allergy.name)).append(tag("Date", allergy.date)).append("<Reactions>");
            for (String reaction : allergy.reactions) {
                xml.append(tag("string", reaction));
            }
            xml.append("</Reactions>").append(orgInfo(call, allergy.organizations)).append("</Allergy>");
        }
        return PortalServer.Reply.xml(xml.append("</Allergies>").append(community(patient, "GetAllergiesResponse")).toString());
    }

    private PortalServer.Reply healthIssues(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetCurrentHealthIssuesResponse" + namespace(call) + "><CurrentHealthIssues>");
        for (PortalData.HealthIssue issue : patient.healthIssues) {
            xml.append("<CurrentHealthIssue>").append(tag("ID", issue.id)).append(tag("Name", issue.name)).append(tag("DateNoted", issue.date))
                    .append(orgInfo(call, issue.organizations)).append("</CurrentHealthIssue>");
        }
        return PortalServer.Reply.xml(xml.append("</CurrentHealthIssues>").append(community(patient, "GetCurrentHealthIssuesResponse")).toString());
    }

    private PortalServer.Reply immunizations(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<ArrayOfImmunization" + namespace(call) + ">");
        for (PortalData.Immunization immunization : patient.immunizations) {
            xml.append("<Immunization>").append(tag("ImmID", immunization.id)).append(tag("Name", immunization.name)).append("<Dates>");
            for (String date : immunization.dates) {
                xml.append(tag("dateTime", date));
            }
            xml.append("</Dates></Immunization>");
        }
        return PortalServer.Reply.xml(xml.append("</ArrayOfImmunization>").toString());
    }

    private PortalServer.Reply screenings(PortalData.Patient patient) {
        JsonArray screenings = new JsonArray();
        for (PortalData.Screening screening : patient.screenings) {
            JsonObject item = new JsonObject();
            item.addProperty("Type", String.valueOf(screening.type));
            item.addProperty("Status", String.valueOf(screening.status));
            item.addProperty("Title", screening.title);
            item.addProperty("Instructions", screening.instructions);
            item.addProperty("Template", "screening" + screening.type);
            item.addProperty("IsActionable", screening.status < 5);
            screenings.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("Screenings", screenings);
        return PortalServer.Reply.json(response.toString());
    }

    /** A topic's status code: overdue once its due date has passed, due soon within 30 days, else not due. */
    static String status(PortalData.HealthAdvisory advisory) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), advisory.due());
        return days < 0 ? "100_OVERDUE" : days <= 30 ? "300_DUESOON" : "500_NOTDUE";
    }

    private static String statusText(PortalData.HealthAdvisory advisory) {
        String status = status(advisory);
        return status.equals("100_OVERDUE") ? "Overdue since " : status.equals("300_DUESOON") ? "Due soon, on " : "Not due until ";
    }

    private PortalServer.Reply healthAdvisories(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetHealthAdvisoriesResponse" + namespace(call) + "><HealthAdvisories>");
        for (PortalData.HealthAdvisory advisory : patient.healthAdvisories) {
            xml.append("<HealthAdvisory>").append(tag("TopicId", advisory.id)).append(tag("Name", advisory.name))
                    .append(tag("DueDate", advisory.due().toString())).append(tag("Status", status(advisory)));
            if (advisory.lastDone != null) {
                xml.append(tag("LastDoneDate", advisory.lastDone));
            }
            xml.append("</HealthAdvisory>");
        }
        return PortalServer.Reply.xml(xml.append("</HealthAdvisories></GetHealthAdvisoriesResponse>").toString());
    }

    /** Marks a topic done on the given day: it is next due one interval later. A day still to come is refused. */
    private PortalServer.Reply markComplete(PortalServer.Call call, PortalData.Patient patient) {
        String topic = PortalServer.param(call, "TopicID");
        LocalDate done = LocalDate.parse(PortalServer.param(call, "DateCompleted"));
        for (PortalData.HealthAdvisory advisory : patient.healthAdvisories) {
            if (advisory.id.equals(topic) && !done.isAfter(LocalDate.now())) {
                advisory.lastDone = done.toString();
                advisory.dueDaysFromToday = (int) ChronoUnit.DAYS.between(LocalDate.now(), done.plusMonths(advisory.intervalMonths));
                return PortalServer.Reply.xml("<MarkCompleteResponse" + namespace(call) + ">" + tag("Success", "true") + "</MarkCompleteResponse>");
            }
        }
        return PortalServer.Reply.xml("<MarkCompleteResponse" + namespace(call) + ">" + tag("Success", "false")
                + tag("ErrorMessage", "This topic cannot be marked complete.") + "</MarkCompleteResponse>");
    }

    /** The preventive care page: each topic with its status and when it was last done. */
    private String preventiveCarePage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Preventive care for " + patient.name + ".");
        for (PortalData.HealthAdvisory advisory : patient.healthAdvisories) {
            text.append(" ").append(advisory.name).append(": ").append(statusText(advisory)).append(advisory.due()).append(".");
            if (advisory.lastDone != null) {
                text.append(" Last done ").append(advisory.lastDone).append(".");
            }
        }
        return text.toString();
    }

    /** The page where the patient completes a screening of the given type. */
    private String screeningPage(PortalData.Patient patient, String type) {
        for (PortalData.Screening screening : patient.screenings) {
            if (String.valueOf(screening.type).equals(type)) {
                return screening.title + " for " + patient.name + ": " + screening.instructions;
            }
        }
        return "There is no such screening.";
    }

    // ---- track my health ----

    private static final DateTimeFormatter INSTANT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    private static PortalData.Flowsheet flowsheet(PortalData.Patient patient, String id) {
        for (PortalData.Flowsheet flowsheet : patient.flowsheets) {
            if (flowsheet.id.equals(id)) {
                return flowsheet;
            }
        }
        return null;
    }

    private static String flowsheetXml(PortalData.Flowsheet flowsheet) {
        StringBuilder xml = new StringBuilder("<Flowsheet>").append(tag("Name", flowsheet.name)).append(tag("Instructions", flowsheet.instructions))
                .append(tag("Status", "1")).append(tag("EntryType", "0")).append(tag("EntryMode", "0")).append(tag("EpisodeID", flowsheet.id))
                .append("<RowGroups>");
        for (PortalData.RowGroup group : flowsheet.groups) {
            xml.append("<FlowsheetRowGroup>").append(tag("ID", group.id)).append(tag("Name", group.name)).append("<RowIDs>");
            for (String rowId : group.rowIds) {
                xml.append(tag("string", rowId));
            }
            xml.append("</RowIDs></FlowsheetRowGroup>");
        }
        xml.append("</RowGroups><Rows>");
        for (PortalData.FlowsheetRow row : flowsheet.rows) {
            xml.append("<FlowsheetRow>").append(tag("ID", row.id)).append(tag("Name", row.name)).append(tag("Unit", row.unit))
                    .append(tag("DataType", String.valueOf(row.dataType))).append(tag("ValueType", "1"))
                    .append(tag("MinValue", String.valueOf(row.minValue))).append(tag("MaxValue", String.valueOf(row.maxValue)))
                    .append(tag("Decimals", String.valueOf(row.decimals))).append("</FlowsheetRow>");
        }
        return xml.append("</Rows></Flowsheet>").toString();
    }

    private PortalServer.Reply flowsheets(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetFlowsheetsResponse" + namespace(call) + ">").append(tag("Status", "SUCCESS")).append("<Flowsheets>");
        for (PortalData.Flowsheet flowsheet : patient.flowsheets) {
            xml.append(flowsheetXml(flowsheet));
        }
        return PortalServer.Reply.xml(xml.append("</Flowsheets></GetFlowsheetsResponse>").toString());
    }

    private PortalServer.Reply flowsheetInfo(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Flowsheet flowsheet = flowsheet(patient, PortalServer.param(call, "EpisodeID"));
        return PortalServer.Reply.xml("<GetFlowsheetInfoResponse" + namespace(call) + ">" + tag("Status", flowsheet == null ? "FAILURE" : "SUCCESS")
                + (flowsheet == null ? "" : flowsheetXml(flowsheet)) + "</GetFlowsheetInfoResponse>");
    }

    /** The readings of a flowsheet taken between the start and end instants, oldest first; each names its instant as an edit names it back (OriginalInstantTaken). */
    private PortalServer.Reply readings(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Flowsheet flowsheet = flowsheet(patient, PortalServer.param(call, "EpisodeID"));
        if (flowsheet == null) {
            return PortalServer.Reply.xml("<GetReadingsResponse" + namespace(call) + ">" + tag("Status", "FAILURE") + "</GetReadingsResponse>");
        }
        java.time.LocalDateTime start = java.time.LocalDateTime.parse(PortalServer.param(call, "StartInstant"));
        java.time.LocalDateTime end = java.time.LocalDateTime.parse(PortalServer.param(call, "EndInstant"));
        List<PortalData.Reading> readings = new ArrayList<>();
        for (PortalData.Reading reading : flowsheet.readings) {
            if (!reading.taken().isBefore(start) && !reading.taken().isAfter(end)) {
                readings.add(reading);
            }
        }
        readings.sort((a, b) -> a.taken().compareTo(b.taken()));
        StringBuilder xml = new StringBuilder("<GetReadingsResponse" + namespace(call) + ">").append(tag("Status", "SUCCESS"))
                .append(tag("HasMoreData", "false")).append("<Readings>");
        for (PortalData.Reading reading : readings) {
            int dataType = flowsheet.rows.stream().filter(row -> row.id.equals(reading.rowId)).mapToInt(row -> row.dataType).findFirst().orElse(0);
            xml.append("<FlowsheetReading>").append(tag("RowID", reading.rowId)).append(tag("DataType", String.valueOf(dataType))).append(tag("ValueType", "1"))
                    .append(tag("NumericValue", String.valueOf(reading.value))).append(tag("InstantTaken", reading.taken().format(INSTANT)))
                    .append(tag("OriginalInstantTaken", reading.taken().format(INSTANT)))
                    .append(tag("Line", "1")).append(tag("IsEditable", String.valueOf(reading.source == null)));
            if (reading.source != null) {
                xml.append(tag("ExternalSource", reading.source));
            }
            xml.append("</FlowsheetReading>");
        }
        return PortalServer.Reply.xml(xml.append("</Readings></GetReadingsResponse>").toString());
    }

    /**
     * Files each new reading of a flowsheet; a value outside its row's range is refused, and the others are still filed (partial success).
     * A reading that names the instant of one on file (OriginalInstantTaken) edits that one: its new value replaces it, an empty value removes it.
     */
    private PortalServer.Reply addReadings(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Flowsheet flowsheet = flowsheet(patient, PortalServer.param(call, "EpisodeID"));
        NodeList readings = call.xml == null || flowsheet == null ? null : call.xml.getElementsByTagNameNS("*", "NewFlowsheetReading");
        int filed = 0;
        int refused = 0;
        for (int i = 0; readings != null && i < readings.getLength(); i++) {
            Element element = (Element) readings.item(i);
            String rowId = text(element, "RowID");
            String value = text(element, "NumericValue");
            String original = text(element, "OriginalInstantTaken");
            PortalData.FlowsheetRow row = null;
            for (PortalData.FlowsheetRow candidate : flowsheet.rows) {
                row = candidate.id.equals(rowId) ? candidate : row;
            }
            PortalData.Reading edited = null;
            for (PortalData.Reading candidate : original == null || original.isEmpty() ? List.<PortalData.Reading>of() : flowsheet.readings) {
                edited = candidate.rowId.equals(rowId) && candidate.taken().equals(java.time.LocalDateTime.parse(original)) ? candidate : edited;
            }
            double number = value == null || value.isEmpty() ? Double.NaN : Double.parseDouble(value);
            if (edited != null && Double.isNaN(number)) {
                flowsheet.readings.remove(edited);
                filed++;
                continue;
            }
            if (row == null || !(number >= row.minValue && number <= row.maxValue)) {
                refused++;
                continue;
            }
            PortalData.Reading reading = edited != null ? edited : new PortalData.Reading();
            reading.rowId = rowId;
            reading.value = number;
            reading.instant = text(element, "InstantTaken");
            if (edited == null) {
                flowsheet.readings.add(reading);
            }
            filed++;
        }
        String status = refused == 0 && filed > 0 ? "SUCCESS" : filed > 0 ? "PARTIAL-SUCCESS" : "FAILURE";
        return PortalServer.Reply.xml("<AddReadingsResponse" + namespace(call) + ">" + tag("Status", status) + "</AddReadingsResponse>");
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    // ---- Google Fit ----

    private final Map<String, PortalData.Patient> mFitRefreshTokens = new ConcurrentHashMap<>();
    private final Map<String, PortalData.Patient> mFitAccessTokens = new ConcurrentHashMap<>();

    /** The Google Fit settings, links and unlinks of the patient's devices. */
    private PortalServer.Reply googleFit(PortalServer.Call call, PortalData.Patient patient, String method) {
        String id = PortalServer.param(call, "ExternalLinkID");
        String device = PortalServer.param(call, "DeviceID");
        switch (method) {
            case "getinfo": {
                StringBuilder xml = new StringBuilder("<GetGoogleFitInfoResponse" + namespace(call) + "><GoogleFitInfo>")
                        .append(tag("AllowExternalAccountLinking", String.valueOf(patient.googleFit != null))).append(tag("MaxSyncDays", "30"))
                        .append("<AllowedRows>");
                for (PortalData.Flowsheet flowsheet : patient.flowsheets) {
                    for (PortalData.FlowsheetRow row : flowsheet.rows) {
                        xml.append("<RowInformation>").append(tag("Type", String.valueOf(row.dataType))).append(tag("Unit", row.unit)).append("</RowInformation>");
                    }
                }
                boolean deviceLinked = false;
                StringBuilder devices = new StringBuilder("<Devices>");
                for (PortalData.FitLink link : patient.fitLinks) {
                    deviceLinked |= link.deviceId.equals(device);
                    devices.append("<Device>").append(tag("ID", link.deviceId)).append(tag("Name", "Android device"))
                            .append(tag("Info", "Google Fit")).append("</Device>");
                }
                xml.append("</AllowedRows><LinkInformation>").append(tag("IsPatientLinked", String.valueOf(!patient.fitLinks.isEmpty())))
                        .append(tag("IsDeviceLinked", String.valueOf(deviceLinked))).append("</LinkInformation>").append(devices).append("</Devices>");
                return PortalServer.Reply.xml(xml.append("</GoogleFitInfo></GetGoogleFitInfoResponse>").toString());
            }
            case "link": {
                PortalData.FitLink link = new PortalData.FitLink();
                link.id = "GFL-" + mData.newSecret(6);
                link.deviceId = device;
                patient.fitLinks.removeIf(existing -> existing.deviceId.equals(device));
                patient.fitLinks.add(link);
                return PortalServer.Reply.xml("<LinkExternalAccountResponse" + namespace(call) + ">" + tag("ExternalLinkID", link.id) + "</LinkExternalAccountResponse>");
            }
            case "unlink":
                patient.fitLinks.removeIf(link -> link.id.equals(id) || link.deviceId.equals(id));
                return PortalServer.Reply.xml("<UnlinkExternalAccountResponse" + namespace(call) + ">" + tag("ExternalLinkID", id) + "</UnlinkExternalAccountResponse>");
            default:
                return null;
        }
    }

    @Override
    PortalServer.Reply outside(PortalServer.Call call, List<String> segments, String authorization) throws Exception {
        if (segments.size() > 1 && segments.get(0).equals("google")) {
            return segments.get(1).equals("token") ? googleToken(call) : fitnessData(segments, authorization);
        }
        if (segments.size() > 2 && segments.get(1).startsWith("api")
                && String.join("/", segments).toLowerCase(Locale.US).endsWith("googlefit/addexternalreadings")) {
            return externalReadings(call);
        }
        return null;
    }

    private static PortalServer.Reply refused(PortalServer.Reply reply, int status) {
        reply.status = status;
        return reply;
    }

    /** The Google OAuth token endpoint in the fitness service's place: a sign-in's authorization code or a refresh token gives an access token. */
    private PortalServer.Reply googleToken(PortalServer.Call call) {
        Map<String, String> form = new HashMap<>();
        for (String pair : call.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        PortalData.Patient patient = null;
        String refreshToken = form.get("refresh_token");
        // Only grant_type, code and refresh_token are read from the form. client_id, client_secret
        // and redirect_uri are ignored here, unlike Google's OAuth token endpoint, which refuses a
        // request without valid client credentials.
        if ("authorization_code".equals(form.get("grant_type"))) {
            for (PortalData.User user : mData.users) {
                for (PortalData.Patient candidate : user.patients) {
                    // Here an authorization code keeps matching its patient each time it is sent,
                    // and every exchange issues a fresh refresh token. Google accepts an
                    // authorization code only once.
                    if (candidate.googleFit != null && candidate.googleFit.authCode.equals(form.get("code"))) {
                        patient = candidate;
                    }
                }
            }
            refreshToken = "refresh-" + mData.newSecret(12);
            if (patient != null) {
                mFitRefreshTokens.put(refreshToken, patient);
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshToken != null) {
            patient = mFitRefreshTokens.get(refreshToken);
        }
        if (patient == null) {
            return refused(PortalServer.Reply.json("{\"error\":\"invalid_grant\"}"), 400);
        }
        String accessToken = "access-" + mData.newSecret(12);
        mFitAccessTokens.put(accessToken, patient);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", accessToken);
        // A refresh grant gets its own refresh token echoed back. Google's reply to a refresh
        // grant has no refresh_token, and Google's replies also carry a scope field, which this
        // reply leaves out.
        tokens.addProperty("refresh_token", refreshToken);
        // expires_in promises one hour, but this stub never expires anything: mFitAccessTokens
        // keeps each access token until the server stops. Google refuses an access token once it
        // has expired.
        tokens.addProperty("expires_in", 3600);
        tokens.addProperty("token_type", "Bearer");
        return PortalServer.Reply.json(tokens.toString());
    }

    /** A fitness data source's points in a range of nanoseconds (datasets/START-END), or its changes (dataPointChanges), for the access token's account. */
    private PortalServer.Reply fitnessData(List<String> segments, String authorization) {
        PortalData.Patient patient = authorization == null ? null : mFitAccessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        int sources = segments.indexOf("dataSources");
        // This stub answers 401 both for an unknown bearer token and for a path that names no data
        // source or operation. Google answers an authentication failure with 401, but a malformed
        // path with a different error.
        if (patient == null || sources < 0 || segments.size() < sources + 3) {
            return refused(PortalServer.Reply.json("{\"error\":{\"code\":401}}"), 401);
        }
        String source = segments.get(sources + 1);
        long start = Long.MIN_VALUE;
        long end = Long.MAX_VALUE;
        if (segments.get(sources + 2).equals("datasets") && segments.size() > sources + 3) {
            String[] range = segments.get(sources + 3).split("-");
            start = Long.parseLong(range[0]);
            end = Long.parseLong(range[1]);
        }
        JsonArray points = new JsonArray();
        for (PortalData.FitPoint point : patient.googleFit.points) {
            long nanos = LocalDate.now().minusDays(point.daysAgo).atTime(7, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() * 1000000L;
            // A data source id the patient has no points for gives an empty list here. Google Fit
            // answers a data source that does not exist with an error instead.
            if (point.source.equals(source) && nanos >= start && nanos <= end) {
                JsonObject value = new JsonObject();
                value.addProperty(source.contains("step_count") ? "intVal" : "fpVal", point.value);
                JsonArray values = new JsonArray();
                values.add(value);
                JsonObject item = new JsonObject();
                item.addProperty("startTimeNanos", String.valueOf(nanos));
                item.addProperty("endTimeNanos", String.valueOf(nanos));
                item.addProperty("dataTypeName", source.split(":")[1]);
                item.addProperty("originDataSourceId", "raw:" + source.split(":")[1] + ":com.example.watch");
                item.add("value", values);
                points.add(item);
            }
        }
        // Google Fit's dataset also carries minStartTimeNs and maxEndTimeNs, which this reply
        // leaves out. For a dataPointChanges call, this stub sends only insertedDataPoint,
        // covering every point of the source with no range applied. Google adds deletedDataPoint
        // and paging through nextPageToken.
        JsonObject response = new JsonObject();
        response.addProperty("dataSourceId", source);
        response.add(segments.get(sources + 2).equals("datasets") ? "point" : "insertedDataPoint", points);
        return PortalServer.Reply.json(response.toString());
    }

    /** Readings a linked device sends from Google Fit: each goes to the row of its data type, once; an unknown link is disconnected. */
    private PortalServer.Reply externalReadings(PortalServer.Call call) throws Exception {
        Document xml = PortalServer.parseXml(call.body);
        String linkId = xml.getElementsByTagNameNS("*", "ExternalLinkID").item(0).getTextContent();
        PortalData.Patient patient = null;
        for (PortalData.User user : mData.users) {
            for (PortalData.Patient candidate : user.patients) {
                for (PortalData.FitLink link : candidate.fitLinks) {
                    patient = link.id.equals(linkId) ? candidate : patient;
                }
            }
        }
        if (patient == null) {
            return PortalServer.Reply.xml("<AddExternalReadingsResponse>" + tag("Status", "DISCONNECTED") + "</AddExternalReadingsResponse>");
        }
        String rowDataType = xml.getElementsByTagNameNS("*", "RowDataType").item(0).getTextContent();
        NodeList readings = xml.getElementsByTagNameNS("*", "NewFlowsheetReading");
        for (int i = 0; i < readings.getLength(); i++) {
            Element element = (Element) readings.item(i);
            String dataType = rowDataType.isEmpty() ? text(element, "DataType") : rowDataType;
            for (PortalData.Flowsheet flowsheet : patient.flowsheets) {
                for (PortalData.FlowsheetRow row : flowsheet.rows) {
                    double value = Double.parseDouble(text(element, "NumericValue"));
                    String instant = text(element, "InstantTaken");
                    boolean known = flowsheet.readings.stream().anyMatch(reading -> reading.rowId.equals(row.id) && instant.equals(reading.instant));
                    if (String.valueOf(row.dataType).equals(dataType) && value >= row.minValue && value <= row.maxValue && !known) {
                        PortalData.Reading reading = new PortalData.Reading();
                        reading.rowId = row.id;
                        reading.value = value;
                        reading.instant = instant;
                        reading.source = text(element, "ExternalSource");
                        flowsheet.readings.add(reading);
                    }
                }
            }
        }
        return PortalServer.Reply.xml("<AddExternalReadingsResponse" + namespace(call) + ">" + tag("Status", "SUCCESS") + "</AddExternalReadingsResponse>");
    }

    // ---- medications ----

    /** A medication's pharmacy element, or nothing when it has none. */
    static String pharmacyXml(PortalData.Patient patient, String pharmacyId) {
        for (PortalData.Pharmacy pharmacy : patient.pharmacies) {
            if (pharmacy.id.equals(pharmacyId)) {
                return "<Pharmacy>" + tag("ID", pharmacy.id) + tag("Name", pharmacy.name) + tag("Phone", pharmacy.phone)
                        + tag("Address", pharmacy.address) + "</Pharmacy>";
            }
        }
        return "";
    }

    private PortalServer.Reply preferredPharmacies(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<PreferredPharmaciesResponse" + namespace(call) + "><PharmacySettings><PreferredPharmacies>");
        for (PortalData.Pharmacy pharmacy : patient.pharmacies) {
            xml.append(pharmacyXml(patient, pharmacy.id));
        }
        return PortalServer.Reply.xml(xml.append("</PreferredPharmacies>").append(tag("AllowFreeTextPharmacy", "false"))
                .append("</PharmacySettings></PreferredPharmaciesResponse>").toString());
    }

    /** Records a refill of each medication at the chosen pharmacy; a medication that cannot be refilled, or an unknown pharmacy, refuses the whole request. */
    private PortalServer.Reply requestRefill(PortalServer.Call call, PortalData.Patient patient) {
        String pharmacyId = PortalServer.param(call, "PharmacyID");
        boolean knownPharmacy = patient.pharmacies.stream().anyMatch(pharmacy -> pharmacy.id.equals(pharmacyId));
        NodeList orders = call.xml == null ? null : call.xml.getElementsByTagNameNS("*", "MedicationForRefill");
        List<PortalData.RefillRequest> requests = new ArrayList<>();
        for (int i = 0; orders != null && i < orders.getLength(); i++) {
            String orderId = text((Element) orders.item(i), "OrderID");
            boolean refillable = patient.medications.stream().anyMatch(medication -> medication.id.equals(orderId) && medication.canRefill
                    && medication.refillsRemaining > 0);
            if (!refillable || !knownPharmacy) {
                return PortalServer.Reply.xml("<MedicationRefillResponse" + namespace(call) + ">" + tag("Status", "FAILED") + "</MedicationRefillResponse>");
            }
            PortalData.RefillRequest request = new PortalData.RefillRequest();
            request.medicationId = orderId;
            request.pharmacyId = pharmacyId;
            request.comment = text((Element) orders.item(i), "Comment");
            requests.add(request);
        }
        if (requests.isEmpty()) {
            return PortalServer.Reply.xml("<MedicationRefillResponse" + namespace(call) + ">" + tag("Status", "FAILED") + "</MedicationRefillResponse>");
        }
        patient.refillRequests.addAll(requests);
        StringBuilder xml = new StringBuilder("<MedicationRefillResponse" + namespace(call) + ">").append(tag("Status", "SUCCESS")).append("<RefilledMedications>");
        for (PortalData.RefillRequest request : requests) {
            for (PortalData.Medication medication : patient.medications) {
                if (medication.id.equals(request.medicationId)) {
                    xml.append("<RefillMedication>").append(tag("ID", medication.id)).append(tag("Name", medication.name)).append("</RefillMedication>");
                }
            }
        }
        return PortalServer.Reply.xml(xml.append("</RefilledMedications></MedicationRefillResponse>").toString());
    }
}
