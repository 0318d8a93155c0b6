package epic.mychart.android.library.logout;

import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Builds the body of the logout request.
 */
public class LogoutRequest
{
    private String timestamp;
    private List<AuditLogItem> auditLogItems;

    /**
     * Initializes a new instance of the LogoutRequest class.
     */
    public LogoutRequest(String timestamp)
    {
        this.timestamp = timestamp;
        this.auditLogItems = null;
    }

    /**
     * Builds the request string, with the logout section and the logout audit items.
     *
     * @return The request string.
     */
    public String buildRequest() throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2018_Service);
        builder.startDocument();
        builder.startElement("LogoutRequest");
        // Elements are written in a fixed order, and the request body follows that order.
        builder.writeElement("TimeStamp", timestamp);
        builder.writeElement("Type", String.valueOf(AuditLogItem.LogType.Logout.getValue()));
        builder.writeElement("Action", String.valueOf(AuditLogItem.CommandActionType.Put.getValue()));
        builder.writeElement("Comment", "Logout");
        // The item list is only set to null in this class, so the LogoutAuditItems block is left
        // out unless the list is non-empty.
        if (auditLogItems != null && auditLogItems.size() > 0) {
            builder.startElement("LogoutAuditItems");
            for (AuditLogItem auditLog : auditLogItems) {
                auditLog.writeXml(builder);
            }
            builder.endElement("LogoutAuditItems");
        }
        builder.endElement("LogoutRequest");
        builder.endDocument();

        // The string is built only after endDocument, so the returned XML is closed.
        return builder.toString();
    }
}
