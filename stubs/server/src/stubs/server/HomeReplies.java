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
            return customFeatures(call.org);
        }
        if (call.command.toLowerCase(java.util.Locale.US).startsWith("customlinks/")) {
            return visitLinks(call.org);
        }
        switch (method) {
            case "alerts":
                return patient == null ? PortalServer.Reply.status(400, "No such patient") : alerts(patient, call.index);
            case "getpushnotification":
                return pushNotification(call, param(call, "PushNotificationID"));
            case "getextensiblelink":
                return extensibleLink(call.org, param(call, "fdiID"));
            case "getcampaigns":
                return patient == null ? PortalServer.Reply.status(400, "No such patient") : campaigns(patient);
            case "getcampaigndetail": {
                PortalData.Campaign campaign = campaign(patient, param(call, "CampaignID"));
                return campaign == null ? PortalServer.Reply.status(400, "No such campaign")
                        : PortalServer.Reply.xml("<GetCampaignDetailResponse>" + tag("CampaignDetail", "<p>" + PortalServer.esc(campaign.detail) + "</p>") + "</GetCampaignDetailResponse>");
            }
            case "getvideo":
                return video(call);
            case "auditcampaigns": {
                mData.audit(call.session.user.username + ": campaign " + param(call, "CampaignID") + " action " + param(call, "CampaignAction"));
                PortalData.Campaign clicked = campaign(patient, param(call, "CampaignID"));
                if (clicked != null && "6".equals(param(call, "CampaignAction"))) {
                    clicked.actionLinkClicked = java.time.OffsetDateTime.now().withNano(0).toString();
                }
                return PortalServer.Reply.xml("<AuditCampaignsResponse/>");
            }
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

    /** The organisation's video for the key a screen asks for, played from the video page this server serves. */
    private PortalServer.Reply video(PortalServer.Call call) {
        PortalData.Video video = video(call.org, param(call, "VideoKey"), null);
        if (video == null) {
            return PortalServer.Reply.status(404, "No such video");
        }
        com.google.gson.JsonObject response = new com.google.gson.JsonObject();
        response.addProperty("VideoId", video.id);
        response.addProperty("VideoUrl", mServer.baseUrl() + "/" + call.org.id + "/web/video?id=" + video.id);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The organisation's video with the key, or with the id. */
    private static PortalData.Video video(PortalData.Organization org, String key, String id) {
        for (PortalData.Video video : org.videos) {
            if (video.key.equals(key) || video.id.equals(id)) {
                return video;
            }
        }
        return null;
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = call.index < 0 ? PortalServer.self(call.session.user) : PortalServer.patient(call.session.user, call.index);
        switch (mode) {
            case "home":
            case "localeawaremainpage": {
                int unread = 0;
                for (PortalData.Message message : patient.messages) {
                    unread += "inbox".equals(message.folder) && !message.read ? 1 : 0;
                }
                int results = 0;
                for (PortalData.TestResult result : patient.testResults) {
                    results += result.read ? 0 : 1;
                }
                return "Welcome to " + call.org.brandName + ", " + PortalServer.displayName(patient) + ". You have " + unread + " unread messages and " + results + " new test results.";
            }
            case "changeshortcuts": {
                java.util.List<String> names = new java.util.ArrayList<>();
                for (PortalData.MenuGroup group : call.org.homeMenu) {
                    for (PortalData.MenuEntry entry : group.items) {
                        if (patient.quickLinks.contains(entry.id)) {
                            names.add(entry.name);
                        }
                    }
                }
                return "Shortcuts for " + patient.name + ": " + (names.isEmpty() ? "none." : String.join(", ", names) + ".") + " Choose the ones your home page shows.";
            }
            case "featurelibrary": {
                StringBuilder text = new StringBuilder(call.org.brandName + " how-to videos:");
                for (PortalData.Video video : call.org.videos) {
                    text.append(' ').append(video.title);
                }
                return call.org.videos.isEmpty() ? "There are no how-to videos." : text.toString();
            }
            case "copyright":
                return call.org.brandName + " by " + call.org.name + ". Copyright " + java.time.Year.now() + " " + call.org.name + ".";
            default:
                return null;
        }
    }

    @Override
    PortalServer.Reply web(PortalServer.Call call, String name) {
        if (!name.equals("video")) {
            return null;
        }
        PortalData.Video video = video(call.org, null, call.query.get("id"));
        return video == null ? PortalServer.Reply.page(404, call.org.name, "This video does not exist.") : PortalServer.Reply.page(200, call.org.name, video.title);
    }

    /** The organisation's own springboard tiles, each with an icon the server serves. */
    private PortalServer.Reply customFeatures(PortalData.Organization org) {
        StringBuilder xml = new StringBuilder("<ArrayOfFeature>");
        for (PortalData.CustomFeature feature : org.customFeatures) {
            xml.append("<Feature>").append(tag("Name", feature.name)).append(tag("Type", String.valueOf(feature.type)))
                    .append(tag("ImageUrl", mServer.baseUrl() + "/" + org.id + "/images/feature.png"));
            if (feature.fdiId != null) {
                xml.append(tag("FdiID", feature.fdiId));
            } else if (feature.uri != null) {
                xml.append(tag("Uri", feature.uri));
            }
            if (feature.webMode != null) {
                xml.append(tag("WebMode", feature.webMode));
            }
            if (feature.packageName != null) {
                xml.append(tag("Package", feature.packageName)).append(tag("ClassName", feature.className)).append(tag("AppStoreUrl", feature.appStoreUrl));
            }
            xml.append("</Feature>");
        }
        return PortalServer.Reply.xml(xml.append("</ArrayOfFeature>").toString());
    }

    /** The organisation's features that a visit's Get ready can link to: those with a button label. */
    private PortalServer.Reply visitLinks(PortalData.Organization org) {
        StringBuilder xml = new StringBuilder("<ArrayOfLink>");
        for (PortalData.CustomFeature feature : org.customFeatures) {
            if (feature.label != null) {
                xml.append("<Link>").append(tag("Name", feature.name)).append(tag("Details", feature.details)).append(tag("ImageLabel", feature.label))
                        .append(tag("FdiID", feature.fdiId)).append(tag("ImageUrl", mServer.baseUrl() + "/" + org.id + "/images/feature.png")).append("</Link>");
            }
        }
        return PortalServer.Reply.xml(xml.append("</ArrayOfLink>").toString());
    }

    /** The patient's alerts, which badge the springboard's tiles: unread messages (type 40) and unread test results (type 60). */
    private static PortalServer.Reply alerts(PortalData.Patient patient, int index) {
        int messages = 0;
        for (PortalData.Message message : patient.messages) {
            if ("inbox".equals(message.folder) && !message.read) {
                messages++;
            }
        }
        int results = 0;
        for (PortalData.TestResult result : patient.testResults) {
            if (!result.read) {
                results++;
            }
        }
        StringBuilder xml = new StringBuilder("<ArrayOfAlert>");
        int[][] alerts = {{40, messages}, {60, results}};
        for (int[] alert : alerts) {
            if (alert[1] > 0) {
                xml.append("<Alert>").append(tag("PatientIndex", String.valueOf(index))).append(tag("Count", String.valueOf(alert[1])))
                        .append(tag("Type", String.valueOf(alert[0]))).append("</Alert>");
            }
        }
        return PortalServer.Reply.xml(xml.append("</ArrayOfAlert>").toString());
    }

    /** A notification sent to one of the user's patients: the screen it opens and the patient it is for. */
    private PortalServer.Reply pushNotification(PortalServer.Call call, String id) {
        for (PortalData.Patient patient : call.session.user.patients) {
            for (PortalData.PushNotification notification : patient.pushNotifications) {
                if (notification.id.equals(id)) {
                    com.google.gson.JsonObject details = new com.google.gson.JsonObject();
                    details.addProperty("PushNotificationID", notification.id);
                    details.addProperty("DeepLinkURL", notification.deepLinkUrl);
                    details.addProperty("FocusWPR", patient.accountId);
                    com.google.gson.JsonObject response = new com.google.gson.JsonObject();
                    response.add("PushNotification", details);
                    return PortalServer.Reply.json(mServer.mGson.toJson(response));
                }
            }
        }
        return PortalServer.Reply.status(404, "No such notification");
    }

    /** The address an organisation's linked feature opens inside the app. */
    private static PortalServer.Reply extensibleLink(PortalData.Organization org, String fdiId) {
        for (PortalData.CustomFeature feature : org.customFeatures) {
            if (feature.fdiId != null && feature.fdiId.equals(fdiId)) {
                return PortalServer.Reply.xml("<GetExtensibleLinkResponse>" + tag("Url", feature.uri) + tag("LaunchMode", "1")
                        + "<AllowedHosts>" + tag("string", java.net.URI.create(feature.uri).getHost()) + "</AllowedHosts></GetExtensibleLinkResponse>");
            }
        }
        return null;
    }

    /** The patient's hospital stay, if she is in one, as the home feed's MyChart Now card: why, where and since when; a stay still going has no end date. */
    static void addStay(PortalData.Patient patient, com.google.gson.JsonArray items) {
        PortalData.Admission admission = patient.admission;
        if (admission == null) {
            return;
        }
        String reason = "";
        for (PortalData.EncounterProblem problem : admission.problems) {
            if (problem.principal) {
                reason = problem.name;
            }
        }
        com.google.gson.JsonObject action = new com.google.gson.JsonObject();
        action.addProperty("UriId", "stay-" + admission.csn);
        action.addProperty("UriDisplayText", "View your stay");
        action.addProperty("Uri", "epichttp://MyChartNow/Home");
        action.addProperty("UriType", 0);
        com.google.gson.JsonObject item = new com.google.gson.JsonObject();
        item.addProperty("__type", "MyChartNowFeedItem");
        item.addProperty("Identifier", "stay-" + admission.csn);
        item.addProperty("NowContextId", admission.contextId);
        item.addProperty("EncounterReasonDisplayText", reason);
        item.addProperty("DepartmentDisplayText", admission.location);
        item.addProperty("StartDateDisplayText", "Admitted " + java.time.LocalDate.now().minusDays(admission.startDaysAgo)
                .format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.US)));
        item.add("PrimaryAction", action);
        items.add(item);
    }

    /** The feed card with its second and third buttons, each only when set. */
    static com.google.gson.JsonObject withActions(com.google.gson.JsonObject item, PortalData.FeedAction secondary, PortalData.FeedAction tertiary) {
        if (secondary != null) {
            item.add("SecondaryAction", feedAction(item.get("Identifier").getAsString() + "-2", secondary));
        }
        if (tertiary != null) {
            item.add("TertiaryAction", feedAction(item.get("Identifier").getAsString() + "-3", tertiary));
        }
        return item;
    }

    private static com.google.gson.JsonObject feedAction(String id, PortalData.FeedAction action) {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("UriId", id);
        json.addProperty("UriDisplayText", action.text);
        json.addProperty("Uri", action.uri);
        json.addProperty("UriType", 0);
        return json;
    }

    /** The other organisations the patient's chart is linked with, as the home feed's linked-account links. */
    static void addLinkedAccounts(PortalData data, PortalData.Patient patient, com.google.gson.JsonObject section) {
        com.google.gson.JsonArray links = new com.google.gson.JsonArray();
        for (String id : patient.linkedOrganizations) {
            PortalData.Organization org = data.organization(id);
            com.google.gson.JsonObject organization = new com.google.gson.JsonObject();
            organization.addProperty("OrganizationID", org.id);
            organization.addProperty("OrganizationName", org.name);
            organization.addProperty("IsExternal", true);
            organization.addProperty("CELocationId", org.websiteName);
            organization.addProperty("FallbackCELocationId", org.id);
            com.google.gson.JsonObject link = new com.google.gson.JsonObject();
            link.add("Organization", organization);
            link.addProperty("HasAlerts", false);
            links.add(link);
        }
        if (links.size() > 0) {
            com.google.gson.JsonObject linkedAccounts = new com.google.gson.JsonObject();
            linkedAccounts.add("ActiveLinks", links);
            section.add("LinkedAccounts", linkedAccounts);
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

    /** The patient's campaigns not yet dismissed, each with its own button, its action link if it has one and when that was last followed. */
    private static PortalServer.Reply campaigns(PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<GetCampaignsResponse><Campaigns>");
        for (PortalData.Campaign campaign : patient.campaigns) {
            if (campaign.dismissed) {
                continue;
            }
            xml.append("<CampaignCard>").append(tag("CampaignID", campaign.id)).append(tag("Title", campaign.title)).append(tag("Text", campaign.text))
                    .append(tag("ImageUrl", campaign.imageUrl)).append("<Buttons><CampaignButton>").append(tag("Label", campaign.buttonLabel))
                    .append(tag("InfoType", String.valueOf(campaign.infoType))).append(tag("ActionType", String.valueOf(campaign.actionType)))
                    .append("</CampaignButton>");
            if (campaign.actionUrl != null) {
                xml.append("<CampaignButton>").append(tag("Label", campaign.actionLabel)).append(tag("InfoType", "0")).append(tag("ActionType", "1"))
                        .append(tag("DestinationUrl", campaign.actionUrl)).append("</CampaignButton>");
            }
            xml.append("</Buttons>");
            if (campaign.actionLinkClicked != null) {
                xml.append(tag("ActionLinkLastClickedDate", campaign.actionLinkClicked));
            }
            xml.append("</CampaignCard>");
        }
        return PortalServer.Reply.xml(xml.append("</Campaigns></GetCampaignsResponse>").toString());
    }
}
