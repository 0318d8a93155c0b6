/*
 * Server replacement (stubs/): the to-do calls and pages. Each task's instances, their history and progress are computed
 * from the task's schedule and the server's day; status changes, the patient's own tasks, reminder times and time zone are
 * recorded in the data; the change-detail, questionnaire, link-task and mobile web to-do pages are computed from the patient's changes and tasks.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ToDoReplies extends Replies {
    /** How many days ahead the to-do list shows upcoming instances. */
    private static final int DAYS_AHEAD = 7;
    static final int INCOMPLETE = 0;
    private static final int COMPLETED = 1;
    private static final int SKIPPED = 5;

    ToDoReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        if (!call.command.toLowerCase(Locale.US).startsWith("todo/")) {
            return null;
        }
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (patient == null) {
            return PortalServer.Reply.status(400, "No such patient");
        }
        switch (method) {
            case "gettaskstatuses":
                return json(summary(patient, String.valueOf(PortalServer.param(call, "Types"))));
            case "gettasksummary":
                return json(reminderSchedule(patient));
            case "gettaskfilters":
                return json(timeZones());
            case "updatenotificationgrouptime":
                return success(setGroupTime(patient, PortalServer.param(call, "GroupKey"), PortalServer.param(call, "SecondsOfDay")));
            case "updatenotificationtimezone":
                patient.toDoReminders.timeZone = ZoneId.of(PortalServer.param(call, "TimeZoneTitle")).getId();
                return success(true);
            case "updatealertwhentimezonediffers":
                patient.toDoReminders.alertWhenTimeZoneDiffers = Boolean.parseBoolean(PortalServer.param(call, "AlertWhenTimeZoneDiffers"));
                return success(true);
            case "gettaskpreferences":
                return json(reminderPreferences(patient));
            case "settaskpreferences":
                patient.toDoReminders.dailyDigest = Boolean.parseBoolean(PortalServer.param(call, "ReceiveDailyDigest"));
                patient.toDoReminders.dailyDigestTime = PortalServer.param(call, "DailyDigestTime");
                patient.toDoReminders.remindWhenDue = Boolean.parseBoolean(PortalServer.param(call, "AnySetting")) && !patient.toDoReminders.dailyDigest;
                return success(true);
            case "getconfiguration":
                return json(ownTasks(patient));
            case "savepatienttask":
                return success(saveOwnTask(patient, call.params == null ? null : call.params.getAsJsonObject("Task")));
            case "deletetask":
                return success(patient.tasks.removeIf(task -> task.patientCreated && task.id.equals(PortalServer.param(call, "ScheduleID"))));
            case "gettasklist":
                return json(persistentQuestionnaires(patient));
            case "gettaskhistory":
                return json(changes(patient, call.org));
            case "gettaskprogress":
                return json(progress(patient, Integer.parseInt(PortalServer.param(call, "Days"))));
            case "savechange":
            case "requesttodoitem":
                return success(markViewed(patient, PortalServer.param(call, "ChangeID", "ID")));
            case "updatetaskstatus":
                return success(updateStatus(patient, PortalServer.param(call, "ScheduleID"), PortalServer.param(call, "Instant"),
                        Integer.parseInt(PortalServer.param(call, "Status"))));
            default:
                return null;
        }
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        if (patient != null && mode.equalsIgnoreCase("custommode") && "questionnaire".equalsIgnoreCase(webParam(call, "mode"))) {
            return questionnairePage(patient, webParam(call, "svyQtn"));
        }
        if (patient != null && mode.equalsIgnoreCase("linktask")) {
            return linkTaskPage(patient, webParam(call, "ltkID"));
        }
        if (patient != null && mode.equalsIgnoreCase("todo")) {
            return toDoPage(patient);
        }
        if (patient == null || !mode.equalsIgnoreCase("todochangedetails")) {
            return null;
        }
        String changeId = webParam(call, "changeId");
        for (PortalData.ToDoChange change : patient.toDoChanges) {
            if (change.id.equals(changeId)) {
                markViewed(patient, changeId);
                List<String> titles = new ArrayList<>();
                for (PortalData.ToDoTask task : patient.tasks) {
                    if (change.taskIds.contains(task.id)) {
                        titles.add(task.title);
                    }
                }
                return "Changes to your to-do list on " + LocalDate.now().minusDays(change.daysAgo) + ": " + String.join(" ", change.reasons)
                        + " Tasks added: " + String.join(", ", titles) + ".";
            }
        }
        return "This change is no longer on your to-do list.";
    }

    /** The page a link task of the patient opens: what it asks and the address it links to. */
    private static String linkTaskPage(PortalData.Patient patient, String taskId) {
        for (PortalData.ToDoTask task : patient.tasks) {
            if (task.link != null && task.id.equals(taskId)) {
                return task.title + ": " + task.description + " " + task.link;
            }
        }
        return "This task is no longer on your to-do list.";
    }

    /** The mobile web to-do: the patient's tasks due today, each with its time and whether it is done or skipped. */
    private static String toDoPage(PortalData.Patient patient) {
        List<String> due = new ArrayList<>();
        for (PortalData.ToDoTask task : patient.tasks) {
            if (isDue(task, 0)) {
                int status = status(task, 0);
                due.add(task.title + " at " + task.time + (status == COMPLETED ? " (done)" : status == SKIPPED ? " (skipped)" : ""));
            }
        }
        return due.isEmpty() ? "Nothing is due today." : "Due today: " + String.join(", ", due) + ".";
    }

    /** The page of the questionnaire a task of the patient asks for (svyQtn: questionnaire id and series answer id), or null when no task asks for it. */
    private static String questionnairePage(PortalData.Patient patient, String questionnaireKey) {
        for (PortalData.ToDoTask task : patient.tasks) {
            if (task.questionnaire != null && (task.questionnaire.id + "_" + task.questionnaire.seriesAnswerId).equals(questionnaireKey)) {
                StringBuilder page = new StringBuilder(task.title).append(":");
                for (int i = 0; i < task.questionnaire.questions.size(); i++) {
                    page.append(" ").append(i + 1).append(". ").append(task.questionnaire.questions.get(i));
                }
                return page.toString();
            }
        }
        return null;
    }

    /** A value of the page parameters the client sends with a web-session call (JSON or XML), URL-decoded. */
    private static String webParam(PortalServer.Call call, String name) {
        if (call.xml != null) {
            NodeList parameters = call.xml.getElementsByTagNameNS("*", "Parameter");
            for (int i = 0; i < parameters.getLength(); i++) {
                Element parameter = (Element) parameters.item(i);
                NodeList names = parameter.getElementsByTagNameNS("*", "Name");
                NodeList values = parameter.getElementsByTagNameNS("*", "Value");
                if (names.getLength() > 0 && values.getLength() > 0 && names.item(0).getTextContent().equalsIgnoreCase(name)) {
                    return values.item(0).getTextContent();
                }
            }
        }
        JsonElement parameters = call.params == null ? null : call.params.get("Parameters");
        if (parameters != null && parameters.isJsonArray()) {
            for (JsonElement parameter : parameters.getAsJsonArray()) {
                JsonObject pair = parameter.getAsJsonObject();
                if (pair.has("Name") && pair.get("Name").getAsString().equalsIgnoreCase(name) && pair.has("Value") && !pair.get("Value").isJsonNull()) {
                    return URLDecoder.decode(pair.get("Value").getAsString(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Records that the patient opened a change; false when there is no such change. */
    private static boolean markViewed(PortalData.Patient patient, String changeId) {
        for (PortalData.ToDoChange change : patient.toDoChanges) {
            if (change.id.equals(changeId)) {
                change.viewed = true;
                return true;
            }
        }
        return false;
    }

    private PortalServer.Reply json(JsonObject response) {
        return PortalServer.Reply.json(mServer.mGson.toJson(response));
    }

    private PortalServer.Reply success(boolean success) {
        JsonObject response = new JsonObject();
        response.addProperty("Success", success);
        return json(response);
    }

    private static JsonObject category(long value, String name) {
        JsonObject category = new JsonObject();
        category.addProperty("Value", value);
        category.addProperty("Name", name);
        return category;
    }

    /** Whether the task has an instance due day days from today. */
    static boolean isDue(PortalData.ToDoTask task, int day) {
        return day >= task.daysFromToday && day < task.daysFromToday + task.days && (day - task.daysFromToday) % Math.max(1, task.every) == 0;
    }

    private static long dueMillis(PortalData.ToDoTask task, int day) {
        return LocalDate.now().plusDays(day).atTime(LocalTime.parse(task.time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static int status(PortalData.ToDoTask task, int day) {
        return task.doneDays.contains(day) ? COMPLETED : task.skippedDays.contains(day) ? SKIPPED : INCOMPLETE;
    }

    /** The task with the instances due from its first day up to DAYS_AHEAD days from today. */
    private JsonObject task(PortalData.Patient patient, PortalData.ToDoTask task) {
        LocalDate today = LocalDate.now();
        JsonObject bucket = null;
        for (PortalData.ReminderGroup group : patient.toDoReminders.groups) {
            if (group.number == task.group) {
                bucket = group(group);
            }
        }
        JsonArray instances = new JsonArray();
        for (int day = task.daysFromToday; day < task.daysFromToday + task.days && day <= DAYS_AHEAD; day++) {
            if (!isDue(task, day)) {
                continue;
            }
            LocalDate date = today.plusDays(day);
            long due = dueMillis(task, day);
            int status = status(task, day);
            JsonObject instance = new JsonObject();
            instance.addProperty("DueTime", "/Date(" + due + ")/");
            instance.addProperty("TaskInstant", date.toString());
            instance.add("TaskStatus", category(status, status == COMPLETED ? "Completed" : status == SKIPPED ? "Skipped" : "Incomplete"));
            instance.addProperty("IsActionable", true);
            if (bucket != null) {
                instance.add("Bucket", bucket);
            }
            instances.add(instance);
        }
        JsonObject item = new JsonObject();
        item.add("DocType", task.questionnaire != null ? category(22, "Questionnaire") : task.link != null ? category(26, "Link") : category(0, "Generic"));
        if (task.questionnaire != null) {
            JsonObject series = new JsonObject();
            series.addProperty("SeriesAnswerID", task.questionnaire.seriesAnswerId);
            JsonArray ids = new JsonArray();
            ids.add(task.questionnaire.id);
            series.add("QuestionnaireIDs", ids);
            if (task.questionnaire.persistentType > 0) {
                series.add("PersistentQuestionnaireType", category(task.questionnaire.persistentType, "Persistent"));
            }
            item.add("QuestionnaireSeries", series);
        }
        item.addProperty("TaskID", task.id);
        item.addProperty("Title", task.title);
        item.addProperty("TaskDescription", task.description);
        item.addProperty("IsPatientCreated", task.patientCreated);
        item.add("TaskInstances", instances);
        return item;
    }

    /** The patient's visits from today up to DAYS_AHEAD days ahead that are still on. */
    private static JsonArray appointments(PortalData.Patient patient) {
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        JsonArray appointments = new JsonArray();
        for (PortalData.Appointment appointment : patient.appointments) {
            if (appointment.requested || "Canceled".equals(appointment.status) || appointment.daysFromToday < 0 || appointment.daysFromToday > DAYS_AHEAD) {
                continue;
            }
            JsonObject provider = new JsonObject();
            provider.addProperty("ID", appointment.providerId);
            provider.addProperty("Name", appointment.provider);
            JsonArray providers = new JsonArray();
            providers.add(provider);
            JsonObject department = new JsonObject();
            department.addProperty("ID", appointment.departmentId);
            department.addProperty("Name", appointment.department);
            JsonObject visitType = new JsonObject();
            visitType.addProperty("Name", appointment.visitType);
            JsonObject item = new JsonObject();
            item.addProperty("CSN", appointment.csn);
            item.add("Providers", providers);
            item.add("PrimaryProvider", provider);
            item.add("PrimaryDepartment", department);
            item.add("VisitType", visitType);
            item.addProperty("DateTime", "/Date(" + appointment.start(now).toInstant().toEpochMilli() + ")/");
            item.addProperty("IsTelemedicine", appointment.video);
            appointments.add(item);
        }
        return appointments;
    }

    /** The patient's health reminders that are due or overdue, each open to being marked complete. */
    private static JsonArray healthAdvisories(PortalData.Patient patient) {
        JsonArray advisories = new JsonArray();
        for (PortalData.HealthAdvisory advisory : patient.healthAdvisories) {
            String status = ClinicalReplies.status(advisory);
            if (status.equals("500_NOTDUE")) {
                continue;
            }
            JsonObject update = new JsonObject();
            update.addProperty("IsPending", false);
            update.addProperty("IsSubmitted", false);
            JsonObject item = new JsonObject();
            item.addProperty("TopicId", advisory.id);
            item.addProperty("Name", advisory.name);
            item.addProperty("Status", status);
            item.addProperty("DueDate", "/Date(" + advisory.due().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + ")/");
            if (advisory.lastDone != null) {
                item.addProperty("LastDoneDate", "/Date(" + LocalDate.parse(advisory.lastDone).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + ")/");
            }
            item.add("UpdateInformation", update);
            item.addProperty("SchedReasonForVisitId", advisory.reasonForVisitId);
            advisories.add(item);
        }
        return advisories;
    }

    /** Tasks, and the visits (type 2) and health reminders (type 3) when the app asks for them. */
    private JsonObject summary(PortalData.Patient patient, String types) {
        JsonArray tasks = new JsonArray();
        for (PortalData.ToDoTask task : patient.tasks) {
            JsonObject item = task(patient, task);
            if (item.getAsJsonArray("TaskInstances").size() > 0) {
                tasks.add(item);
            }
        }
        JsonObject response = new JsonObject();
        response.add("Tasks", tasks);
        response.add("Appointments", types.contains("\"2\"") ? appointments(patient) : new JsonArray());
        response.add("HealthAdvisories", types.contains("\"3\"") ? healthAdvisories(patient) : new JsonArray());
        response.add("AdditionalTimeZoneSettings", timeZoneSettings(patient));
        return response;
    }

    /** The zones a patient may send reminders in. */
    private static final List<String> TIME_ZONES = List.of("America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
            "America/Anchorage", "Pacific/Honolulu", "Europe/London", "UTC");

    static String reminderZone(PortalData.Patient patient) {
        return patient.toDoReminders.timeZone != null ? patient.toDoReminders.timeZone : ZoneId.systemDefault().getId();
    }

    /** A time of day as the client reads it: the instant on the first day of the epoch whose GMT time of day it is. */
    private static String timeOfDay(String time) {
        return time == null ? null : "/Date(" + LocalTime.parse(time).toSecondOfDay() * 1000L + ")/";
    }

    /** Each notification group with its tasks and times, and the zone the reminders go out in. */
    private JsonObject reminderSchedule(PortalData.Patient patient) {
        JsonArray groups = new JsonArray();
        for (PortalData.ReminderGroup group : patient.toDoReminders.groups) {
            JsonArray tasks = new JsonArray();
            for (PortalData.ToDoTask task : patient.tasks) {
                if (task.group == group.number) {
                    tasks.add(task(patient, task));
                }
            }
            JsonObject item = group(group);
            item.add("Tasks", tasks);
            groups.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("NotificationGroups", groups);
        response.add("Settings", timeZoneSettings(patient));
        return response;
    }

    /** A notification group with its default time and the time the patient chose. */
    private static JsonObject group(PortalData.ReminderGroup group) {
        JsonObject item = new JsonObject();
        item.addProperty("Number", group.number);
        item.addProperty("Title", group.title);
        item.addProperty("Abbreviation", group.title.substring(0, 1));
        item.addProperty("DefaultTime", timeOfDay(group.time));
        item.addProperty("PersonalizedTime", timeOfDay(group.personalizedTime));
        return item;
    }

    /** The zone the patient's reminders go out in, the zones to choose from and whether to alert when the device is in another. */
    private JsonObject timeZoneSettings(PortalData.Patient patient) {
        JsonObject settings = new JsonObject();
        settings.addProperty("ServerTimeZoneTitle", ZoneId.systemDefault().getId());
        settings.addProperty("NotificationTimeZoneTitle", reminderZone(patient));
        settings.add("AvailableTimeZones", mServer.mGson.toJsonTree(TIME_ZONES));
        settings.addProperty("AlertWhenTimeZoneDiffers", patient.toDoReminders.alertWhenTimeZoneDiffers);
        return settings;
    }

    private static JsonObject timeZones() {
        JsonArray zones = new JsonArray();
        for (String zone : TIME_ZONES) {
            JsonObject item = new JsonObject();
            item.addProperty("Title", zone);
            zones.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("Filters", zones);
        return response;
    }

    /** Records the time of day (seconds after midnight in the reminder zone) the patient chose for a group; false when there is no such group. */
    private static boolean setGroupTime(PortalData.Patient patient, String groupKey, String secondsOfDay) {
        for (PortalData.ReminderGroup group : patient.toDoReminders.groups) {
            if (String.valueOf(group.number).equals(groupKey)) {
                group.personalizedTime = LocalTime.ofSecondOfDay(Integer.parseInt(secondsOfDay)).toString();
                return true;
            }
        }
        return false;
    }

    private static JsonObject reminderPreferences(PortalData.Patient patient) {
        JsonObject preferences = new JsonObject();
        for (String kind : new String[] {"General", "Questionnaire"}) {
            preferences.addProperty("Is" + kind + "TaskReminderSupported", true);
            preferences.addProperty("CanChange" + kind + "TaskReminder", true);
            preferences.addProperty("Receive" + kind + "TaskReminders", patient.toDoReminders.remindWhenDue);
        }
        preferences.addProperty("IsDailyDigestSupported", true);
        preferences.addProperty("CanChangeDailyDigest", true);
        preferences.addProperty("ReceiveDailyDigest", patient.toDoReminders.dailyDigest);
        preferences.addProperty("DailyDigestTimeUTC", patient.toDoReminders.dailyDigestTime);
        JsonObject response = new JsonObject();
        response.add("NotificationPreferences", preferences);
        return response;
    }

    /** The tasks the patient created, with their schedule and the next instance still to do. */
    private JsonObject ownTasks(PortalData.Patient patient) {
        JsonArray tasks = new JsonArray();
        for (PortalData.ToDoTask task : patient.tasks) {
            if (!task.patientCreated) {
                continue;
            }
            JsonObject frequency = new JsonObject();
            frequency.addProperty("Type", 1);
            frequency.addProperty("CycleLength", task.every);
            frequency.addProperty("DueTimeInSeconds", LocalTime.parse(task.time).toSecondOfDay());
            JsonObject item = new JsonObject();
            item.addProperty("TaskID", task.id);
            item.addProperty("Title", task.title);
            item.addProperty("TaskDescription", task.description);
            item.addProperty("IsPatientCreated", true);
            item.addProperty("Occurrences", task.occurrences);
            item.addProperty("StartInstant", "/Date(" + LocalDate.now().plusDays(task.daysFromToday).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + ")/");
            item.add("FrequencyInfo", frequency);
            for (int day = Math.max(0, task.daysFromToday); day < task.daysFromToday + task.days; day++) {
                if (isDue(task, day) && status(task, day) == INCOMPLETE) {
                    item.addProperty("NextDueInstance", "/Date(" + dueMillis(task, day) + ")/");
                    break;
                }
            }
            tasks.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("PatientCreatedTasks", tasks);
        return response;
    }

    /**
     * Creates the task the patient wrote (no task id) or changes the one it names: its name, description, start day, time of day
     * and how often it repeats (once when occurrences is 1, else every cycle length days for 30 days). A task without a name is
     * refused.
     */
    private static boolean saveOwnTask(PortalData.Patient patient, JsonObject sent) {
        if (sent == null || !sent.has("Title") || sent.get("Title").isJsonNull() || sent.get("Title").getAsString().trim().isEmpty()) {
            return false;
        }
        String id = sent.has("TaskID") && !sent.get("TaskID").isJsonNull() ? sent.get("TaskID").getAsString() : "";
        PortalData.ToDoTask task = null;
        for (PortalData.ToDoTask own : patient.tasks) {
            if (own.patientCreated && own.id.equals(id)) {
                task = own;
            }
        }
        if (task == null) {
            if (!id.isEmpty()) {
                return false;
            }
            task = new PortalData.ToDoTask();
            task.id = "P" + (patient.tasks.size() + 1000);
            task.patientCreated = true;
            patient.tasks.add(task);
        }
        task.title = sent.get("Title").getAsString().trim();
        task.description = sent.has("TaskDescription") && !sent.get("TaskDescription").isJsonNull() ? sent.get("TaskDescription").getAsString() : "";
        task.occurrences = sent.has("Occurrences") ? sent.get("Occurrences").getAsInt() : 1;
        if (sent.has("StartInstant") && !sent.get("StartInstant").isJsonNull()) {
            String start = sent.get("StartInstant").getAsString().replaceAll("[^0-9-]", "");
            LocalDate day = Instant.ofEpochMilli(Long.parseLong(start)).atZone(ZoneOffset.UTC).toLocalDate();
            task.daysFromToday = (int) ChronoUnit.DAYS.between(LocalDate.now(), day);
        }
        JsonObject frequency = sent.has("FrequencyInfo") && sent.get("FrequencyInfo").isJsonObject() ? sent.getAsJsonObject("FrequencyInfo") : new JsonObject();
        int seconds = frequency.has("DueTimeInSeconds") ? frequency.get("DueTimeInSeconds").getAsInt() : 43200;
        task.time = LocalTime.ofSecondOfDay(seconds).toString();
        task.every = frequency.has("CycleLength") ? Math.max(1, frequency.get("CycleLength").getAsInt()) : 1;
        task.days = task.occurrences == 1 ? 1 : 30;
        return true;
    }

    /** The patient's questionnaires that can be answered at any time. */
    private JsonObject persistentQuestionnaires(PortalData.Patient patient) {
        JsonArray items = new JsonArray();
        for (PortalData.ToDoTask task : patient.tasks) {
            if (task.questionnaire != null && task.questionnaire.persistentType > 0) {
                items.add(task(patient, task));
            }
        }
        JsonObject response = new JsonObject();
        response.add("Items", items);
        return response;
    }

    /** The changes to the patient's list, newest first, each with the tasks it added (when it added any) and the message it sent. */
    private JsonObject changes(PortalData.Patient patient, PortalData.Organization org) {
        List<PortalData.ToDoChange> sorted = new ArrayList<>(patient.toDoChanges);
        sorted.sort((a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
        JsonArray changes = new JsonArray();
        for (PortalData.ToDoChange change : sorted) {
            JsonArray added = new JsonArray();
            for (PortalData.ToDoTask task : patient.tasks) {
                if (change.taskIds.contains(task.id)) {
                    added.add(task(patient, task));
                }
            }
            JsonObject action = new JsonObject();
            action.addProperty("ChangeActionType", 1);
            action.add("Tasks", added);
            JsonArray actions = new JsonArray();
            if (added.size() > 0) {
                actions.add(action);
            }
            for (PortalData.CareTeamMember member : patient.careTeam) {
                if (member.id.equals(change.messageTo)) {
                    actions.add(messageSent(member, patient, org));
                }
            }
            long when = LocalDate.now().minusDays(change.daysAgo).atTime(LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            JsonObject item = new JsonObject();
            item.addProperty("ChangeID", change.id);
            item.addProperty("ChangeDAT", LocalDate.now().minusDays(change.daysAgo).toString());
            item.addProperty("ViewedByUser", change.viewed);
            item.addProperty("ChangeInstant", "/Date(" + when + ")/");
            item.add("ChangeReason", mServer.mGson.toJsonTree(change.reasons));
            item.add("ChangeActions", actions);
            changes.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("Changes", changes);
        return response;
    }

    /** The message a change sent to a provider on the patient's care team, the provider named with the role, at the patient's organisation. */
    private static JsonObject messageSent(PortalData.CareTeamMember member, PortalData.Patient patient, PortalData.Organization org) {
        JsonObject action = new JsonObject();
        action.addProperty("ChangeActionType", 2);
        action.addProperty("MessageSent", true);
        action.add("EscalationProvider", PortalServer.careTeamProvider(member, patient, org));
        return action;
    }

    /** Of the instances due over the last days days and today: how many there were and how many were done, overall and per kind of task. */
    private JsonObject progress(PortalData.Patient patient, int days) {
        Map<Integer, int[]> counts = new TreeMap<>();
        counts.put(-1, new int[2]);
        for (PortalData.ToDoTask task : patient.tasks) {
            int[] ofType = counts.computeIfAbsent(task.questionnaire == null ? 0 : 22, type -> new int[2]);
            for (int day = Math.max(task.daysFromToday, -days); day < task.daysFromToday + task.days && day <= 0; day++) {
                if (!isDue(task, day)) {
                    continue;
                }
                boolean done = status(task, day) == COMPLETED;
                for (int[] count : new int[][] {counts.get(-1), ofType}) {
                    count[0] += done ? 1 : 0;
                    count[1]++;
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, int[]> count : counts.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("ContentType", count.getKey());
            entry.addProperty("Complete", count.getValue()[0]);
            entry.addProperty("Total", count.getValue()[1]);
            list.add(entry);
        }
        JsonObject response = new JsonObject();
        response.add("ProgressList", list);
        return response;
    }

    /** Records the status the patient gave one instance of a task; false when the task has no such instance. */
    private boolean updateStatus(PortalData.Patient patient, String taskId, String instant, int status) {
        for (PortalData.ToDoTask task : patient.tasks) {
            if (!task.id.equals(taskId)) {
                continue;
            }
            Integer day = (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(instant));
            if (!isDue(task, day)) {
                return false;
            }
            task.doneDays.remove(day);
            task.skippedDays.remove(day);
            if (status == COMPLETED) {
                task.doneDays.add(day);
            } else if (status == SKIPPED) {
                task.skippedDays.add(day);
            }
            return true;
        }
        return false;
    }
}
