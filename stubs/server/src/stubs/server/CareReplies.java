/* Server replacement (stubs/): the care team, education, questionnaires, infection control, inpatient and encounter calls and pages. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CareReplies extends Replies {
    static final String VACCINE_RECORD_ID = "COVIDVACCINERECORD";
    /** The questionnaire link of the COVID-19 status's screening and vaccine details, followed by the questionnaire's id. */
    private static final String COVID_QUESTIONNAIRE_LINK = "epichttp://questionnaire/mychartquestionnaire/askquestionnaire?id=";
    /** How many COVID-19 tests the status sends, the latest first; it says when the patient has more. */
    private static final int COVID_TESTS_SENT = 3;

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
                return careTeamXml(call, patient);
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
            case "updatecareteamstatus":
                return careTeamStatus(call, patient);
            case "getinfectioncontrolstatus":
                return covidStatus(call, patient);
            case "reconcilevaccines":
                return reconcileVaccines(call, patient);
            case "getqueryinfo":
            case "getqueryandsyncinfo":
                return vaccineSync(call, patient, method);
            case "gethealthcards":
                return healthCards(patient);
            case "getbarcodes":
                return covidBarcodes(call, patient);
            case "getvaccinepdf":
                return vaccinePdf(patient);
            case "getproviderbiodetails":
            case "getproviderbiodetailsforencounter":
                return providerBio(call, patient);
            case "getproviderphoto":
            case "getproviderblobphoto":
                return providerPhoto(call, patient, method);
            case "loadnowinfo":
                return nowInfo(patient);
            case "getencounterproviders":
                return encounterProviders(patient);
            case "gettimelineeventsinrange":
                return schedule(patient);
            case "gettimelineevents":
            case "getpatientsummary":
            case "getorderlist":
            case "getactivitylist":
            case "getmedicationlist":
                return scheduleDetails(patient, method, PortalServer.param(call, "itemId", "startEventType"));
            case "getencounterproblems":
                return encounterProblems(patient);
            case "getencountermedications":
                return encounterMedications(patient);
            default:
                return null;
        }
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        switch (mode) {
            case "education":
            case "educationtableofcontents": {
                if (patient == null) {
                    return null;
                }
                String titleId = webParameter(call, "titleId");
                StringBuilder text = new StringBuilder("Education for " + patient.name + ":");
                for (PortalData.EducationTitle title : patient.education) {
                    if (titleId == null || title.id.equals(titleId)) {
                        text.append(' ').append(title.title).append(':');
                        for (PortalData.EducationTopic topic : title.topics) {
                            text.append(' ').append(topic.title).append('.');
                        }
                    }
                }
                return text.toString();
            }
            case "carejourneys": {
                if (patient == null) {
                    return null;
                }
                StringBuilder text = new StringBuilder("Care journeys for " + patient.name + ":");
                for (PortalData.Goal goal : patient.goals) {
                    text.append(' ').append(goal.text).append('.');
                }
                return patient.goals.isEmpty() ? "You have no care journeys." : text.toString();
            }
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
                if (point == null) {
                    return "This education is not available.";
                }
                String respond = mServer.baseUrl() + "/" + call.org.id + "/web/education?result=";
                return point.title + ". " + point.text + " I understand: " + respond + "understand ; I have questions: " + respond + "questions ;";
            }
            case "requests": {
                if (patient == null || patient.admission == null) {
                    return "You can make requests during a hospital stay.";
                }
                StringBuilder text = new StringBuilder("Your requests during your stay in " + patient.admission.location + ":");
                for (PortalData.StayRequest request : patient.admission.requests) {
                    text.append(' ').append(request.item).append(" (").append(request.status).append(").");
                }
                return text.toString();
            }
            case "continuingcare": {
                if (patient == null || patient.admission == null) {
                    return "Your care after a hospital stay shows here once it is planned.";
                }
                StringBuilder text = new StringBuilder("Your care after your stay in " + patient.admission.location + ":");
                for (String item : patient.admission.afterStay) {
                    text.append(' ').append(item).append('.');
                }
                return text.toString();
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
            case "questionnaire/mychartquestionnaire/askquestionnaire":
                return covidQuestionnairePage(call, patient);
            case "careteamdirectscheduling": {
                PortalData.CareTeamMember member = member(patient, webParameter(call, "prov"));
                if (member == null || !member.canSchedule) {
                    return "Scheduling with this provider is not available.";
                }
                return "Schedule an appointment with " + member.name + " at " + member.department + ".";
            }
            case "careteamapptrequest": {
                PortalData.CareTeamMember member = member(patient, webParameter(call, "prov"));
                if (member == null || !member.canRequestAppointment) {
                    return "Requesting an appointment with this provider is not available.";
                }
                return "Request an appointment with " + member.name + " at " + member.department + ".";
            }
            default:
                return null;
        }
    }

    /** The springboard's care team (2016): each provider with its role, specialty, what the patient may do with them and the linked organisation it is at. */
    private PortalServer.Reply careTeamXml(PortalServer.Call call, PortalData.Patient patient) {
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
                    .append(PortalServer.tag("HasPhotoOnBlob", String.valueOf(member.photoColor != null)))
                    .append(PortalServer.tag("CanMessage", String.valueOf(member.messageableBy(patient))))
                    .append(PortalServer.tag("CanDirectSchedule", String.valueOf(member.canSchedule)))
                    .append(member.canRequestAppointment ? PortalServer.tag("CanRequestAppointment", "true") : "")
                    .append(member.commCenter ? PortalServer.tag("HasAccessToCommCenter", "true") : "")
                    .append(PortalServer.tag("IsNewSchedulingEnabled", String.valueOf(member.canSchedule || member.canRequestAppointment)))
                    .append(PortalServer.tag("DepartmentName", member.department));
            if (member.organization != null) {
                xml.append("<orgInfo>").append(ClinicalReplies.organization(call, mData.organization(member.organization), "OrganizationInfo")).append("</orgInfo>");
            }
            xml.append("<ProviderRoles><RoleInfo><Relationship>").append(PortalServer.tag("ID", member.pcp ? "1" : "2"))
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

    /** Hides a provider from the patient's care team, or shows a hidden one again (the app sends the provider's id and the status 1 or 0). */
    private PortalServer.Reply careTeamStatus(PortalServer.Call call, PortalData.Patient patient) {
        String id = PortalServer.param(call, "prov_id");
        for (PortalData.CareTeamMember member : patient == null ? List.<PortalData.CareTeamMember>of() : patient.careTeam) {
            if (member.id.equals(id)) {
                member.hidden = "1".equals(PortalServer.param(call, "care_team_status"));
                mServer.data().audit("care team " + member.id + (member.hidden ? " hidden" : " shown"));
                return PortalServer.Reply.json("{\"Success\":true}");
            }
        }
        return PortalServer.Reply.status(400, "No such provider");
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
        if (patient.covid.registry.isEmpty()) {
            patient.covid.lastSync = null;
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

    /**
     * Runs the vaccine sync (the registry and the other organisations), or for an organisation without it the registry query
     * (getqueryinfo): they give the doses they hold that are not on file.
     */
    private PortalServer.Reply vaccineSync(PortalServer.Call call, PortalData.Patient patient, String method) {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        patient.covid.lastSync = patient.covid.registry.isEmpty() ? "3" : "2";
        mServer.data().audit("vaccine sync found " + patient.covid.registry.size());
        JsonObject response = new JsonObject();
        if (method.equals("getqueryinfo")) {
            response.add("QueryInfo", queryInfo(patient.covid));
        } else {
            response.add("QueryAndSyncInfo", syncInfo(patient.covid));
        }
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** Where the registry query stands: not run yet, or what the last run found. */
    private static JsonObject queryInfo(PortalData.Covid covid) {
        JsonObject queryInfo = new JsonObject();
        queryInfo.addProperty("CanQueryRegistry", true);
        queryInfo.addProperty("CanShowQueryBanner", true);
        queryInfo.addProperty("RegistryQueryStatus", covid.lastSync == null ? "0" : covid.lastSync);
        return queryInfo;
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
        status.add("ResourceLinks", resourceLinks(call.org));
        if (call.org.covid != null && call.org.covid.healthWalletLink != null) {
            status.add("HealthWalletLink", resourceLink(call.org.covid.healthWalletLink));
        }
        boolean questionnaires = call.org.covid != null && patient.features.contains("GENERALQUESTIONNAIRE");
        if (questionnaires && !call.org.covid.screeningQuestions.isEmpty()) {
            status.addProperty("RetryLink", COVID_QUESTIONNAIRE_LINK + "SCREENING");
        }
        if (questionnaires && call.org.covid.vaccineQuestionnaire != null) {
            status.addProperty("VaccineQuestionnaireEpicHttp", COVID_QUESTIONNAIRE_LINK + "VACCINES");
            status.addProperty("ContinueLink", COVID_QUESTIONNAIRE_LINK + "VACCINES");
        }
        status.add("PreviousScreeningSubmissions", screenings(covid));
        if (!covid.screenings.isEmpty()) {
            PortalData.CovidScreening latest = covid.screenings.get(0);
            status.addProperty("ScreeningStatus", latest.hoursAgo < 24 ? latest.status : "0");
            status.addProperty("ScreeningAnswerHoursAgo", latest.hoursAgo);
            status.addProperty("ScreeningStatusDescription", latest.description);
        }
        JsonObject organization = new JsonObject();
        organization.addProperty("OrganizationID", call.org.id);
        organization.addProperty("OrganizationName", call.org.name);
        status.add("VaccineSyncEnabledOrganizations", syncOrganizations(covid));
        status.add("QueryInfo", queryInfo(covid));
        status.add("QueryAndSyncInfo", syncInfo(covid));
        JsonArray tests = new JsonArray();
        if (covid.testResult != null) {
            JsonObject test = new JsonObject();
            test.addProperty("Id", covid.testId);
            test.addProperty("Name", covid.testName);
            test.addProperty("Status", status.get("TestingStatus").getAsString());
            test.addProperty("ResultDate", java.time.LocalDate.now().minusDays(covid.testDaysAgo).toString());
            test.addProperty("OrderingProviderName", covid.testOrderedBy);
            if (covid.testCollectedDaysAgo != null) {
                testTime(test, "Collect", covid.testCollectedDaysAgo, covid.testCollectedTime);
            }
            if (!covid.testResult.equals("Pending")) {
                testTime(test, "Resulting", covid.testDaysAgo, covid.testResultedTime);
                test.addProperty("ResultingLabName", covid.testLab);
            }
            test.add("OrganizationInfo", covid.testOrganization == null ? organization : PortalServer.linkedOrganization(mData.organization(covid.testOrganization)));
            tests.add(test);
            for (String id : covid.earlierTests.subList(0, Math.min(covid.earlierTests.size(), COVID_TESTS_SENT - 1))) {
                for (PortalData.TestResult earlier : patient.testResults) {
                    if (!earlier.id.equals(id)) {
                        continue;
                    }
                    JsonObject older = new JsonObject();
                    older.addProperty("Id", earlier.id);
                    older.addProperty("Name", earlier.name);
                    older.addProperty("Status", earlier.abnormal ? "2" : "3");
                    older.addProperty("ResultDate", java.time.LocalDate.now().minusDays(earlier.daysAgo).toString());
                    older.addProperty("OrderingProviderName", earlier.orderedBy);
                    tests.add(older);
                }
            }
            if (covid.earlierTests.size() > COVID_TESTS_SENT - 1) {
                status.addProperty("HasMoreResults", true);
            }
        }
        status.add("SupportingTestResults", tests);
        JsonObject options = new JsonObject();
        options.addProperty("HideQuickAccess", false);
        status.add("CovidDisplayOptions", options);
        status.add("OrganizationInfo", organization);
        status.add("VaccineStatusOrganizationInfo", covid.vaccineOrganization == null ? organization : PortalServer.linkedOrganization(mData.organization(covid.vaccineOrganization)));
        return status;
    }

    /** The organisation's COVID-19 links, each with its name and address. */
    private static JsonArray resourceLinks(PortalData.Organization org) {
        JsonArray links = new JsonArray();
        for (PortalData.CovidLink link : org.covid == null ? List.<PortalData.CovidLink>of() : org.covid.links) {
            links.add(resourceLink(link));
        }
        return links;
    }

    private static JsonObject resourceLink(PortalData.CovidLink link) {
        JsonObject item = new JsonObject();
        item.addProperty("Name", link.name);
        item.addProperty("URL", link.url);
        return item;
    }

    /**
     * The page a COVID-19 questionnaire link of the status opens: a new screening with the organisation's questions, or where the
     * patient enters the vaccine doses missing from the record, with the doses on file.
     */
    private static String covidQuestionnairePage(PortalServer.Call call, PortalData.Patient patient) {
        String id = MessageReplies.linkParam(call, "id");
        if (patient == null || patient.covid == null || call.org.covid == null) {
            return null;
        }
        if ("SCREENING".equals(id) && !call.org.covid.screeningQuestions.isEmpty()) {
            StringBuilder text = new StringBuilder("New COVID-19 screening for " + patient.name + ":");
            for (int i = 0; i < call.org.covid.screeningQuestions.size(); i++) {
                text.append(' ').append(i + 1).append(". ").append(call.org.covid.screeningQuestions.get(i));
            }
            return text.toString();
        }
        if ("VACCINES".equals(id) && call.org.covid.vaccineQuestionnaire != null) {
            StringBuilder text = new StringBuilder(call.org.covid.vaccineQuestionnaire + " for " + patient.name
                    + ": enter each COVID-19 vaccine dose that is missing from your record. On your record:");
            for (int i = 0; i < patient.covid.doses.size(); i++) {
                PortalData.VaccineDose dose = patient.covid.doses.get(i);
                text.append(i == 0 ? " " : "; ").append("dose ").append(i + 1).append(", ").append(dose.name).append(", ")
                        .append(java.time.LocalDate.now().minusDays(dose.daysAgo));
            }
            return text.append(patient.covid.doses.isEmpty() ? " no doses." : ".").toString();
        }
        return null;
    }

    /** The screenings the patient answered, each opening its own page; the latest counts as today's for a day. */
    private static JsonArray screenings(PortalData.Covid covid) {
        JsonArray submissions = new JsonArray();
        for (PortalData.CovidScreening screening : covid.screenings) {
            JsonObject submission = new JsonObject();
            submission.addProperty("ScreeningStatus", screening.status);
            submission.addProperty("ScreeningStatusDescription", screening.description);
            submission.addProperty("AnswerDateISO", java.time.ZonedDateTime.now().minusHours(screening.hoursAgo).withNano(0)
                    .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            submission.addProperty("ScreeningEpicHttp", "epichttp://screening?submission=" + covid.screenings.indexOf(screening));
            submissions.add(submission);
        }
        return submissions;
    }

    /** A time of the test as an instant in the server's zone, on the day days before its today, at the time of day given (the day only without one). */
    private static void testTime(JsonObject test, String field, int daysAgo, String time) {
        java.time.ZonedDateTime at = java.time.LocalDate.now().minusDays(daysAgo).atTime(time == null ? java.time.LocalTime.MIDNIGHT : java.time.LocalTime.parse(time))
                .atZone(java.time.ZoneId.systemDefault());
        test.addProperty(field + "InstISO", at.format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        test.addProperty(field + "TZ", at.format(java.time.format.DateTimeFormatter.ofPattern("zzz", Locale.US)));
        test.addProperty("Has" + field + "Time", time != null);
    }

    /** The cards as barcode images: one picture of the doses on file (none without doses) and one of the latest test result; the organisation's "Learn more" link. */
    private PortalServer.Reply covidBarcodes(PortalServer.Call call, PortalData.Patient patient) throws java.io.IOException {
        if (patient == null || patient.covid == null) {
            return PortalServer.Reply.status(400, "No COVID-19 record");
        }
        JsonArray vaccineBarcodes = new JsonArray();
        if (!patient.covid.doses.isEmpty()) {
            vaccineBarcodes.add(mServer.mGson.toJsonTree(barcodeImage(healthCard(patient))));
        }
        JsonArray testBarcodes = new JsonArray();
        if (patient.covid.testResult != null) {
            testBarcodes.add(mServer.mGson.toJsonTree(barcodeImage("Patient: " + patient.name + "; " + patient.covid.testName + ": " + patient.covid.testResult + ", "
                    + java.time.LocalDate.now().minusDays(patient.covid.testDaysAgo))));
        }
        JsonObject response = new JsonObject();
        response.add("VaccineBarcodes", vaccineBarcodes);
        response.add("TestResultsBarcodes", testBarcodes);
        if (call.org.covid != null && call.org.covid.learnMoreLink != null) {
            response.add("LearnMoreLink", resourceLink(call.org.covid.learnMoreLink));
        }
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
        provider.addProperty("ObjectID", member.id);
        provider.addProperty("Name", member.name);
        provider.addProperty("HasPhotoOnBlob", member.photoColor != null);
        provider.addProperty("AboutMeStatement", member.bio);
        provider.addProperty("RoleDescription", member.role);
        provider.add("AboutMeQuestions", questions);
        JsonObject response = new JsonObject();
        response.add("Provider", provider);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** A member of the patient's care team, or of the team caring for the patient in a current stay. */
    static PortalData.CareTeamMember member(PortalData.Patient patient, String id) {
        List<PortalData.CareTeamMember> members = new java.util.ArrayList<>(patient == null ? java.util.Collections.<PortalData.CareTeamMember>emptyList() : patient.careTeam);
        if (patient != null && patient.admission != null) {
            members.addAll(patient.admission.team);
        }
        for (PortalData.CareTeamMember member : members) {
            if (member.id.equalsIgnoreCase(String.valueOf(id))) {
                return member;
            }
        }
        return null;
    }

    /** A provider's photo on file, as PNG data: a plain square of the photo's colour (for the 2016 blob call, in XML). */
    private PortalServer.Reply providerPhoto(PortalServer.Call call, PortalData.Patient patient, String method) throws java.io.IOException {
        PortalData.CareTeamMember member = member(patient, PortalServer.param(call, "ProviderID", "SerID"));
        if (member == null || member.photoColor == null) {
            return PortalServer.Reply.status(400, "No photo on file");
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int color = Integer.parseInt(member.photoColor.substring(1), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        if (method.equals("getproviderblobphoto")) {
            return PortalServer.Reply.xml("<GetProviderPhotoBlobResponse>" + PortalServer.tag("ProviderPhotoBase64", java.util.Base64.getEncoder().encodeToString(png.toByteArray()))
                    + "</GetProviderPhotoBlobResponse>");
        }
        JsonObject response = new JsonObject();
        response.addProperty("Photo", java.util.Base64.getEncoder().encodeToString(png.toByteArray()));
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The patient's current stay as the Now hub shows it (no Encounter when the patient is not in one). */
    private PortalServer.Reply nowInfo(PortalData.Patient patient) {
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        JsonObject info = new JsonObject();
        PortalData.Admission admission = patient.admission;
        if (admission != null) {
            JsonObject encounter = new JsonObject();
            encounter.addProperty("CSN", admission.csn);
            encounter.addProperty("IdentifierType", "CSN");
            encounter.addProperty("Location", admission.location);
            encounter.addProperty("ContextID", admission.contextId);
            encounter.addProperty("StartDate", "/Date(" + java.time.ZonedDateTime.now().minusDays(admission.startDaysAgo).toInstant().toEpochMilli() + ")/");
            JsonArray features = new JsonArray();
            for (String activity : admission.activities) {
                JsonObject feature = new JsonObject();
                feature.addProperty("Activity", activity);
                feature.addProperty("Type", "2");
                features.add(feature);
            }
            encounter.add("Features", features);
            JsonArray reasons = new JsonArray();
            for (PortalData.EncounterProblem problem : admission.problems) {
                if (!problem.resolved) {
                    JsonObject reason = new JsonObject();
                    reason.addProperty("Name", problem.name);
                    reason.addProperty("IsPrincipal", problem.principal);
                    reasons.add(reason);
                }
            }
            encounter.add("EncounterReasons", reasons);
            info.add("Encounter", encounter);
            info.addProperty("OnboardingMessage", admission.welcome);
        }
        return PortalServer.Reply.json(mServer.mGson.toJson(info));
    }

    /** The stay's care team, attending first: each member's role and whether they are caring for the patient now. */
    private PortalServer.Reply encounterProviders(PortalData.Patient patient) {
        if (patient == null || patient.admission == null) {
            return PortalServer.Reply.status(400, "No current stay");
        }
        JsonArray providers = new JsonArray();
        for (PortalData.CareTeamMember member : patient.admission.team) {
            JsonObject provider = new JsonObject();
            provider.addProperty("ObjectID", member.id);
            provider.addProperty("Name", member.name);
            JsonArray roles = new JsonArray();
            if (member.role != null) {
                roles.add(member.role);
            }
            provider.add("Roles", roles);
            provider.addProperty("IsAttending", providers.size() == 0);
            provider.addProperty("TimeFrame", "1");
            provider.addProperty("IsThereNow", true);
            provider.addProperty("HasPhotoOnBlob", member.photoColor != null);
            providers.add(provider);
        }
        JsonObject response = new JsonObject();
        response.add("Providers", providers);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The stay's schedule: each event at its time from now, with the type that picks its detail. */
    private PortalServer.Reply schedule(PortalData.Patient patient) {
        if (patient == null || patient.admission == null) {
            return PortalServer.Reply.status(400, "No current stay");
        }
        JsonArray events = new JsonArray();
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS);
        for (PortalData.ScheduleEvent item : patient.admission.schedule) {
            java.time.ZonedDateTime start = now.plusHours(item.hoursFromNow);
            JsonObject event = new JsonObject();
            event.addProperty("EventId", item.id);
            event.addProperty("DisplayName", item.name);
            event.addProperty("Type", item.type);
            event.addProperty("Precision", "0");
            event.addProperty("StartInstant", "/Date(" + start.toInstant().toEpochMilli() + ")/");
            event.addProperty("StartISOTime", start.format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            if (item.durationMinutes > 0) {
                java.time.ZonedDateTime end = start.plusMinutes(item.durationMinutes);
                event.addProperty("EndInstant", "/Date(" + end.toInstant().toEpochMilli() + ")/");
                event.addProperty("EndISOTime", end.format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            }
            events.add(event);
        }
        JsonObject schedule = new JsonObject();
        schedule.add("Events", events);
        JsonObject response = new JsonObject();
        response.add("Schedule", schedule);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** One schedule event's detail, in the shape of the call its type opens: a task's status, a dose, a procedure's or appointment's instructions, the patient's note. */
    private PortalServer.Reply scheduleDetails(PortalData.Patient patient, String method, String eventId) {
        PortalData.ScheduleEvent item = null;
        for (PortalData.ScheduleEvent candidate : patient == null || patient.admission == null ? java.util.Collections.<PortalData.ScheduleEvent>emptyList() : patient.admission.schedule) {
            if (candidate.id.equals(eventId)) {
                item = candidate;
            }
        }
        if (item == null) {
            return PortalServer.Reply.status(400, "No such event");
        }
        PortalData.CareTeamMember member = null;
        for (PortalData.CareTeamMember candidate : patient.admission.team) {
            if (candidate.id.equals(item.provider)) {
                member = candidate;
            }
        }
        JsonArray providers = new JsonArray();
        if (member != null) {
            providers.add(providerInfo(member));
        }
        JsonObject details = new JsonObject();
        switch (method) {
            case "getpatientsummary":
                if (!"0".equals(item.status)) {
                    details.addProperty("Status", item.status);
                }
                details.addProperty("IsComplete", !"0".equals(item.status));
                details.addProperty("Frequency", item.frequency);
                details.addProperty("Comments", item.comments);
                break;
            case "getmedicationlist": {
                JsonArray medications = new JsonArray();
                for (PortalData.EncounterMedication medication : patient.admission.medications) {
                    if (medication.id.equals(item.medication)) {
                        JsonObject given = new JsonObject();
                        given.addProperty("Name", medication.name);
                        given.addProperty("OrderID", medication.id);
                        given.addProperty("AdminStatus", item.status);
                        given.addProperty("Dose", medication.dose);
                        given.addProperty("DoseUnit", medication.units);
                        given.addProperty("Route", medication.route);
                        given.addProperty("Frequency", medication.frequency);
                        given.addProperty("InstantDue", "/Date(" + java.time.ZonedDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS).plusHours(item.hoursFromNow).toInstant().toEpochMilli() + ")/");
                        if (member != null) {
                            given.add("OrderingProvider", providerInfo(member));
                        }
                        if (medication.hiddenFromProxies) {
                            given.addProperty("IsHiddenFromProxies", true);
                            details.addProperty("HighlightConfMeds", true);
                        }
                        medications.add(given);
                    }
                }
                details.add("Medications", medications);
                details.add("LinkedMedications", new JsonArray());
                if (details.has("HighlightConfMeds") && !patient.admission.proxies.isEmpty()) {
                    details.add("ProxiesWhoCantAccessConfMeds", mServer.mGson.toJsonTree(patient.admission.proxies));
                }
                break;
            }
            case "getorderlist":
            case "getactivitylist": {
                details.add("Providers", providers);
                JsonArray procedures = new JsonArray();
                JsonObject procedure = new JsonObject();
                procedure.addProperty("ProcedureID", item.id);
                procedure.addProperty("Name", item.name);
                procedures.add(procedure);
                details.add("Procedures", procedures);
                details.addProperty("InstructionsPlainText", item.instructions);
                break;
            }
            default:
                details.addProperty("Comments", item.comments);
                break;
        }
        JsonObject response = new JsonObject();
        response.add("EventDetails", details);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    private static JsonObject providerInfo(PortalData.CareTeamMember member) {
        JsonObject provider = new JsonObject();
        provider.addProperty("ProviderID", member.id);
        provider.addProperty("Name", member.name);
        provider.addProperty("HasPhotoOnBlob", false);
        return provider;
    }

    /** The problems treated in the stay: the principal one, the others, and those resolved. */
    private PortalServer.Reply encounterProblems(PortalData.Patient patient) {
        if (patient == null || patient.admission == null) {
            return PortalServer.Reply.status(400, "No current stay");
        }
        JsonArray problems = new JsonArray();
        for (PortalData.EncounterProblem item : patient.admission.problems) {
            JsonObject problem = new JsonObject();
            problem.addProperty("ID", item.id);
            problem.addProperty("Name", item.name);
            problem.addProperty("IsPrincipal", item.principal);
            problem.addProperty("IsResolved", item.resolved);
            problem.addProperty("HasEducationSource", false);
            problems.add(problem);
        }
        JsonObject response = new JsonObject();
        response.add("ProblemList", problems);
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    /** The medications ordered in the stay, scheduled ones apart from those given as needed; those hidden from the patient's proxies say so, with the proxies. */
    private PortalServer.Reply encounterMedications(PortalData.Patient patient) {
        if (patient == null || patient.admission == null) {
            return PortalServer.Reply.status(400, "No current stay");
        }
        JsonArray scheduled = new JsonArray();
        JsonArray asNeeded = new JsonArray();
        boolean hidden = false;
        for (PortalData.EncounterMedication item : patient.admission.medications) {
            JsonObject medication = new JsonObject();
            medication.addProperty("ID", item.id);
            medication.addProperty("Name", item.name);
            medication.addProperty("IsPRN", item.prn);
            medication.addProperty("Dose", item.dose);
            medication.addProperty("DoseUnits", item.units);
            medication.addProperty("Route", item.route);
            medication.addProperty("Frequency", item.frequency);
            medication.addProperty("HasEducationSource", item.education != null);
            if (item.hiddenFromProxies) {
                medication.addProperty("IsHiddenFromProxies", true);
                hidden = true;
            }
            (item.prn ? asNeeded : scheduled).add(medication);
        }
        JsonObject response = new JsonObject();
        if (hidden) {
            response.addProperty("ShowConfidentialInfo", true);
            if (!patient.admission.proxies.isEmpty()) {
                response.add("Proxies", mServer.mGson.toJsonTree(patient.admission.proxies));
            }
        }
        response.add("Medications", scheduled);
        response.add("PRNMedications", asNeeded);
        response.add("LinkedMedications", new JsonArray());
        response.add("PRNLinkedMedications", new JsonArray());
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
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
