/*
 * Builds every to-do request against version "2019" through one private helper, attaching each
 * argument as a named parameter. The main provider, the reminder-settings service and the
 * notification-settings service are separate singletons, each created on first use. getApi and
 * getWebService return the same instance as getInstance. Every method returns a new request that
 * has not been sent. The nested services share the same helper, so their requests carry the same
 * version.
 */
package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.todo.models.MedsStatusUpdate;
import com.brivitra.patientengagement.todo.models.NotificationPreferences;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.service.ChangeList;
import com.brivitra.patientengagement.todo.models.service.MedsUpdateResponse;
import com.brivitra.patientengagement.todo.models.service.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.service.PatientCreatedTaskResponse;
import com.brivitra.patientengagement.todo.models.service.ProgressResponse;
import com.brivitra.patientengagement.todo.models.service.SettingsLoadResponse;
import com.brivitra.patientengagement.todo.models.service.TaskFilterResponse;
import com.brivitra.patientengagement.todo.models.service.TaskListResponse;
import com.brivitra.patientengagement.todo.models.service.ToDoConfigResponse;
import com.brivitra.patientengagement.todo.models.service.ToDoSummary;

import java.util.List;

/**
 * Builds the to-do component's requests to the server, one method per action the screens take.
 */
public class ToDoComponentProvider {

    /**
     * The API version given to WebServiceRequestFactory for every request built here, including
     * those of the nested services.
     */
    private static final String VERSION = "2019";

    /**
     * Created lazily by getInstance and then returned by every accessor of the main provider.
     */
    private static ToDoComponentProvider instance;
    /**
     * Created on the first call to getService and handed out after that.
     */
    private static ReminderSettingsService reminderSettingsService;
    /**
     * Created on the first call to getWebServiceApi and handed out after that.
     */
    private static NotificationSettingsService notificationSettingsService;

    public static ToDoComponentProvider getInstance() {
        if (instance == null) {
            instance = new ToDoComponentProvider();
        }
        return instance;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static ToDoComponentProvider getApi() {
        return getInstance();
    }

    /**
     * Returns the same object as getInstance.
     */
    public static ToDoComponentProvider getWebService() {
        return getInstance();
    }

    /**
     * Returns the reminder-time and time-zone service, not the main provider.
     */
    public static ReminderSettingsService getService() {
        if (reminderSettingsService == null) {
            reminderSettingsService = new ReminderSettingsService();
        }
        return reminderSettingsService;
    }

    /**
     * Returns the notification-preference service, not the main provider.
     */
    public static NotificationSettingsService getWebServiceApi() {
        if (notificationSettingsService == null) {
            notificationSettingsService = new NotificationSettingsService();
        }
        return notificationSettingsService;
    }

    /**
     * The only place requests are created. It is static, so the nested static classes can call it
     * without holding a provider.
     */
    private static <T> WebService<T> request(PatientContext context, String path, Class<T> responseClass) {
        return WebServiceRequestFactory.createService(context, VERSION, path, responseClass);
    }

    /**
     * Sends the item's ID, the instant and whether the item is a task, under "ID", "Instant" and
     * "IsTask".
     */
    public IWebService<PatientCreatedTaskResponse> requestToDoItem(PatientContext context, String id, String instant, boolean isTask) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/requestToDoItem", PatientCreatedTaskResponse.class);
        request.addParameter("ID", id);
        request.addParameter("Instant", instant);
        request.addParameter("IsTask", isTask);
        return request;
    }

