/*
 * Supplies inpatient schedule events to a timeline. showConfirmation fetches the schedule for a
 * three-day window around today, builds sections from the response, stores them on the delegate
 * and then runs one of two callbacks; getSections returns what was stored. Selecting an event
 * opens a details popover whose fragment depends on the event's type. The encounter context and
 * sections are written to and read back from a Parcel, so a restored delegate keeps its sections
 * without another fetch.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.AppointmentDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.MedAdminDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.TaskDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.UserEventDetailsFragment;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class InpatientTimelineDelegate implements ITimelineDelegate, Parcelable {
    /**
     * Null until a successful response arrives or the delegate is rebuilt from a Parcel;
     * getSections returns it as is, so a caller sees null before the first load.
     */
    private ArrayList<TimelineSection> sections;
    /**
     * Its encounter supplies the identifier and location that scope the schedule request, and it
     * is handed to every details fragment.
     */
    private EncounterContext encounterContext;

    public InpatientTimelineDelegate(EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    /**
     * Maps each event type to its details fragment. The three appointment-like types share one
     * fragment, and any type not listed reaches the default and throws IllegalStateException.
     */
    private Fragment createPopupFragment(InpatientEvent event) {
        switch (event.getType()) {
            case NURSING_TASK:
                return TaskDetailsFragment.newInstance(encounterContext, event);
            case MEDICATION_ADMINISTRATION:
                return MedAdminDetailsFragment.newInstance(encounterContext, event);
            case USER_EVENT:
                return UserEventDetailsFragment.newInstance(encounterContext, event);
            case APPOINTMENT:
            case SURGERY:
            case HOV_APPOINTMENT:
                return AppointmentDetailsFragment.newInstance(encounterContext, event);
            default:
                throw new IllegalStateException("Unable to create popup for schedule event with no type");
        }
    }

    /**
     * Returns FALSE only for a null event. Every case falls through to the same return, so every
     * non-null event is visible whatever its type. The cast expects events of the inpatient event
     * type.
     */
    @Override
    public Boolean isEventVisible(ITimelineEvent iEvent) {
        if (iEvent == null) {
            return Boolean.FALSE;
        }
        InpatientEvent event = (InpatientEvent) iEvent;
        switch (event.getType()) {
            case NURSING_TASK:
            case USER_EVENT:
            case APPOINTMENT:
            case SURGERY:
            case HOV_APPOINTMENT:
            case MEDICATION_ADMINISTRATION:
            default:
                return Boolean.TRUE;
        }
    }

    /**
     * The fragment is built before the host is checked, so an event of an unlisted type throws
     * even when no host is given. A null event does nothing.
     */
    @Override
    public void onEventSelected(ITimelineEvent iEvent, IComponentHost fragmentCallback) {
        InpatientEvent event = (InpatientEvent) iEvent;
        if (event != null) {
            Fragment fragment = createPopupFragment(event);
            if (fragmentCallback != null) {
                fragmentCallback.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    /**
     * Requests the schedule and stores the built sections, and one of the callbacks runs when the
     * request finishes. When the encounter context has no encounter, no request is made and
     * neither callback runs.
     */
    @Override
    public void showConfirmation(final Runnable successCallback, final Runnable failureCallback, final Context context) {
        // retrieve data
        Date currentDate = DateUtil.getStartOfDay(new Date());

        // previous day
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date start = cal.getTime();
        // next day
        cal.setTime(currentDate);
        // Adding 2 to the start of today gives the start of the day after tomorrow. If today
        // starts at midnight on day N, the window runs from midnight on day N-1 to midnight on day
        // N+2, which covers three whole days.
        cal.add(Calendar.DAY_OF_MONTH, 2);
        Date end = cal.getTime();

        if (encounterContext.getEncounter() != null) {
            String csn = encounterContext.getEncounter().getIdentifier();
            String location = encounterContext.getEncounter().getLocation();

            // make webservice call
            HappeningSoonService.getInstance().getInpatientSchedule(encounterContext, csn, location, start, end)
                    .setCompleteListener(new OnWebServiceCompleteListener<InpatientScheduleResponse>() {
                        @Override
                        public void onWebServiceComplete(InpatientScheduleResponse response) {
                            // A missing response or schedule counts as a failure, and any sections
                            // stored earlier stay as they were.
                            if (response == null || response.getSchedule() == null) {
                                failureCallback.run();
                                return;
                            }

                            // Sections are stored before successCallback runs, so a getSections
                            // call made from that callback sees the new data.
                            sections = response.getSchedule().buildSections(context);
                            successCallback.run();
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException e) {
                            failureCallback.run();
                        }
                    })
                    .run();
        }
    }

    @Override
    public ArrayList<TimelineSection> getSections() {
        return sections;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor, which reads the encounter
        // context first and the sections second.
        dest.writeParcelable(this.encounterContext, flags);
        dest.writeTypedList(this.sections);
    }

    private InpatientTimelineDelegate(Parcel in) {
        this.encounterContext = (EncounterContext) in.readParcelable(EncounterContext.class.getClassLoader());
        // A fresh list is needed because readTypedList fills an existing list instead of creating
        // one.
        this.sections = new ArrayList<>();
        in.readTypedList(this.sections, TimelineSection.CREATOR);
    }

    public static final Creator<InpatientTimelineDelegate> CREATOR = new Creator<InpatientTimelineDelegate>() {
        @Override
        public InpatientTimelineDelegate createFromParcel(Parcel source) {
            return new InpatientTimelineDelegate(source);
        }

        @Override
        public InpatientTimelineDelegate[] newArray(int size) {
            return new InpatientTimelineDelegate[size];
        }
    };
}
