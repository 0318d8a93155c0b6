/*
 * Hands audit entries to the AuditLog kept in the session cache.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogItem;

/**
 * Writes audit entries to the session's audit log, which sends them to the server.
 */
public final class AuditLogger {

    private AuditLogger() {
    }

    /**
     * Does nothing when the cache holds no AuditLog under the key. Otherwise every call adds the
     * item and flushes at once, so entries are never batched across calls.
     */
    public static void log(AuditLogItem item) {
        Object log = SessionStore.getCacheValue("keep_auditLog");
        if (log instanceof AuditLog) {
            ((AuditLog) log).add(item);
            ((AuditLog) log).flush();
        }
    }
}