    /**
     * The offset and its type are sent as plain integers, and their meaning is decided where this
     * is called. They go out with the ID and instant.
     */
    public IWebService<PatientCreatedTaskResponse> scheduleReminder(PatientContext context, String id, String instant, int offset, int offsetType) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/scheduleReminder", PatientCreatedTaskResponse.class);
        request.addParameter("ID", id);
        request.addParameter("Instant", instant);
        request.addParameter("Offset", offset);
        request.addParameter("OffsetType", offsetType);
        return request;
    }

    /**
     * Sends the number of days and the caller's string for today, under "Days" and "Today".
     */
    public IWebService<ProgressResponse> getTaskProgress(PatientContext context, int days, String today) {
        WebService<ProgressResponse> request = request(context, "todo/getTaskProgress", ProgressResponse.class);
        request.addParameter("Days", days);
        request.addParameter("Today", today);
        return request;
    }

    public IWebService<ToDoConfigResponse> getPatientCreatedTasks(PatientContext context) {
        return request(context, "todo/getConfiguration", ToDoConfigResponse.class);
    }

    /**
     * Sends the whole task object under "Task".
     */
    public IWebService<PatientCreatedTaskResponse> savePatientCreatedTask(PatientContext context, PatientCreatedTask task) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/savePatientTask", PatientCreatedTaskResponse.class);
        request.addParameter("Task", task);
        return request;
    }

    /**
     * Only the task's ID is sent, under "ScheduleID", and it is read through task.getTaskId(), so
     * a null task throws NullPointerException here.
     */
    public IWebService<PatientCreatedTaskResponse> deletePatientCreatedTask(PatientContext context, PatientCreatedTask task) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/deleteTask", PatientCreatedTaskResponse.class);
        request.addParameter("ScheduleID", task.getTaskId());
        return request;
    }

    public IWebService<TaskFilterResponse> getTaskFilters(PatientContext context) {
        return request(context, "todo/getTaskFilters", TaskFilterResponse.class);
    }

    /**
     * Sends the caller's time-zone identifier unchanged under "TimeZone".
     */
    public IWebService<PatientCreatedTaskResponse> putTimezone(PatientContext context, String timeZoneIdentifier) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/putTimeZone", PatientCreatedTaskResponse.class);
        request.addParameter("TimeZone", timeZoneIdentifier);
        return request;
    }

    /**
     * Marks a change by its ID at the given instant. The viewed flag decides whether it is
     * recorded as viewed.
     */
    public IWebService<PatientCreatedTaskResponse> saveChange(PatientContext context, String id, String instant, boolean viewed) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/saveChange", PatientCreatedTaskResponse.class);
        request.addParameter("ChangeID", id);
        request.addParameter("Instant", instant);
        request.addParameter("Viewed", viewed);
        return request;
    }

    public IWebService<ToDoSummary> getToDoSummary(PatientContext context, List<String> types) {
        WebService<ToDoSummary> request = request(context, "todo/getTaskStatuses", ToDoSummary.class);
        request.addParameter("Types", types);
        return request;
    }

    public IWebService<TaskListResponse> getTaskLists(PatientContext context) {
        return request(context, "todo/getTaskList", TaskListResponse.class);
    }

    /**
     * Fetches one page of the change history. The page number and page type are sent as plain
     * integers under "PageNumber" and "PageType".
     */
    public IWebService<ChangeList> getChanges(PatientContext context, int pageNumber, int pageType) {
        WebService<ChangeList> request = request(context, "todo/getTaskHistory", ChangeList.class);
        request.addParameter("PageNumber", pageNumber);
        request.addParameter("PageType", pageType);
        return request;
    }

    /**
     * The whole list of instances goes out in one request under "TaskInstances".
     */
    public IWebService<PatientCreatedTaskResponse> logTaskInstances(PatientContext context, List<TaskInstanceLogInfo> taskInstances) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/logTaskInstances", PatientCreatedTaskResponse.class);
        request.addParameter("TaskInstances", taskInstances);
        return request;
    }

    /**
     * The status and reason are passed as raw integers, and the request targets the instance by
     * schedule ID and instant.
     */
    public IWebService<PatientCreatedTaskResponse> updateTaskStatus(PatientContext context, String scheduleId, String instant, int status, int reason) {
        WebService<PatientCreatedTaskResponse> request = request(context, "todo/updateTaskStatus", PatientCreatedTaskResponse.class);
        request.addParameter("ScheduleID", scheduleId);
        request.addParameter("Instant", instant);
        request.addParameter("Status", status);
        request.addParameter("Reason", reason);
        return request;
    }

    public IWebService<MedsUpdateResponse> updateMedsStatus(PatientContext context, List<MedsStatusUpdate> updates) {
        WebService<MedsUpdateResponse> request = request(context, "todo/saveTaskChanges", MedsUpdateResponse.class);
        request.addParameter("Updates", updates);
        return request;
    }

    /**
     * Reminder times of the notification groups and the time zone reminders are sent in.
     */
    public static class ReminderSettingsService {

        public IWebService<NotificationSettingsResponse> getNotificationSettings(PatientContext context) {
            return request(context, "todo/getTaskSummary", NotificationSettingsResponse.class);
        }

        /**
         * Sends the time zone's title, not an identifier, under "TimeZoneTitle".
         */
        public IWebService<PatientCreatedTaskResponse> updateNotificationTimeZone(PatientContext context, String timeZoneTitle) {
            WebService<PatientCreatedTaskResponse> request = request(context, "todo/updateNotificationTimeZone", PatientCreatedTaskResponse.class);
            request.addParameter("TimeZoneTitle", timeZoneTitle);
            return request;
        }

        /**
         * Sets one group's reminder time, with the group named by groupKey. The seconds of the day
         * are sent as a string under "SecondsOfDay".
         */
        public IWebService<PatientCreatedTaskResponse> updateNotificationGroupTime(PatientContext context, String groupKey, String secondsOfDay) {
            WebService<PatientCreatedTaskResponse> request = request(context, "todo/updateNotificationGroupTime", PatientCreatedTaskResponse.class);
            request.addParameter("GroupKey", groupKey);
            request.addParameter("SecondsOfDay", secondsOfDay);
            return request;
        }

        /**
         * Sets the switch that MedsBucketDisplayOptions.shouldCheckTimezone later reads back from
         * TimeZoneSettings.
         */
        public IWebService<PatientCreatedTaskResponse> updateAlertWhenTimeZoneDiffers(PatientContext context, boolean alertWhenDiffers) {
            WebService<PatientCreatedTaskResponse> request = request(context, "todo/updateAlertWhenTimeZoneDiffers", PatientCreatedTaskResponse.class);
            request.addParameter("AlertWhenTimeZoneDiffers", alertWhenDiffers);
            return request;
        }
    }

    /**
     * The patient's choices of which to-do notifications to receive.
     */
    public static class NotificationSettingsService {

        public IWebService<SettingsLoadResponse> getNotificationSettings(PatientContext context) {
            return request(context, "todo/getTaskPreferences", SettingsLoadResponse.class);
        }

        /**
         * Saves the master switch, the daily-digest flag, the digest time and the per-kind
         * preferences together in one request.
         */
        public IWebService<PatientCreatedTaskResponse> setNotificationSettings(PatientContext context, boolean anySetting, boolean receiveDailyDigest, String dailyDigestTime, NotificationPreferences preferences) {
            WebService<PatientCreatedTaskResponse> request = request(context, "todo/setTaskPreferences", PatientCreatedTaskResponse.class);
            request.addParameter("AnySetting", anySetting);
            request.addParameter("ReceiveDailyDigest", receiveDailyDigest);
            request.addParameter("DailyDigestTime", dailyDigestTime);
            request.addParameter("Preferences", preferences);
            return request;
        }
    }
}
