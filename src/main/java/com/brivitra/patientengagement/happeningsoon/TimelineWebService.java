/*
 * Declares the web requests behind the timeline: two fetch timeline events and four fetch detail
 * data for a single item. Each method is marked @WebRequest and returns an IWebService typed to
 * its response model. The EncounterContext is passed as the @Context argument, and the remaining
 * arguments are plain request parameters. The detail requests all take the same encounterCsn,
 * itemId and itemType parameters, so a caller that already holds an item can query any of them.
 */
package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActivityList;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminDetailsResult;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.PatientSummary;

import java.util.Date;

public interface TimelineWebService {
    /**
     * Events for one encounter, bounded by a start and an end event type rather than by time.
     */
    @WebRequest
    IWebService<InpatientEventResponse> getTimelineEvents(
            @Context EncounterContext encounterContext,
            String encounterCsn,
            String startEventType,
            String endEventType);

    /**
     * Unlike getTimelineEvents, this takes no encounterCsn and bounds the schedule by two dates as
     * well as two event types.
     */
    @WebRequest
    IWebService<InpatientScheduleResponse> getTimelineEventsInRange(
            @Context EncounterContext encounterContext,
            String startEventType,
            String endEventType,
            Date startDate,
            Date endDate
    );

    /**
     * This and the three requests after it identify an item by its id and type within the
     * encounter given by encounterCsn.
     */
    @WebRequest
    IWebService<PatientSummary> getPatientSummary(
            @Context EncounterContext encounterContext,
            String encounterCsn,
            String itemId,
            String itemType
    );

    @WebRequest
    IWebService<InpatientDetailsResponse> getOrderList(
            @Context EncounterContext encounterContext,
            String encounterCsn,
            String itemId,
            String itemType
    );

    @WebRequest
    IWebService<ActivityList> getActivityList(
            @Context EncounterContext encounterContext,
            String encounterCsn,
            String itemId,
            String itemType
    );

    @WebRequest
    IWebService<MedAdminDetailsResult> getMedicationList(
            @Context EncounterContext encounterContext,
            String encounterCsn,
            String itemId,
            String itemType
    );
}
