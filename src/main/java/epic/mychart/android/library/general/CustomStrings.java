/*
 * Keeps one map of server-defined texts per organization and answers text lookups for the current
 * organization, falling back to the app's string resources. Loading calls parse with an
 * organization id, which registers a new empty set, then putAll to fill it. setOrgId chooses which
 * registered set getString reads, so both must use the same id; null counts as the empty id in
 * both. StringType ties each text to its dictionary key and default resource, and the replacement
 * variants run the looked-up text through "@Name@" placeholder substitution. The organization id
 * also prefixes the keys built by the key-prefix helpers.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEOrganization;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.R;

/**
 * Strings an organization defines for itself, loaded from the customStrings web service, with the
 * app's own text used where the organization defines none.
 */
public class CustomStrings {

    /**
     * The organization strings the app uses; each has its key in the server's dictionary and the
     * app's default text.
     */
    public enum StringType {
        /**
         * Each constant's key equals its own name, so the server dictionary is keyed by these
         * exact upper-case names; a new entry needs a matching string resource for its default.
         */
        ABNORMAL_FLOWSHEET_READING_ALERT("ABNORMAL_FLOWSHEET_READING_ALERT", R.string.wp_customstring_abnormal_flowsheet_reading_alert),
        ACCOUNT_SETTINGS_TITLE("ACCOUNT_SETTINGS_TITLE", R.string.wp_customstring_account_settings_title),
        ADD_FLOWSHEET_READINGS_TITLE("ADD_FLOWSHEET_READINGS_TITLE", R.string.wp_customstring_add_flowsheet_readings_title),
        APPOINTMENTS_TITLE("APPOINTMENTS_TITLE", R.string.wp_customstring_appointments_title),
        APPOINTMENT_CONFIRM_DETAILS("APPOINTMENT_CONFIRM_DETAILS", R.string.wp_customstring_appointment_confirm_details),
        BILLING_TITLE("BILLING_TITLE", R.string.wp_customstring_billing_title),
        CANNOT_JOIN_VIDEO_VISIT_MESSAGE("CANNOT_JOIN_VIDEO_VISIT_MESSAGE", R.string.wp_customstring_cannot_join_video_visit_message),
        CHANGE_DEFAULT_PATIENT("CHANGE_DEFAULT_PATIENT", R.string.wp_customstring_change_default_patient),
        CHOOSE_DEFAULT_PATIENT("CHOOSE_DEFAULT_PATIENT", R.string.wp_customstring_choose_default_patient),
        COVID_ACTIVITY_TITLE("COVID_ACTIVITY_TITLE", R.string.wp_customstring_covid_activity_title),
        COVID_SCREENING_STATUS_HIGH_RISK("COVID_SCREENING_STATUS_HIGH_RISK", R.string.wp_customstring_covid_screening_status_high_risk),
        COVID_SCREENING_STATUS_LOW_RISK("COVID_SCREENING_STATUS_LOW_RISK", R.string.wp_customstring_covid_screening_status_low_risk),
        COVID_SCREENING_STATUS_MEDIUM_RISK("COVID_SCREENING_STATUS_MEDIUM_RISK", R.string.wp_customstring_covid_screening_status_medium_risk),
        COVID_STATE_REGISTRY_NAME("COVID_STATE_REGISTRY_NAME", R.string.wp_customstring_covid_state_registry_name),
        CUST_SVC_TITLE("CUST_SVC_TITLE", R.string.wp_customstring_cust_svc_title),
        CUST_SVC_TYPE("CUST_SVC_TYPE", R.string.wp_customstring_cust_svc_type),
        DIRECT_CANCEL_WORKFLOW_PRE_TEXT("DIRECT_CANCEL_WORKFLOW_PRE_TEXT", R.string.wp_customstring_direct_cancel_workflow_pre_text),
        DOCUMENT_CENTER_TITLE("DOCUMENT_CENTER_TITLE", R.string.wp_customstring_document_center_title),
        ECHECKIN("ECHECKIN", R.string.wp_customstring_echeckin),
        ECHECKIN_COMPLETE("ECHECKIN_COMPLETE", R.string.wp_customstring_echeckin_complete),
        ECHECKIN_COMPLETE_DETAILS("ECHECKIN_COMPLETE_DETAILS", R.string.wp_customstring_echeckin_complete_details),
        ECHECKIN_FOR_INPATIENT("ECHECKIN_FOR_INPATIENT", R.string.wp_customstring_echeckin_for_inpatient),
        EDUCATION_TITLE("EDUCATION_TITLE", R.string.wp_customstring_education_title),
        ED_SELF_REGISTRATION("ED_SELF_REGISTRATION", R.string.wp_customstring_ed_self_registration),
        EMERGENCY_PHONE_NUMBER("EMERGENCY_PHONE_NUMBER", R.string.wp_customstring_emergency_phone_number),
        EVISIT_INSTRUCTION_MESSAGE("EVISIT_INSTRUCTION_MESSAGE", R.string.wp_customstring_evisit_instruction_message),
        EVISIT_NAME("EVISIT_NAME", R.string.wp_customstring_evisit_name),
        EVISIT_SUBMITTED_MESSAGE("EVISIT_SUBMITTED_MESSAGE", R.string.wp_customstring_evisit_submitted_message),
        EVISIT_TITLE("EVISIT_TITLE", R.string.wp_customstring_evisit_title),
        EVISIT_UNDER_REVIEW_MESSAGE("EVISIT_UNDER_REVIEW_MESSAGE", R.string.wp_customstring_evisit_under_review_message),
        EXPIRED_PASSWORD_TITLE("EXPIRED_PASSWORD_TITLE", R.string.wp_customstring_expired_password_title),
        GRANTED_PATIENT_ACCESS("GRANTED_PATIENT_ACCESS", R.string.wp_customstring_granted_patient_access),
        HEALTH_ADVISORIES_TITLE("HEALTH_ADVISORIES_TITLE", R.string.wp_customstring_health_advisories_title),
        HEALTH_SUMMARY_TITLE("HEALTH_SUMMARY_TITLE", R.string.wp_customstring_health_summary_title),
        INSURANCE_TITLE("INSURANCE_TITLE", R.string.wp_customstring_insurance_title),
        LETTERS_TITLE("LETTERS_TITLE", R.string.wp_customstring_letters_title),
        LIST_SEPARATOR_PRIMARY("LIST_SEPARATOR_PRIMARY", R.string.wp_customstring_list_separator_primary),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT("MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT", R.string.wp_customstring_medications_hospital_admission_banner_proxy_text),
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT("MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT", R.string.wp_customstring_medications_hospital_admission_banner_text),
        MEDICATIONS_TITLE("MEDICATIONS_TITLE", R.string.wp_customstring_medications_title),
        MED_ADVICE_TITLE("MED_ADVICE_TITLE", R.string.wp_customstring_med_advice_title),
        MED_ADVICE_TYPE("MED_ADVICE_TYPE", R.string.wp_customstring_med_advice_type),
        MESSAGES("MESSAGES", R.string.wp_customstring_messages),
        MESSAGES_TITLE("MESSAGES_TITLE", R.string.wp_customstring_messages_title),
        MYDOCUMENTS("MYDOCUMENTS", R.string.wp_customstring_mydocuments),
        NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE("NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE", R.string.wp_customstring_not_allowed_to_join_video_visit_message),
        NO_PATIENT_ACCESS("NO_PATIENT_ACCESS", R.string.wp_customstring_no_patient_access),
        ON_MY_WAY_TITLE("ON_MY_WAY_TITLE", R.string.wp_customstring_on_my_way_title),
        PASSWORD_REQUIREMENTS("PASSWORD_REQUIREMENTS", R.string.wp_customstring_password_requirements),
        PASSWORD_RESET_TITLE("PASSWORD_RESET_TITLE", R.string.wp_customstring_password_reset_title),
        PATIENT_ESTIMATES("PATIENT_ESTIMATES", R.string.wp_customstring_patient_estimates),
        PCP_INDICATOR("PCP_INDICATOR", R.string.wp_customstring_pcp_indicator),
        PERSONALIZE_PHOTO_DISCLAIMER("PERSONALIZE_PHOTO_DISCLAIMER", R.string.wp_customstring_personalize_photo_disclaimer),
        PREGNANCY_HUB_TITLE("PREGNANCY_HUB_TITLE", R.string.wp_customstring_pregnancy_hub_title),
        PREMIUM_BILLING("PREMIUM_BILLING", R.string.wp_customstring_premium_billing),
        PREVENTIVE_CARE("PREVENTIVE_CARE", R.string.wp_customstring_preventive_care),
        PREVENTIVE_CARE_TITLE("PREVENTIVE_CARE_TITLE", R.string.wp_customstring_preventive_care_title),
        QUESTIONNAIRES("QUESTIONNAIRES", R.string.wp_customstring_questionnaires),
        QUICK_SCHEDULE_TITLE("QUICK_SCHEDULE_TITLE", R.string.wp_customstring_quick_schedule_title),
        RESCHEDULE_INSTRUCTIONS("RESCHEDULE_INSTRUCTIONS", R.string.wp_customstring_reschedule_instructions),
        RX_REFILL_BILLING_MEDICATION_LABEL("RX_REFILL_BILLING_MEDICATION_LABEL", R.string.wp_customstring_rx_refill_billing_medication_label),
        RX_REFILL_BILLING_PAYMENT_TITLE("RX_REFILL_BILLING_PAYMENT_TITLE", R.string.wp_customstring_rx_refill_billing_payment_title),
        RX_REFILL_BILLING_RENEW_LABEL("RX_REFILL_BILLING_RENEW_LABEL", R.string.wp_customstring_rx_refill_billing_renew_label),
        RX_REFILL_BUTTON_DESCRIPTION("RX_REFILL_BUTTON_DESCRIPTION", R.string.wp_customstring_rx_refill_button_description),
        RX_REFILL_BUTTON_DESCRIPTION_SINGLE("RX_REFILL_BUTTON_DESCRIPTION_SINGLE", R.string.wp_customstring_rx_refill_button_description_single),
        RX_REFILL_BUTTON_TEXT_DISABLED("RX_REFILL_BUTTON_TEXT_DISABLED", R.string.wp_customstring_rx_refill_button_text_disabled),
        RX_REFILL_BUTTON_TEXT_ENABLED("RX_REFILL_BUTTON_TEXT_ENABLED", R.string.wp_customstring_rx_refill_button_text_enabled),
        RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE("RX_REFILL_DUE_ALERT_PATIENT_MULTIPLE", R.string.wp_customstring_rx_refill_due_alert_patient_multiple),
        RX_REFILL_DUE_ALERT_PATIENT_SINGLE("RX_REFILL_DUE_ALERT_PATIENT_SINGLE", R.string.wp_customstring_rx_refill_due_alert_patient_single),
        RX_REFILL_DUE_ALERT_PROXY_MULTIPLE("RX_REFILL_DUE_ALERT_PROXY_MULTIPLE", R.string.wp_customstring_rx_refill_due_alert_proxy_multiple),
        RX_REFILL_DUE_ALERT_PROXY_SINGLE("RX_REFILL_DUE_ALERT_PROXY_SINGLE", R.string.wp_customstring_rx_refill_due_alert_proxy_single),
        RX_REFILL_ERROR_ADMITTED("RX_REFILL_ERROR_ADMITTED", R.string.wp_customstring_rx_refill_error_admitted),
        RX_REFILL_LIST_EMPTY_MESSAGE("RX_REFILL_LIST_EMPTY_MESSAGE", R.string.wp_customstring_rx_refill_list_empty_message),
        RX_REFILL_LIST_HEADER("RX_REFILL_LIST_HEADER", R.string.wp_customstring_rx_refill_list_header),
        SCHEDULE_HEADER("SCHEDULE_HEADER", R.string.wp_customstring_schedule_header),
        SCHEDULE_REASON_FOR_VISIT_NOTE("SCHEDULE_REASON_FOR_VISIT_NOTE", R.string.wp_customstring_schedule_reason_for_visit_note),
        SCHEDULING_TITLE("SCHEDULING_TITLE", R.string.wp_customstring_scheduling_title),
        SHARE_EVERYWHERE("SHARE_EVERYWHERE", R.string.wp_customstring_share_everywhere),
        SHARE_EVERYWHERE_ADDITIONAL_TEXT("SHARE_EVERYWHERE_ADDITIONAL_TEXT", R.string.wp_customstring_share_everywhere_additional_text),
        SHARE_EVERYWHERE_TITLE("SHARE_EVERYWHERE_TITLE", R.string.wp_customstring_share_everywhere_title),
        SHARE_MY_RECORD("SHARE_MY_RECORD", R.string.wp_customstring_share_my_record),
        SWITCH_PATIENTS("SWITCH_PATIENTS", R.string.wp_customstring_switch_patients),
        SYMPTOM_CHECKER_TITLE("SYMPTOM_CHECKER_TITLE", R.string.wp_customstring_symptom_checker_title),
        TEST_RESULTS("TEST_RESULTS", R.string.wp_customstring_test_results),
        TEST_RESULTS_POST_TEXT("TEST_RESULTS_POST_TEXT", R.string.wp_customstring_test_results_post_text),
        TEST_RESULTS_PRE_TEXT("TEST_RESULTS_PRE_TEXT", R.string.wp_customstring_test_results_pre_text),
        TEST_RESULTS_TITLE("TEST_RESULTS_TITLE", R.string.wp_customstring_test_results_title),
        TEST_RESULT_DETAIL_FDI_ROW_BODY("TEST_RESULT_DETAIL_FDI_ROW_BODY", R.string.wp_customstring_test_result_detail_fdi_row_body),
        TODO("TODO", R.string.wp_customstring_todo),
        TODO_TITLE("TODO_TITLE", R.string.wp_customstring_todo_title),
        TRACK_MY_HEALTH_HEADER("TRACK_MY_HEALTH_HEADER", R.string.wp_customstring_track_my_health_header),
        TRACK_MY_HEALTH_TITLE("TRACK_MY_HEALTH_TITLE", R.string.wp_customstring_track_my_health_title);

