/*
 * Records user actions for an audit service and reports feature usage. createEntry fills an entry
 * with the current user's identifier and patient index from the application component API.
 * addMnemonic collects name/value pairs on it, and sendEntry or sendEntries stamp each entry with
 * the current time and submit them in one request. Feature tracking sends a metric's numeric
 * value, with optional summary rows, only when a user context exists and the user's organization
 * offers FEATURE_USAGE_LOGGING.
 */
package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AuditUtil {

    /**
     * Each constant carries the descriptor string that an entry sends as DefinitionDescriptor.
     */
    public enum E1MEntryType {
        DOCUMENT_DETAILS_DOWNLOADED("WPAUD_DOC_GETDOC_DOWNLOAD"),
        DOCUMENT_DETAILS_VIEWED("WPAUD_DOC_GETDOC"),
        ACTIVITY_OPENED_IN_BROWSER("WPAUD_ACTIVITY_OPEN_IN_BROWSER");

        private String _descriptor;

        E1MEntryType(String descriptor) {
            this._descriptor = descriptor;
        }
    }

    /**
     * JSON field names follow the SerializedName annotations; actionDateTime stays null until
     * sendEntries sets it.
     */
    public static class E1MAuditLogEntry {
        @SerializedName("ActionDateTime") private Date actionDateTime;
        @SerializedName("PatientIndex") private String patientIndex;
        @SerializedName("DefinitionDescriptor") private String definitionDescriptor;
        @SerializedName("Mnemonics") private List<Mnemonic> mnemonics;
        @SerializedName("IsSystemLevelEvent") private boolean isSystemLevelEvent;
        @SerializedName("WprId") private String wprId;

        private E1MAuditLogEntry(E1MEntryType type){

            // If the component API is missing, user, patient and the system-level flag keep their
            // defaults (null, null, false), but the descriptor and mnemonic list are still set
            // below.
            IApplicationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (componentAPI != null) {

                UserContext userContext = componentAPI.getUserContext();
                PatientContext patientContext = componentAPI.getPatientContext();

                IPEPerson user = userContext != null ? userContext.getUser() : null;
                IPEPatient patient = patientContext != null ? patientContext.getPatient() : null;

                wprId = user != null ? user.getIdentifier() : null;
                // The index is sent only for patients implementing IPEPatientIndex, as a decimal
                // string; for example, index 42 becomes "42". Any other patient, or none, gives
                // null.
                patientIndex = patient instanceof IPEPatientIndex ? Integer.toString(((IPEPatientIndex)patient).getPatientIndex()) : null;

                isSystemLevelEvent = false;
                // The time is left null here and filled in by sendEntries when the entry is sent.
                actionDateTime = null;
            }

            // Set outside the null check, so addMnemonic works even when no component API was
            // found.
            this.mnemonics = new ArrayList<>();
            this.definitionDescriptor = type._descriptor;
        }

        private void setActionDateTime(Date actDateTime) { this.actionDateTime = actDateTime; }

        /**
         * Mnemonics are appended in call order, and repeated names are kept as separate entries.
         */
        public void addMnemonic(String name, String value) {
            Mnemonic entry = new Mnemonic(name, value);
            this.mnemonics.add(entry);
        }
    }

    static class Mnemonic {
        @SerializedName("Name") private String name;
        @SerializedName("Value") private String value;

        Mnemonic(String name, String value) {
            this.name = name;
            this.value = value;
        }

        private Mnemonic() {}
    }

    /**
     * Each metric maps to the int that is sent to the feature tracking service.
     */
    public enum FeatureTrackingMetric {
        UNKNOWN(-1),
        MOBILE_GO_TO_SIGNUP(320266),
        MOBILE_GO_TO_LOGIN_PAGE(320267),
        MOBILE_JUMP_TO_ACCOUNT(320268);

        private int _value;

        FeatureTrackingMetric(int value) {
            _value = value;
        }

        public int getValue() { return this._value; }

        /**
         * Linear scan over values(); a value with no match returns null, not UNKNOWN. For example,
         * fromValue(320267) gives MOBILE_GO_TO_LOGIN_PAGE, fromValue(-1) gives UNKNOWN and
         * fromValue(0) gives null.
         */
        public static FeatureTrackingMetric fromValue(int featureValue) {

            for (FeatureTrackingMetric metric : FeatureTrackingMetric.values()) {
                if (metric.getValue() == featureValue) {
                    return metric;
                }
            }

            return null;
        }
    }

    /**
     * One summary row sent with feature tracking; summarySubLevel is boxed so it can be absent,
     * while summaryLevel and count default to 0.
     */
    public static class SummaryLevelTargetAndCount {
        @SerializedName("SummaryLevel") private int summaryLevel;
        @SerializedName("SummaryLevelTarget") private String summaryLevelTarget;
        @SerializedName("SummarySubLevel") private Integer summarySubLevel;
        @SerializedName("SummarySubLevelTarget") private String summarySubLevelTarget;
        @SerializedName("Count") private int count;
    }

    /**
     * The only way to build an entry outside this class, since the constructor is private; user
     * and patient are captured at this call, not at send time.
     */
    public static E1MAuditLogEntry createEntry(E1MEntryType type) {
        return new E1MAuditLogEntry(type);
    }

    @SuppressWarnings("WeakerAccess")
    public static void sendEntry(E1MAuditLogEntry auditLogEntry) {
        sendEntries(Collections.singletonList(auditLogEntry));
    }

    @SuppressWarnings("WeakerAccess")
    public static void sendEntries(List<E1MAuditLogEntry> auditLogEntries) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            UserContext userContext = applicationComponentAPI.getUserContext();
            if (userContext != null) {

                for (E1MAuditLogEntry entry : auditLogEntries) {
                    entry.setActionDateTime(new Date());
                }


                // The whole list goes into a single submission built for the current user context
                // and run right here.
                IWebService<IAuditWebServiceAPI.E1MLogServiceResponse> auditService = GeneratedAuditWebServiceAPI.getInstance().submitE1MAuditLog(userContext, auditLogEntries);
                auditService.run();
            }
        }
    }

    public static void trackFeature(FeatureTrackingMetric feature) {
        // Passes null as the summary, so no summary rows are sent.
        trackFeatureWithSummary(feature, null);
    }

    /**
     * Returns silently at the first missing piece: component API, user context, organization, or
     * the FEATURE_USAGE_LOGGING feature. feature must not be null, because its getValue() is read.
     */
    public static void trackFeatureWithSummary(FeatureTrackingMetric feature, List<SummaryLevelTargetAndCount> summary) {

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (applicationComponentAPI == null) {
            return;
        }

        UserContext userContext = applicationComponentAPI.getUserContext();
        if (userContext == null) {
            return;
        }

        IPEOrganization organization = userContext.getOrganization();
        if (organization == null || !organization.isFeatureAvailable(SupportedFeature.FEATURE_USAGE_LOGGING)) {
            return;
        }

        // Only the metric's int is sent, so UNKNOWN is sent as -1.
        IWebService<IAuditWebServiceAPI.FeatureTrackingServiceResponse> trackingService = GeneratedAuditWebServiceAPI.getInstance().submitFeatureTracking(userContext, feature.getValue(), summary);
        trackingService.run();
    }
}
