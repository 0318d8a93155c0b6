/* Server replacement (stubs/): the home page, springboard, campaigns, deep-link and push calls and pages. */
package stubs.server;

import static stubs.server.PortalServer.param;
import static stubs.server.PortalServer.tag;

final class HomeReplies extends Replies {
    HomeReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (call.command.toLowerCase(java.util.Locale.US).startsWith("customfeatures/")) {
            return PortalServer.Reply.xml("<ArrayOfFeature/>");
        }
        switch (method) {
            case "getcampaigns":
                return patient == null ? PortalServer.Reply.status(400, "No such patient") : campaigns(patient);
            case "getcampaigndetail": {
                PortalData.Campaign campaign = campaign(patient, param(call, "CampaignID"));
                return campaign == null ? PortalServer.Reply.status(400, "No such campaign")
                        : PortalServer.Reply.xml("<GetCampaignDetailResponse>" + tag("CampaignDetail", "<p>" + PortalServer.esc(campaign.detail) + "</p>") + "</GetCampaignDetailResponse>");
            }
            case "auditcampaigns":
                mData.audit(call.session.user.username + ": campaign " + param(call, "CampaignID") + " action " + param(call, "CampaignAction"));
                return PortalServer.Reply.xml("<AuditCampaignsResponse/>");
            case "dismisscampaign": {
                PortalData.Campaign campaign = campaign(patient, param(call, "CampaignID"));
                if (campaign == null) {
                    return PortalServer.Reply.status(400, "No such campaign");
                }
                campaign.dismissed = true;
                return PortalServer.Reply.xml("<DismissCampaignResponse/>");
            }
            default:
                return null;
        }
    }

    private static PortalData.Campaign campaign(PortalData.Patient patient, String id) {
        if (patient == null || id == null) {
            return null;
        }
        for (PortalData.Campaign campaign : patient.campaigns) {
            if (campaign.id.equals(id)) {
                return campaign;
            }
        }
        return null;
    }

    /** The patient's campaigns not yet dismissed, each with an info button that opens its detail. */
    private static PortalServer.Reply campaigns(PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetCampaignsResponse><Campaigns>");
        for (PortalData.Campaign campaign : patient.campaigns) {
            if (campaign.dismissed) {
                continue;
            }
            xml.append("<CampaignCard>").append(tag("CampaignID", campaign.id)).append(tag("Title", campaign.title)).append(tag("Text", campaign.text))
                    .append(tag("ImageUrl", "")).append("<Buttons><CampaignButton>").append(tag("Label", "Learn more")).append(tag("InfoType", "2")).append(tag("ActionType", "0"))
                    .append("</CampaignButton></Buttons>").append("</CampaignCard>");
        }
        return PortalServer.Reply.xml(xml.append("</Campaigns></GetCampaignsResponse>").toString());
    }
}
