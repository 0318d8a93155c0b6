package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents an appointment with a care provider.
 */

public class Appointment implements Groupable, Parcelable {

    /*
     * ECheckInStatus defines the possible states for a patient's checkin status for a visit.
     */

    public enum ECheckInStatus {
        /**
         * These values are the integers that arrive in the ECheckInStatus field, so each constant
         * must keep its number.
         */
        UNKNOWN(-1),
        NOT_OFFERED(1),
        NOT_YET_AVAILABLE(2),
        NOT_STARTED(3),
        IN_PROGRESS(4),
        COMPLETED(5),
        NOT_NEEDED(6);

        private int value;

        ECheckInStatus(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any integer that does not match a constant maps to UNKNOWN instead of throwing.
         */
        public static ECheckInStatus valueOf(int value) {
            for (ECheckInStatus status : ECheckInStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    @SerializedName("CSN")
    private String csn;

    @SerializedName("Providers")
    private final ArrayList<Provider> providers = new ArrayList<Provider>(1);

    @SerializedName("orgInfo")
    private OrganizationInfo orgInfo = new OrganizationInfo();

    @SerializedName("PrimaryDepartment")
    private AppointmentDepartment primaryDepartment = new AppointmentDepartment();

    @SerializedName("VisitType")
    private VisitType visitType = new VisitType();

    @SerializedName("SurgeryTimeOfDay")
    private String surgeryTimeOfDay;

    //Used to determine if an appointment is a surgical appointment or not
    @SerializedName("IsSurgery")
    private boolean isSurgery;

    @SerializedName("IsTelemedicine")
    private boolean isTelemedicine;

    @SerializedName("IsTimeTBD")
    private boolean isTimeTbd;

    @SerializedName("IsOnDemand")
    private boolean isOnDemand;

    @SerializedName("AreAdditionalStepsRequired")
    private boolean areAdditionalStepsRequired;

    @SerializedName("ShowOnlyArrivalTime")
    private boolean showOnlyArrivalTime;

    @SerializedName("DateTime")
    private Date dateTime;

    private transient TimeZone timeZone;

    @SerializedName("ArrivalDateTime")
    private String arrivalDateTime;
    private Date arrivalDate;

    /*
     * Provider doing the appointment
     */
    @SerializedName("PrimaryProvider")
    private Provider primaryProvider;

    @SerializedName("ECheckInStatus")
    private int eCheckInStatus;

    @SerializedName("BarcodeKey")
    private String barcodeKey;

    /**
     * Component appointments, set if the appointment is a parent appointment
     */
    @SerializedName("ComponentAppointments")
    private ArrayList<Appointment> appointments;

    @SerializedName("EVisit")
    private EVisit eVisit;

    /**
     * Set when the object is created, so getTimeZone can always fall back to it without a null
     * check.
     */
    private TimeZoneInfo timeZoneProvider = ToDoUtils.localZoneOffset();

    /**
     * Returns true if the appointment should show arrival date
     * @return true/false
     */
    public boolean shouldShowArrivalTime() {
        // Arrival time is shown only when the flag is set and the arrival string parses to a date.
        return showOnlyArrivalTime && getArrivalDate() != null;
    }

    /**
     * Returns true if this appointment is a surgical appointment, otherwise false
     *
     * @return True if surgical appointment
     */
    public boolean isSurgery() {
        return isSurgery;
    }

    /**
     * Returns true if this appointment is a telemedicine appointment, otherwise false
     *
     * @return True if telemedicine appointment
     */
    public boolean isTelemedicine() {
        return isTelemedicine;
    }

    /**
     * Returns true if this appointment's time has not been scheduled yet
     * @return True if time is TBD for this appointment
     */
    public boolean isTimeTbd() {
        return isTimeTbd;
    }

    public boolean isTimeHidden() {
        return isSurgery && surgeryTimeOfDay != null && !surgeryTimeOfDay.isEmpty();
    }

    public boolean hasQuestionnaire() {
        return areAdditionalStepsRequired;
    }

    /**
     * Set the surgery arrival date and time
     * @param arrivalDate Date and time of arrival
     */
    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    /**
     * Set time zone info for the provider
     * @param timeZoneInfo TimeZoneInfo instance
     */
    public void setTimeZoneProvider(TimeZoneInfo timeZoneInfo) {
        this.timeZoneProvider = timeZoneInfo;
    }

    /**
     * Time when a patient is supposed to arrive, parsed lazily from the arrival date string
     * @return Date of arrival
     */
    public Date getArrivalDate() {
        // Parses the arrival string once and caches the result. If the MyChartRef API is missing,
        // the date stays null and parsing is tried again on the next call.
        if (arrivalDate == null && !StringUtils.isBlank(arrivalDateTime)) {
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

            if (myChartRefAPI != null) {
                setArrivalDate(myChartRefAPI.parseDate(arrivalDateTime));
            }
        }
        return arrivalDate;
    }

    public ArrayList<Appointment> getAppointments() {
        return appointments;
    }

    public int getAppointmentCount() {
        // Throws if appointments is null, which can happen when Gson fills an appointment that has
        // no ComponentAppointments.
        return appointments.size();
    }

    /**
     * Accessor for CSN of the appointment.
     * See getActiveCsn for the CSN of the active component appointment
     *
     * @return CSN
     */
    public String getCsn() {
        return csn;
    }

    /*
     * Without component appointments this is the appointment's own CSN.
     * Otherwise the applicable CSN is the one of the earliest component appointment
     * that has the check in status In progress or Not started
     */
    public String getActiveCsn() {
        // With no component appointments, the parent's own CSN is the active one.
        if (getAppointmentCount() == 0) {
            return getCsn();
        }

        /*
         * create a sorted list according to date time
         */
        ArrayList<Appointment> appointments = sortedAppointments();

        // The first component in date order that is in progress or not started wins. If none
        // qualifies, the result is null.
        for (Appointment appointment : appointments) {
            switch (appointment.getCheckInStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                    return appointment.getCsn();
                case UNKNOWN:
                case NOT_OFFERED:
                case COMPLETED:
                case NOT_NEEDED:
                case NOT_YET_AVAILABLE:
                    //do nothing
                    break;
            }
        }

        return null;
    }

    public Date getDateTime() {
        return dateTime;
    }

    private ArrayList<Appointment> sortedAppointments() {
        ArrayList<Appointment> sorted = new ArrayList<>(appointments);

        Collections.sort(sorted, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment appointment1, Appointment appointment2) {
                // Throws when a component has a null date time; this comparator requires that
                // every component has one.
                return appointment1.getDateTime().compareTo(appointment2.getDateTime());
            }
        });

        return sorted;
    }

    private ArrayList<ECheckInStatus> collectCheckInStatuses() {
        ArrayList<ECheckInStatus> eCheckInStatuses = new ArrayList<>();

        // NOT_OFFERED, NOT_NEEDED and UNKNOWN are left out, so they never affect the parent's
        // derived status.
        for(Appointment appointment : appointments) {
            switch (appointment.getCheckInStatus()) {
                case COMPLETED:
                case IN_PROGRESS:
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                    eCheckInStatuses.add(appointment.getCheckInStatus());
                    break;
            }
        }
        return eCheckInStatuses;
    }

    /*
     * Answers the question
     * "What is the current checkin status of the appointment?"
     * There are child appointments, then the status is more complex than for an
     * appointment with no child appointment
     */
    public ECheckInStatus getCheckInStatus() {
        if (getAppointmentCount() == 0) {
            return ECheckInStatus.valueOf(eCheckInStatus);
        }

        /*
         * there are subappointments. So the parent appointment cannot have a
         * checkin status of its own; it is derived from the statuses of the
         * component appointments
         */
        ArrayList<ECheckInStatus> eCheckInStatus = collectCheckInStatuses();

        // This branch is reached when every component's status was filtered out.
        if (eCheckInStatus.size() == 0) {
            /*
             * if no appointments have a valid checkin status, the parent
             * appointment cannot have a valid one either
             * return NOT AVAILABLE YET
             */
            return ECheckInStatus.NOT_YET_AVAILABLE;
        }

        // The result is COMPLETED only when every collected status is COMPLETED. Otherwise
        // IN_PROGRESS beats NOT_STARTED; for example, {COMPLETED, NOT_STARTED} gives NOT_STARTED.
        boolean countCompleted = true;
        boolean foundInProgress = false;
        boolean foundNotStartedLike = false;

        for (ECheckInStatus checkInStatus : eCheckInStatus) {
            switch (checkInStatus) {
                case IN_PROGRESS:
                    foundInProgress = true;
                    countCompleted = false;
                    break;
                case NOT_OFFERED:
                case NOT_NEEDED:
                    countCompleted = false;
                    break;
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                    foundNotStartedLike = true;
                    countCompleted = false;
                    break;
                case UNKNOWN:
                    countCompleted = false;
                    break;
                case COMPLETED:
                    break;
            }
        }

        if (countCompleted) {
            return ECheckInStatus.COMPLETED;
        } else if (foundInProgress) {
            return ECheckInStatus.IN_PROGRESS;
        } else if (foundNotStartedLike) {
            return ECheckInStatus.NOT_STARTED;
        }
        return ECheckInStatus.UNKNOWN;
    }

    public EVisit getEVisit() {
        return eVisit;
    }

    public TimeZone getTimeZone() {
        // The first value found is cached. The order of lookup is the primary department's zone,
        // then the primary provider's department zone, then the provider info's zone, then the
        // device default.
        if (timeZone == null) {
            if (!StringUtils.isBlank(primaryDepartment.getTimeZoneId())) {
                timeZone = TimeZone.getTimeZone(primaryDepartment.getTimeZoneId());
            } else if((getPrimaryProvider() != null) && (getPrimaryProvider().getDepartment() != null) && !StringUtils.isBlank(getPrimaryProvider().getDepartment().getTimeZone())) {
                timeZone = TimeZone.getTimeZone(getPrimaryProvider().getDepartment().getTimeZone());
            } else if(timeZoneProvider.getTimeZone() != null) {
                timeZone = timeZoneProvider.getTimeZone();
            } else {
                timeZone = TimeZone.getDefault();
            }
        }

        return timeZone;
    }

    public String getDepartmentName() {
        if(primaryDepartment != null && primaryDepartment.getName() != null) {
            return primaryDepartment.getName();
        }
        return "";
    }

    public OrganizationInfo getOrganizationInfo() {
        return orgInfo;
    }

    public Provider getPrimaryProvider() {
        return primaryProvider;
    }

    public Provider getProvider() {
        // Falls back to the first component appointment's provider when this appointment lists no
        // providers of its own.
        if(providers != null && providers.size() > 0) {
            return providers.get(0);
        } else if(getAppointmentCount() > 0) {
            if(appointments.get(0) != null && appointments.get(0).getProvider() != null) {
                return appointments.get(0).getProvider();
            }
        }
        return null;
    }

    public TimeZone getProviderTimeZone() {
        return timeZoneProvider.getTimeZone();
    }

    public String getVisitTypeName() {
        if(visitType != null && visitType.getName() != null) {
            return visitType.getName();
        }

        // Replaces a missing visit type, so later calls find an object that is not null.
        visitType = new VisitType();
        return visitType.getName();
    }

    public boolean hasEVisit() {
        return eVisit != null;
    }

    public boolean isOnDemand() {
        return isOnDemand;
    }

    @Override
    public boolean matches(Groupable groupable) {
        return false;
    }

    //
    // Parcel implementation
    //
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(csn);
        parcel.writeString(surgeryTimeOfDay);
        // The parcel's field order must match the order read in Appointment(Parcel).
        parcel.writeBooleanArray(new boolean[] {isSurgery, isTelemedicine, isTimeTbd, isOnDemand, areAdditionalStepsRequired,
                showOnlyArrivalTime});
        // A value of -1 marks a missing date. The reader keeps only values above 0, so the epoch
        // itself also reads back as null.
        parcel.writeLongArray(new long[] {dateTime == null ? -1 : dateTime.getTime(),
                getArrivalDate() != null ? getArrivalDate().getTime() : -1});
        // The arrival date is also written as a long, so after unparcelling getArrivalDate does
        // not need to parse the string.
        parcel.writeString(arrivalDateTime);
        parcel.writeInt(eCheckInStatus);
        parcel.writeString(barcodeKey);
        parcel.writeParcelable(eVisit, i);
        parcel.writeParcelable(primaryProvider, i);
        parcel.writeParcelable(visitType, i);
        parcel.writeParcelable(primaryDepartment, i);
        parcel.writeTypedList(appointments);
        parcel.writeList(providers);
    }


    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel parcel) {
            return new Appointment(parcel);
        }

