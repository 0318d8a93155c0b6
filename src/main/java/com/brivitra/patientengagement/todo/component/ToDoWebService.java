/*
 * Declares the to-do feature's server calls as annotated methods, each returning an IWebService
 * typed to the response model it yields. Each method takes a PatientContext marked with @Context.
 * The remaining parameters carry the request data: schedule identifiers, paging values, filters,
 * flags, or lists of updates. Nothing here runs a request; the interface only fixes the shape of
 * each call and its result type.
 */
package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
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

import java.util.List;

public interface ToDoWebService {
    /**
     * Sends a whole list of task instance log entries in one request and gets a
     * PatientCreatedTaskResponse back.
     */
    @WebRequest
    IWebService<PatientCreatedTaskResponse> logTaskInstances(@Context PatientContext context, List<TaskInstanceLogInfo> taskInstances);

    @WebRequest
    IWebService<ToDoConfigResponse> getConfiguration(@Context PatientContext context);

    /**
     * The schedule id together with the scheduled instant names one occurrence of a task;
     * completed is the new state for that occurrence.
     */
    @WebRequest
    IWebService<PatientCreatedTaskResponse> updateTaskStatus(@Context PatientContext context, String scheduleID, String scheduledInstant, boolean completed);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> createPatientTask(@Context PatientContext context, PatientCreatedTask patientCreatedTask);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> deleteTask(@Context PatientContext context, String scheduleID);

    @WebRequest
    IWebService<NotificationSettingsResponse> getTaskSummary(@Context PatientContext context);

    @WebRequest
    IWebService<TaskListResponse> getTaskCounts(@Context PatientContext context);

    /**
     * Batches several medication status updates into one call, answered by a MedsUpdateResponse.
     */
    @WebRequest
    IWebService<MedsUpdateResponse> saveTaskChanges(@Context PatientContext context, List<MedsStatusUpdate> medsStatusUpdates);

    @WebRequest
    IWebService<ProgressResponse> getTaskDetail(@Context PatientContext context, int version, String scheduleID);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> markTaskComplete(@Context PatientContext context, String scheduleId, String timeSlice);

    @WebRequest
    IWebService<TaskFilterResponse> getTaskFilters(@Context PatientContext context);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> getTaskList(@Context PatientContext context, boolean hasAddTodoChanges, boolean isOverdue, String activityFilter, NotificationPreferences notificationPreferences);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> getTaskOverview(@Context PatientContext context, boolean isOverdue);

    /**
     * The schedule id and instant pick the task occurrence, and pageNumber with pageType pick the
     * page within it.
     */
    @WebRequest
    IWebService<PatientCreatedTaskResponse> getTaskPage(@Context PatientContext context, String scheduleID, String scheduledInstant, int pageNumber, int pageType);

    /**
     * Uses the same paging pair as getTaskPage, but without a task, and returns a ChangeList.
     */
    @WebRequest
    IWebService<ChangeList> getTaskHistory(@Context PatientContext context, int pageNumber, int pageType);

    /**
     * Takes a list of task identifier strings. The response type is written fully qualified.
     */
    @WebRequest
    IWebService<com.brivitra.patientengagement.todo.models.service.ToDoSummary> getTaskStatuses(@Context PatientContext context, List<String> tasks);

    @WebRequest
    IWebService<SettingsLoadResponse> getTaskPreferences(@Context PatientContext context);

    @WebRequest
    IWebService<PatientCreatedTaskResponse> updatePatientTask(@Context PatientContext context, PatientCreatedTask task);
}
