/*
 * Gathers the static helpers the to-do screens share. Permission checks resolve a security point
 * against the proxied patient or the logged-in user, and some also combine organization feature
 * flags. Text builders turn medications, appointments, health advisories, reminder groups and
 * recurrence into display strings using the given Context and the organization from
 * ContextProvider. Parcel date encoding, reminder time-zone shifting, visible-row collection for a
 * RecyclerView and drawable tinting sit alongside them. writeDate and readDate share a -1 marker
 * for a null date and must be used as a pair; the class keeps no state of its own.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.util.MutableInt;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketDisplayOptions;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.PatientFriendlyName;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInfo;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.tasks.ToDoRecycleAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ToDoUtils {

    /**
     * True only when hasSecurityPoint finds HEALTHREMINDERSCHEDULE for the active session; a null
     * context gives false.
     */
    public static boolean canViewHealthReminderSchedule(PatientContext context) {
        return hasSecurityPoint(context, "HEALTHREMINDERSCHEDULE");
    }

    /**
     * Same pattern as the check above, for the APPTREVIEW point.
     */
    public static boolean canViewApptReview(PatientContext context) {
        return hasSecurityPoint(context, "APPTREVIEW");
    }

    /**
     * Same pattern, for the HEALTHREMINDERS point.
     */
    public static boolean canViewHealthReminders(PatientContext context) {
        return hasSecurityPoint(context, "HEALTHREMINDERS");
    }

    /**
     * Two gates must both pass: a permission gate and the PATIENT_CREATED_TASK feature. When
     * TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS is on, the permission is the dedicated
     * PATIENTCREATEDTASKSVIEW point. Otherwise it falls back to the ASSIGNEDTASKS point through
     * canAccessAssignedTasks. A null context or a null organization gives false.
     */
    public static boolean canViewPatientCreatedTasks(PatientContext patientContext) {
        boolean canViewPatientCreatedTasks = false;
        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            if (organization != null) {
                boolean canViewSecurityPoint = organization.isFeatureAvailable(SupportedFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS)?
                        hasSecurityPoint(patientContext, "PATIENTCREATEDTASKSVIEW") :
                        canAccessAssignedTasks(patientContext);
                if (canViewSecurityPoint && organization.isFeatureAvailable(SupportedFeature.PATIENT_CREATED_TASK)) {
                    canViewPatientCreatedTasks = true;
                }
            }
        }
        return canViewPatientCreatedTasks;
    }

    /**
     * Checks the same ASSIGNEDTASKS point as canAccessAssignedTasks; within this class, only the
     * latter is called by other checks.
     */
    public static boolean canViewAssignedTasks(PatientContext context) {
        return hasSecurityPoint(context, "ASSIGNEDTASKS");
    }

    public static boolean canAccessAssignedTasks(PatientContext context) {
        return hasSecurityPoint(context, "ASSIGNEDTASKS");
    }

    /**
     * Looks up the component API registered under the MyChartRef key through the
     * ComponentAPIProvider singleton. It then asks that API to show its secondary login setup for
     * the given context.
     */
    public static void launchMyChartRef(Context context) {
        IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        componentAPI.showSecondaryLoginSetup(context);
    }

    /**
     * Pure feature-flag check with no security point; a null context or organization gives false.
     */
    public static boolean isMyc3TaskTypeNotificationsEnabled(PatientContext context) {
        if (context != null && context.getOrganization() != null) {
            return context.getOrganization().isFeatureAvailable(SupportedFeature.MYC3_TASK_TYPE_NOTIFICATIONS);
        }
        return false;
    }

    /**
     * A row counts as fully visible only if both its top (getY, relative to the parent) and its
     * bottom lie inside the parent's drawing rect. Example: with rect top 0 and bottom 800, a
     * 200-high row at y=650 ends at 850 and gives false, while at y=600 it ends at 800 and gives
     * true.
     */
    private static boolean isViewFullyVisible(View view, View parentTableView) {
        Rect rect = new Rect();
        parentTableView.getDrawingRect(rect);
        // Check for invisible / empty view
        if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0 || parentTableView.getHeight() == 0) {
            return false;
        }
        float viewTop = view.getY();
        float viewBottom = viewTop + view.getHeight();
        return (rect.top <= viewTop && rect.bottom >= viewBottom);
    }


    /**
     * Reverses writeDate: reads one long from the current parcel position and maps the -1 marker
     * back to null.
     */
    public static Date readDate(Parcel parcel) {
        long timeMilliseconds = parcel.readLong();
        if (timeMilliseconds != -1) {
            return new Date(timeMilliseconds);
        } else {
            return null;
        }
    }

    /**
     * Shows the generic server error string as a short toast through ToastUtil; with no activity
     * it does nothing.
     */
    public static void showServerErrorToast(@Nullable Activity activity) {
        if (activity != null) {
            ToastUtil.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the name and description lines shown for a medication, optionally using
     * patient-friendly names when the organization supports them.
     */
    public static class MedicationText {

        /**
         * Tries the candidates in order until one is non-blank. First comes the first
         * patient-friendly name, but only when the organization has PATIENT_FRIENDLY_NAME; then
         * the product name, then the plain name, then the default title resource. Example: with
         * the feature off, a blank product name and name "X", the result is "X". A null
         * patientContext only skips the first step; medication itself is dereferenced and must be
         * non-null.
         */
        public static String getDisplayName(Medication medication,
                                                                 Context context,
                                                                 PatientContext patientContext) {
            String medName = "";

            if (patientContext != null
                    && patientContext.getOrganization() != null
                    && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                // getFriendlyNameAt may return null here, when the list is null or empty.
                medName = getFriendlyNameAt(medication.getPatientFriendlyNames(), 0, context);
            }

            if (StringUtils.isBlank(medName)) {
                medName = medication.getProductName();

                if (StringUtils.isBlank(medName)) {
                    medName = medication.getName();
                }
            }

            if (StringUtils.isBlank(medName)) {
                medName = context.getString(R.string.wp_todo_meds_empty_names_default_title);
            }

            return medName;
        }

        /**
         * Non-blank instructions win: anticoagulant orders wrap them in the anticoag format
         * string, and other orders return them unchanged. Without instructions, the default
         * description is returned only when hasNoDisplayName finds no usable name; otherwise the
         * result is the empty string. A null medication reaches hasNoDisplayName, which returns
         * true, so it gets the default description.
         */
        public static String getDescription(Medication medication,
                                                                 Context context,
                                                                 PatientContext patientContext) {
            if (medication != null && 
                    !StringUtils.isBlank(medication.getInstructions())) {
                if (medication.isAnticoagOrder()) { 
                    // Anticoagulant medications need to be displayed in a special format
                    return context.getString(R.string.wp_todo_meds_anticoag_order_instructions,medication.getInstructions());
                }
                else {
                    return  medication.getInstructions();
                }
            }
            else if (hasNoDisplayName(medication, patientContext)) {
                // No display name found, so use the default description
                return context.getString(R.string.wp_todo_meds_empty_default_description);
            }

            return "";
        }
    
        /**
         * Returns the second friendly name (index 1), formatted by its caption type. It gives the
         * empty string when any input is null or the feature is off, and null when fewer than two
         * friendly names exist.
         */
        public static String getSecondaryName(Medication medication,
                                                                Context context,
                                                                PatientContext patientContext) {
            String medName = "";

            if (medication != null && context != null && patientContext != null &&
                    patientContext.getOrganization() != null
                            && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME)) {
                medName = getFriendlyNameAt(medication.getPatientFriendlyNames(), 1, context);
            }

            return medName;
        }

        /**
         * Formats the entry at index according to its caption type. An index at or past the end,
         * or a null list, gives null. A negative index passes the bounds test and reaches
         * ArrayList.get, which throws IndexOutOfBoundsException.
         */
        public static String getFriendlyNameAt(ArrayList<PatientFriendlyName> friendlyNames,
                                                               int index,
                                                               Context context) {
            if (friendlyNames != null && index < friendlyNames.size()){
                PatientFriendlyName patientFriendlyName = friendlyNames.get(index);

                // Special handling for captions of particular types.
                if (patientFriendlyName.getCaptionType().equals("1")) {
                    // Caption type of "1" means Common Name
                    return context.getString(R.string.wp_todo_meds_common_name, patientFriendlyName.getText());
                } else if (patientFriendlyName.getCaptionType().equals("2")) {
                    // Caption type of "2" means Generic Name
                    return context.getString(R.string.wp_todo_meds_generic_name, patientFriendlyName.getText());
                } else {
                    // No special handling for other captions
                    return patientFriendlyName.getText();
                }
            }
            return null;
        }

    
        /**
         * Follows the same fallback order as getDisplayName without formatting anything. It
         * returns false as soon as it finds a usable first friendly name (feature on), a non-blank
         * product name or a non-blank name. Otherwise it returns true, including for a null
         * medication; the result is a boxed Boolean.
         */
        public static Boolean hasNoDisplayName(Medication medication,
                                                              PatientContext patientContext) {
            if (medication != null) {
                if (patientContext != null &&
                        patientContext.getOrganization() != null
                        && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_FRIENDLY_NAME) &&
                        isUsableFriendlyName(medication.getPatientFriendlyNames(), 0)) {
                    return false;
                } else if (!StringUtils.isBlank(medication.getProductName())) {
                    return false;
                } else if (!StringUtils.isBlank(medication.getName())) {
                    return false;
                }
            }
            return true;
        }
    
        /**
         * A caption type of "1" or "2" counts as usable even when its text is blank, since
         * getFriendlyNameAt wraps those in a labelled format string. Any other caption type needs
         * non-blank text. A null list or an out-of-range index gives false.
         */
        public static Boolean isUsableFriendlyName(ArrayList<PatientFriendlyName> friendlyNames, int index){
            if(friendlyNames != null && index < friendlyNames.size()){
                PatientFriendlyName patientFriendlyName = friendlyNames.get(index);
                if(patientFriendlyName.getCaptionType().equals("1") || patientFriendlyName.getCaptionType().equals("2")){
                    return true;
                }else if(!StringUtils.isBlank(patientFriendlyName.getText())) {
                    return true;
                }
            }
            return false;
        }

    }


    /**
     * Builds the time and name labels shown for an appointment row.
     */
    public static class AppointmentText {
    
        /**
         * Returns a pair of time text and time-zone abbreviation; the second is empty unless a
         * zone name is needed. On-demand visits get a fixed label. E-visits get a label naming the
         * organization's e-visit term, or an empty label for a provider-initiated e-visit whose
         * check-in is not in progress. All other appointments format the arrival time when
         * shouldShowArrivalTime is true, and the start time otherwise.
         */
        public static Pair<String, String> getTimeLabel(Context context, Appointment appointment) {
            String timezoneName = "";
            String timeLabel;
    
            final boolean isOnDemand = appointment.isOnDemand();
            if (isOnDemand) {
                timeLabel = context.getString(R.string.wp_futureappointment_time_ondemand);
            } else if (appointment.hasEVisit()) {
                final EVisit evisit = appointment.getEVisit();
                // The organization comes from ContextProvider, not from a passed context; with no
                // organization, the module's own e-visit name resource is used.
                IPEOrganization organization = ContextProvider
                        .getInstance()
                        .createOrganizationContext()
                        .getOrganization();
                String strEVisit = organization != null ?
                        organization.getCustomString(context, IPEOrganization.OrganizationCustomString.EVISIT_NAME) :
                        context.getString(R.string.wp_futureappointment_evisit_name);
                if (evisit.isProviderInitiated() && appointment.getCheckInStatus() != Appointment.ECheckInStatus.IN_PROGRESS) {
                    timeLabel = "";
                } else {
                    timeLabel = context.getString(R.string.wp_futureappointment_time_evisit, strEVisit);
                }
            } else {
                Date dateTime;
                if (appointment.shouldShowArrivalTime()) {
                    dateTime = appointment.getArrivalDate();
                } else {
                    dateTime = appointment.getDateTime();
                }
                final TimeZone providerZone = appointment.getProviderTimeZone();
                if (providerZone != null) {
                    // Telemedicine visits show the time in the device zone and in-person visits in
                    // the provider's zone. The zone abbreviation is added whenever the provider
                    // zone differs from the device zone, telemedicine included. getTimeZoneName
                    // then picks the same zone that was used to format the time.
                    TimeZone timeZoneToUse = appointment.isTelemedicine() ? TimeZone.getDefault() : providerZone;
                    timeLabel = DateUtil.formatDateInTimeZone(dateTime, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES, timeZoneToUse);
                    if (!TimeZone.getDefault().equals(providerZone)) {
                        timezoneName = getTimeZoneName(appointment, dateTime);
                    }
                } else {
                    // Without a provider zone the time is formatted by DateUtil.formatDate with no
                    // explicit zone, and no zone name is attached.
                    timeLabel = DateUtil.formatDate(dateTime, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                }
            }
    
            return new Pair<>(timeLabel, timezoneName);
        }

    
        /**
         * With an empty zone name the bare time label is returned; otherwise both parts fill the
         * time-with-zone format string. A provider-initiated e-visit yields an empty time and an
         * empty zone, so the result is the empty string.
         */
        public static CharSequence getTimeLabelWithZone(final Context context, final Appointment appointment) {
            Pair<String, String> timePair = getTimeLabel(context, appointment);
            if (timePair.second.length() == 0) {
                return timePair.first;
            } else {
                return context.getString(R.string.wp_futureappointment_appointment_time_with_time_zone, timePair.first, timePair.second);
            }
    
        }
    
        /**
         * An appointment with no component appointments is named after its primary provider.
         * Failing that, it uses its provider, but only when panel appointments are off; otherwise
         * the result is null. An appointment with one or more components uses the department name
         * instead.
         */
        @Nullable
        public static String getAppointmentName(PatientContext patientContext, Appointment appointment) {
            if (appointment != null && appointment.getAppointmentCount() == 0) {
                if (appointment.getPrimaryProvider() != null && appointment.getPrimaryProvider().getName() != null) {
                    return appointment.getPrimaryProvider().getName();
                } else if (!isPanelAppointmentsEnabled(patientContext) && appointment.getProvider() != null) {
                    return appointment.getProvider().getName();
                } else {
                    return null;
                }
            } else { // multi-component appointment
                return appointment.getDepartmentName();
            }
        }
    
        /**
         * Null-tolerant feature check used to decide whether the plain provider may name an
         * appointment.
         */
        public static boolean isPanelAppointmentsEnabled(PatientContext patientContext) {
            return patientContext != null
                    && patientContext.getOrganization() != null
                    && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PANEL_APPOINTMENTS);
        }
    
        /**
         * True for any appointment that is neither an e-visit nor on-demand.
         */
        public static boolean isStandardAppointment(Appointment appointment) {
            return !appointment.hasEVisit() && !appointment.isOnDemand();
        }
    
    }

    public static class StringListJoiner {
    
        /**
         * Concatenates the strings in iteration order with the delimiter only between elements,
         * and a blank delimiter becomes a single space. Example: ["a","b","c"] with "" gives "a b
         * c"; a null or empty collection gives "". Null elements are appended as the text "null"
         * by StringBuilder.
         */
        public static String join(Collection<String> strings, String delimiter) {
            if (strings == null || strings.isEmpty()) {
                return "";
            }
    
            if (StringUtils.isBlank(delimiter)) {
                delimiter = " ";
            }
    
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String str : strings) {
                if (first) {
                    first = false;
                } else {
                    sb.append(delimiter);
                }
                sb.append(str);
            }
    
            return sb.toString();
        }
    }

    /**
     * Writes exactly one long per date so that readDate reads it back from the same position. Null
     * is stored as -1.
     */
    public static void writeDate(Parcel parcel, Date date) {
        if (date != null) {
            parcel.writeLong(date.getTime());
        } else {
            parcel.writeLong(-1);
        }
    }
    
    /**
     * Wraps the device's default zone ID in a TimeZoneInfo; adjustReminderTime uses it for the
     * current local offset.
     */
    public static TimeZoneInfo localZoneOffset() {
        return new TimeZoneInfo(TimeZone.getDefault().getID());
    }

    /**
     * Like localZoneOffset, but passes the given date to TimeZoneInfo as well; adjustReminderTime
     * calls it with a fixed reference date.
     */
    protected static TimeZoneInfo localZoneOffsetAt(Date date) {
        return new TimeZoneInfo(TimeZone.getDefault().getID(), date);
    }

    /**
     * Starts from the current date and time in the device calendar and sets only the hour and
     * minute from the count of seconds since midnight. Leftover seconds are dropped, and the
     * calendar's current seconds and milliseconds are kept. Example: 45930 gives hour 12
     * (45930/3600) and minute 45 (2730/60), ignoring the remaining 30 seconds. A value of 86400 or
     * more gives an hour past 23, which the lenient default Calendar rolls into the next day.
     */
    public static Date dateFromSecondsOfDay(int secondsOfDay) {
        Calendar cal = Calendar.getInstance();

        int hours = (int) (secondsOfDay / 3600);
        int minutes = (int) ((secondsOfDay % 3600) / 60);

        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    /**
     * Maps each released group number to its localized label. Any other number falls back to the
     * group's own title, and a null group gives "".
     */
    public static String getGroupDisplayName(NotificationGroup group, Context context) {
        if (group == null) {
            return "";
        }

        if (NotificationGroup.ReleasedGroups.MORNING.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_morning);
        } else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_midday);
        } else if (NotificationGroup.ReleasedGroups.AFTERNOON.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_afternoon);
        } else if (NotificationGroup.ReleasedGroups.EVENING.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_evening);
        } else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_bedtime);
        } else if (NotificationGroup.ReleasedGroups.AS_NEEDED.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_as_needed);
        } else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_byendofday);
        } else if (NotificationGroup.ReleasedGroups.OTHER.getId() == group.getNumber()) {
            return context.getString(R.string.wp_todo_reminder_group_other);
        } else {
            return group.getTitle();
        }
    }

    /**
     * Picks the device zone for telemedicine and the provider zone otherwise, falling back to the
     * device zone when the provider has none. The short name uses the daylight form only when the
     * zone observes daylight time and date falls inside it. The name is rendered in the locale
     * from LocaleUtil.
     */
    static String getTimeZoneName(Appointment appointment, Date date) {
        TimeZone timeZone;

        if (appointment.isTelemedicine()) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = appointment.getProviderTimeZone();
        }

        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        Boolean isDaylightSavings = timeZone.useDaylightTime() && timeZone.inDaylightTime(date);
        return timeZone.getDisplayName(isDaylightSavings, TimeZone.SHORT, LocaleUtil.getMyChartRefLocale());
    }

    /**
     * Unwraps the notification item and delegates to getItemTitle.
     */
    public static String getTaskTitle(MedsBucketDisplayOptions.NotificationItem item, Context context, PatientContext patientContext) {
        return getItemTitle(item.getItem(), context, patientContext);
    }

    /**
     * Dispatches on the runtime type. Appointments go through getAppointmentTitle, health
     * advisories use their name, and task instances use the medication display name for MAR
     * documents and the task title otherwise. A meds bucket gets a fixed title and a meds group
     * its own group title. Unrecognized types and null give "".
     */
    public static String getItemTitle(Object item, Context context, PatientContext patientContext) {
        if (item instanceof Appointment) {
            return getAppointmentTitle((Appointment) item, context);
        } else if (item instanceof HealthAdvisory) {
            return ((HealthAdvisory) item).getName();
        } else if (item instanceof TaskInstance) {
            TaskInstance task = ((TaskInstance) item);
            if (task.getDocType() == Task.TaskDocType.MAR) {
                return MedicationText.getDisplayName(task.getTaskInfo().getMedication(), context, patientContext);
            } else {
                return task.getTaskInfo().getTitle();
            }
        } else if (item instanceof MedsBucketTask) {
            return context.getString(R.string.wp_todo_medscoach_medsbucket_title);
        } else if (item instanceof MedsGroupTask) {
            return ((MedsGroupTask) item).getGroupTitle(context);
        } else {
            return "";
        }
    }

    /**
     * Recomputes a reminder instant from the offset at release time and the current offset.
     * Reminders with no group, or group number 0, just move by the difference between the two.
     * Example: current offset +2h (7,200,000 ms) and release offset +1h (3,600,000 ms) give a
     * difference of 3,600,000 ms, so 08:00 UTC becomes 09:00 UTC. Grouped reminders are rebuilt
     * from the start of the reminder's day plus the group's time of day. A null reminderTime gives
     * null.
     */
    public static Date adjustReminderTime(Date reminderTime, NotificationGroup group, TimeZoneInfo currentTzInfo, TimeZoneInfo currentTzInfoAtReleaseTime) {
        if (reminderTime == null) {
            return null;
        }

        // Positive when the current offset is ahead of the offset at release time.
        long timeZoneUtcDiff = currentTzInfo.getOffsetMillis() - currentTzInfoAtReleaseTime.getOffsetMillis();

        if (group == null || group.getNumber() == 0) {
            return new Date(reminderTime.getTime() + timeZoneUtcDiff);
        } else {
            // Start of the reminder's day, shifted from the local offset to the current one
            Date releasedTime = DateUtil.getStartOfDay(new Date(reminderTime.getTime() + currentTzInfo.getOffsetMillis() - ToDoUtils.localZoneOffset().getOffsetMillis()));

            // Use the group's personalized time if set, otherwise its default time
            Date groupTime = group.getPersonalizedTime() != null ? group.getPersonalizedTime() : group.getDefaultTime();

            // The Z pattern letter accepts an RFC 822 offset such as +0000, which the reference
            // string below uses.
            DateFormat dfWithZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

            // The fixed reference instant is parsed only so localZoneOffsetAt can return the
            // device zone's offset at that date; if parsing throws, the current time is used
            // instead.
            final String UNIX_REFERENCE_TIME = "1840-12-31T00:00:00+0000";
            Date UNIX_REF_TIME_UTC;
            try {
                UNIX_REF_TIME_UTC = dfWithZone.parse(UNIX_REFERENCE_TIME);
            } catch (final ParseException e) {
                UNIX_REF_TIME_UTC = new Date();
            }

            // Subtracting that reference offset from the group time, then subtracting the start of
            // its day, leaves only the group's time of day in milliseconds.
            Date newGroupTimeInUTC = new Date(groupTime.getTime() - ToDoUtils.localZoneOffsetAt(UNIX_REF_TIME_UTC).getOffsetMillis());
            Date dateAtMidnight = DateUtil.getStartOfDay(newGroupTimeInUTC);

            long groupTimeOnly = newGroupTimeInUTC.getTime() - dateAtMidnight.getTime();

            // Subtract the offset at release time and add back the current local offset.
            groupTimeOnly = groupTimeOnly - currentTzInfoAtReleaseTime.getOffsetMillis() + ToDoUtils.localZoneOffset().getOffsetMillis();

            // Adding the adjusted time of day to the shifted start of the reminder's day gives the
            // final reminder instant.
            return new Date(releasedTime.getTime() + groupTimeOnly);
        }
    }

    public static String getToDoTitle(Context context) {
        String todoText = "";
        if (context != null
                && ContextProvider.getInstance().createOrganizationContext() != null
                && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null) {
            IPEOrganization org = ContextProvider.getInstance().createOrganizationContext().getOrganization();
            todoText = org.getCustomString(context, IPEOrganization.OrganizationCustomString.TODO);
        }
        // If the above gets us a blank string or null, fall back to the default text
        if (context != null && StringUtils.isBlank(todoText)) {
            todoText = context.getResources().getString(R.string.wp_todo_title);
        }
        return todoText;
    }

    public static List<TaskInstance> getVisibleTaskInstances(RecyclerView parentTableView) {
        if (!(parentTableView.getAdapter() instanceof ToDoRecycleAdapter)) {
            return null;
        }

        List<TaskInstance> result = new ArrayList<>();
        ToDoRecycleAdapter adapter = (ToDoRecycleAdapter) parentTableView.getAdapter();

        int count = adapter.getItemCount();

        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = parentTableView.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                // No view holder for this position yet
                continue;
            }

            if (isViewFullyVisible(holder.itemView, parentTableView)) {
                Object item = adapter.getItem(i);
                if (item instanceof TaskInstance) {
                    result.add((TaskInstance) item);
                } else if (item instanceof MedsGroupTask) {
                    // The MedsGroupTask is read through its TaskGroup type to reach the instances
                    // it holds.
                    result.addAll(((TaskGroup) item).getInstances());
                }
            }

        }

        return result;
    }

    /**
     * E-visits get a status-dependent title from buildEVisitTitle; otherwise the visit type name
     * is used. If that name is blank, the title is built from the component appointments. One
     * component gives the first component's name, and two give both names in the two-component
     * format. More give the first name plus the count of the others: with 4 components and the
     * first named "Lab", the format gets "Lab" and "3". Blank component names, and an appointment
     * with no components, use the default visit string.
     */
    public static String getAppointmentTitle(Appointment appointment, Context context) {
        if (appointment.hasEVisit()) {
            return buildEVisitTitle(appointment, context);
        }

        String itemName = appointment.getVisitTypeName();

        if (StringUtils.isBlank(itemName)) {
            int appointmentCount = appointment.getAppointmentCount();
            if (appointmentCount > 0) {
                ArrayList<Appointment> componentAppointments = appointment.getAppointments();
                String firstAppointmentName = componentAppointments.get(0).getVisitTypeName();
                if (StringUtils.isBlank(firstAppointmentName)) {
                    firstAppointmentName = context.getString(R.string.wp_todo_default_visit_string);
                }
                if (appointmentCount == 1) {
                    itemName = firstAppointmentName;
                } else if (appointmentCount == 2) {
                    String secondAppointmentName = componentAppointments.get(1).getVisitTypeName();
                    if (StringUtils.isBlank(secondAppointmentName)) {
                        secondAppointmentName = context.getString(R.string.wp_todo_default_visit_string);
                    }
                    itemName = context.getString(R.string.wp_todo_appointment_panel_visit_title_two_component_appointments,
                            firstAppointmentName, secondAppointmentName);
                } else {
                    itemName = context.getString(R.string.wp_todo_appointment_panel_visit_title_more_than_two_component_appointments,
                            firstAppointmentName, Integer.toString(appointmentCount - 1));
                }
            } else {
                itemName = context.getString(R.string.wp_todo_default_visit_string);
            }
        }

        return itemName;
    }

    /**
     * Chooses the title format from the e-visit status, which is computed with a flag saying
     * whether check-in is COMPLETED. Each format is filled with the organization's e-visit term
     * and the reason for visit.
     */
    private static String buildEVisitTitle(Appointment appointment, Context context) {
        EVisit evisit = appointment.getEVisit();
        String visitReason = evisit.getReasonForVisit();
        String title = "";

        // Same e-visit term lookup as in getTimeLabel, with the same fallback resource when no
        // organization is present.
        IPEOrganization organization = ContextProvider
                .getInstance()
                .createOrganizationContext()
                .getOrganization();

        String strEVisit = organization != null ?
                organization.getCustomString(context, IPEOrganization.OrganizationCustomString.EVISIT_NAME) :
                context.getString(R.string.wp_futureappointment_evisit_name);

        switch (evisit.getEVisitStatus(appointment.getCheckInStatus() == Appointment.ECheckInStatus.COMPLETED)) {
            case NEW_MESSAGE:
                title = context.getString(R.string.wp_todo_evisit_unread_response, strEVisit, visitReason);
                break;
            case SUBMITTED:
                // fall through
            case UNDER_REVIEW:
                //fall through
            case READ_MESSAGE:
                // fall through
            case DELETED_RESPONSE:
                title = context.getString(R.string.wp_todo_evisit_submitted, strEVisit, visitReason);
                break;
            // Any status not listed above gets the provider-initiated format when the visit was
            // provider-initiated and check-in is not in progress, and the not-submitted format
            // otherwise.
            default:
                if (evisit.isProviderInitiated() && appointment.getCheckInStatus() != Appointment.ECheckInStatus.IN_PROGRESS) {
                    title = context.getString(R.string.wp_todo_evisit_pinit, strEVisit, visitReason);
                } else {
                    title = context.getString(R.string.wp_todo_evisit_not_submitted, strEVisit, visitReason);
                }
                break;
        }

        return title;
    }

    /**
     * Writes its results into caller-owned buffers instead of returning them: the status label,
     * the formatted date and the color resource ID through MutableInt.value. The label and date
     * buffers are reset on entry, but statusColor is written only on some paths and otherwise
     * keeps whatever value the caller put there. Precedence runs as follows: a submitted
     * self-entry first, then a due-date override for DUE or OVERDUE, then the per-status switch.
     */
    public static void fillHealthAdvisoryText(HealthAdvisory healthAdvisory, Context context,
                                              StringBuilder healthAdvisoryStatusLabel, StringBuilder statusDate,
                                              MutableInt statusColor, StringBuilder statusDateForLastSubmitted) {
        healthAdvisoryStatusLabel.setLength(0);
        statusDate.setLength(0);

        String dueDateOverride = healthAdvisory.getDueDateOverride();
        HealthAdvisory.Status status = healthAdvisory.getStatus();
        // True only when update information exists and reports submitted; missing update
        // information counts as not submitted.
        Boolean isHMSelfEntrySubmitted = (healthAdvisory.getUpdateInformation() == null || !healthAdvisory.getUpdateInformation().isSubmitted())?
                                            false : healthAdvisory.getUpdateInformation().isSubmitted() ;

        if(isHMSelfEntrySubmitted){
            statusDateForLastSubmitted.setLength(0);
            // On the submitted path the date shown is the submission date. The label stays empty
            // if that date formats blank, and statusColor is not touched.
            statusDate.append(
                    DateUtil.formatDate(healthAdvisory.getUpdateInformation().getSubmittedDate(),
                            DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

            if (!StringUtils.isBlank(statusDate)) {
                healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_last_submitted, statusDate));
            } else {
                healthAdvisoryStatusLabel.setLength(0);
            }

        }
        else if (!StringUtils.isBlank(dueDateOverride) && (status == HealthAdvisory.Status.OVERDUE || status == HealthAdvisory.Status.DUE)) {
            // The override text replaces the date-based label, and the literal "<blank>", in any
            // letter case, means show no label. The color still follows DUE or OVERDUE.
            healthAdvisoryStatusLabel.append(healthAdvisory.getDueDateOverride());
            if (healthAdvisoryStatusLabel.toString().equalsIgnoreCase("<blank>"))
                healthAdvisoryStatusLabel.setLength(0);
            if (status == HealthAdvisory.Status.OVERDUE) {
                statusColor.value = R.color.wp_HealthAdvisory_Overdue;
            } else {
                statusColor.value = R.color.wp_HealthAdvisory_Due;
            }
        } else {

            // Each dated status formats one of the advisory's dates (due, postponed or last done)
            // into statusDate and uses a with-date string. When the date formats blank, it uses a
            // dateless string instead.
            switch (status) {
                case OVERDUE:
                    statusColor.value = R.color.wp_HealthAdvisory_Overdue;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getDueDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    // An overdue advisory whose due date formats blank shows the not-due-yet
                    // string.
                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_yet));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_overdue_since, statusDate));
                    }
                    break;

                case DUE:
                    statusColor.value = R.color.wp_HealthAdvisory_Due;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getDueDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    // DUE is the only dated status with no dateless fallback, so a blank due date
                    // leaves the label empty while the color is still set.
                    if (!StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_due_since, statusDate));
                    }
                    break;

                case DUE_SOON:
                    statusColor.value = R.color.wp_HealthAdvisory_DueSoon;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getDueDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_due_soon));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_due_on, statusDate));
                    }
                    break;

                case POSTPONED:
                    statusColor.value = R.color.wp_HealthAdvisory_Postponed;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getPostponedDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_postponed));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_postponed_until, statusDate));
                    }
                    break;

                case NOT_DUE:
                    statusColor.value = R.color.wp_HealthAdvisory_NotDue;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getDueDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_until, statusDate));
                    }
                    break;

                case ADDRESSED:
                    statusColor.value = R.color.wp_HealthAdvisory_Addressed;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getLastDoneDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_addressed));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_addressed_on, statusDate));
                    }
                    break;

                case COMPLETED:
                    statusColor.value = R.color.wp_HealthAdvisory_Completed;
                    statusDate.append(
                            DateUtil.formatDate(healthAdvisory.getLastDoneDate(),
                                    DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

                    if (StringUtils.isBlank(statusDate)) {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_completed));
                    } else {
                        healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_completed_on, statusDate));
                    }
                    break;

                // Aged-out and excluded advisories share the never-due color and the dateless
                // not-due text, with no date written.
                case AGED_OUT:
                case EXCLUDED:
                    statusColor.value = R.color.wp_HealthAdvisory_NeverDue;
                    healthAdvisoryStatusLabel.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    break;

                default: // use status text
                    // With blank status text the label stays empty and statusColor keeps its prior
                    // value.
                    if (!StringUtils.isBlank(healthAdvisory.getStatusText())) {
                        healthAdvisoryStatusLabel.append(healthAdvisory.getStatusText());
                    }
            }
        }

    }

    /**
     * Returns a last-done line only when a last-done date exists and the status is neither
     * ADDRESSED nor COMPLETED; fillHealthAdvisoryText already shows that date for those two
     * statuses. Otherwise it returns "". This line uses the medium date style rather than the
     * short one.
     */
    public static String getLastDoneText(HealthAdvisory healthAdvisory, Context context) {
        String lastDoneText = "";
        HealthAdvisory.Status status = healthAdvisory.getStatus();
        if (healthAdvisory.getLastDoneDate() != null && status != HealthAdvisory.Status.ADDRESSED && status != HealthAdvisory.Status.COMPLETED) {
            lastDoneText = context.getString(R.string.wp_todo_healthAdvisory_last_done_on, DateUtil.formatDate(healthAdvisory.getLastDoneDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        }
        return lastDoneText;
    }

    /**
     * Requires the persistent-questionnaire feature, both the access and act-on assigned-task
     * points, and a patient who is not admitted. A null context, organization or patient gives
     * false.
     */
    public static boolean canUsePersistentQuestionnaires(PatientContext patientContext) {
        boolean result = false;
        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            IPEPatient patient = patientContext.getPatient();
            if (organization != null && patient != null) {
                result = organization.isFeatureAvailable(SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES)
                        && canAccessAssignedTasks(patientContext)  // Check if a patient can access assigned tasks.
                        && canActOnAssignedTasks(patientContext) // Check if the patient can act on assigned tasks.
                        // Persistent questionnaires are not allowed on admitted patients.
                        && !patient.isAdmitted();
            }
        }
        return result;
    }

    /**
     * Same pattern as the other single-point checks, for UPCOMING_ORDERS.
     */
    public static boolean canViewUpcomingOrders(PatientContext context) {
        return hasSecurityPoint(context, "UPCOMING_ORDERS");
    }

    /**
     * Most permission checks in this class funnel through here. In a proxy session the point is
     * looked up on the patient being viewed, and a missing patient denies access. Otherwise it is
     * looked up on the logged-in user from getUser(). A null context gives false.
     */
    private static boolean hasSecurityPoint(PatientContext context, String point) {
        if (context != null) {
            if (context.isPatientProxy()) {
                IPEPatient patient = context.getPatient();
                if (patient != null) {
                    return patient.hasSecurityPoint(point);
                } else {
                    return false;
                }
            } else {
                return context.getUser().hasSecurityPoint(point);
            }
        }
        return false;
    }

    /**
     * Same two-gate shape as canViewPatientCreatedTasks. The dedicated point here is
     * PATIENTCREATEDTASKSACTON, and the fallback is canActOnAssignedTasks.
     */
    public static boolean canEditPatientCreatedTasks(PatientContext patientContext) {
        boolean canEditPatientCreatedTasks = false;
        if (patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            if (organization != null) {
                boolean canEditPatientCreatedTaskSecurityPoint = organization.isFeatureAvailable(SupportedFeature.TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS)?
                        hasSecurityPoint(patientContext, "PATIENTCREATEDTASKSACTON") :
                        canActOnAssignedTasks(patientContext);
                if (canEditPatientCreatedTaskSecurityPoint && organization.isFeatureAvailable(SupportedFeature.PATIENT_CREATED_TASK)) {
                    canEditPatientCreatedTasks = true;
                }
            }
        }
        return canEditPatientCreatedTasks;
    }

    /**
     * Patient-created tasks use canEditPatientCreatedTasks and all other tasks need
     * ASSIGNEDTASKSACTON; taskInfo is dereferenced and must be non-null.
     */
    public static boolean canActOnTask(TaskInfo taskInfo, PatientContext patientContext) {
        return ( taskInfo.isPatientCreated() ? canEditPatientCreatedTasks(patientContext) : canActOnAssignedTasks(patientContext) );
    }

    public static boolean canActOnAssignedTasks(PatientContext context) {
        return hasSecurityPoint(context, "ASSIGNEDTASKSACTON");
    }

    /**
     * Unlike canPersonalizeAssignedTaskTime, this ignores proxy mode and checks the patient record
     * attached to the logged-in user. A missing context, user or patient gives false.
     */
    public static boolean canPersonalizeAssignedTaskTimeForUser(PatientContext context) {
        if (context != null && context.getUser() != null) {
            IPEPatient patient = context.getUser().getPatient();
            if (patient == null) {
                return false;
            } else {
                return patient.hasSecurityPoint("ASSIGNEDTASKSPERSONALIZETIME");
            }
        } else {
            return false;
        }
    }

    public static boolean canPersonalizeAssignedTaskTime(PatientContext patientContext) {
        return hasSecurityPoint(patientContext, "ASSIGNEDTASKSPERSONALIZETIME");
    }

    /**
     * Same pattern as the other single-point checks, for MAKEAPPT.
     */
    public static boolean canMakeAppointment(PatientContext context) {
        return hasSecurityPoint(context, "MAKEAPPT");
    }

    /**
     * Needs both view and edit rights and excludes proxy sessions. A null context fails the first
     * check, and short-circuiting then keeps isPatientProxy from being called on it.
     */
    public static boolean canManagePatientCreatedTasks(PatientContext context) {
        return canViewPatientCreatedTasks(context) &&
                canEditPatientCreatedTasks(context) &&
                !context.isPatientProxy();
    }

    /**
     * Same pattern as the other single-point checks, for ECHECKIN.
     */
    public static boolean isECheckInEnabled(PatientContext context) {
        return hasSecurityPoint(context, "ECHECKIN");
    }

    /**
     * Returns the same answer as canViewPatientCreatedTasks.
     */
    public static boolean shouldStayOpenOnLoadFailure(PatientContext patientContext) {
        return canViewPatientCreatedTasks(patientContext);
    }

    /**
     * Sends a local broadcast carrying the refresh action string below, so only receivers in this
     * process registered for that exact action get it. A null context sends nothing.
     */
    public static void setNeedsRefresh(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH"));
        }
    }

    /**
     * Same pattern as the other single-point checks, for HMMARKASCOMPLETE.
     */
    public static boolean canMarkHealthMaintenanceComplete(PatientContext context) {
        return hasSecurityPoint(context, "HMMARKASCOMPLETE");
    }

    public static String getRecurrenceText(Context context, PatientCreatedTask patientCreatedTask) {      //Get recurrence text
        if (patientCreatedTask.isRecurring()) { // If task is non recurring
            return context.getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
        }
        if (patientCreatedTask.getFrequencyInfo() == null) {
            return null;
        }
        // Cycle lengths divisible by 7 are shown in weeks and all others in days, and the quantity
        // also selects the plural form. Example: 14 gives the weeks plural with 2, and 10 gives
        // the days plural with 10. A cycle length of 0 also lands in the weeks branch, with
        // quantity 0.
        if (patientCreatedTask.getFrequencyInfo().getCycleLength() % 7 == 0) { // If task has recurrence of weeks frequency.
            return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_weeks,
                    patientCreatedTask.getFrequencyInfo().getCycleLength() / 7, patientCreatedTask.getFrequencyInfo().getCycleLength() / 7);
        } else { // If task has recurrence of days frequency.
            return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_days,
                    patientCreatedTask.getFrequencyInfo().getCycleLength(), patientCreatedTask.getFrequencyInfo().getCycleLength());
        }
    }

    public static class DrawableTint {

        /**
         * For a LayerDrawable with more than one layer that contains a layer tagged
         * wp_drawable_tintedlayer, only that layer is tinted. The tinted layer is put back into
         * the same LayerDrawable, which is returned. Anything else is wrapped and tinted whole,
         * and the wrapper is returned. Callers must use the return value, because it may be a
         * different object from the one passed in.
         */
        public static Drawable tintDrawable(Drawable drawable, int color) {
            LayerDrawable layerDrawable = null;
            Drawable sourceDrawable = drawable;

            if (drawable instanceof LayerDrawable) {
                LayerDrawable candidate = (LayerDrawable) drawable;
                if (candidate.getNumberOfLayers() > 1) { // We must have 2 layer drawables
                    Drawable layer = candidate.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                    if (layer != null) {
                        layerDrawable = candidate;
                        sourceDrawable = layer;
                    }
                }
            }

            Drawable tintedDrawable =  DrawableCompat.wrap(sourceDrawable);

            // mutate() gives the wrapper its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            tintedDrawable.mutate();
            DrawableCompat.setTint(tintedDrawable, color);

            if (layerDrawable == null) {
                return tintedDrawable;
            } else {
                // The LayerDrawable is changed in place: its tagged layer is replaced by the
                // tinted wrapper.
                layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, tintedDrawable);
                return layerDrawable;
            }

        }
    }
}
