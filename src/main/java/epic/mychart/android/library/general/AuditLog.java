/*
 * Queues audit log items and sends them to the server as one XML document through an asynchronous
 * logAudit post. Since add flushes right after appending, each add sends the pending items at
 * once, while takeItems drains the queue without sending it.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple class for capturing activity within the app for logging on the server.
 */
public class AuditLog {
    /**
     * Pending items; flush and takeItems both leave it empty.
     */
    private final ArrayList<AuditLogItem> items = new ArrayList<AuditLogItem>();

    /**
     * Wraps each item's log string in Logs, then appends the current time in server format before
     * closing the namespaced root.
     */
    private String buildAuditXml() {
        StringBuilder sb = new StringBuilder(XmlUtil.openTagWithNamespace("AuditLog", CustomAsyncTask.Namespace.MyChart_2010_Service));
        sb.append(XmlUtil.openTag("Logs"));
        for (AuditLogItem item : items) {
            sb.append(item.toLogString());
        }
        sb.append(XmlUtil.closingTag("Logs"));

        String dateString = DateUtil.formatDate(null, new Date(),
                DateUtil.DateFormatType.SERVER);
        sb.append(XmlUtil.createElement("TimeStamp", dateString));

        sb.append(XmlUtil.closingTag("AuditLog"));

        return sb.toString();
    }

    public void add(AuditLogItem item) {
        items.add(item);
        flush();
    }

    public List<AuditLogItem> takeItems() {
        List<AuditLogItem> list = new ArrayList<AuditLogItem>(items);
        items.clear();
        return list;
    }

    public int getItemCount() {
        return items.size();
    }

    public void flush() {
        if (getItemCount() > 0) {
            // While we make the call, it's not necessary to wait until the call completes.
            String xml = buildAuditXml();
            CustomAsyncTask<Void> request = new CustomAsyncTask<>(null);
            request.setShowDialog(false);
            request.post("logAudit", xml);

            // The list is cleared once the post is started, not when it finishes, so a later flush
            // never sends these items again.
            items.clear();
        }
    }
}
