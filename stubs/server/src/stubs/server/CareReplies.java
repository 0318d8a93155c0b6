/* Server replacement (stubs/): the care team, education, questionnaires, infection control, inpatient and encounter calls and pages. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Locale;
import java.util.Map;

final class CareReplies extends Replies {
    static final String VACCINE_RECORD_ID = "COVIDVACCINERECORD";

    CareReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        switch (method) {
            case "customfeatures":
                return PortalServer.Reply.xml("<ArrayOfFeature/>");
            case "careteam":
                return careTeamXml(patient);
            case "goals":
                return goalsXml(patient);
            case "geteducationdetail":
            case "getencountereducationdetail":
                return educationTitles(patient);
            case "getpatienteducation":
            case "getencountereducation":
                return educationBook(patient, PortalServer.param(call, "category"));
            case "submiteducationfeedback":
                return educationFeedback(call, patient);
            case "getinfectioncontrolstatus":
                return covidStatus(call, patient);
            case "reconcilevaccines":
                return reconcileVaccines(call, patient);
            case "getqueryandsyncinfo":
                return vaccineSync(call, patient);
            case "gethealthcards":
                return healthCards(patient);
            case "getbarcodes":
                return covidBarcodes(patient);
            case "getvaccinepdf":
                return vaccinePdf(patient);
            case "getproviderbiodetails":
            case "getproviderbiodetailsforencounter":
                return providerBio(call, patient);
            default:
                return null;
        }
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        switch (mode.toLowerCase(Locale.US)) {
            case "providerdetails": {
                PortalData.CareTeamMember member = member(patient, webParameter(call, "id"));
                if (member == null || member.bio == null) {
                    return "This provider's details are not available.";
                }
                StringBuilder text = new StringBuilder(member.name + ", " + member.specialty + ", " + member.department + ". " + member.bio);
                for (Map.Entry<String, String> question : member.aboutMe.entrySet()) {
                    text.append(' ').append(question.getKey()).append(' ').append(question.getValue());
                }
                return text.toString();
            }
            case "patienteducation": {
                PortalData.EducationPoint point = educationPoint(patient, webParameter(call, "iedID"));
                return point == null ? "This education is not available." : point.title + ". " + point.text;
            }
            case "questionnaires": {
                StringBuilder text = new StringBuilder("Questionnaires for " + (patient == null ? "" : patient.name) + ":");
                for (PortalData.Questionnaire questionnaire : patient == null ? java.util.Collections.<PortalData.Questionnaire>emptyList() : patient.questionnaires) {
                    text.append(' ').append(questionnaire.name).append(" (due ")
                            .append(java.time.LocalDate.now().plusDays(questionnaire.dueInDays).format(java.time.format.DateTimeFormatter.ofPattern("MMM d", Locale.US))).append(").");
                }
                return text.toString();
            }
            case "custommode": {
                String id = webParameter(call, "svyQtn");
                if (!"questionnaire".equalsIgnoreCase(webParameter(call, "mode")) || id == null) {
                    return null;
                }
                for (PortalData.Questionnaire questionnaire : patient == null ? java.util.Collections.<PortalData.Questionnaire>emptyList() : patient.questionnaires) {
                    if (questionnaire.id.equals(id)) {
                        StringBuilder text = new StringBuilder(questionnaire.name + ".");
                        for (int i = 0; i < questionnaire.questions.size(); i++) {
                            text.append(' ').append(i + 1).append(". ").append(questionnaire.questions.get(i));
                        }
                        return text.toString();
                    }
                }
                return "This questionnaire is not available.";
            }
            case "careteamdirectscheduling":
            case "careteamapptrequest": {
                PortalData.CareTeamMember member = member(patient, webParameter(call, "prov"));
                if (member == null || !member.canSchedule) {
                    return "Scheduling with this provider is not available.";
                }
                return "Schedule an appointment with " + member.name + " at " + member.department + ".";
            }
            default:
                return null;
        }
    }

    /** The springboard's care team (2016): each provider with its role, specialty and what the patient may do with them. */
    private PortalServer.Reply careTeamXml(PortalData.Patient patient) {
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        StringBuilder xml = new StringBuilder("<GetCareTeamResponse>");
        for (PortalData.CareTeamMember member : patient.careTeam) {
            if (member.hidden) {
                continue;
            }
            xml.append("<Provider>").append(PortalServer.tag("ID", member.id)).append(PortalServer.tag("Name", member.name))
                    .append(PortalServer.tag("IsPCP", String.valueOf(member.pcp)))
                    .append(PortalServer.tag("CanMessage", String.valueOf(member.canMessage)))
                    .append(PortalServer.tag("CanDirectSchedule", String.valueOf(member.canSchedule)))
                    .append(PortalServer.tag("IsNewSchedulingEnabled", String.valueOf(member.canSchedule)))
                    .append(PortalServer.tag("DepartmentName", member.department))
                    .append("<ProviderRoles><RoleInfo><Relationship>").append(PortalServer.tag("ID", member.pcp ? "1" : "2"))
                    .append(PortalServer.tag("Name", member.role)).append("</Relationship><Specialty>")
                    .append(PortalServer.tag("Name", member.specialty)).append("</Specialty></RoleInfo></ProviderRoles></Provider>");
        }
        return PortalServer.Reply.xml(xml.append("<Organizations/>").append(PortalServer.tag("IsCommunityEnabled", "false"))
                .append(PortalServer.tag("HasMore", "false")).append("</GetCareTeamResponse>").toString());
    }

    /** The patient's goals (2016), each with its latest reading first. */
    private PortalServer.Reply goalsXml(PortalData.Patient patient) {
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        StringBuilder xml = new StringBuilder("<GetGoalsResponse>");
        for (PortalData.Goal goal : patient.goals) {
            xml.append("<Goal>").append(PortalServer.tag("ID", goal.id)).append(PortalServer.tag("DisplayText", goal.text))
                    .append(PortalServer.tag("GoalType", goal.type)).append(PortalServer.tag("ComplianceType", goal.compliance)).append("<Readings>");
            for (PortalData.GoalReading reading : goal.readings) {
                xml.append("<Reading>").append(PortalServer.tag("Date", java.time.LocalDate.now().minusDays(reading.daysAgo).toString()))
                        .append(PortalServer.tag("Value", reading.value)).append(PortalServer.tag("ComplianceClass", reading.onTrack ? "1" : "2"))
                        .append("</Reading>");
            }
            xml.append("</Readings></Goal>");
        }
        return PortalServer.Reply.xml(xml.append("</GetGoalsResponse>").toString());
    }

    /** The titles assigned to the patient; a title is complete once every point in it is done. */
    private PortalServer.Reply educationTitles(PortalData.Patient patient) {
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        JsonArray titles = new JsonArray();
        for (PortalData.EducationTitle title : patient.education) {
            boolean complete = true;
            for (PortalData.EducationTopic topic : title.topics) {
                for (PortalData.EducationPoint point : topic.points) {
                    complete &= point.status.equals("2");
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("ElementId", title.id);
            item.addProperty("DisplayName", title.title);
            item.addProperty("TitleAssignedAt", "/Date(" + java.time.ZonedDateTime.now().minusDays(title.assignedDaysAgo).toInstant().toEpochMilli() + ")/");
            item.addProperty("IsTitleComplete", complete);
            titles.add(item);
        }
        JsonObject catalog = new JsonObject();
        catalog.add("Titles", titles);
        JsonObject response = new JsonObject();
        response.add("TitleCatalog", catalog);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** One title's topics and points, each point with the patient's latest response. */
    private PortalServer.Reply educationBook(PortalData.Patient patient, String titleId) {
        PortalData.EducationTitle title = null;
        for (PortalData.EducationTitle candidate : patient == null ? java.util.Collections.<PortalData.EducationTitle>emptyList() : patient.education) {
            if (candidate.id.equals(titleId)) {
                title = candidate;
            }
        }
        if (title == null) {
            return PortalServer.Reply.status(400, "No such title");
        }
        JsonArray topics = new JsonArray();
        for (PortalData.EducationTopic topic : title.topics) {
            JsonArray points = new JsonArray();
            for (PortalData.EducationPoint point : topic.points) {
                JsonObject status = new JsonObject();
                status.addProperty("Status", point.status);
                JsonArray statuses = new JsonArray();
                statuses.add(status);
                points.add(educationElement("PNT-" + point.id, point.id, point.title, statuses));
            }
            JsonObject element = educationElement("TPC-" + topic.id, topic.id, topic.title, new JsonArray());
            element.add("ChildEducationElements", points);
            topics.add(element);
        }
        JsonObject book = new JsonObject();
        book.add("ChildEducationElements", topics);
        JsonObject response = new JsonObject();
        response.add("Book", book);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    private static JsonObject educationElement(String key, String id, String name, JsonArray statuses) {
        JsonObject element = new JsonObject();
        element.addProperty("ElementKey", key);
        element.addProperty("ElementId", id);
        element.addProperty("DisplayName", name);
        element.add("StatusList", statuses);
        return element;
    }

    /** Records each point's new status the patient gave (ElementKey PNT-id, Status code). */
    private PortalServer.Reply educationFeedback(PortalServer.Call call, PortalData.Patient patient) {
        JsonElement feedback = call.params == null ? null : call.params.get("feedback");
        if (patient == null || feedback == null || !feedback.isJsonArray()) {
            return PortalServer.Reply.status(400, "No feedback");
        }
        for (JsonElement entry : feedback.getAsJsonArray()) {
            String key = entry.getAsJsonObject().get("ElementKey").getAsString();
            PortalData.EducationPoint point = educationPoint(patient, key.substring(key.indexOf('-') + 1));
            if (point != null) {
                point.status = entry.getAsJsonObject().get("Status").getAsString();
                mServer.data().audit("education feedback " + point.id + " " + point.status);
            }
        }
        return PortalServer.Reply.json("{}");
    }

    static PortalData.EducationPoint educationPoint(PortalData.Patient patient, String id) {
        for (PortalData.EducationTitle title : patient == null ? java.util.Collections.<PortalData.EducationTitle>emptyList() : patient.education) {
            for (PortalData.EducationTopic topic : title.topics) {
                for (PortalData.EducationPoint point : topic.points) {
                    if (point.id.equals(id)) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    /** The patient's COVID-19 status: doses on file, whether the series is complete, the latest test and quick access. */
    private PortalServer.Reply covidStatus(PortalServer.Call call, PortalData.Patient patient) {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        return PortalServer.Reply.json(mServer.mGson.toJson(covidStatusJson(call, patient)));
    }

    /** Adds a registry dose to the doses on file (action 0) or discards it (action 1); answers with the updated status. */
    private PortalServer.Reply reconcileVaccines(PortalServer.Call call, PortalData.Patient patient) {
        JsonElement action = call.params == null ? null : call.params.get("action");
        if (patient == null || patient.covid == null || action == null || !action.isJsonObject()) {
            return PortalServer.Reply.status(400, "No action");
        }
        String uri = action.getAsJsonObject().get("URI").getAsString();
        boolean add = "0".equals(action.getAsJsonObject().get("Action").getAsString());
        boolean found = false;
        java.util.List<PortalData.VaccineDose> discarded = new java.util.ArrayList<>();
        for (java.util.Iterator<PortalData.VaccineDose> doses = patient.covid.registry.iterator(); doses.hasNext(); ) {
            PortalData.VaccineDose dose = doses.next();
            if (dose.id.equals(uri)) {
                doses.remove();
                if (add) {
                    patient.covid.doses.add(dose);
                    patient.covid.doses.sort((a, b) -> Integer.compare(b.daysAgo, a.daysAgo));
                } else {
                    discarded.add(dose);
                }
                found = true;
                mServer.data().audit((add ? "vaccine added " : "vaccine discarded ") + uri);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("Success", found);
        JsonObject response = new JsonObject();
        response.add("ActionResult", result);
        JsonObject updated = covidStatusJson(call, patient);
        for (JsonElement dose : vaccines(discarded, false, -1)) {
            dose.getAsJsonObject().addProperty("HasJustBeenDiscarded", true);
            dose.getAsJsonObject().addProperty("IsHealthWalletSupported", false);
            updated.getAsJsonArray("AdministeredVaccines").add(dose);
        }
        response.add("UpdatedStatus", updated);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** Runs the vaccine sync: the registry and the other organisations give the doses they hold that are not on file. */
    private PortalServer.Reply vaccineSync(PortalServer.Call call, PortalData.Patient patient) {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        patient.covid.lastSync = patient.covid.registry.isEmpty() ? "3" : "2";
        mServer.data().audit("vaccine sync found " + patient.covid.registry.size());
        JsonObject response = new JsonObject();
        response.add("QueryAndSyncInfo", syncInfo(patient.covid));
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** Where the vaccine sync stands: not run yet, or what the last run asked (the registry and each organisation). */
    private static JsonObject syncInfo(PortalData.Covid covid) {
        JsonObject info = new JsonObject();
        info.addProperty("CanQueryRegistry", true);
        info.addProperty("CanSyncH2GVaccines", !covid.syncOrganizations.isEmpty());
        info.addProperty("CanShowUpdateBanner", true);
        info.addProperty("QueryAndSyncStatus", covid.lastSync == null ? "0" : covid.lastSync);
        info.addProperty("LastQueryIncludedRegistries", covid.lastSync != null);
        info.add("LastQueriedOrganizations", covid.lastSync == null ? new JsonArray() : syncOrganizations(covid));
        return info;
    }

    /** The other organisations the sync asks, each saying whether it holds a dose the patient has not reviewed. */
    private static JsonArray syncOrganizations(PortalData.Covid covid) {
        JsonArray organizations = new JsonArray();
        for (String name : covid.syncOrganizations) {
            JsonObject organization = new JsonObject();
            organization.addProperty("OrganizationID", name);
            organization.addProperty("OrganizationName", name);
            organization.addProperty("IsExternal", true);
            boolean unreconciled = false;
            for (PortalData.VaccineDose dose : covid.registry) {
                unreconciled |= covid.lastSync != null && name.equals(dose.location);
            }
            organization.addProperty("HasUnreconciledVaccinations", unreconciled);
            organizations.add(organization);
        }
        return organizations;
    }

    private JsonObject covidStatusJson(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.Covid covid = patient.covid;
        JsonObject status = new JsonObject();
        JsonArray vaccines = vaccines(covid.doses, false, 1);
        if (covid.lastSync != null) {
            vaccines.addAll(vaccines(covid.registry, true, covid.doses.size() + 1));
        }
        status.add("AdministeredVaccines", vaccines);
        status.addProperty("VaccineDosesAdministered", covid.doses.size());
        status.addProperty("VaccineDosesRequired", covid.dosesRequired);
        status.addProperty("VaccineStatus", covid.doses.isEmpty() ? "1" : covid.doses.size() < covid.dosesRequired ? "2" : "3");
        status.addProperty("TestingStatus", covid.testResult.equals("Detected") ? "2" : covid.testResult.equals("Pending") ? "1" : "3");
        status.addProperty("ShowVaccineGreenLight", covid.doses.size() >= covid.dosesRequired);
        status.addProperty("CanDownloadPDF", true);
        status.addProperty("VaccinationHealthCardAvailable", !covid.doses.isEmpty());
        status.addProperty("TestResultHealthCardAvailable", covid.testResult != null);
        status.addProperty("PatientDisplayName", patient.name);
        status.addProperty("IsPreloginEnabled", covid.quickAccess);
        for (String list : new String[] {"ResourceLinks", "PreviousScreeningSubmissions"}) {
            status.add(list, new JsonArray());
        }
        JsonObject organization = new JsonObject();
        organization.addProperty("OrganizationID", call.org.id);
        organization.addProperty("OrganizationName", call.org.name);
        status.add("VaccineSyncEnabledOrganizations", syncOrganizations(covid));
        JsonObject queryInfo = new JsonObject();
        queryInfo.addProperty("CanQueryRegistry", true);
        queryInfo.addProperty("CanShowQueryBanner", true);
        queryInfo.addProperty("RegistryQueryStatus", covid.lastSync == null ? "0" : covid.lastSync);
        status.add("QueryInfo", queryInfo);
        status.add("QueryAndSyncInfo", syncInfo(covid));
        JsonArray tests = new JsonArray();
        if (covid.testResult != null) {
            JsonObject test = new JsonObject();
            test.addProperty("Id", "COVIDTEST");
            test.addProperty("Name", "COVID-19 PCR");
            test.addProperty("Status", status.get("TestingStatus").getAsString());
            test.addProperty("ResultDate", java.time.LocalDate.now().minusDays(covid.testDaysAgo).toString());
            test.add("OrganizationInfo", organization);
            tests.add(test);
        }
        status.add("SupportingTestResults", tests);
        JsonObject options = new JsonObject();
        options.addProperty("HideQuickAccess", false);
        status.add("CovidDisplayOptions", options);
        status.add("OrganizationInfo", organization);
        status.add("VaccineStatusOrganizationInfo", organization);
        return status;
    }

    /** The cards as barcode images: one picture of the doses on file (none without doses) and one of the latest test result. */
    private PortalServer.Reply covidBarcodes(PortalData.Patient patient) throws java.io.IOException {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        JsonArray vaccineBarcodes = new JsonArray();
        if (!patient.covid.doses.isEmpty()) {
            vaccineBarcodes.add(mServer.mGson.toJsonTree(barcodeImage(healthCard(patient))));
        }
        JsonArray testBarcodes = new JsonArray();
        if (patient.covid.testResult != null) {
            testBarcodes.add(mServer.mGson.toJsonTree(barcodeImage("Patient: " + patient.name + "; COVID-19 PCR: " + patient.covid.testResult + ", "
                    + java.time.LocalDate.now().minusDays(patient.covid.testDaysAgo))));
        }
        JsonObject response = new JsonObject();
        response.add("VaccineBarcodes", vaccineBarcodes);
        response.add("TestResultsBarcodes", testBarcodes);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The wallet file's content: the vaccination health card of the doses on file, wrapped as the wallet expects. */
    private PortalServer.Reply healthCards(PortalData.Patient patient) {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        JsonArray credentials = new JsonArray();
        credentials.add(healthCard(patient));
        JsonObject wrapped = new JsonObject();
        wrapped.add("verifiableCredential", credentials);
        JsonObject response = new JsonObject();
        response.addProperty("JsonWrappedHealthCards", mServer.mGson.toJson(wrapped));
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The health card's text: the patient and each dose on file. */
    static String healthCard(PortalData.Patient patient) {
        StringBuilder card = new StringBuilder("Patient: " + patient.name);
        for (int i = 0; i < patient.covid.doses.size(); i++) {
            PortalData.VaccineDose dose = patient.covid.doses.get(i);
            card.append("; dose ").append(i + 1).append(": ").append(dose.name).append(", lot ").append(dose.lot).append(", ")
                    .append(java.time.LocalDate.now().minusDays(dose.daysAgo));
        }
        return card.toString();
    }

    /** The vaccination record as a document: made at once, under an id the document download knows. */
    private PortalServer.Reply vaccinePdf(PortalData.Patient patient) {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        JsonObject info = new JsonObject();
        info.addProperty("DocumentID", VACCINE_RECORD_ID);
        info.addProperty("DocumentStatus", "2");
        JsonObject response = new JsonObject();
        response.add("VaccinePdfInfo", info);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The vaccination record document of the patient's doses on file, or null for another document id. */
    static PortalData.Attachment vaccineRecord(PortalData.Patient patient, String id) {
        if (patient == null || patient.covid == null || !VACCINE_RECORD_ID.equals(id)) {
            return null;
        }
        PortalData.Attachment record = new PortalData.Attachment();
        record.id = VACCINE_RECORD_ID;
        record.label = "COVID-19 vaccination record";
        record.extension = "pdf";
        record.text = healthCard(patient);
        return record;
    }

    /** A PNG picture of the card's text as a QR code, 256 pixels wide. */
    static byte[] barcodeImage(String text) throws java.io.IOException {
        com.google.zxing.common.BitMatrix matrix;
        try {
            matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 256, 256);
        } catch (com.google.zxing.WriterException e) {
            throw new java.io.IOException(e);
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(matrix.getWidth(), matrix.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JsonArray vaccines(java.util.List<PortalData.VaccineDose> doses, boolean fromRegistry, int firstNumber) {
        JsonArray vaccines = new JsonArray();
        for (int i = 0; i < doses.size(); i++) {
            PortalData.VaccineDose dose = doses.get(i);
            JsonObject vaccine = new JsonObject();
            vaccine.addProperty("URI", dose.id);
            vaccine.addProperty("Name", dose.name);
            vaccine.addProperty("DoseNumber", firstNumber + i);
            vaccine.addProperty("AdministrationDate", java.time.LocalDate.now().minusDays(dose.daysAgo).toString());
            vaccine.addProperty("Manufacturer", dose.manufacturer);
            vaccine.addProperty("LotNumber", dose.lot);
            vaccine.addProperty("GivenBy", dose.givenBy);
            vaccine.addProperty("Location", dose.location);
            vaccine.addProperty("IsReconciled", !fromRegistry);
            vaccine.addProperty("CanBeReconciled", fromRegistry);
            vaccine.addProperty("IsHealthWalletSupported", true);
            vaccines.add(vaccine);
        }
        return vaccines;
    }

    private PortalServer.Reply providerBio(PortalServer.Call call, PortalData.Patient patient) {
        PortalData.CareTeamMember member = null;
        for (String name : new String[] {"prov_level", "prov_id", "prov_type"}) {
            if (member == null) {
                member = member(patient, PortalServer.param(call, name));
            }
        }
        if (member == null) {
            return PortalServer.Reply.status(400, "No such provider");
        }
        JsonArray questions = new JsonArray();
        for (Map.Entry<String, String> entry : member.aboutMe.entrySet()) {
            JsonObject question = new JsonObject();
            question.addProperty("Question", entry.getKey());
            question.addProperty("Answer", entry.getValue());
            questions.add(question);
        }
        JsonObject provider = new JsonObject();
        provider.addProperty("ProviderID", member.id);
        provider.addProperty("Name", member.name);
        provider.addProperty("AboutMeStatement", member.bio);
        provider.addProperty("RoleDescription", member.role);
        provider.add("AboutMeQuestions", questions);
        JsonObject response = new JsonObject();
        response.add("Provider", provider);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    static PortalData.CareTeamMember member(PortalData.Patient patient, String id) {
        for (PortalData.CareTeamMember member : patient == null ? java.util.Collections.<PortalData.CareTeamMember>emptyList() : patient.careTeam) {
            if (member.id.equalsIgnoreCase(String.valueOf(id))) {
                return member;
            }
        }
        return null;
    }

    /** A parameter the app passes with a web page's login-token call (Parameters of Name and Value, in JSON or XML). */
    static String webParameter(PortalServer.Call call, String name) {
        JsonElement parameters = call.params == null ? null : call.params.get("Parameters");
        if (parameters != null && parameters.isJsonArray()) {
            for (JsonElement parameter : parameters.getAsJsonArray()) {
                JsonObject pair = parameter.getAsJsonObject();
                if (pair.has("Name") && pair.get("Name").getAsString().equalsIgnoreCase(name) && pair.has("Value")) {
                    return pair.get("Value").getAsString();
                }
            }
        }
        if (call.xml != null) {
            NodeList nodes = call.xml.getElementsByTagNameNS("*", "Parameter");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element pair = (Element) nodes.item(i);
                NodeList names = pair.getElementsByTagNameNS("*", "Name");
                NodeList values = pair.getElementsByTagNameNS("*", "Value");
                if (names.getLength() > 0 && names.item(0).getTextContent().equalsIgnoreCase(name) && values.getLength() > 0) {
                    return values.item(0).getTextContent();
                }
            }
        }
        return null;
    }
}