        /**
         * Key in the organization's dictionary; the HashMap lookup matches it exactly, case
         * included.
         */
        private final String mKey;
        /**
         * String resource shown when the organization gives no text for the key or an empty one.
         */
        private final int mDefaultResId;

        StringType(String key, int defaultResId) {
            mKey = key;
            mDefaultResId = defaultResId;
        }

        public String getKey() {
            return mKey;
        }

        public int getDefaultResId() {
            return mDefaultResId;
        }

        /**
         * @return the string type for an organization string, or null if the app has none for it
         */
        public static StringType getStringType(IPEOrganization.OrganizationCustomString customString) {
            if (customString == null) {
                return null;
            }
            // Matching ignores underscores and letter case on both sides. A name such as
            // "TestResultsTitle" finds TEST_RESULTS_TITLE because it equals "TESTRESULTSTITLE"
            // ignoring case. If two types ever reduce to the same letters, the one declared first
            // wins.
            String name = customString.name().replace("_", "");
            for (StringType type : values()) {
                if (type.name().replace("_", "").equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A name with no matching type gives null rather than an exception, so callers must
            // check for it.
            return null;
        }
    }

    private static final String PLACEHOLDER_MARK = "@";
    /**
     * Sets keyed by organization id. Every access locks on this map itself, and a set stays
     * registered until parse is called again for its id.
     */
    private static final Map<String, CustomStrings> sStringsByOrg = new HashMap<>();
    /**
     * Organization whose set lookups read. It is empty until setOrgId runs and is never null,
     * because setOrgId maps null to the empty id.
     */
    private static String sOrgId = "";

    /**
     * Server key to text for one organization; putAll fills it without locking.
     */
    private final Map<String, String> mStrings = new HashMap<>();

    /**
     * Starts a new, empty set of strings for the organization, replacing any earlier one.
     *
     * @param orgId the organization the strings belong to
     * @return the set to fill
     */
    public static CustomStrings parse(String orgId) {
        CustomStrings strings = new CustomStrings();
        synchronized (sStringsByOrg) {
            // The set is registered before the caller fills it, so lookups for this organization
            // see an empty set, and so the default texts, until putAll runs. An earlier set for
            // the same id is dropped, not merged.
            sStringsByOrg.put(orgId == null ? "" : orgId, strings);
        }
        return strings;
    }

    public void putAll(Map<String, String> strings) {
        // Entries merge into what is already there, and a later value for a key replaces the
        // earlier one.
        mStrings.putAll(strings);
    }

    public static void setOrgId(String orgId) {
        // Null becomes the empty id, the same key parse uses for a null id, so the two stay
        // paired.
        sOrgId = orgId == null ? "" : orgId;
    }

    public static String getOrgId() {
        return sOrgId;
    }

    /**
     * These prefixes read the current id at call time, so setOrgId must run first. With id "abc"
     * the user prefix is "abc^" and the passcode key is "abc^PasscodeAttempts"; with no id set the
     * user prefix is just "^".
     */
    public static String getKeyPrefix() {
        return sOrgId;
    }

    public static String getUserKeyPrefix() {
        return sOrgId + "^";
    }

    public static String getPasscodeAttemptsKey() {
        return sOrgId + "^PasscodeAttempts";
    }

    private static String lookUp(StringType type) {
        CustomStrings strings;
        synchronized (sStringsByOrg) {
            // Only the read from the organization map is locked; the set's own map is read outside
            // the lock.
            strings = sStringsByOrg.get(sOrgId);
        }
        // Null here means no set for the current organization, no type, or no entry for the key,
        // and getString treats all three alike.
        if (strings == null || type == null) {
            return null;
        }
        return strings.mStrings.get(type.getKey());
    }

    /**
     * @return the organization's string, or the app's default text when it defines none
     */
    public static String getString(Context context, StringType type) {
        if (type == null) {
            // A null type gives an empty string without touching the context.
            return "";
        }
        String value = lookUp(type);
        // An empty organization text counts as undefined, so the default resource fills both gaps.
        if (value == null || value.length() == 0) {
            value = context.getString(type.getDefaultResId());
        }
        return value;
    }

    /**
     * Another name for getString, with the same fallback rules.
     */
    public static String getCustomString(Context context, StringType type) {
        return getString(context, type);
    }

    /**
     * Another name for getString, with the same fallback rules.
     */
    public static String getText(Context context, StringType type) {
        return getString(context, type);
    }

    /**
     * @return the string with each "@Name@" placeholder replaced by the value given for Name
     */
    public static String getStringWithReplacements(Context context, StringType type, Map<String, String> replacements) {
        // Substitution runs on the text already resolved, so placeholders in the default resource
        // are replaced too.
        String value = getString(context, type);
        if (replacements != null) {
            // Each entry replaces every occurrence of its placeholder: "You have @Count@ refills"
            // with Count set to "3" becomes "You have 3 refills". Placeholders without an entry
            // stay as they are, and a null value removes its placeholder. Entries apply in map
            // order, so a placeholder inside a value is replaced only if its entry comes later.
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                value = value.replace(PLACEHOLDER_MARK + entry.getKey() + PLACEHOLDER_MARK,
                        entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return value;
    }

    /**
     * Another name for getStringWithReplacements.
     */
    public static String getCustomString(Context context, StringType type, Map<String, String> replacements) {
        return getStringWithReplacements(context, type, replacements);
    }

    /**
     * Another name for getStringWithReplacements.
     */
    public static String getFormattedString(Context context, StringType type, Map<String, String> replacements) {
        return getStringWithReplacements(context, type, replacements);
    }
}
