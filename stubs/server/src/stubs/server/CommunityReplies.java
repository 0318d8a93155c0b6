/* Server replacement (stubs/): the updates of a patient's records at the organisations the record is linked with. */
package stubs.server;

import static stubs.server.PortalServer.tag;

import java.util.Iterator;
import java.util.Locale;

final class CommunityReplies extends Replies {
    CommunityReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (patient == null || !call.command.toLowerCase(Locale.US).startsWith("community/getupdatestatus")) {
            return null;
        }
        return updateStatus(call, patient);
    }

    /**
     * How each update of the patient's records at a linked organisation is going: Success 0 while it is still going, then
     * 1 done or -1 failed. Each ask counts down the checks of the updates still going; an ended one is told once, then dropped.
     */
    private PortalServer.Reply updateStatus(PortalServer.Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<CommunityUpdateResponse xmlns=\"urn:Epic-com:MyChartMobile." + call.year + ".Services\"><Statuses>");
        synchronized (patient.communityUpdates) {
            for (Iterator<PortalData.CommunityUpdate> updates = patient.communityUpdates.iterator(); updates.hasNext(); ) {
                PortalData.CommunityUpdate update = updates.next();
                xml.append("<CommunityUpdateStatus>").append(tag("DxoId", update.organization))
                        .append(tag("OrganizationName", mData.organization(update.organization).name)).append(tag("FocusWpr", patient.accountId))
                        .append(tag("Success", update.checks > 0 ? "0" : update.failed ? "-1" : "1")).append("</CommunityUpdateStatus>");
                if (update.checks-- <= 0) {
                    updates.remove();
                }
            }
        }
        return PortalServer.Reply.xml(xml.append("</Statuses></CommunityUpdateResponse>").toString());
    }

    /** Whether an update of the patient's records at a linked organisation is still going (a list then says it is still loading). */
    static boolean updating(PortalData.Patient patient) {
        synchronized (patient.communityUpdates) {
            for (PortalData.CommunityUpdate update : patient.communityUpdates) {
                if (update.checks > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