        @Override
        public Appointment[] newArray(int i) {
            return new Appointment[i];
        }
    };


    public Appointment(Parcel parcel) {
        // Starts with an empty list so getAppointmentCount does not throw on an unparcelled
        // appointment.
        appointments = new ArrayList<Appointment>();
        csn =  parcel.readString();
        surgeryTimeOfDay = parcel.readString();

        // The array is sized to the 6 flags that are written.
        boolean[] booleans = new boolean[6];
        parcel.readBooleanArray(booleans);
        isSurgery = booleans[0];
        isTelemedicine = booleans[1];
        isTimeTbd = booleans[2];
        isOnDemand = booleans[3];
        areAdditionalStepsRequired = booleans[4];
        showOnlyArrivalTime = booleans[5];

        long[] timeArray = new long[2];
        parcel.readLongArray(timeArray);
        if (timeArray[0] > 0) {
            dateTime = new Date(timeArray[0]);
        }
        if (timeArray[1] > 0) {
            arrivalDate = new Date(timeArray[1]);
        }
        arrivalDateTime = parcel.readString();
        eCheckInStatus = parcel.readInt();
        barcodeKey = parcel.readString();
        eVisit = parcel.readParcelable(EVisit.class.getClassLoader());
        primaryProvider = parcel.readParcelable(Provider.class.getClassLoader());
        visitType = parcel.readParcelable(VisitType.class.getClassLoader());
        primaryDepartment = parcel.readParcelable(AppointmentDepartment.class.getClassLoader());
        parcel.readTypedList(appointments, Appointment.CREATOR);
        parcel.readList(providers, Provider.class.getClassLoader());
    }

    /**
     * Gives the default values that the getters rely on: an empty visit type, an empty department
     * and no component appointments.
     */
    public Appointment() {
        visitType = new VisitType();
        primaryDepartment = new AppointmentDepartment();
        appointments = new ArrayList<Appointment>();
    }
}
