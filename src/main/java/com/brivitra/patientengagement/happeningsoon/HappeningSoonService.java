/*
 * Entry point for inpatient timeline requests. Public methods named for what the screen shows
 * forward to a private TimelineWebService implementation, which builds each request through
 * WebServiceRequestFactory with an EncounterContext, version 2019 and a Timeline/ path. Four
 * detail requests share one helper that sends encounterCsn, itemId and itemType, and the public
 * methods map their eventId to itemId and encounterIdType to itemType. A single instance is
 * created lazily and returned by both getInstance and getApi.
 */
package com.brivitra.patientengagement.happeningsoon;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActivityList;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminDetailsResult;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.PatientSummary;

import java.util.Date;

/**
 * Sends the inpatient timeline requests of {@link TimelineWebService} to the server.
 */
public class HappeningSoonService {
    /**
     * The factory appends this to the base URL as _2019.
     */
    private static final String VERSION = "2019";

    private static HappeningSoonService instance;

    private final TimelineWebService webService = new DefaultTimelineWebService();

    public static HappeningSoonService getInstance() {
        if (instance == null) {
            instance = new HappeningSoonService();
        }
        return instance;
    }

    /**
     * Alias for getInstance; both return the same object.
     */
    public static HappeningSoonService getApi() {
        return getInstance();
    }

    /**
     * Arguments pass straight through; startDate and endDate go in as Date parameters.
     */
    public IWebService<InpatientScheduleResponse> getInpatientSchedule(EncounterContext encounterContext, String startEventType, String endEventType, Date startDate, Date endDate) {
        return webService.getTimelineEventsInRange(encounterContext, startEventType, endEventType, startDate, endDate);
    }

    /**
     * Builds a GetTimelineEvents request, passing eventId in both the startEventType and
     * endEventType positions.
     */
    public IWebService<InpatientEventResponse> getUserEventDetails(EncounterContext encounterContext, String encounterCsn, String encounterIdType, String eventId) {
        return webService.getTimelineEvents(encounterContext, encounterCsn, eventId, eventId);
    }

    /**
     * The interface takes itemId before itemType, so eventId goes third and encounterIdType
     * fourth. The three methods below keep the same order.
     */
    public IWebService<PatientSummary> getTaskDetails(EncounterContext encounterContext, String encounterCsn, String encounterIdType, String eventId) {
        return webService.getPatientSummary(encounterContext, encounterCsn, eventId, encounterIdType);
    }

    /**
     * Surgery details come from GetOrderList as an InpatientDetailsResponse.
     */
    public IWebService<InpatientDetailsResponse> getSurgeryDetails(EncounterContext encounterContext, String encounterCsn, String encounterIdType, String eventId) {
        return webService.getOrderList(encounterContext, encounterCsn, eventId, encounterIdType);
    }

    /**
     * Appointment details come from GetActivityList, and the result's getDetails holds the
     * instructions.
     */
    public IWebService<ActivityList> getAppointmentDetails(EncounterContext encounterContext, String encounterCsn, String encounterIdType, String eventId) {
        return webService.getActivityList(encounterContext, encounterCsn, eventId, encounterIdType);
    }

    /**
     * Medication administration details come from GetMedicationList.
     */
    public IWebService<MedAdminDetailsResult> getMedAdminDetails(EncounterContext encounterContext, String encounterCsn, String encounterIdType, String eventId) {
        return webService.getMedicationList(encounterContext, encounterCsn, eventId, encounterIdType);
    }

    private static class DefaultTimelineWebService implements TimelineWebService {

        @Override
        public IWebService<InpatientEventResponse> getTimelineEvents(EncounterContext encounterContext, String encounterCsn, String startEventType, String endEventType) {
            // Sends the two event types together with encounterCsn; paths and keys go out exactly
            // as written.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Timeline/GetTimelineEvents", InpatientEventResponse.class)
                    .addParameter("encounterCsn", encounterCsn)
                    .addParameter("startEventType", startEventType)
                    .addParameter("endEventType", endEventType);
        }

        @Override
        public IWebService<InpatientScheduleResponse> getTimelineEventsInRange(EncounterContext encounterContext, String startEventType, String endEventType, Date startDate, Date endDate) {
            // No encounterCsn is sent here; the range is given only by the two event types and the
            // two dates.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Timeline/GetTimelineEventsInRange", InpatientScheduleResponse.class)
                    .addParameter("startEventType", startEventType)
                    .addParameter("endEventType", endEventType)
                    .addParameter("startDate", startDate)
                    .addParameter("endDate", endDate);
        }

        @Override
        public IWebService<PatientSummary> getPatientSummary(EncounterContext encounterContext, String encounterCsn, String itemId, String itemType) {
            return itemRequest(encounterContext, "Timeline/GetPatientSummary", PatientSummary.class, encounterCsn, itemId, itemType);
        }

        @Override
        public IWebService<InpatientDetailsResponse> getOrderList(EncounterContext encounterContext, String encounterCsn, String itemId, String itemType) {
            return itemRequest(encounterContext, "Timeline/GetOrderList", InpatientDetailsResponse.class, encounterCsn, itemId, itemType);
        }

        @Override
        public IWebService<ActivityList> getActivityList(EncounterContext encounterContext, String encounterCsn, String itemId, String itemType) {
            return itemRequest(encounterContext, "Timeline/GetActivityList", ActivityList.class, encounterCsn, itemId, itemType);
        }

        @Override
        public IWebService<MedAdminDetailsResult> getMedicationList(EncounterContext encounterContext, String encounterCsn, String itemId, String itemType) {
            return itemRequest(encounterContext, "Timeline/GetMedicationList", MedAdminDetailsResult.class, encounterCsn, itemId, itemType);
        }

        /**
         * Shared by the four detail requests. The path picks the endpoint and responseClass picks
         * the Gson model, and each request carries the same three parameters.
         */
        private static <T> IWebService<T> itemRequest(EncounterContext encounterContext, String path, Class<T> responseClass, String encounterCsn, String itemId, String itemType) {
            return WebServiceRequestFactory.createService(encounterContext, VERSION, path, responseClass)
                    .addParameter("encounterCsn", encounterCsn)
                    .addParameter("itemId", itemId)
                    .addParameter("itemType", itemType);
        }
    }
}
