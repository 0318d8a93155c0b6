/*
 * Models the medication details of an inpatient medication-administration event as parsed by Gson:
 * medications standing alone, groups of medications joined by an order link type, and data about
 * confidential medications and proxies. Each AdministeredMedication builds its own display pieces
 * (dose line, status text, status icon) and acts as an inline education source identified by the
 * first part of its order ID. The status and link enums map the server's numeric strings to
 * constants through their SerializedName values.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.utilities.TimeFormatter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InpatientMedAdminEventDetails {

    /**
     * Implements IInlineEducationSource so the inline education feature can look up medication
     * education for this entry.
     */
    public class AdministeredMedication implements IInlineEducationSource {
        @SerializedName("Name")
        private String name;

        @SerializedName("ActionName")
        private String actionName;

        @SerializedName("InstantDueISO")
        private String instantDueIso;

        @SerializedName("InstantDue")
        private Date instantDue;

        @SerializedName("InstantTaken")
        private Date instantTaken;

        @SerializedName("InstantTakenISO")
        private String instantTakenIso;

        @SerializedName("ReasonNotGiven")
        private String reasonNotGiven;

        @SerializedName("AdminStatus")
        private AdminStatusType adminStatus;

        @SerializedName("Dose")
        private String dose;

        @SerializedName("DoseUnit")
        private String doseUnit;

        @SerializedName("Route")
        private String route;

        @SerializedName("Frequency")
        private String frequency;

        @SerializedName("IsHiddenFromProxies")
        private boolean hiddenFromProxies;

        @SerializedName("IsDiscontinued")
        private boolean discontinued;

        /**
         * Lets isEducationAvailable report education even when the medications education type is
         * turned off.
         */
        @SerializedName("HasEducationSource")
        private boolean hasEducationSource;

        @SerializedName("AdministeringProvider")
        private ProviderInfo administeringProvider;

        @SerializedName("OrderingProvider")
        private ProviderInfo orderingProvider;

        @SerializedName("OrderID")
        private String orderId;

        @Override
        public boolean isEducationAvailable() {
            // Education is available when medication education is enabled or the server flags a
            // source for this medication.
            return InlineEducationContextProvider.getInstance().isEducationEnabled(getEducationType()) || hasEducationSource;
        }

        @Override
        public String getEducationId() {
            // The education ID is the part of the order ID before the first caret; for example an
            // order ID of 123^4 gives 123, and one without a caret is used whole.
            return orderId.split("\\^")[0];
        }

        @Override
        public String getSearchKeyword() {
            return "";
        }

        public Boolean isRecordable() {
            // Rules are checked in order: no status is never recordable, a discontinued order with
            // unknown status always is, a due dose never is, and anything else needs the due time,
            // taken time and action name all present.
            if(adminStatus == null) {
                return false;
            } else if (adminStatus == AdminStatusType.UNKNOWN && discontinued) {
                return true;
            } else if (adminStatus == AdminStatusType.DUE) {
                return false;
            } else return instantDue != null && instantTaken != null && actionName != null;
        }

        public AdminStatusType getAdminStatus() {
            return adminStatus;
        }

        public ProviderInfo getAdministeringProvider() {
            return administeringProvider;
        }

        /**
         * Joins the present parts with single spaces, and the unit is only added when a dose is
         * present. For example dose 5, unit mg, route oral and frequency daily give 5 mg oral
         * daily, while a blank dose with unit mg and route IV gives IV.
         */
        public String getDoseDescription() {
            ArrayList<String> tokens = new ArrayList<>();
            if (!StringUtils.isBlank(dose)) {
                tokens.add(dose);
                if (!StringUtils.isBlank(doseUnit)) {
                    tokens.add(doseUnit);
                }
            }
            if (!StringUtils.isBlank(route)) {
                tokens.add(route);
            }
            if (!StringUtils.isBlank(frequency)) {
                tokens.add(frequency);
            }
            StringBuilder sb = new StringBuilder();
            for (String token : tokens) {
                if (sb.length() != 0) {
                    sb.append(" ");
                }
                sb.append(token);
            }
            return sb.toString();
        }

        public String getName () {
            return name;
        }

        public ProviderInfo getOrderingProvider() {
            return orderingProvider;
        }

        public int getStatusIconResId() {
            // A null status yields -1, meaning no icon.
            if (adminStatus != null) {
                switch(adminStatus) {
                    case COMPLETED:
                        return R.drawable.complete_task_or_med;
                    // An unknown status falls through to the default case, so it gets the
                    // incomplete icon whether or not the order is discontinued.
                    case UNKNOWN:
                        //discontinued orders can have unknown admin status
                        if (discontinued) {
                            return R.drawable.incomplete_task_or_med;
                        }
                    default:
                        return R.drawable.incomplete_task_or_med;
                }
            } else {
                return -1;
            }

        }

        public String getStatusText(Context context) {
            // Without a status, both times and the action name there is no status line, except
            // that a discontinued order still says so.
            if (adminStatus == null || instantDue == null || instantTaken == null || actionName == null) {
                if (discontinued) {
                    return context.getString(R.string.wp_happening_soon_medication_discontinued);
                }
                return "";
            }
            // The ISO strings are preferred with the Date fields as fallbacks; those fields were
            // checked non-null above, so both dates end up set.
            Date due = DateUtil.parseIsoDate(instantDueIso);
            if(due == null) due = instantDue;
            Date taken = DateUtil.parseIsoDate(instantTakenIso);
            if(taken == null) taken = instantTaken;
            if (adminStatus == AdminStatusType.COMPLETED) {
                // A dose taken on the day it was due shows only the time; on another day the day
                // is added after the time.
                if (DateUtil.isSameDay(due, taken)) {
                    return context.getString(R.string.wp_happening_soon_medication_completed,
                            actionName, DateUtil.formatDate(taken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                } else {
                    return context.getString(R.string.wp_happening_soon_medication_completed_with_day,
                            actionName, DateUtil.formatDate(taken, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES), TimeFormatter.formatDay(taken, context));
                }
            } else if (!StringUtils.isBlank(reasonNotGiven)) {
                // When the reason repeats the action name, the action name is shown once instead
                // of both.
                if (StringUtils.areEqual(reasonNotGiven, actionName)) {
                    return actionName;
                }
                return context.getString(R.string.wp_happening_soon_medication_not_given_with_reason,
                        actionName, reasonNotGiven);
            } else {
                return actionName;
            }
        }

        public boolean isHiddenFromProxies() {
            return hiddenFromProxies;
        }

        @Override
        public InlineEducationContextProvider.InlineEducationType getEducationType() {
            return InlineEducationContextProvider.InlineEducationType.MEDICATIONS;
        }
    }

    public class LinkedMedicationGroup {
        @SerializedName("OrderLinkType")
        private OrderLinkType orderLinkType;

        @SerializedName("Medications")
        private ArrayList<AdministeredMedication> medications;

        public ArrayList<AdministeredMedication> getMedications() {
            return medications;
        }

        public OrderLinkType getOrderLinkType() {
            return orderLinkType;
        }

    }

    /**
     * getName returns the label for a link type; only OR and AND have one, and FOLLOWED_BY or a
     * null context gives an empty string.
     */
    public enum OrderLinkType {
        @SerializedName("1")
        FOLLOWED_BY,
        @SerializedName("2")
        OR,
        @SerializedName("4")
        AND;

        public String getName(Context context) {
            if (context == null) {
                return "";
            }
            switch (this) {
                case OR:
                    return context.getString(R.string.wp_happening_soon_medications_linked_or);
                case AND:
                    return context.getString(R.string.wp_happening_soon_medications_linked_and);
                default:
                    return "";
            }
        }
    }

    /**
     * Gson maps the server's numeric status strings to these constants; a value with no match
     * leaves adminStatus null.
     */
    public enum AdminStatusType {
        @SerializedName("0")
        UNKNOWN,
        @SerializedName("1")
        COMPLETED,
        @SerializedName("2")
        SKIPPED,
        @SerializedName("3")
        CANCELED,
        @SerializedName("4")
        DUE
    }

    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationGroup> linkedMedications;

    @SerializedName("Medications")
    private ArrayList<AdministeredMedication> medications;

    @SerializedName("ProxiesWhoCantAccessConfMeds")
    private List<String> proxiesWhoCantAccessConfMeds;

    @SerializedName("HighlightConfMeds")
    private boolean highlightConfMeds;

    public ArrayList<LinkedMedicationGroup> getLinkedMedications() {
        return linkedMedications;
    }

    public ArrayList<AdministeredMedication> getMedications() {
        return medications;
    }

    public List<String> getProxiesWhoCantAccessConfMeds() {
        return proxiesWhoCantAccessConfMeds;
    }

    public boolean getHighlightConfMeds() {
        return highlightConfMeds;
    }
}
