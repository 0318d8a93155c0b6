/*
 * Models one appointment, or a panel that groups component appointments, so that display code can
 * query it. parseFromXml fills the fields from an XML element; the Parcel constructor and
 * writeToParcel then carry the object between Android components. Reading and writing must follow
 * the same field order, including a fixed 35-slot boolean array and dates stored as longs. Several
 * getters fill fields lazily and keep the result: the primary provider and department, the
 * resolved display time zone, and the organization list seeded from the single organization
 * object. For panels, the e-check-in status, additional actions, title and contact phone are
 * combined from the components, and the nested enums map integer codes to constants with a fixed
 * fallback for unknown codes.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StreamUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Appointment implements IParcelable
{
    /**
     * Android finds this static CREATOR by reflection when unparceling. The constructor also
     * passes it to readTypedList, so nested component appointments are rebuilt through the same
     * Parcel constructor, recursively.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>()
    {
        @Override
        public Appointment createFromParcel(Parcel source)
        {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced, in the same order.
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size)
        {
            return new Appointment[size];
        }
    };
    /**
     * Panel members: a non-empty list makes this instance a panel, which is what
     * hasComponentAppointments, isComposite, isPanelAppointment and isLinked all test. Whenever
     * the list is refilled, markComponentsAsChildren flags each member.
     */
    private final List<Appointment> componentAppointments = new ArrayList<>(0);
    /**
     * Every provider read from XML. When the providers element is empty, a single Provider(true)
     * placeholder is added. When no primary provider is set and the panel-appointment feature is
     * off, getPrimaryProvider takes the first entry.
     */
    private final ArrayList<Provider> providers = new ArrayList<>(1);
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0);
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0);
    private final ArrayList<ECheckInStep> eCheckInSteps = new ArrayList<>(0);
    private final ArrayList<String> videoVisitInvitedGuests = new ArrayList<>();
    private final ArrayList<String> additionalActions = new ArrayList<>();
    /**
     * Final and never null. It holds the visit-type name that getVisitTypeDisplay falls back to,
     * filled by parseVisitType from either a structured element or plain text.
     */
    private final Category category;
    private String dat;
    private String csn;
    private String displayName;
    private String patientInstruction;
    private String htmlPatientInstructions;
    private String surgeryTimeOfDay;
    private boolean isTimeNull;
    private boolean cancelRequestAllowed;
    private boolean canDirectCancel;
    private boolean cancelRequestSent;
    private boolean isSurgery;
    private boolean isClinicalInformationAvailable;
    private boolean isTelemedicine;
    private boolean canJoinVideoVisit;
    private boolean isTimeTbd;
    private boolean canAddToWaitList;
    private boolean hasPdfSnapshot;
    private boolean canDisplayDuration;
    private boolean isOnWaitList;
    private boolean areAdditionalStepsRequired;
    private boolean canReschedule;
    private boolean isPendingCheckIn;
    private boolean hasPvg;
    private boolean isInHomeVisit;
    private boolean isOnDemand;
    private boolean isNotViewed;
    private boolean isCanceled;
    private boolean isNoShow;
    private boolean leftWithoutSeen;
    private boolean isDxrAppointment;
    private boolean isClinicalNoteAvailable;
    private boolean hasEVisit;
    private boolean showOnlyArrivalTime;
    private boolean isUserInitiatedArrivalAllowed;
    private boolean hasNotificationBeenSent;
    private boolean isHovPreadmission;
    private boolean shouldHideVisitTime;
    private boolean isInfinite;
    private boolean isChildAppointment;
    /**
     * May be null: AppointmentConfirmStatus.getEnum returns null for unrecognized codes, and an
     * empty parceled name also comes back as null.
     */
    private AppointmentConfirmStatus confirmStatus;
    private Date dateTime;
    private Date dischargeDate;
    private Copay copay;
    private String departmentTimeZone;
    private WaitListEntry waitListEntry;
    private Date arrivalDateTime;
    private Date arrivalWindowStartDateTime;
    private Date arrivalWindowEndDateTime;
    private Date queueJoinTime;
    /**
     * Raw image bytes decoded from the barcode element's text by StreamUtil. A parcel round trip
     * turns null into an empty array, because writeToParcel writes a zero length for null.
     */
    private byte[] barcode = null;
    private int durationMinutes;
    private String barcodeKey;
    private String earlyArrivalReason;
    private String fdiid;
    private String waitingRoomFdiid;
    private String hardwareTestFdiid;
    private int earlyStartDuration;
    private String referenceId;
    private String patientNextStepInstructions;
    private String appointmentName;
    private String ticketId;

    /**
     * Filled on the first resolveTimeZone call and never cleared. Later changes to location,
     * departmentTimeZone or the department do not affect the zone it returns.
     */
    private TimeZone cachedTimeZone;

    private boolean isInProgress;
    private int vendorId;
    /**
     * Starts as Unknown. parseFromXml resets it to Unknown when the echeckinstatus text is not a
     * number.
     */
    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;
    private int procedureCount;
    private String primaryProcedureName;
    /**
     * DEFAULT means no arrival recorded: isArrived is true for any other value, and isCheckedIn
     * only for CHECKEDIN.
     */
    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;
    private int selfArrivalMechanism;
    private int numberOfAvailableAppointments;
    private boolean canInviteVideoVisitGuests;
    /**
     * Starts as Unknown, but the telehealthmode element can set it to null, because
     * VisitMode.valueOf returns null for unmatched codes.
     */
    private VisitMode visitMode = VisitMode.Unknown;
    /**
     * Starts non-null so that the orginfo element can be parsed into this existing object in
     * place.
     */
    private OrganizationInfo organizationInfo = new OrganizationInfo();
    /**
     * Seeded lazily by getOrganizationInfoList with the organizationInfo object when empty. After
     * that, getOrganizationInfo reads the list's first entry rather than the field.
     */
    private List<OrganizationInfo> organizationInfoList = new ArrayList<>();
    private VisitCategory visitCategory = VisitCategory.Unknown;
    private AppointmentLocation location = new AppointmentLocation();
    private EVisit eVisit;
    /**
     * Replaced wholesale by the cases element. getSurgicalCases swaps in an empty list if it is
     * null.
     */
    private List<SurgicalCase> surgicalCases = new ArrayList<>();
    private boolean hasMoAvs = false;
    private AvsType avsType = AvsType.Unknown;
    private JustScheduledDetails justScheduledDetails;
    private Department primaryDepartment;
    private Provider primaryProvider;

    /**
     * vendorId starts at -1 until a vendorid element is parsed; a non-numeric value there yields 0
     * instead.
     */
    public Appointment()
    {
        category = new Category();
        vendorId = -1;
    }

    public Appointment(Parcel source)
    {
        // Each statement here reads the slot written by the matching statement in writeToParcel.
        // Reordering, adding or removing a field on one side only shifts every later read onto the
        // wrong data.
        source.readTypedList(componentAppointments, Appointment.CREATOR);
        // isChildAppointment is not part of the parcel, so it is set again on the freshly read
        // components.
        markComponentsAsChildren();
        dat = source.readString();
        csn = source.readString();
        category = source.readParcelable(Category.class.getClassLoader());
        displayName = source.readString();
        primaryProvider = source.readParcelable(Provider.class.getClassLoader());
        primaryDepartment = source.readParcelable(Department.class.getClassLoader());
        source.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        source.readTypedList(questionnaires, Questionnaire.CREATOR);
        source.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        try
        {
            // writeToParcel stores the enum's name, or "" for null. valueOf("") throws
            // IllegalArgumentException, which the catch turns back into null.
            confirmStatus = AppointmentConfirmStatus.valueOf(source.readString());
        }
        catch (IllegalArgumentException ignored)
        {
            confirmStatus = null;
        }
        patientInstruction = source.readString();
        htmlPatientInstructions = source.readString();
        surgeryTimeOfDay = source.readString();

        // The length must equal the length written (35), because Parcel.readBooleanArray throws
        // when the stored count differs from the array size. Adding a flag means growing both
        // arrays and keeping the same slot order.
        final boolean[] booleans = new boolean[35];
        source.readBooleanArray(booleans);

        int index = 0;
        isTimeNull = booleans[index++];
        cancelRequestAllowed = booleans[index++];
        canDirectCancel = booleans[index++];
        cancelRequestSent = booleans[index++];
        isSurgery = booleans[index++];
        // Slot 6 is written as false and skipped here so that the later flags keep their
        // positions.
        index++;    // unused slot
        isClinicalInformationAvailable = booleans[index++];
        isTelemedicine = booleans[index++];
        canJoinVideoVisit = booleans[index++];
        isTimeTbd = booleans[index++];
        canAddToWaitList = booleans[index++];
        hasPdfSnapshot = booleans[index++];
        canDisplayDuration = booleans[index++];
        isOnWaitList = booleans[index++];
        areAdditionalStepsRequired = booleans[index++];
        canReschedule = booleans[index++];
        isPendingCheckIn = booleans[index++];
        hasPvg = booleans[index++];
        isInHomeVisit = booleans[index++];
        isOnDemand = booleans[index++];
        isNotViewed = booleans[index++];
        isCanceled = booleans[index++];
        isNoShow = booleans[index++];
        leftWithoutSeen = booleans[index++];
        hasMoAvs = booleans[index++];
        isDxrAppointment = booleans[index++];
        isClinicalNoteAvailable = booleans[index++];
        hasEVisit = booleans[index++];
        showOnlyArrivalTime = booleans[index++];
        isUserInitiatedArrivalAllowed = booleans[index++];
        hasNotificationBeenSent = booleans[index++];
        isHovPreadmission = booleans[index++];
        shouldHideVisitTime = booleans[index++];
        isInfinite = booleans[index++];
        isInProgress = booleans[index++];

        //Dates are parceled as longs since Date isn't parcelable
        //a non-positive value means the Date was null
        long test = source.readLong();
        // writeToParcel writes -1 for a null date. Any value of 0 or below is read back as null,
        // so a date at or before the epoch also comes back null.
        if (test > 0)
        {
            dateTime = new Date(test);
        }
        test = source.readLong();
        if (test > 0)
        {
            dischargeDate = new Date(test);
        }

        copay = source.readParcelable(Copay.class.getClassLoader());
        departmentTimeZone = source.readString();
        source.readTypedList(providers, Provider.CREATOR);

        waitListEntry = source.readParcelable(WaitListEntry.class.getClassLoader());
        // Stored as its integer code; ECheckInStatus.valueOf maps an unrecognized code to Unknown.
        eCheckInStatus = ECheckInStatus.valueOf(source.readInt());

        test = source.readLong();
        if (test > 0)
        {
            arrivalDateTime = new Date(test);
        }
        test = source.readLong();
        if (test > 0)
        {
            arrivalWindowStartDateTime = new Date(test);
        }
        test = source.readLong();
        if (test > 0)
        {
            arrivalWindowEndDateTime = new Date(test);
        }
        test = source.readLong();
        if (test > 0)
        {
            queueJoinTime = new Date(test);
        }
        // The length is read first so that the array can be sized exactly. readByteArray throws if
        // the array size differs from the stored length, and a null barcode comes back as a
        // zero-length array.
        test = source.readInt();
        barcode = new byte[(int) test];
        source.readByteArray(barcode);

        durationMinutes = source.readInt();
        earlyArrivalReason = source.readString();
        barcodeKey = source.readString();
        // The cannotJoinReason field initializer, although declared lower in the class, runs
        // before this constructor body, so the assignment here overrides the UNDEFINED default.
        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(source.readInt());
        vendorId = source.readInt();

        fdiid = source.readString();
        waitingRoomFdiid = source.readString();
        hardwareTestFdiid = source.readString();
        earlyStartDuration = source.readInt();

        // Read as a single object and then as a list. The list can hold a different first element
        // than this field, since setOrganizationInfo only changes the field.
        organizationInfo = source.readParcelable(OrganizationInfo.class.getClassLoader());
        source.readTypedList(organizationInfoList, OrganizationInfo.CREATOR);
        referenceId = source.readString();
        // A null visitMode is written as 0, which maps back to Unknown, so a null mode comes back
        // as Unknown after a round trip.
        visitMode = VisitMode.valueOf(source.readInt());
        visitCategory = VisitCategory.valueOf(source.readInt());
        location = source.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(source.readInt());
        eVisit = source.readParcelable(EVisit.class.getClassLoader());
        patientNextStepInstructions = source.readString();
        selfArrivalMechanism = source.readInt();
        justScheduledDetails = source.readParcelable(JustScheduledDetails.class.getClassLoader());
        numberOfAvailableAppointments = source.readInt();
        appointmentName = source.readString();
        ticketId = source.readString();
    }

    /**
     * Private: only parseFromXml sets the HTML instructions, and they are stored as raw text with
     * no decoding, unlike patientInstruction.
     */
    private void setHtmlPatientInstructions(String htmlPatientInstructions)
    {
        this.htmlPatientInstructions = htmlPatientInstructions;
    }

    /**
     * Returns the live list, so callers that modify it change this appointment's state.
     */
    public ArrayList<String> getVideoVisitInvitedGuests()
    {
        return videoVisitInvitedGuests;
    }

    public void setConfirmStatus(AppointmentConfirmStatus confirmStatus)
    {
        this.confirmStatus = confirmStatus;
    }

    public VisitCategory getVisitCategory()
    {
        return visitCategory;
    }

    public void setCsn(String csn)
    {
        this.csn = csn;
    }

    public AppointmentConfirmStatus getConfirmStatus()
    {
        return confirmStatus;
    }

    public VisitMode getVisitMode()
    {
        return visitMode;
    }

    public void setDat(String dat)
    {
        this.dat = dat;
    }

    /**
     * Get the appointment status.
     *
     * @return The appointment's status.
     */
    public LocalizedText getStatusDisplay()
    {
        // The checks run in a fixed order, so a record flagged both no-show and canceled reports
        // no-show. With none of the three flags set, the result is null and callers must handle
        // that.
        if (isNoShow())
        {
            return new LocalizedText.FormattedResourceText(R.string.wp_appointment_status_noshow);
        }
        else if (isCanceled())
        {
            return new LocalizedText.FormattedResourceText(R.string.wp_appointment_status_canceled);
        }
        else if (isLeftWithoutSeen())
        {
            return new LocalizedText.FormattedResourceText(R.string.wp_appointment_status_leftwithoutseen);
        }
        else
        {
            return null;
        }
    }

    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
    }

    public Copay getCopay()
    {
        return copay;
    }

    public LocalizedText getHospitalVisitType()
    {
        // Always the same resource-backed label; getVisitTypeDisplay reuses it for past
        // admissions.
        return new LocalizedText.FormattedResourceText(R.string.wp_appointment_type_hospital_visit);
    }

    public void setDepartmentTimeZone(String departmentTimeZone)
    {
        this.departmentTimeZone = departmentTimeZone;
    }

    /**
     * Gets the visit type.
     *
     * @param context Context.
     * @return The visit type.
     */
    public String getTypeDisplayText(Context context)
    {
        // Resolves the LocalizedText from getVisitTypeDisplay to a plain string with the given
        // context. For panels, this recurses into each component's title.
        return getVisitTypeDisplay().getString(context);
    }

    public void setDischargeDate(Date dischargeDate)
    {
        this.dischargeDate = dischargeDate;
    }

    public String getCsn()
    {
        return csn;
    }

    /**
     * Gets the display name of the visit type.
     *
     * @return The visit type display name.
     */
    public LocalizedText getVisitTypeDisplay()
    {
        // Admission categories get fixed labels. All other categories use the category name, a
        // combination of component titles, or an e-visit title, chosen in that order of checks.
        switch (getVisitCategory())
        {
            case UpcomingAdmission:
            {
                // getSurgicalProcedureCount may also fill primaryProcedureName as a side effect,
                // which the single-procedure case below reads.
                final int surgicalProcedureCount = getSurgicalProcedureCount();
                switch (surgicalProcedureCount)
                {
                    case 0:
                    {
                        return new LocalizedText.FormattedResourceText(R.string.wp_appointment_type_hospital_visit);
                    }
                    case 1:
                    {
                        // With exactly one procedure but no known name, this falls back to the
                        // generic hospital visit label instead of showing blank text.
                        if (StringUtils.isBlank(primaryProcedureName))
                        {
                            return new LocalizedText.FormattedResourceText(R.string.wp_appointment_type_hospital_visit);
                        }
                        return new LocalizedText.PlainText(primaryProcedureName);
                    }
                    default:
                    {
                        return new LocalizedText.FormattedResourceText(R.string.wp_appointment_type_upcoming_procedures);
                    }
                }
            }
            case PastAdmission:
            {
                return getHospitalVisitType();
            }
            case UpcomingLD:
            {
                return new LocalizedText.FormattedResourceText(R.string.wp_appointment_type_upcoming_delivery);
            }
            default:
            {
                // A blank category name means the visit has no type of its own. A panel then takes
                // its title from its components, and a non-panel uses the default name resource.
                if (StringUtils.isBlank(category.getName()))
                {
                    List<Appointment> componentAppointments = getComponentAppointments();
                    final int componentCount = componentAppointments.size();
                    // The size check repeats hasComponentAppointments; both are true together.
                    if (hasComponentAppointments() && componentCount > 0)
                    {
                        if (componentCount == 1)
                        {
                            // A single-component panel shows its component's title, recursing if
                            // that component is itself a panel.
                            return getComponentAppointments().get(0).getVisitTypeDisplay();
                        }
                        else
                        {
                            // The text is built only when resolve receives a Context.
                            // componentCount is captured now, but the component list is read again
                            // at resolve time.
                            return new LocalizedText.StringText(new LocalizedText.StringText.StringSource()
                            {
                                @Override
                                public String resolve(Context context)
                                {
                                    String componentTitle1 = getComponentAppointments().get(0).getTypeDisplayText(context);
                                    if (componentCount == 2)
                                    {
                                        String componentTitle2 = getComponentAppointments().get(1).getTypeDisplayText(context);
                                        return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments, componentTitle1, componentTitle2);
                                    }
                                    else
                                    {
                                        // For three or more components, the first title is shown
                                        // with a count of the rest; with 4 components the second
                                        // argument is "3".
                                        return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments, componentTitle1, Integer.toString(componentCount - 1));
                                    }
                                }
                            });

                        }
                    }
                    else
                    {
                        return new LocalizedText.FormattedResourceText(R.string.wp_appointment_visit_default_name);
                    }
                }
                else
                {
                    // When the visit carries an e-visit, the title combines the configurable
                    // e-visit title string with the e-visit's reason, captured now but formatted
                    // at resolve time.
                    if (hasEVisit())
                    {
                        final String evisitReason = getEVisit().getReasonForVisit();
                        return new LocalizedText.StringText(new LocalizedText.StringText.StringSource()
                        {
                            @Override
                            public String resolve(Context context)
                            {
                                return context.getString(R.string.wp_evisit_visit_type_display, CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE),
                                        evisitReason);
                            }
                        });
                    }
                    return new LocalizedText.PlainText(category.getName());
                }
            }
        }
    }

    public void setIsPendingCheckIn(boolean isPendingCheckIn)
    {
        this.isPendingCheckIn = isPendingCheckIn;
    }

    public WaitListEntry getWaitListEntry()
    {
        return waitListEntry;
    }

    public void setHasNotificationBeenSent(boolean hasNotificationBeenSent)
    {
        this.hasNotificationBeenSent = hasNotificationBeenSent;
    }

    /**
     * Blank values, including whitespace-only ones, come back as "" instead of null, so callers
     * can pass the result on without a null check.
     */
    public String getWaitingRoomFdiid()
    {
        return hasWaitingRoomFdiid() ? waitingRoomFdiid : "";
    }

    public String getDat()
    {
        return dat;
    }

    public boolean hasFdiid()
    {
        return !StringUtils.isBlank(fdiid);
    }

    public void setCancelRequestSent(boolean cancelRequestSent)
    {
        this.cancelRequestSent = cancelRequestSent;
    }

    /**
     * For surgery given only as morning or afternoon, the hour is normalized so that sorting and
     * display ignore the exact hour. Minutes and seconds are left untouched.
     */
    public Date getAdjustedDateTime()
    {
        Calendar cal;
        if (hasSurgeryTimeOfDay())
        {
            // The hour is set in the display time zone, so "midnight" and "noon" are local to
            // where the appointment is shown, not to the device.
            cal = Calendar.getInstance(getDisplayTimeZone());
            cal.setTime(dateTime);

            // Example: a 09:30 start with surgeryTimeOfDay "AM" becomes 00:30 the same day, and
            // with "PM" it becomes 12:30. The text is matched case-insensitively as a substring,
            // and "am" is tested first.
            if (surgeryTimeOfDay.toLowerCase().contains("am"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                return cal.getTime();
            }
            else if (surgeryTimeOfDay.toLowerCase().contains("pm"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                return cal.getTime();
            }
        }

        // Reached when there is no surgery time of day, or when its text contains neither "am" nor
        // "pm"; the stored dateTime is returned unchanged.
        return dateTime;
    }

    public boolean hasHardwareTestFdiid()
    {
        return !StringUtils.isBlank(hardwareTestFdiid);
    }

    public void setIsClinicalInformationAvailable(boolean isClinicalInformationAvailable)
    {
        this.isClinicalInformationAvailable = isClinicalInformationAvailable;
    }

    public boolean hasMoAvs()
    {
        return hasMoAvs;
    }

    public void setIsClinicalNoteAvailable(boolean isClinicalNoteAvailable)
    {
        this.isClinicalNoteAvailable = isClinicalNoteAvailable;
    }

    /**
     * Gets the timezone that is used by the department
     * If the parse time zone is set that is used unless it is empty.
     * If neither is set then the system timezone is used.
     *
     * @return Timezone used by the department.
     */
    public TimeZone getTimeZone()
    {
        // Unlike resolveTimeZone, this ignores the location's zone and is not cached. It reads the
        // primaryDepartment field directly instead of calling getDepartment, so no provider
        // fallback happens here.
        if (StringUtil.isNullOrEmpty(departmentTimeZone))
        {

            if (primaryDepartment == null)
            {
                return TimeZone.getDefault();
            }
            else
            {
                return primaryDepartment.getTimeZone();
            }
        }
        else
        {
           // TimeZone.getTimeZone returns GMT for an ID it does not recognize, rather than
           // failing.
           return TimeZone.getTimeZone(departmentTimeZone);
        }
    }

    public boolean hasMultipleComponents()
    {
        // True only for panels with at least two members; a one-member panel counts as a panel but
        // not as multiple.
        return getComponentAppointments().size() > 1;
    }

    public void setIsOnWaitList(boolean isOnWaitList)
    {
        this.isOnWaitList = isOnWaitList;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot)
    {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public void setIsSurgery(boolean isSurgery)
    {
        this.isSurgery = isSurgery;
    }

    public Date getDischargeDate()
    {
        return dischargeDate;
    }

    public boolean hasDepartmentOrProviderName()
    {
        return !StringUtils.isBlank(getDepartmentOrProviderName());
    }

    public void setIsTimeNull(boolean isTimeNull)
    {
        this.isTimeNull = isTimeNull;
    }

    /**
     * Boxes the primitive, so the result is never null; 0 is the default when no duration was
     * parsed.
     */
    public Integer getDurationMinutes()
    {
        return durationMinutes;
    }

    public boolean hasWaitingRoomFdiid()
    {
        return !StringUtils.isBlank(waitingRoomFdiid);
    }

    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails)
    {
        this.justScheduledDetails = justScheduledDetails;
    }

    /**
     * A panel's own eCheckInStatus field is ignored. The status is combined from the members that
     * AppointmentDisplayUtils reports as e-check-in enabled, and non-panels return the stored
     * field.
     */
    public ECheckInStatus getECheckInStatus()
    {
        if (hasComponentAppointments())
        {
            // Only enabled members are considered. If none qualify, or the filter returns null,
            // the panel reports Unknown.
            List<Appointment> eCheckInComponentAppts = ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>()
            {
                @Override
                public boolean apply(Appointment item)
                {
                    return AppointmentDisplayUtils.isECheckInEnabled(item);
                }
            });

            if (eCheckInComponentAppts != null && eCheckInComponentAppts.size() != 0)
            {
                boolean startedECheckIn = false;
                // finishedECheckIn starts true and stays true only if every enabled member is
                // Completed.
                boolean finishedECheckIn = true;
                boolean hasNotStartedECheckIn = false;
                for (Appointment eCheckInComponentAppt : eCheckInComponentAppts)
                {
                    // Each member's status comes from its own getECheckInStatus, so nested panels
                    // are combined recursively before being counted here.
                    switch (eCheckInComponentAppt.getECheckInStatus())
                    {
                        case NotStarted:
                        {
                            hasNotStartedECheckIn = true;
                            finishedECheckIn = false;
                            break;
                        }
                        case InProgress:
                        {
                            startedECheckIn = true;
                            finishedECheckIn = false;
                            break;
                        }
                        case Completed:
                        {
                            //do nothing
                            break;
                        }
                        // NotOffered, NotYetAvailable, NotNeeded and Unknown members stop the
                        // panel from counting as finished but do not count as started or
                        // not-started.
                        default:
                        {
                            finishedECheckIn = false;
                            break;
                        }
                    }
                }

                // Precedence: all Completed gives Completed; otherwise any InProgress gives
                // InProgress; otherwise any NotStarted gives NotStarted. Example: [Completed,
                // NotStarted] gives NotStarted, [NotStarted, InProgress] gives InProgress, and
                // [Completed, NotOffered] gives Unknown.
                if (finishedECheckIn)
                {
                    return ECheckInStatus.Completed;
                }
                if (startedECheckIn)
                {
                    return ECheckInStatus.InProgress;
                }
                else if (hasNotStartedECheckIn)
                {
                    return ECheckInStatus.NotStarted;
                }
                else
                {
                    return ECheckInStatus.Unknown;
                }
            }
            else
            {
                return ECheckInStatus.Unknown;
            }
        }

        return eCheckInStatus;
    }

    public boolean canAddToWaitList()
    {
        return canAddToWaitList;
    }

    public void setLeftWithoutSeen(boolean leftWithoutSeen)
    {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    public List<ECheckInStep> getECheckInSteps()
    {
        // Returns the live list that parseFromXml clears and refills.
        return eCheckInSteps;
    }

    public boolean isDepartmentCheckInAllowed()
    {
        return getDepartment() == null ? true : getDepartment().isAppointmentArrivalDisabled();
    }

    public void setHasMoAvs(boolean hasMoAvs)
    {
        this.hasMoAvs = hasMoAvs;
    }

    public boolean isDepartmentScheduleAllowed()
    {
        return getDepartment() == null ? true : getDepartment().isBeaconsAppointmentArrivalExcluded();
    }

    public void setIsNoShow(boolean isNoShow)
    {
        this.isNoShow = isNoShow;
    }

    public boolean canDirectCancel()
    {
        // The stored permission flag counts only for external-organization appointments, or when
        // the session holds the APPTDIRCANCEL access key; otherwise the answer is false whatever
        // the flag says.
        if (isOrganizationInfoEnabled() || SessionStore.hasAccessKey("APPTDIRCANCEL"))
        {
            return canDirectCancel;
        }
        return false;
    }

    public void setIsNotViewed(boolean isNotViewed)
    {
        this.isNotViewed = isNotViewed;
    }

    public boolean canCancel()
    {
        // Same gate as canDirectCancel, but with the APPTCANCEL key, and it returns the
        // cancel-request flag set by setCanCancel.
        if (isOrganizationInfoEnabled() || SessionStore.hasAccessKey("APPTCANCEL"))
        {
            return cancelRequestAllowed;
        }
        return false;
    }

    public void setOrganizationInfoList(List<OrganizationInfo> organizationInfoList)
    {
        // Copies the entries into the existing list rather than keeping the caller's list, so
        // later changes to the argument do not affect this object.
        this.organizationInfoList.clear();
        this.organizationInfoList.addAll(organizationInfoList);
    }

    public EVisit getEVisit()
    {
        return eVisit;
    }

    public boolean isCancelRequestSent()
    {
        return cancelRequestSent;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo)
    {
        this.organizationInfo = organizationInfo;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    public void setPatientInstruction(String patientInstruction)
    {
        this.patientInstruction = patientInstruction;
    }

    public boolean isClinicalInformationAvailable()
    {
        return isClinicalInformationAvailable;
    }

    public void setPatientNextStepInstructions(String patientNextStepInstructions)
    {
        this.patientNextStepInstructions = patientNextStepInstructions;
    }

    public String getEarlyArrivalReason()
    {
        return earlyArrivalReason;
    }

    public boolean isClinicalNoteAvailable()
    {
        return isClinicalNoteAvailable;
    }

    public void setPrimaryProvider(Provider primaryProvider)
    {
        this.primaryProvider = primaryProvider;
    }

    public int getEarlyStartDuration()
    {
        return earlyStartDuration;
    }

    public boolean hasComponentAppointments()
    {
        // Tests the field directly, so overriding getComponentAppointments would not change this
        // answer.
        return componentAppointments.size() > 0;
    }

    public void setReferenceId(String referenceId)
    {
        this.referenceId = referenceId;
    }

    public boolean areAdditionalStepsRequired()
    {
        return areAdditionalStepsRequired;
    }

    public String getFdiid()
    {
        // Same blank-to-empty rule as getWaitingRoomFdiid.
        return hasFdiid() ? fdiid : "";
    }

    public boolean isDxrAppointment()
    {
        return isDxrAppointment;
    }

    public void setSelfArrivalMechanism(int selfArrivalMechanism)
    {
        this.selfArrivalMechanism = selfArrivalMechanism;
    }

    public boolean canInviteVideoVisitGuests()
    {
        return canInviteVideoVisitGuests;
    }

    /**
     * Gets the timezone the appointment should display in, this will be the appointment location's timezone if present
     * or else the department timezone
     *
     * @return the timezone
     */
    public TimeZone getDisplayTimeZone()
    {
        // Virtual visits (telemedicine or in-home) use the device's default zone, so the patient
        // sees their own local time.
        if (isVirtualVisit())
        {
            return TimeZone.getDefault();
        }
        // resolveTimeZone never returns null; the null check only keeps the default as a fallback.
        TimeZone timeZone = resolveTimeZone();
        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public boolean hasEVisit()
    {
        return hasEVisit;
    }

    public void setShowOnlyArrivalTime(boolean showOnlyArrivalTime)
    {
        this.showOnlyArrivalTime = showOnlyArrivalTime;
    }

    public boolean canJoinVideoVisit()
    {
        return canJoinVideoVisit;
    }

    public String getHardwareTestFdiid()
    {
        return hasHardwareTestFdiid() ? hardwareTestFdiid : "";
    }

    public boolean isOrganizationInfoEnabled()
    {
        // External status comes from the single organizationInfo field, not from the organization
        // list. A null field counts as not external.
        return organizationInfo != null && organizationInfo.isExternal();
    }

    public void setSurgeryTimeOfDay(String surgeryTimeOfDay)
    {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }

    public boolean canReschedule()
    {
        return canReschedule;
    }

    public boolean hasNotificationBeenSent()
    {
        return hasNotificationBeenSent;
    }

    public boolean isDepartmentAvailable()
    {
        return getDepartment() == null ? true : getDepartment().isGeolocationAppointmentArrivalExcluded();
    }

    public void setUserInitiatedArrivalAllowed(boolean userInitiatedArrivalAllowed)
    {
        isUserInitiatedArrivalAllowed = userInitiatedArrivalAllowed;
    }

    public List<String> getAdditionalActions()
    {
        // For a panel, this builds a new list of the panel's own actions followed by each
        // component's actions, with duplicates removed by string equality. Example: ["a"] with
        // components ["a","b"] and ["b"] gives ["a","b"].
        if (hasComponentAppointments())
        {
            // Return the set of all "additional actions" from this appointment and all
            // component appointments.
            List<String> result = new ArrayList<>(additionalActions);
            for (Appointment component : getComponentAppointments())
            {
                // Each component's call recurses, so actions from nested panels are included too.
                result.addAll(component.getAdditionalActions());
            }
            return ListUtil.removeDuplicates(result, new ListUtil.IDuplicateDetector<String>()
            {
                @Override
                public boolean isDuplicate(String item1, String item2)
                {
                    return item1.equals(item2);
                }
            });
        }
        // A non-panel returns its live field list, so changes the caller makes reach this
        // appointment.
        return additionalActions;
    }

    public List<HistoryQuestionnaire> getHistoryQuestionnaires()
    {
        return historyQuestionnaires;
    }

    public boolean isHovPreadmissionFlag()
    {
        return isHovPreadmission;
    }

    public void setVisitCategory(VisitCategory visitCategory)
    {
        this.visitCategory = visitCategory;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is decided by identifiers, not by field contents: first organization IDs, then
        // csn, then dat.
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }
        if (!(o instanceof Appointment))
        {
            return false;
        }

        Appointment rhs = (Appointment) o;
        String rhsCsn = rhs.getCsn();
        String rhsDat = rhs.getDat();
        // getOrganizationInfo on the other appointment reads its organization list, which it seeds
        // lazily if empty, so this comparison can modify rhs.
        String rhsOrgId = rhs.getOrganizationInfo() != null ? rhs.getOrganizationInfo().getOrganizationId() : null;

        // Two appointments from different organizations are unequal only when both organization
        // IDs are non-blank; a blank ID on either side skips this check.
        if (organizationInfo != null &&
                organizationInfo.getOrganizationId() != null &&
                !StringUtils.isBlank(organizationInfo.getOrganizationId()) &&
                !StringUtils.isBlank(rhsOrgId) &&
                !organizationInfo.getOrganizationId().equals(rhsOrgId))
        {
            return false;
        }
        // When both csn values are present, they alone decide. Example: csn "1"/dat "x" versus csn
        // "1"/dat "y" are equal.
        if (rhsCsn != null && csn != null)
        {
            return rhsCsn.equals(csn);
        }
        // csn is absent on at least one side, so dat decides when both have one.
        if (rhsDat != null && dat != null)
        {
            return rhsDat.equals(dat);
        }
        // With no dat on either side and no decisive csn pair, the two are treated as equal;
        // one-sided absence makes them unequal.
        if (rhsDat == null && dat == null)
        {
            return true;
        }
        return false;
    }

    public String getAppointmentName()
    {
        return appointmentName;
    }

    public String getHtmlPatientInstructions()
    {
        return htmlPatientInstructions;
    }

    public boolean isVirtualVisit()
    {
        // Reads the in-home flag directly but goes through isTelemedicine for the other, so an
        // override of that getter would change the result.
        return isTelemedicine() || isInHomeVisit;
    }

    public void setVisitMode(VisitMode visitMode)
    {
        this.visitMode = visitMode;
    }

    public LatLng getLatLng()
    {
        // The coordinates come from the department, but a primary provider must also be present.
        // Without both, the result is (0, 0) rather than null.
        if (getPrimaryProvider() != null && getDepartment() != null)
        {
            return getDepartment().getLatLng();
        }
        return new LatLng(0, 0);
    }

    public boolean isInfinite()
    {
        return isInfinite;
    }

    public boolean isInProgress()
    {
        return isInProgress;
    }

    /**
     * Parse the visit type from the given parser
     *
     * @param parser the parser to read from
     * @throws XmlPullParserException if an error is encountered reading the xml
     * @throws IOException
     */
    void parseVisitType(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // The namespace decides the format: in the 2014 service namespace, VisitType is a
        // structured element parsed by Category; in any other namespace, the element's text is
        // taken as the name.
        if (parser.getNamespace().equalsIgnoreCase(XmlUtil.getNamespaceUrn(CustomAsyncTask.Namespace.MyChart_2014_Service)))
        {
            category.parseFromXml(parser, "VisitType");
        }
        else
        {
            category.setName(parser.nextText());
        }
    }

    public JustScheduledDetails getJustScheduledDetails()
    {
        return justScheduledDetails;
    }

    /**
     * Returns true if the appointment is an upcoming or past admission, LD, etc.
     *
     * @return True if the appointment is an admission, False otherwise.
     */
    public boolean isAdmission()
    {
        // The three categories that isAdmission accepts also drive isInpatient and, combined with
        // isInProgress, isAdmitted.
        return visitCategory == VisitCategory.UpcomingAdmission ||
                visitCategory == VisitCategory.UpcomingLD ||
                visitCategory == VisitCategory.PastAdmission;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry)
    {
        this.waitListEntry = waitListEntry;
    }

    @Override
    public int hashCode()
    {
        // Only dat feeds the hash, while equals may match on csn or organization ID, so hash-based
        // collections group appointments by dat.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dat == null) ? 0 : dat.hashCode());
        return result;
    }

    public Date getArrivalDateTime()
    {
        return arrivalDateTime;
    }

    /**
     * @return the location
     */
    public AppointmentLocation getLocation()
    {
        return location;
    }

    public boolean isLeftWithoutSeen()
    {
        return leftWithoutSeen;
    }

    public boolean shouldHideVisitTime()
    {
        return shouldHideVisitTime;
    }

    public ArrivalStatus getArrivalStatus()
    {
        return arrivalStatus;
    }

    public int getNumberOfAvailableAppointments()
    {
        return numberOfAvailableAppointments;
    }

    public boolean isNoShow()
    {
        return isNoShow;
    }

    public Date getArrivalWindowEndDateTime()
    {
        return arrivalWindowEndDateTime;
    }

    public List<OrganizationInfo> getOrganizationInfoList()
    {
        // When the list is empty, the single organizationInfo object is added (created first if
        // null), so callers never receive an empty list. This mutates the appointment.
        if (organizationInfoList.size() == 0)
        {
            if (organizationInfo == null)
            {
                organizationInfo = new OrganizationInfo();
            }
            organizationInfoList.add(organizationInfo);
        }
        return organizationInfoList;
    }

    public boolean isNotViewed()
    {
        return isNotViewed;
    }

    public OrganizationInfo getOrganizationInfo()
    {
        // The list is never empty after the call above, so this returns its first entry; the new
        // OrganizationInfo branch is only a fallback.
        return getOrganizationInfoList().size() > 0 ? organizationInfoList.get(0) : new OrganizationInfo();
    }

    public boolean isOnDemand()
    {
        return isOnDemand;
    }

    public Date getArrivalWindowStartDateTime()
    {
        return arrivalWindowStartDateTime;
    }

    public String getDisplayPatientInstruction()
    {
        // For an upcoming admission with surgical cases, the instructions come from the cases
        // instead of patientInstruction.
        if (visitCategory == VisitCategory.UpcomingAdmission && surgicalCases != null
                && surgicalCases.size() > 0)
        {
            List<String> cases = new ArrayList<String>();
            for (SurgicalCase c : surgicalCases)
            {
                String pi = c.getPlainPatientInstructions();
                if (!StringUtil.isNullOrEmpty(pi))
                {
                    cases.add(pi);
                }
            }
            // Example: case instructions "A", "" and "B" give "A\nB". If every case has empty
            // instructions, the result is "" rather than patientInstruction.
            return TextUtils.join("\n", cases);
        }
        return patientInstruction;
    }

    public boolean isOnWaitList()
    {
        return isOnWaitList;
    }

    public String getPatientNextStepInstructions()
    {
        return patientNextStepInstructions;
    }

    public boolean hasPvg()
    {
        return hasPvg;
    }

    public AvsType getAvsType()
    {
        return avsType;
    }

    public Department getDepartment()
    {
        // When the panel-appointment feature is off, a missing department is taken from the
        // primary provider and stored in primaryDepartment. The lookup therefore happens once and
        // is then kept.
        if (primaryDepartment == null && !SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            Provider primaryProvider = getPrimaryProvider();
            primaryDepartment = (primaryProvider == null) ? null : primaryProvider.getDepartment();
        }

        return primaryDepartment;
    }

    public boolean isArrivalTimeDisplayed()
    {
        // The arrival time is shown only when the server asked for it, a value exists, and the
        // time is neither TBD nor absent. Note that isTimeTbd is read as the raw field here, not
        // through isTimeTbd().
        return (showOnlyArrivalTime && arrivalDateTime != null && !isTimeTbd && !isTimeNull);
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException
    {
        // Advances past the opening tag and then visits every event until XmlUtil reports that the
        // element named by namespace has closed. Unknown child tags fall through the switch and
        // are skipped.
        int eventType = parser.next();

        while (XmlUtil.isInsideElement(parser, eventType, namespace))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Local names are normalized before matching against the lower-case labels below,
                // so tag case in the XML does not matter.
                switch (StringUtil.normalizeTag(XmlUtil.getLocalName(parser)))
                {
                    // Many cases read text with nextText, which moves the parser to the element's
                    // end tag; the parser.next() at the bottom of the loop then continues with the
                    // next sibling.
                    case "dat":
                    {
                        setDat(parser.nextText());
                        break;
                    }
                    case "csn":
                    {
                        setCsn(parser.nextText());
                        break;
                    }
                    case "appointmentname":
                    {
                        appointmentName = parser.nextText();
                        break;
                    }
                    case "fdiid":
                    {
                        // Use only the value of the FDIID; do not attempt to parse/lookup the FDIID.
                        fdiid = parser.nextText();
                        break;
                    }
                    case "waitingroomfdiid":
                    {
                        // Use only the value of the lobby/waiting room's FDIID; do not attempt to parse/lookup the FDIID.
                        waitingRoomFdiid = parser.nextText();
                        break;
                    }
                    case "hardwaretestfdiid":
                    {
                        // Use only the value of the hardware test FDIID; do not attempt to parse/lookup the FDIID.
                        hardwareTestFdiid = parser.nextText();
                        break;
                    }
                    case "questionnaires":
                    {
                        // List elements clear the previous contents first, so a repeated tag
                        // replaces rather than appends.
                        questionnaires.clear();
                        questionnaires.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    }
                    case "visittype":
                    {
                        parseVisitType(parser);
                        break;
                    }
                    case "earlyarrivalreason":
                    {
                        earlyArrivalReason = StringUtil.sanitizeText(parser.nextText());
                        break;
                    }
                    case "date":
                    {
                        // Both date and datetime write dateTime; whichever element appears later
                        // in the XML wins. The date element uses DateUtil's default format, and
                        // datetime uses ISO 8601.
                        setDateTime(DateUtil.parseDate(parser.nextText()));
                        break;
                    }
                    case "datetime":
                    {
                        setDateTime(DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    }
                    case "istelemedicine":
                    {
                        isTelemedicine = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "telehealthmode":
                    {
                        // A non-numeric value throws NumberFormatException out of this method, and
                        // an unmatched code sets visitMode to null.
                        setVisitMode(VisitMode.valueOf(Integer.valueOf(parser.nextText()).intValue()));
                        break;
                    }
                    case "canjoinvideovisit":
                    {
                        canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "istimetbd":
                    {
                        isTimeTbd = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "istimenull":
                    {
                        setIsTimeNull(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "canaddtowaitlist":
                    {
                        canAddToWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "haspdfsnapshot":
                    {
                        setHasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "candisplayduration":
                    {
                        canDisplayDuration = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "isonwaitlist":
                    {
                        isOnWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "areadditionalstepsrequired":
                    {
                        areAdditionalStepsRequired = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "caninvitevideovisitguests":
                    {
                        canInviteVideoVisitGuests = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "canreschedule":
                    {
                        canReschedule = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "haspvg":
                    {
                        hasPvg = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "isondemand":
                    {
                        isOnDemand = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "isnotviewed":
                    {
                        setIsNotViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "iscanceled":
                    {
                        setIsCanceled(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "cancelrequestsent":
                    {
                        setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "isnoshow":
                    {
                        setIsNoShow(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "leftwithoutseen":
                    {
                        setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "isdxrappointment":
                    {
                        isDxrAppointment = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "isclinicalnoteavailable":
                    {
                        setIsClinicalNoteAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "isclinicalinformationavailable":
                    {
                        setIsClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "hasnotificationbeensent":
                    {
                        setHasNotificationBeenSent(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "shouldhidevisittime":
                    {
                        shouldHideVisitTime = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "showonlyarrivaltime":
                    {
                        setShowOnlyArrivalTime(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "arrivaldatetime":
                    {
                        arrivalDateTime = DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    }
                    case "arrivalwindowstartdatetime":
                    {
                        arrivalWindowStartDateTime = DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    }
                    case "arrivalwindowenddatetime":
                    {
                        arrivalWindowEndDateTime = DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    }
                    case "arrivalstatus":
                    {
                        try
                        {
                            // Non-numeric text falls back to DEFAULT, and unmatched numbers also
                            // map to DEFAULT through ArrivalStatus.valueOf.
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                        }
                        catch (NumberFormatException ignored)
                        {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    }
                    case "queuejointimeiso":
                    {
                        queueJoinTime = DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    }
                    case "patientinstruction":
                    {
                        // Plain instructions are decoded through StringUtil.decodeText, while the
                        // HTML variant below is stored exactly as received.
                        setPatientInstruction(StringUtil.decodeText(parser.nextText()));
                        break;
                    }
                    case "htmlpatientinstructions":
                    {
                        setHtmlPatientInstructions(parser.nextText());
                        break;
                    }
                    case "detailedcomponentappointments":
                    {
                        // Both component element names fill the same list, differing only in the
                        // item tag each child uses. Members are flagged as children right after
                        // each refill.
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        markComponentsAsChildren();
                        break;
                    }
                    case "componentappointments":
                    {
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        markComponentsAsChildren();
                        break;
                    }
                    case "echeckinstatus":
                    {
                        try
                        {
                            // Integer.valueOf returns an Integer that is unboxed for the int
                            // overload of valueOf. Non-numeric text falls back to Unknown.
                            eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(parser.nextText()));
                        }
                        catch (NumberFormatException ignored)
                        {
                            eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    }
                    case "echeckinsteps":
                    {
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    }
                    case "copay":
                    {
                        // A nil or empty element leaves any earlier copay unchanged instead of
                        // clearing it; the same rule holds for waitlistentry and evisit.
                        if (!XmlUtil.isNilOrEmpty(parser))
                        {
                            Copay copay = new Copay();
                            copay.parseFromXml(parser, "copay");
                            this.copay = copay;
                        }
                        break;
                    }
                    case "depttimezone":
                    {
                        setDepartmentTimeZone(parser.nextText());
                        break;
                    }
                    case "visitcategory":
                    {
                        // Integer.parseInt throws NumberFormatException for non-numeric text, and
                        // that exception leaves this method; unmatched numbers map to Unknown.
                        setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    }
                    case "isuserinitiatedarrivalallowed":
                    {
                        setUserInitiatedArrivalAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "confirmstatus":
                    {
                        // Codes "0", "3" and empty text all become Unconfirmed, and codes other
                        // than 0 to 3 become null.
                        setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
                        break;
                    }
                    case "canceldirectallowed":
                    {
                        setCanDirectCancel(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "cancelrequestallowed":
                    {
                        setCanCancel(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "isinprogress":
                    {
                        isInProgress = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "cases":
                    {
                        // Replaces the list object itself rather than refilling it, so references
                        // obtained earlier from getSurgicalCases keep the old cases.
                        surgicalCases = XmlUtil.parseCustomObjectListFromParser(parser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    }
                    case "issurgery":
                    {
                        setIsSurgery(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "surgerytimeofday":
                    {
                        setSurgeryTimeOfDay(parser.nextText());
                        break;
                    }
                    case "referenceid":
                    {
                        setReferenceId(parser.nextText());
                        break;
                    }
                    case "avstype":
                    {
                        setAvsType(AvsType.valueOf(Integer.parseInt(parser.nextText())));
                        break;
                    }
                    case "hasmoavs":
                    {
                        setHasMoAvs(Boolean.valueOf(parser.nextText()));
                        break;
                    }
                    case "location":
                    {
                        // Parses into the existing location object, so values from earlier
                        // location elements persist unless overwritten.
                        location.parseFromXml(parser, "location");
                        break;
                    }
                    case "isinfinite":
                    {
                        isInfinite = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "ishovpreadmission":
                    {
                        isHovPreadmission = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "selfarrivalmechanism":
                    {
                        setSelfArrivalMechanism(Integer.valueOf(parser.nextText()));
                        break;
                    }
                    case "evisit":
                    {
                        if (!XmlUtil.isNilOrEmpty(parser))
                        {
                            // hasEVisit is set only together with a parsed e-visit; an empty
                            // element leaves both unchanged.
                            hasEVisit = true;
                            eVisit = VisitParser.parseEVisit(parser, "evisit");
                        }
                        break;
                    }
                    case "vendorid":
                    {
                        try
                        {
                            // Non-numeric text sets 0, which differs from the -1 the constructor
                            // starts with.
                            vendorId = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException ignore)
                        {
                            vendorId = 0;
                        }
                        break;
                    }
                    case "orginfo":
                    {
                        // Fills the current organizationInfo object in place. If
                        // getOrganizationInfoList has already placed it in the list, the list
                        // entry changes too.
                        organizationInfo.parseFromXml(parser, "orgInfo");
                        setOrganizationInfo(organizationInfo);
                        break;
                    }
                    case "dischargedateiso":
                    {
                        setDischargeDate(DateUtil.parseFormattedDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    }
                    // Both tag names fill the same field; non-numeric text becomes 0.
                    case "duration":
                    case "durationminutes":
                    {
                        try
                        {
                            durationMinutes = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException ignored)
                        {
                            durationMinutes = 0;
                        }
                        break;
                    }
                    case "waitlistentry":
                    {
                        if (!XmlUtil.isNilOrEmpty(parser))
                        {
                            WaitListEntry entry = new WaitListEntry();
                            entry.parseFromXml(parser, "WaitListEntry");
                            setWaitListEntry(entry);
                        }
                        break;
                    }
                    case "barcode":
                    {
                        // The element's text is decoded into raw bytes by StreamUtil.decodeBytes;
                        // getBarcodeBitmap later decodes those bytes into an image.
                        barcode = StreamUtil.decodeBytes(parser.nextText());
                        break;
                    }
                    case "isinhomevisit":
                    {
                        isInHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "barcodekey":
                    {
                        barcodeKey = parser.nextText();
                        break;
                    }
                    case "cannotjoinreason":
                    {
                        // Integer.valueOf throws for non-numeric text here, while unmatched
                        // numbers become UNDEFINED.
                        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(Integer.valueOf(parser.nextText()));
                        break;
                    }
                    case "patientnextstepinstructions":
                    {
                        setPatientNextStepInstructions(parser.nextText());
                        break;
                    }
                    case "earlystartduration":
                    {
                        try
                        {
                            earlyStartDuration = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException ignored)
                        {
                            earlyStartDuration = 0;
                        }
                        break;
                    }
                    case "providers":
                    {
                        providers.clear();
                        providers.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "provider", "providers", Provider.class).getItems());
                        // An empty providers element still leaves one placeholder Provider(true),
                        // so getPrimaryProvider's fallback finds an entry.
                        if (providers.size() == 0)
                        {
                            providers.add(new Provider(true));
                        }
                        break;
                    }
                    case "additionalactions":
                    {
                        additionalActions.clear();
                        // collectStrings is given the current event type and the closing tag name,
                        // and gathers the string items until that element ends.
                        XmlUtil.collectStrings(parser, eventType, additionalActions, "AdditionalActions");
                        break;
                    }
                    case "orginfolist":
                    {
                        setOrganizationInfoList(XmlUtil.parseCustomObjectListFromParser(parser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                        break;
                    }
                    case "numberofavailableappointments":
                    {
                        // No fallback here: non-numeric text throws out of the parser, unlike
                        // durationminutes or vendorid.
                        numberOfAvailableAppointments = Integer.valueOf(parser.nextText());
                        break;
                    }
                    case "videovisitinvitedguests":
                    {
                        videoVisitInvitedGuests.clear();
                        XmlUtil.collectStrings(parser, eventType, videoVisitInvitedGuests, "VideoVisitInvitedGuests");
                        break;
                    }
                    case "primaryprovider":
                    {
                        Provider primaryProvider = new Provider(true);
                        primaryProvider.parseFromXml(parser, "PrimaryProvider");
                        // An explicit primary provider disables the providers-list fallback in
                        // getPrimaryProvider, because the field is no longer null.
                        setPrimaryProvider(primaryProvider);
                        break;
                    }
                    case "primarydepartment":
                    {
                        Department primaryDepartment = new Department();
                        primaryDepartment.parseFromXml(parser, "PrimaryDepartment");
                        this.primaryDepartment = primaryDepartment;
                        break;
                    }
                    case "provider":
                    {
                        // A single provider element sets the primary provider and also replaces
                        // the whole providers list with just that provider.
                        Provider primaryProvider = new Provider(true);
                        primaryProvider.parseFromXml(parser, "provider");
                        setPrimaryProvider(primaryProvider);
                        providers.clear();
                        providers.add(primaryProvider);
                        break;
                    }
                    case "historyquestionnaires":
                    {
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(XmlUtil.parseCustomObjectListFromParser(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    }
                    case "ticketid":
                    {
                        ticketId = parser.nextText();
                        break;
                    }
                    case "procedurecount":
                    {
                        // Stored so that getSurgicalProcedureCount can answer without walking the
                        // surgical cases; a value of 0 or below makes it count procedures instead.
                        procedureCount = Integer.valueOf(parser.nextText());
                        break;
                    }
                    case "primaryprocedurename":
                    {
                        primaryProcedureName = parser.nextText();
                        break;
                    }
                }
            }

            // Advancing here after nextText or a sub-parser has consumed a child keeps the loop on
            // sibling elements.
            eventType = parser.next();
        }
    }

    /**
     * For a panel, returns the first component's non-blank value, recursing into nested panels.
     * Otherwise returns the department's best phone, else the provider's phone, else null.
     */
    public String getDepartmentOrProviderName()
    {
        String departmentOrProviderName = null;
        // The value returned is a phone number taken from the department or provider, despite the
        // method's name; hasDepartmentOrProviderName tests the same value for blankness.
        if (hasComponentAppointments())
        {
            // appointment is a panel, so recursively iterate through the components and return the first
            // component that has a department or provider name.
            for (Appointment component : getComponentAppointments())
            {
                // Components with a blank value are skipped; if every component is blank, the
                // result stays null.
                if (component.hasDepartmentOrProviderName())
                {
                    departmentOrProviderName = component.getDepartmentOrProviderName();
                    break;
                }
            }
        }
        else
        {
            Department department = getDepartment();
            Provider primary = getPrimaryProvider();

            // The department's best phone takes precedence. The provider's phone is used only when
            // the department is absent or its phone is blank.
            if (department != null && !StringUtils.isBlank(department.getBestPhone()))
            {
                departmentOrProviderName = department.getBestPhone();
            }
            else if (primary != null && !StringUtils.isBlank(primary.getPhone()))
            {
                departmentOrProviderName = primary.getPhone();
            }
        }

        return departmentOrProviderName;
    }

    public boolean isSurgeryFlag()
    {
        // The surgery flag from XML is used only when the category is Unknown; any known category
        // decides by itself whether this is an upcoming surgery.
        if (visitCategory == VisitCategory.Unknown)
        {
            return isSurgery;
        }
        return visitCategory == VisitCategory.UpcomingSurgery;
    }

    public Bitmap getBarcodeBitmap()
    {
        // RGB_565 without dithering or density scaling keeps the barcode pixels exactly as
        // decoded. BitmapFactory returns null when the bytes are not a decodable image, for
        // example the empty array produced by unparceling a null barcode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;

        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, options);
    }

    public Provider getPrimaryProvider()
    {
        // With the panel-appointment feature off, a missing primary provider is taken from the
        // first entry of the providers list and kept in the field. With the feature on, null is
        // returned as is.
        if (primaryProvider == null && !SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            // Default to using the first provider in the list as the primary provider.
            if (providers.size() > 0)
            {
                primaryProvider = providers.get(0);
            }
        }

        return primaryProvider;
    }

    public boolean isTelemedicine()
    {
        return isTelemedicine;
    }

    public String getBarcodeKey()
    {
        return barcodeKey;
    }

    public int getSurgicalProcedureCount()
    {
        // A positive server-supplied count wins, and primaryProcedureName is then left as parsed.
        if (procedureCount > 0)
        {
            return procedureCount;
        }

        int count = 0;
        List<SurgicalCase> surgicalCases = getSurgicalCases();
        if (surgicalCases.isEmpty())
        {
            return count;
        }

        // Procedures are summed across cases, and cases whose procedure list is null are skipped.
        for (SurgicalCase sgc : surgicalCases)
        {
            List<SurgicalProcedure> sgpList = sgc.getProcedures();
            if (sgpList == null)
            {
                continue;
            }

            count += sgpList.size();
            // The name is captured when the running total reaches exactly 1. Example: cases with
            // 0, 1 ("X") and 2 procedures give totals 0, 1 and 3, so the count is 3 and the name
            // is "X".
            if (count == 1)
            {
                primaryProcedureName = sgpList.get(0).getName();
            }
        }

        return count;
    }

    public boolean hasSurgeryTimeOfDay()
    {
        return !StringUtils.isBlank(surgeryTimeOfDay);
    }

    public List<Questionnaire> getQuestionnaires()
    {
        return questionnaires;
    }

    public boolean isTimeNull()
    {
        return isTimeNull;
    }

    public Date getQueueJoinTime()
    {
        return queueJoinTime;
    }

    public boolean isTimeTbd()
    {
        // TBD is reported only when no morning/afternoon surgery time is set. Example: a TBD flag
        // with surgeryTimeOfDay "AM" returns false, because the AM/PM label already describes the
        // time.
        return (isTimeTbd == true && (surgeryTimeOfDay == null || surgeryTimeOfDay.isEmpty()))
                ? isTimeTbd : false;
    }

    public Boolean getCanDisplayDuration()
    {
        return canDisplayDuration;
    }

    public int getDisplayOrder()
    {
        // The department's radius is used as the sort key only when a provider and a department
        // are both present; otherwise the fixed value 100 is used.
        if (getPrimaryProvider() != null && getDepartment() != null)
        {
            return getDepartment().getRadius();
        }

        return 100;
    }

    public boolean isUpcomingED()
    {
        return visitCategory == VisitCategory.UpcomingED;
    }

    public String getReferenceId()
    {
        return referenceId;
    }

    public boolean isUserInitiatedArrivalAllowed()
    {
        return isUserInitiatedArrivalAllowed;
    }

    /**
     * Declared down here but initialized like every other field, before any constructor body runs,
     * so it starts as UNDEFINED.
     */
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    
    public TelemedicineCannotJoinReason getCannotJoinReason()
    {
        return cannotJoinReason;
    }

    public int getSelfArrivalMechanism()
    {
        return selfArrivalMechanism;
    }

    public void setAvsType(AvsType type)
    {
        this.avsType = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must mirror the Parcel constructor exactly, field for field. Anything
        // added here needs a read at the same position there.
        dest.writeTypedList(componentAppointments);
        dest.writeString(dat);
        dest.writeString(csn);
        dest.writeParcelable(category, flags);
        dest.writeString(displayName);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        dest.writeTypedList(eCheckInSteps);
        // The enum is written by name, and null becomes "" so that the reader's valueOf fails and
        // restores null.
        dest.writeString(this.confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(patientInstruction);
        dest.writeString(htmlPatientInstructions);
        dest.writeString(surgeryTimeOfDay);

        // The size must stay equal to the reader's array size and to the number of assignments
        // below (35, including the unused slot).
        final boolean[] booleans = new boolean[35];

        int index = 0;
        booleans[index++] = isTimeNull;
        booleans[index++] = cancelRequestAllowed;
        booleans[index++] = canDirectCancel;
        booleans[index++] = cancelRequestSent;
        booleans[index++] = isSurgery;
        booleans[index++] = false;  // unused slot
        booleans[index++] = isClinicalInformationAvailable;
        booleans[index++] = isTelemedicine;
        booleans[index++] = canJoinVideoVisit;
        booleans[index++] = isTimeTbd;
        booleans[index++] = canAddToWaitList;
        booleans[index++] = hasPdfSnapshot;
        booleans[index++] = canDisplayDuration;
        booleans[index++] = isOnWaitList;
        booleans[index++] = areAdditionalStepsRequired;
        booleans[index++] = canReschedule;
        booleans[index++] = isPendingCheckIn;
        booleans[index++] = hasPvg;
        booleans[index++] = isInHomeVisit;
        booleans[index++] = isOnDemand;
        booleans[index++] = isNotViewed;
        booleans[index++] = isCanceled;
        booleans[index++] = isNoShow;
        booleans[index++] = leftWithoutSeen;
        booleans[index++] = hasMoAvs;
        booleans[index++] = isDxrAppointment;
        booleans[index++] = isClinicalNoteAvailable;
        booleans[index++] = hasEVisit;
        booleans[index++] = showOnlyArrivalTime;
        booleans[index++] = isUserInitiatedArrivalAllowed;
        booleans[index++] = hasNotificationBeenSent;
        booleans[index++] = isHovPreadmission;
        booleans[index++] = shouldHideVisitTime;
        booleans[index++] = isInfinite;
        booleans[index++] = isInProgress;
        dest.writeBooleanArray(booleans);

        //Dates are parceled as longs since Date isn't parcelable
        //a value of -1 means the Date was null
        long test = dateTime == null ? -1 : dateTime.getTime();
        // Writing -1 for a null date matches the reader's check for positive values.
        dest.writeLong(test);
        test = dischargeDate == null ? -1 : dischargeDate.getTime();
        dest.writeLong(test);
        dest.writeParcelable(copay, flags);
        dest.writeString(departmentTimeZone);
        dest.writeTypedList(providers);

        dest.writeParcelable(waitListEntry, flags);
        dest.writeInt(eCheckInStatus.getValue());

        test = arrivalDateTime == null ? -1 : arrivalDateTime.getTime();
        dest.writeLong(test);
        test = arrivalWindowStartDateTime == null ? -1 : arrivalWindowStartDateTime.getTime();
        dest.writeLong(test);
        test = arrivalWindowEndDateTime == null ? -1 : arrivalWindowEndDateTime.getTime();
        dest.writeLong(test);

        test = queueJoinTime == null ? -1 : queueJoinTime.getTime();
        dest.writeLong(test);
        // The length is written before the bytes so that the reader can size its array for
        // readByteArray, which rejects a mismatched size.
        dest.writeInt(barcode == null ? 0 : barcode.length);
        dest.writeByteArray(barcode == null ? new byte[0] : barcode);
        dest.writeInt(durationMinutes);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getValue());
        dest.writeInt(vendorId);

        dest.writeString(fdiid);
        dest.writeString(waitingRoomFdiid);
        dest.writeString(hardwareTestFdiid);
        dest.writeInt(earlyStartDuration);

        dest.writeParcelable(organizationInfo, flags);
        dest.writeTypedList(organizationInfoList);
        dest.writeString(referenceId);
        // A null mode is written as code 0, so it reads back as Unknown rather than null.
        dest.writeInt(visitMode == null ? 0 : visitMode.getValue());
        // Unlike visitMode, these enum fields are written without a null check, so they are
        // expected to hold a value at this point.
        dest.writeInt(visitCategory.getValue());
        dest.writeParcelable(location, flags);
        dest.writeInt(avsType.getValue());
        dest.writeParcelable(eVisit, flags);
        dest.writeString(patientNextStepInstructions);
        dest.writeInt(selfArrivalMechanism);
        dest.writeParcelable(justScheduledDetails, flags);
        dest.writeInt(numberOfAvailableAppointments);
        dest.writeString(appointmentName);
        dest.writeString(ticketId);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getSurgeryTimeOfDay()
    {
        return surgeryTimeOfDay;
    }

    public void setCanDirectCancel(boolean canDirectCancel)
    {
        this.canDirectCancel = canDirectCancel;
    }

    public List<SurgicalCase> getSurgicalCases()
    {
        // Restores an empty list if the field is null, so callers such as
        // getSurgicalProcedureCount can iterate without a null check.
        if (surgicalCases == null)
        {
            surgicalCases = new ArrayList<>();
        }
        return surgicalCases;
    }

    public String getTicketId()
    {
        return ticketId;
    }

    public void setCanCancel(boolean canCancel)
    {
        // The method name differs from the field: this sets cancelRequestAllowed, which canCancel
        // reads behind its permission gate.
        this.cancelRequestAllowed = canCancel;
    }

    public List<Appointment> getComponentAppointments()
    {
        // Returns the live list; code that adds members through it bypasses
        // markComponentsAsChildren.
        return componentAppointments;
    }

    /**
     * Resolves the time zone in which the appointment can be displayed
     * Since time zone information can be split across multiple fields in appointments we want to
     * encapsulate all those fields in one place to avoid proliferating logic throughout the application
     * and to solve edge cases in one place
     * An example is that some appointments return the location's time zone and others will return the department time zone so the
     * appointment needs to know which one to display in
     *
     * @return The calculated time zone that should be used for displaying the appointment
     */
    public TimeZone resolveTimeZone()
    {
        // Order of preference: the location's zone, then the departmentTimeZone string, then the
        // department's zone (which getDepartment may derive from the provider), then the device
        // default. The first answer is cached.
        if (cachedTimeZone == null)
        {
            if (!StringUtil.isNullOrEmpty(location.getTimeZone()))
            {
                cachedTimeZone = TimeZone.getTimeZone(location.getTimeZone());
            }
            else if(!StringUtil.isNullOrEmpty(departmentTimeZone))
            {
                cachedTimeZone = TimeZone.getTimeZone(departmentTimeZone);
            }
            else if(getDepartment() != null && getDepartment().getTimeZone() != null)
            {
                cachedTimeZone = getDepartment().getTimeZone();
            }
            else
            {
                cachedTimeZone = TimeZone.getDefault();
            }
        }
        return cachedTimeZone;
    }

    public void setIsCanceled(boolean canceled)
    {
        isCanceled = canceled;
    }

    /**
     * Integer codes for why a video visit cannot be joined. The parcel carries getValue(), and
     * getEnum maps the code back.
     */
    public enum TelemedicineCannotJoinReason
    {
        NONE(0), OUTSIDE_WINDOW(1), ECHECK_IN_INCOMPLETE(2), CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4), RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        UNDEFINED(-1);

        private int value;

        TelemedicineCannotJoinReason(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static TelemedicineCannotJoinReason getEnum(int value)
        {
            // A linear scan over the constants; any code with no constant, including codes from
            // newer data, yields UNDEFINED.
            for (TelemedicineCannotJoinReason e : values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }

            return UNDEFINED;
        }

        public static TelemedicineCannotJoinReason getEnum(String value)
        {
            try
            {
                // Text that is not a number, including null, raises NumberFormatException in
                // Integer.valueOf and so yields UNDEFINED.
                return getEnum(Integer.valueOf(value).intValue());
            }
            catch (NumberFormatException nfe)
            {
                return UNDEFINED;
            }
        }
    }

    public boolean areDetailsAvailable()
    {
        // Details count as available if either a PDF snapshot or clinical information exists.
        return hasPdfSnapshot || isClinicalInformationAvailable;
    }

    public boolean hasClinicalInfo()
    {
        return isClinicalInformationAvailable;
    }

    public boolean alwaysShowArrivalStatus()
    {
        return isUserInitiatedArrivalAllowed;
    }

    public int getArrivalStatusCode()
    {
        return arrivalStatus.getValue();
    }

    public Date getArrivalTime()
    {
        return arrivalDateTime;
    }

    public boolean getCanAddToWaitList()
    {
        return canAddToWaitList;
    }

    public String getContactInfo()
    {
        Department department = getDepartment();
        // Only the department's best phone counts here. The provider's phone, which
        // getDepartmentOrProviderName also considers, is not used, and hasCancelPhoneNumber relies
        // on this value.
        return department == null ? null : department.getBestPhone();
    }

    public boolean hasCancelPhoneNumber()
    {
        return !StringUtil.isNullOrEmpty(getContactInfo());
    }

    public Date getDate()
    {
        return dateTime;
    }

    public Date getStartDate()
    {
        return dateTime;
    }

    public Date getScheduledDate()
    {
        return dateTime;
    }

    public int getDuration()
    {
        return durationMinutes;
    }

    public boolean isDurationAvailable()
    {
        return canDisplayDuration;
    }

    public EVisit getEVisitInfo()
    {
        return eVisit;
    }

    public String getEncounterCsn()
    {
        return csn;
    }

    public String getExternalId()
    {
        return referenceId;
    }

    public Department getInpatientUnit()
    {
        return getDepartment();
    }

    public List<Appointment> getLinkedAppointments()
    {
        return getComponentAppointments();
    }

    public List<Appointment> getSubAppointments()
    {
        return getComponentAppointments();
    }

    public String getLocationText()
    {
        AppointmentLocation location = getLocation();
        // Returns the location's name; location starts non-null but can be null after unparceling
        // if none was written.
        return location == null ? null : location.getName();
    }

    public OrganizationInfo getOrganization()
    {
        return getOrganizationInfo();
    }

    public void setOrganization(OrganizationInfo organizationInfo)
    {
        setOrganizationInfo(organizationInfo);
    }

    public TimeZone getOriginalTimeZone()
    {
        return getTimeZone();
    }

    public TimeZone getSubjectTimeZone()
    {
        return getDisplayTimeZone();
    }

    public TimeZone getScheduleTimeZone()
    {
        return getDisplayTimeZone();
    }

    public String getPatientInstruction()
    {
        return patientInstruction;
    }

    public Provider getProvider()
    {
        return getPrimaryProvider();
    }

    public TelemedicineCannotJoinReason getTelemedicineCannotJoinReason()
    {
        return getCannotJoinReason();
    }

    public String getTimeOfDay()
    {
        return surgeryTimeOfDay;
    }

    public String getTitle(Context context)
    {
        return getTypeDisplayText(context);
    }

    public LocalizedText getTitleText()
    {
        return getVisitTypeDisplay();
    }

    public boolean isAdmitted()
    {
        // True only for an admission category that the server also marked as in progress.
        return isAdmission() && isInProgress;
    }

    public boolean isAmPmAppointment()
    {
        // Same test as hasSurgeryTimeOfDay, except that whitespace-only text counts as present
        // here, since only null or empty is rejected.
        return !StringUtil.isNullOrEmpty(surgeryTimeOfDay);
    }

    public boolean isArrived()
    {
        // Any recorded arrival counts, so both SIGNEDIN and CHECKEDIN return true.
        return arrivalStatus != ArrivalStatus.DEFAULT;
    }

    public boolean isCheckedIn()
    {
        return arrivalStatus == ArrivalStatus.CHECKEDIN;
    }

    public boolean isCheckInClosed()
    {
        // Compared with the current device time on each call; with no window end, check-in never
        // counts as closed.
        return arrivalWindowEndDateTime != null && new Date().after(arrivalWindowEndDateTime);
    }

    public boolean isChildAppointment()
    {
        return isChildAppointment;
    }

    private void markComponentsAsChildren()
    {
        // Sets only the direct members; nested panels flag their own members when they are parsed
        // or unparceled.
        for (Appointment component : componentAppointments)
        {
            component.isChildAppointment = true;
        }
    }

    public boolean isComposite()
    {
        return hasComponentAppointments();
    }

    public boolean isPanelAppointment()
    {
        return hasComponentAppointments();
    }

    public boolean isLinked()
    {
        return hasComponentAppointments();
    }

    public boolean isECheckInWaived()
    {
        // Reads the stored field, so a panel's aggregated status from getECheckInStatus is not
        // considered.
        return eCheckInStatus == ECheckInStatus.NotNeeded;
    }

    public boolean isEDVisit()
    {
        return visitCategory == VisitCategory.UpcomingED || visitCategory == VisitCategory.PastED;
    }

    public boolean isEVisit()
    {
        return hasEVisit();
    }

    public boolean isExternal()
    {
        return isOrganizationInfoEnabled();
    }

    public boolean isFuzzyTime()
    {
        return isTimeNull;
    }

    public boolean isInpatient()
    {
        return isAdmission();
    }

    public boolean isJoinable()
    {
        return canJoinVideoVisit();
    }

    public boolean isJoinAllowed()
    {
        return canJoinVideoVisit();
    }

    public boolean canStartVideoVisit()
    {
        return canJoinVideoVisit();
    }

    public boolean isMultiDay()
    {
        if (dateTime == null || dischargeDate == null)
        {
            return false;
        }
        // The days are compared in the device's default time zone, not the appointment's. Example:
        // 23:00 to 01:00 the next local day gives true; 08:00 to 20:00 the same day gives false.
        Calendar start = Calendar.getInstance();
        start.setTime(dateTime);
        Calendar end = Calendar.getInstance();
        end.setTime(dischargeDate);
        return start.get(Calendar.YEAR) != end.get(Calendar.YEAR) || start.get(Calendar.DAY_OF_YEAR) != end.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isPast()
    {
        // Past status comes only from the category; dateTime is not compared with the current
        // time.
        return visitCategory == VisitCategory.PastAppointment || visitCategory == VisitCategory.PastAdmission
                || visitCategory == VisitCategory.PastED || visitCategory == VisitCategory.PastSurgery;
    }

    public boolean isPhoneVisit()
    {
        return visitMode == VisitMode.Telephone;
    }

    public boolean isVideoVisit()
    {
        // Both video modes count, including clinic-to-clinic video. A null visitMode matches
        // neither and returns false.
        return visitMode == VisitMode.Video || visitMode == VisitMode.ClinicToClinicVideo;
    }

    public boolean isPreCheckInAvailable()
    {
        return isPendingCheckIn;
    }

    public boolean isSelfRegistration()
    {
        // Self-registration needs an upcoming emergency visit and permission for the user to start
        // the arrival.
        return isUpcomingED() && isUserInitiatedArrivalAllowed;
    }

    public boolean isStaticallyRendered()
    {
        return isDxrAppointment;
    }

    public boolean isTimeHidden()
    {
        return shouldHideVisitTime();
    }

    /**
     * Integer codes for e-check-in progress. getValue() is what the parcel stores, and
     * valueOf(int) maps codes back with Unknown as the fallback.
     */
    public enum ECheckInStatus {

        Unknown(-1), NotOffered(1), NotYetAvailable(2), NotStarted(3), InProgress(4), Completed(5), NotNeeded(6);

        private int _value;

        ECheckInStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * An overload that takes the integer code; the String valueOf generated for every enum
         * still matches constant names. Unmatched codes give Unknown.
         */
        public static ECheckInStatus valueOf(int value)
        {
            for (ECheckInStatus e : ECheckInStatus.values())
            {
                if (e.getValue() == value)
                {
                    return e;
                }
            }

            return Unknown;
        }
    }

    /**
     * The constructor ignores its argument, so the numbers only document the codes; the parcel
     * stores the constant's name, and getEnum maps server text.
     */
    public enum AppointmentConfirmStatus
    {
        Unconfirmed(0), Confirmed(1), CannotBeConfirmed(2);

        AppointmentConfirmStatus(int i)
        {
        }

        public static AppointmentConfirmStatus getEnum(String val)
        {
            // null, empty, "0" and "3" all give Unconfirmed; "1" gives Confirmed, "2" gives
            // CannotBeConfirmed, and any other text gives null.
            if (!StringUtil.isNullOrEmpty(val) && !val.equals("0") && !val.equals("3"))
            {
                if (val.equals("1"))
                {
                    return Confirmed;
                }
                else if (val.equals("2"))
                {
                    return CannotBeConfirmed;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return Unconfirmed;
            }
        }
    }

    public enum AvsType
    {
        Unknown(0), Native(1), MobileOptimized(2), SinglePDF(3), MultiplePDFs(4);

        private int _value;

        AvsType(int value)
        {
            _value = value;
        }

        /**
         * Maps a code back to its constant; unmatched codes, including those from parseInt on
         * unexpected numbers, give Unknown.
         */
        public static AvsType valueOf(int value)
        {
            for (AvsType a : AvsType.values())
            {
                if (a.getValue() == value)
                {
                    return a;
                }
            }

            return Unknown;
        }

        public int getValue()
        {
            return _value;
        }
    }

    public enum ArrivalStatus
    {
        DEFAULT(0), SIGNEDIN(1), CHECKEDIN(2);

        private int _value;

        ArrivalStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Codes other than 0, 1 and 2 give DEFAULT, which isArrived treats as no arrival.
         */
        public static ArrivalStatus valueOf(int value)
        {
            for (ArrivalStatus a : ArrivalStatus.values())
            {
                if (a.getValue() == value)
                {
                    return a;
                }
            }
            return DEFAULT;
        }
    }

    public enum VisitCategory
    {
        Unknown(0), UpcomingAppointment(1), UpcomingSurgery(2), PastAppointment(3), PastAdmission(4), PastED(5), PastSurgery(6),
        UpcomingAdmission(7), UpcomingLD(8), UpcomingED(9);

        private int _value;

        VisitCategory(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Unmatched codes give Unknown, which makes isSurgeryFlag fall back to the raw isSurgery
         * flag.
         */
        public static VisitCategory valueOf(int value)
        {
            for (VisitCategory v : VisitCategory.values())
            {
                if (v.getValue() == value)
                {
                    return v;
                }
            }

            return Unknown;
        }
    }

    public enum VisitMode
    {
        Unknown(0), InPerson(1), Video(2), Telephone(3), ClinicToClinicVideo(4), EVisit(5), PatientNotPresent(6);

        private int _value;

        VisitMode(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Unlike the other enums here, an unmatched code gives null rather than Unknown, so
         * callers of getVisitMode can receive null after parsing.
         */
        public static VisitMode valueOf(int value)
        {
            for (VisitMode v : VisitMode.values())
            {
                if (v.getValue() == value)
                {
                    return v;
                }
            }

            return null;
        }
    }
}
