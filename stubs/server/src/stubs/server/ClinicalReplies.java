/* Server replacement (stubs/): the test results, health summary, tracking and medications calls and pages. */
package stubs.server;

import static stubs.server.PortalServer.tag;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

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
        switch (method) {
            case "testdetail":
                return testDetail(call, patient);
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
        return "<" + element + ">" + tag("OrganizationID", call.org.id) + tag("OrganizationName", call.org.name) + tag("IsExternal", "false")
                + "</" + element + ">";
    }

    private static String community(String root) {
        return "<Organizations/>" + tag("IsCommunityEnabled", "false") + tag("HasMore", "false") + "</" + root + ">";
    }

    // ---- test results ----

    /** A result's detail: its components with their ranges and flags, narrative and scans. Opening it marks it read. */
    private PortalServer.Reply testDetail(PortalServer.Call call, PortalData.Patient patient) {
        String id = PortalServer.param(call, "TestDetailID");
        PortalData.TestResult result = null;
        for (PortalData.TestResult candidate : patient.testResults) {
            if (candidate.id.equals(id)) {
                result = candidate;
            }
        }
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
                .append("<Components>");
        for (PortalData.ResultComponent component : result.components) {
            xml.append("<Component>")
                    .append(tag("Name", component.name))
                    .append(tag("Value", component.value))
                    .append(tag("Unit", component.unit))
                    .append(tag("Low", component.low))
                    .append(tag("High", component.high))
                    .append(tag("RefRange", component.low + " - " + component.high + " " + component.unit))
                    .append(tag("Flag", component.flag))
                    .append("</Component>");
        }
        xml.append("</Components>");
        if (result.narrative != null) {
            xml.append(tag("Narrative", result.narrative));
        }
        if (result.impression != null) {
            xml.append(tag("Impression", result.impression));
        }
        xml.append(tag("HasScans", String.valueOf(!result.scans.isEmpty()))).append("<Scans>");
        for (PortalData.ResultScan scan : result.scans) {
            xml.append("<Scan>")
                    .append(tag("FileName", scan.fileName))
                    .append(tag("FileType", scan.fileType))
                    .append(tag("DcsID", scan.id))
                    .append(tag("EncryptedDcsID", scan.id))
                    .append(tag("ScanDateTime", iso(ZonedDateTime.now().minusDays(result.daysAgo))))
                    .append("</Scan>");
        }
        xml.append("</Scans>").append(organization(call, "Organization")).append("</TestDetail>");
        return PortalServer.Reply.xml(xml.append(community("GetTestDetailsResponse")).toString());
    }
}
