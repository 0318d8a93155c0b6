/*
 * Maps deep-link feature strings onto enum constants, and each constant turns a link into two
 * results: a WPAPIActivityIdentifier built from the link's query parameters, and a
 * BaseFeatureType. A caller first resolves a tag to a constant with getEnum, which scans every
 * constant's alias strings, then passes the DeepLink to getApiActivity and calls getBaseFeature.
 * Most constants return fixed results. The rest read parameters through DeepLink.buildParamMap,
 * and a few consult SessionStore, so their answers depend on the session state at the moment of
 * the call. Constants whose link has no API activity return WPAPIActivityIdentifier.Undefined.
 */
package epic.mychart.android.library.general

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.StringUtil
import java.util.Locale

/**
 * All feature enumerations are listed here.
 */
@Suppress("DEPRECATION", "RemoveEmptyParenthesesFromObjectCall")
enum class MyChartActivityIdentifiers(vararg val values: String) {
    /**
     * Declared with no feature strings, so featureString is null for this constant and getEnum can
     * never match it. Code can reach it only by naming the constant directly. Both of its methods
     * return the undefined and unsupported results.
     */
    UNSUPPORTED() {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.UNSUPPORTED
        }
    },
    /**
     * Each constructor argument is an alias that getEnum accepts for this constant.
     * ACCOUNT_SETTINGS2 and ACCOUNT_SETTINGS3 are not listed here; they belong to
     * MOBILE_ACCOUNT_SETTINGS, so the three account-settings strings resolve to two different
     * constants.
     */
    ACCOUNT_DEACTIVATION(DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AccountDeactivation()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ACCOUNT_DEACTIVATION
        }
    },
    ACCOUNT_SETTINGS(DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AccountSettings()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ACCOUNT_SETTINGS
        }
    },
    /**
     * Two aliases resolve to this constant. featureString reports only the first, while getEnum
     * matches either one.
     */
    ADD_FLOWSHEET_READINGS(
        DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS.featureString,
        DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // A link without an id parameter still produces an AddFlowsheetReadings activity,
            // carrying an empty id rather than falling back to Undefined.
            val id = deepLink.buildParamMap()["id"] ?: ""
            return WPAPIActivityIdentifier.AddFlowsheetReadings(id)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ADD_FLOWSHEET_READINGS
        }
    },
    ALLERGIES(
        DeepLinkFeatureIdentifier.ALLERGIES.featureString,
        DeepLinkFeatureIdentifier.ALLERGIES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Allergies()
        }

        // Allergies, health issues, immunizations and health summary links all share the
        // HEALTH_SUMMARY base feature, so these links differ only in the API activity they open.
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
    },
    /**
     * Unlike most constants, this one validates its parameters and can return Undefined even for a
     * link it recognised; the checks live in buildArrivalCheckIn.
     */
    APPOINTMENT_ARRIVAL_CHECKIN(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return buildArrivalCheckIn(deepLink.buildParamMap())
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENT_ARRIVAL_CHECKIN
        }

        // Returns Undefined as soon as a required value is missing or invalid, checking in this
        // order: patient index, parseable start time, csn, then a patient access for that index.
        // Because of that order, SessionStore is queried only once the link itself is complete.
        // Example: patientIndex=2, a start time that parses, csn=123, isInitiatedWithBeacons=false
        // and isUserInitiated=true give an AppointmentArrivalCheckIn with USER_INITIATED, provided
        // the session has a patient access at index 2.
        private fun buildArrivalCheckIn(map: Map<String, String>): WPAPIActivityIdentifier {
            // A missing patientIndex defaults to -1, which the next check treats as invalid. A
            // value that is present but non-numeric makes toInt throw NumberFormatException
            // instead of reaching that check.
            val patientIndex = (map["patientIndex"] ?: "-1").toInt()
            // Kotlin's toBoolean returns true only for the text true in any letter case. So TRUE
            // counts as true, 1 or yes count as false, and a missing key defaults to false.
            val isInitiatedWithBeacons = (map["isInitiatedWithBeacons"] ?: "false").toBoolean()
            val isUserInitiated = (map["isUserInitiated"] ?: "false").toBoolean()
            // Verify that we get a valid patient index
            if (patientIndex == -1) {
                return WPAPIActivityIdentifier.Undefined()
            }

            // Verify that we get a valid appointment time
            val startTime = DateUtil.parseDate(Uri.decode(map["startTime"]), DateUtil.DateFormatType.ISO_8601)
            if (startTime == null) {
                return WPAPIActivityIdentifier.Undefined()
            }

            // Verify that we get a valid encounter csn
            val csn = map["csn"] ?: return WPAPIActivityIdentifier.Undefined()

            // Verify that we get a valid patient access
            val patientAccess = SessionStore.getPatientAccess(patientIndex) ?: return WPAPIActivityIdentifier.Undefined()
            // Beacons take precedence over user initiation, and geolocation is the result when
            // neither flag is true. Example: both flags true gives BLUETOOTH_BEACONS; both false
            // gives GEOLOCATION.
            val arrivalMechanism = if (isInitiatedWithBeacons) {
                WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS
            } else if (isUserInitiated) {
                WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED
            } else {
                WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION
            }
            return WPAPIActivityIdentifier.AppointmentArrivalCheckIn(csn, patientAccess,
                    startTime, arrivalMechanism)
        }
    },
    APPOINTMENT_ARRIVAL_SETUP(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_SETUP.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AppointmentArrivalSetup()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENT_ARRIVAL_SETUP
        }
    },
    /**
     * Both the appointments alias and the visits alias open the same appointment list and base
     * feature.
     */
    APPOINTMENT_LIST(
        DeepLinkFeatureIdentifier.APPOINTMENTS.featureString,
        DeepLinkFeatureIdentifier.VISITS.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AppointmentList()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APPOINTMENTS_LIST
        }
    },
    APP_PREFERENCES(DeepLinkFeatureIdentifier.APP_PREFERENCES.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // This constant has a base feature but builds no API activity, so it returns Undefined
            // for every link whatever its parameters.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.APP_PREFERENCES
        }
    },
    ASK_QUESTION(DeepLinkFeatureIdentifier.ASK_QUESTION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.AskAQuestion()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ASK_QUESTION
        }
    },
    ASK_QUESTIONNAIRE(
        DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE.featureString,
        DeepLinkFeatureIdentifier.ASK_QUESTIONNAIRE2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Two questionnaire aliases resolve here, but neither gets an API activity; only the
            // ASK_QUESTIONNAIRE base feature is meaningful.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ASK_QUESTIONNAIRE
        }
    },
    BILLING_AUTO_PAY_SIGNUP(DeepLinkFeatureIdentifier.BILLING_AUTO_PAY.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // accountId and context each default to an empty string when absent, so a bare link
            // still yields a BillingAutoPay activity.
            val map = deepLink.buildParamMap()
            val accountId = map["accountId"] ?: ""
            val context = map["context"] ?: ""
            return WPAPIActivityIdentifier.BillingAutoPay(accountId, context)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_AUTO_PAY_SIGNUP
        }
    },
    BILLING_CUSTOMER_SERVICE(DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // The account is read from the key account, not accountId as in the auto-pay and
            // payment entries. A link that sends accountId to this entry gets an empty account.
            val account = map["account"] ?: ""
            val context = map["context"] ?: ""
            return WPAPIActivityIdentifier.BillingCustomerService(account, context)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GET_BILLING_CUSTOMER_SERVICE
        }
    },
    BILLING_DETAILS(DeepLinkFeatureIdentifier.BILLING_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_DETAILS
        }
    },
    BILLING_PAYMENT(DeepLinkFeatureIdentifier.BILLING_PAYMENTS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Reads the same accountId and context keys as BILLING_AUTO_PAY_SIGNUP, with the same
            // empty-string defaults; only the activity type differs.
            val map = deepLink.buildParamMap()
            val accountId = map["accountId"] ?: ""
            val context = map["context"] ?: ""
            return WPAPIActivityIdentifier.BillingPayment(accountId, context)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_PAYMENTS
        }
    },
    BILLING_SUMMARY(
        DeepLinkFeatureIdentifier.BILLING.featureString,
        DeepLinkFeatureIdentifier.BILLING2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.BillingSummary()
        }

        // The summary activity is paired with the accounts-list base feature; both billing aliases
        // land there.
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BILLING_ACCOUNTS_LIST
        }
    },
    BLOB_SCAN_PDF(DeepLinkFeatureIdentifier.BLOB_SCAN_PDF.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // The PDF scan link resolves to its own base feature but builds no API activity.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BLOB_SCAN_PDF
        }
    },
    CARE_JOURNEYS(DeepLinkFeatureIdentifier.CARE_JOURNEYS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CareJourneys()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // GENERIC_MO_JUMP is also the base feature of CLAIMS, COMMUNICATION_PREFERENCES,
            // FEATURE_LIBRARY, IMPLANTS, the three insurance entries, MANAGE_LINKED_DEVICES,
            // RESEARCH_STUDIES, REPORT_VIEWER, SHARING_HUB, TRENDS_DASHBOARD and
            // VIDEO_VISIT_PARTICIPANTS, so getBaseFeature alone does not tell these links apart.
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    CARE_TEAM(
        DeepLinkFeatureIdentifier.CARE_TEAM.featureString,
        DeepLinkFeatureIdentifier.CARE_TEAM2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CareTeam()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // Both care team aliases open the CareTeam activity and map to the activity-named base
            // feature.
            return BaseFeatureType.CARE_TEAM_ACTIVITY
        }
    },
    CHANGE_PASSWORD(DeepLinkFeatureIdentifier.CHANGE_PASSWORD.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ChangePassword()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CHANGE_PASSWORD
        }
    },
    /**
     * Resolved from the SHORTCUT_PERSONALIZATION feature string, although the constant's own name
     * differs from the identifier it is keyed on.
     */
    CHANGE_SHORTCUTS(DeepLinkFeatureIdentifier.SHORTCUT_PERSONALIZATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ChangeShortcuts()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SHORTCUT_PERSONALIZATION
        }
    },
    CLAIMS(DeepLinkFeatureIdentifier.CLAIMS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Claims()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    COMMUNICATION_PREFERENCES(
        DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES.featureString,
        DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CommunicationPreferences()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    /**
     * Three aliases, including the linked-account variant, all open the LinkMyAccounts activity
     * with the COMMUNITY_MANAGE base feature.
     */
    COMMUNITY_MANAGE(
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE.featureString,
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE2.featureString,
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.LinkMyAccounts()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.COMMUNITY_MANAGE
        }
    },
    CONTACT_VERIFICATION(DeepLinkFeatureIdentifier.CONTACT_VERIFICATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ContactVerification()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CONTACT_VERIFICATION
        }
    },
    CONTINUING_CARE(DeepLinkFeatureIdentifier.CONTINUING_CARE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // The encounter csn is read from the key nowEncounterCSN and becomes an empty string
            // when absent; no encryption flag is derived.
            val nowEncounterCsn = map["nowEncounterCSN"] ?: ""
            return WPAPIActivityIdentifier.ContinuingCare(nowEncounterCsn)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CONTINUING_CARE
        }
    },
    COPYRIGHT(DeepLinkFeatureIdentifier.COPYRIGHT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Copyright()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.COPYRIGHT
        }
    },
    COVID_STATUS(DeepLinkFeatureIdentifier.COVID_STATUS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CovidStatus()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.COVID_STATUS
        }
    },
    CUSTOMER_SERVICE(
        DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.featureString,
        DeepLinkFeatureIdentifier.CUSTOMER_SERVICE2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.CustomerService()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The general customer service entry maps to GET_CUSTOMER_SERVICE, separate from the
            // billing customer service entry and the legacy message entry.
            return BaseFeatureType.GET_CUSTOMER_SERVICE
        }
    },
    CUSTOM_MODE(DeepLinkFeatureIdentifier.CUSTOM_MODE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // CUSTOM_MODE, BUTTON_SANDBOX and DEBUG_APPOINTMENT_MONITORING build no API activity;
            // each resolves only to a base feature.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.CUSTOM_MODE
        }
    },
    BUTTON_SANDBOX(DeepLinkFeatureIdentifier.BUTTON_SANDBOX.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.BUTTON_SANDBOX
        }
    },
    DEBUG_APPOINTMENT_MONITORING(DeepLinkFeatureIdentifier.DEBUG_APPOINTMENT_MONITORING.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The debug monitoring link maps to the TEST_APPOINTMENT_MONITORING base feature,
            // whose name differs from the constant's.
            return BaseFeatureType.TEST_APPOINTMENT_MONITORING
        }
    },
    DOCUMENT_DOWNLOAD(DeepLinkFeatureIdentifier.DOCUMENT_DOWNLOAD.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Reads the same three parameters, with the same empty-string defaults, as
            // OPEN_ATTACHMENT and TIFF_ATTACHMENT; these entries differ only in the activity type
            // they build.
            val map = deepLink.buildParamMap()
            val dcsId = map["dcsId"] ?: ""
            val dcsExt = map["dcsExt"] ?: ""
            val org = map["org"] ?: ""
            return WPAPIActivityIdentifier.DocumentDownload(dcsId, dcsExt, org)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.DOCUMENT_DOWNLOAD
        }
    },
    DOCUMENT_HUB(DeepLinkFeatureIdentifier.DOCUMENT_HUB.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.DocumentHub()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.DOCUMENT_HUB
        }
    },
    DRIVING_DIRECTIONS(DeepLinkFeatureIdentifier.DRIVING_DIRECTIONS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Only address gets a default. latitude and longitude stay null when absent, so
            // DrivingDirections receives whichever location form the link supplied, possibly an
            // empty address with coordinates or an address with none.
            val map = deepLink.buildParamMap()
            val address = map["address"] ?: ""
            val latitude = map["latitude"]
            val longitude = map["longitude"]
            return WPAPIActivityIdentifier.DrivingDirections(address, latitude, longitude)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.DRIVING_DIRECTIONS
        }
    },
    ECHECKIN(DeepLinkFeatureIdentifier.ECHECKIN.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val csn = map["csn"] ?: ""
            // Encryption comes only from the isCsnEncrypted flag. Unlike
            // FUTURE_APPOINTMENT_DETAILS, a non-numeric csn is not assumed to be encrypted:
            // csn=abc with no flag gives false.
            val isCsnEncrypted = map["isCsnEncrypted"]?.toBoolean() ?: false
            return WPAPIActivityIdentifier.EcheckIn(csn, isCsnEncrypted)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ECHECKIN
        }
    },
    EDUCATION(DeepLinkFeatureIdentifier.EDUCATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val titleId = map["titleId"]
            // A missing or empty titleId opens the general education activity, and any non-empty
            // value opens that title's table of contents. isNullOrEmpty also smart-casts titleId
            // to non-null for the else branch.
            return if (titleId.isNullOrEmpty()) {
                WPAPIActivityIdentifier.Education()
            } else {
                WPAPIActivityIdentifier.EducationTableOfContents(titleId)
            }
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EDUCATION
        }
    },
    EDUCATION_POINT(DeepLinkFeatureIdentifier.EDUCATION_POINT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val iedId = map["iedId"] ?: ""
            val ltkId = map["ltkID"] ?: ""
            val ltkInstant = map["ltkInstant"] ?: ""
            val taskTitle = map["taskTitle"] ?: ""
            return WPAPIActivityIdentifier.EducationPoint(iedId, ltkId, ltkInstant, taskTitle)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EDUCATION_POINT
        }
    },
    EMAIL_VERIFICATION(DeepLinkFeatureIdentifier.EMAIL_VERIFICATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.EmailVerification()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EMAIL_VERIFICATION
        }
    },
    /**
     * Four aliases all resolve to the same e-visit activity and base feature, without reading any
     * parameters.
     */
    E_VISIT(
        DeepLinkFeatureIdentifier.EVISIT.featureString,
        DeepLinkFeatureIdentifier.EVISIT2.featureString,
        DeepLinkFeatureIdentifier.EVISIT3.featureString,
        DeepLinkFeatureIdentifier.EVISIT4.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Evisit()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EVISIT
        }
    },
    FAMILY_ACCESS(
        DeepLinkFeatureIdentifier.FAMILY_ACCESS.featureString,
        DeepLinkFeatureIdentifier.FAMILY_ACCESS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.FamilyAccess()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FAMILY_ACCESS
        }
    },
    /**
     * Three aliases resolve here. No API activity is built, so only the base feature is available
     * to callers.
     */
    FDI(
        DeepLinkFeatureIdentifier.FDI.featureString,
        DeepLinkFeatureIdentifier.FDI2.featureString,
        DeepLinkFeatureIdentifier.FDI3.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FDI_LINK_ACTIVITY
        }
    },
    FEATURE_LIBRARY(DeepLinkFeatureIdentifier.FEATURE_LIBRARY.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.FeatureLibrary()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    FINANCIAL_ASSISTANCE(
        DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE.featureString,
        DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.FinancialAssistance()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FINANCIAL_ASSISTANCE
        }
    },
    FUTURE_APPOINTMENT_DETAILS(DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // An ecsn parameter wins over csn when both are present. With neither present, csn is
            // empty.
            val csn = map["ecsn"] ?: map["csn"] ?: ""
            // A non-numeric csn is treated as encrypted
            val isCsnEncrypted = map["ecsn"] != null || csn.toLongOrNull() == null
            return WPAPIActivityIdentifier.FutureAppointmentDetails(csn, isCsnEncrypted)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FUTURE_APPOINTMENT
        }
    },
    HEALTH_ISSUES(
        DeepLinkFeatureIdentifier.HEALTH_ISSUES.featureString,
        DeepLinkFeatureIdentifier.HEALTH_ISSUES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HealthIssues()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // Shares HEALTH_SUMMARY with ALLERGIES, IMMUNIZATIONS and HEALTH_SUMMARY itself.
            return BaseFeatureType.HEALTH_SUMMARY
        }
    },
    HEALTH_SUMMARY(
        DeepLinkFeatureIdentifier.HEALTH_SUMMARY.featureString,
        DeepLinkFeatureIdentifier.HEALTH_SUMMARY2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HealthSummary()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
    },
    HEALTH_REMINDERS(DeepLinkFeatureIdentifier.HEALTH_REMINDERS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // The base feature of this constant depends on the session, but the API activity is
            // Undefined in every case.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.getServer() == null) {
                BaseFeatureType.UNSUPPORTED
            } else if (SessionStore.getServer()!!.isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT)) {
                BaseFeatureType.PREVENTIVE_CARE
            } else if (!SessionStore.getServer()!!.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                TODO.getBaseFeature()
            } else {
                BaseFeatureType.HEALTH_REMINDERS_LIST
            }
        }
    },
    HISTORY_QUESTIONNAIRE(DeepLinkFeatureIdentifier.HISTORY_QNR.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.HistoryQuestionnaire()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The history questionnaire has its own activity and base feature, separate from the
            // QUESTIONNAIRES and ASK_QUESTIONNAIRE entries.
            return BaseFeatureType.HISTORY_QUESTIONNAIRE
        }
    },
    IMMUNIZATIONS(
        DeepLinkFeatureIdentifier.IMMUNIZATIONS.featureString,
        DeepLinkFeatureIdentifier.IMMUNIZATIONS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Immunizations()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.HEALTH_SUMMARY
        }
    },
    IMPLANTS(DeepLinkFeatureIdentifier.IMPLANTS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Shares the GENERIC_MO_JUMP base feature but, unlike the other entries that use it,
            // builds no API activity.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    INSURANCE_CARD(DeepLinkFeatureIdentifier.INSURANCE_CARD.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.InsuranceCard()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    INSURANCE_COVERAGE_DETAILS(DeepLinkFeatureIdentifier.INSURANCE_COVERAGE_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.InsuranceCoverageDetails()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    INSURANCE_SUMMARY(DeepLinkFeatureIdentifier.INSURANCE_SUMMARY.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.InsuranceSummary()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    LEGACY_GENERAL_QUESTIONNAIRE(DeepLinkFeatureIdentifier.LEGACY_GENERAL_QNR.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Every legacy entry from here through LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE returns
            // Undefined and is told apart only by its base feature.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_GENERAL_QUESTIONNAIRE
        }
    },
    LEGACY_GET_MEDICAL_ADVICE(DeepLinkFeatureIdentifier.LEGACY_MEDICAL_ADVICE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_GET_MEDICAL_ADVICE
        }
    },
    LEGACY_INSURANCE_CARDS(DeepLinkFeatureIdentifier.LEGACY_INSURANCE_CARDS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The legacy insurance cards string maps to the INSURANCE_LEGACY base feature, while
            // the newer insurance entries use GENERIC_MO_JUMP.
            return BaseFeatureType.INSURANCE_LEGACY
        }
    },
    LEGACY_MESSAGE_DETAIL(DeepLinkFeatureIdentifier.LEGACY_MESSAGE_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LEGACY_MESSAGE_DETAIL
        }
    },
    LEGACY_SEND_CUSTOMER_SERVICE_MESSAGE(DeepLinkFeatureIdentifier.LEGACY_CUSTOMER_SERVICE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The legacy customer service link maps to LEGACY_GET_CUSTOMER_SERVICE, separate from
            // CUSTOMER_SERVICE's GET_CUSTOMER_SERVICE.
            return BaseFeatureType.LEGACY_GET_CUSTOMER_SERVICE
        }
    },
    LETTERS(DeepLinkFeatureIdentifier.LETTERS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Letters()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LETTERS
        }
    },
    /**
     * Both logout links and switch-organisation links resolve here and share the LOGOUT base
     * feature. No API activity is built for either.
     */
    LOGOUT(
        DeepLinkFeatureIdentifier.LOGOUT.featureString,
        DeepLinkFeatureIdentifier.SWITCH_ORG.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.LOGOUT
        }
    },
    MANAGE_LINKED_DEVICES(DeepLinkFeatureIdentifier.MANAGE_LINKED_DEVICES.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ManageLinkedDevices()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    /**
     * Education-question links land on medical advice rather than on the EDUCATION entry.
     */
    MEDICAL_ADVICE(
        DeepLinkFeatureIdentifier.MEDICAL_ADVICE.featureString,
        DeepLinkFeatureIdentifier.EDUCATION_QUESTION.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MedicalAdvice()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GET_MEDICAL_ADVICE
        }
    },
    MEDICATIONS(
        DeepLinkFeatureIdentifier.MEDICATIONS.featureString,
        DeepLinkFeatureIdentifier.MEDICATIONS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Medications()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MEDICATIONS_LIST
        }
    },
    MESSAGES(
        DeepLinkFeatureIdentifier.MESSAGES.featureString,
        DeepLinkFeatureIdentifier.MESSAGES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Messages()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MESSAGES_LIST
        }
    },
    MESSAGE_DETAIL(
        DeepLinkFeatureIdentifier.MESSAGE_DETAILS.featureString,
        DeepLinkFeatureIdentifier.MESSAGE_DETAILS2.featureString,
        DeepLinkFeatureIdentifier.CONVERSATION_DETAILS.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // id takes precedence over mid, and with neither present the activity gets an empty
            // message id. All three aliases, including conversation details, share this parsing.
            val messageId = map["id"] ?: map["mid"] ?: ""
            return WPAPIActivityIdentifier.MessageDetails(messageId)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MESSAGE_DETAIL
        }
    },
    /**
     * Holds the second and third account-settings strings, so those links reach the mobile
     * settings base feature while the first string reaches ACCOUNT_SETTINGS.
     */
    MOBILE_ACCOUNT_SETTINGS(
        DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS2.featureString,
        DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS3.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_ACCOUNT_SETTINGS
        }
    },
    MOBILE_APP_REVIEW(DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // App review links resolve only to a base feature; no API activity is built.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_APP_REVIEW
        }
    },
    MOBILE_PERSONALIZE(DeepLinkFeatureIdentifier.PERSONALIZE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Personalize()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PERSONALIZE
        }
    },
    MOBILE_VERIFICATION(DeepLinkFeatureIdentifier.MOBILE_VERIFICATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MobileVerification()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MOBILE_VERIFICATION
        }
    },
    MY_DOCUMENTS(
        DeepLinkFeatureIdentifier.MY_DOCUMENTS.featureString,
        DeepLinkFeatureIdentifier.MY_DOCUMENTS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.MyDocuments()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MY_DOCUMENTS
        }
    },
    MYCHART_NOW_HOME(
        DeepLinkFeatureIdentifier.MYCHART_NOW_HOME.featureString,
        DeepLinkFeatureIdentifier.MYCHART_NOW_HOME2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Both MyChart Now home aliases open the same activity without reading parameters.
            return WPAPIActivityIdentifier.MyChartNowHome()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.MYCHART_NOW_HOME
        }
    },
    NATIVE_EXTERNAL_PAYMENTS(DeepLinkFeatureIdentifier.NATIVE_EXTERNAL_PAYMENT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // External payment links map to the EXTERNAL_PAYMENT_WINDOW base feature with no API
            // activity.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.EXTERNAL_PAYMENT_WINDOW
        }
    },
    NOTIFICATION_PREFERENCES(DeepLinkFeatureIdentifier.NOTIFICATION_PREFERENCES.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.NOTIFICATION_PREFERENCES
        }
    },
    ONDEMANDTELEHEALTH(
        DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH.featureString,
        DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // rfvId wins over selRfvId. If neither is present, OnDemandVideoVisit receives null
            // rather than the empty-string default most entries here use.
            val rfvId = map["rfvId"] ?: map["selRfvId"]
            return WPAPIActivityIdentifier.OnDemandVideoVisit(rfvId)
        }

        override fun getBaseFeature(): BaseFeatureType {
            // Both telehealth aliases map to the QUICKSCHEDULE base feature.
            return BaseFeatureType.QUICKSCHEDULE
        }
    },
    ONMYWAY(
        DeepLinkFeatureIdentifier.ON_MY_WAY.featureString,
        DeepLinkFeatureIdentifier.ON_MY_WAY2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.OnMyWay()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.ONMYWAY
        }
    },
    OPEN_ATTACHMENT(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Same parameters and defaults as DOCUMENT_DOWNLOAD; the link opens an attachment
            // activity instead.
            val map = deepLink.buildParamMap()
            val dcsId = map["dcsId"] ?: ""
            val dcsExt = map["dcsExt"] ?: ""
            val org = map["org"] ?: ""
            return WPAPIActivityIdentifier.OpenAttachment(dcsId, dcsExt, org)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.OPEN_ATTACHMENT
        }
    },
    OPEN_URL(DeepLinkFeatureIdentifier.OPEN_URL.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // URL links have a base feature only; no parameters are read here.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.OPEN_URL
        }
    },
    PAPERLESS_BILLING(
        DeepLinkFeatureIdentifier.PAPERLESS_BILLING.featureString,
        DeepLinkFeatureIdentifier.PAPERLESS_BILLING2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PaperlessBilling()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PAPERLESS_STATEMENTS
        }
    },
    /**
     * Six aliases covering past appointments, admissions and their notes variants share this
     * entry, and getApiActivity chooses between notes and the after-visit summary for each link.
     */
    PAST_APPOINTMENT(
        DeepLinkFeatureIdentifier.PAST_APPOINTMENT.featureString,
        DeepLinkFeatureIdentifier.PAST_APPOINTMENT2.featureString,
        DeepLinkFeatureIdentifier.PAST_APPOINTMENT3.featureString,
        DeepLinkFeatureIdentifier.PAST_APPOINTMENT_NOTES.featureString,
        DeepLinkFeatureIdentifier.PAST_ADMISSION.featureString,
        DeepLinkFeatureIdentifier.PAST_ADMISSION_NOTES.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // Notes mode is chosen when the link's own feature string is exactly
            // visitsummary/notes, or when a submode parameter equals notes. The nullable equals
            // extension returns false when submode is absent, so a plain link takes the AVS
            // branch. The comparison is case-sensitive: submode=Notes also gives AppointmentAVS.
            val isNotesMode = deepLink.featureString == "visitsummary/notes" || map["submode"].equals("notes")
            // The dat parameter defaults to an empty string and is passed unchanged to whichever
            // activity is built.
            val appointmentDate = map["dat"] ?: ""

            return if (isNotesMode) {
                WPAPIActivityIdentifier.AppointmentNotes(appointmentDate)
            } else {
                WPAPIActivityIdentifier.AppointmentAVS(appointmentDate)
            }
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PAST_APPOINTMENT
        }
    },
    PATIENT_ESTIMATES(
        DeepLinkFeatureIdentifier.PATIENT_ESTIMATES.featureString,
        DeepLinkFeatureIdentifier.PATIENT_ESTIMATES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PatientEstimates()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PATIENT_ESTIMATES
        }
    },
    PATIENT_ESTIMATES_DETAILS(DeepLinkFeatureIdentifier.PATIENT_ESTIMATE_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Estimate detail links resolve only to a base feature, while the two
            // PATIENT_ESTIMATES aliases build a PatientEstimates activity.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PATIENT_ESTIMATE_DETAILS
        }
    },
    PERSONAL_INFORMATION(DeepLinkFeatureIdentifier.PERSONAL_INFORMATION.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PersonalInformation()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.NOTIFICATION_PREFERENCES
        }
    },
    PREGNANCY_HUB_ENROLL(DeepLinkFeatureIdentifier.PREGNANCY_HUB_ENROLL.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PregnancyHubEnroll()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREGNANCY_HUB_ENROLL
        }
    },
    /**
     * Premium auto-pay and premium payment links open the same PremiumBilling activity as the
     * plain premium billing aliases, without reading any parameters.
     */
    PREMIUM_BILLING(
        DeepLinkFeatureIdentifier.PREMIUM_BILLING.featureString,
        DeepLinkFeatureIdentifier.PREMIUM_BILLING2.featureString,
        DeepLinkFeatureIdentifier.PREMIUM_BILLING_AUTO_PAY.featureString,
        DeepLinkFeatureIdentifier.PREMIUM_BILLING_PAYMENT.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PremiumBilling()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREMIUM_BILLING
        }
    },
    PREVENTIVE_CARE(DeepLinkFeatureIdentifier.PREVENTIVE_CARE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.PreventiveCare()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PREVENTIVE_CARE
        }
    },
    PROVIDER_DETAILS(DeepLinkFeatureIdentifier.PROVIDER_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val id = map["id"] ?: ""
            // Unlike the csn-based entries, encryption here comes only from the isIdEncrypted
            // flag; the id itself is not inspected. The organisation id is read from h2g_org_id
            // and defaults to an empty string.
            val isIdEncrypted = map["isIdEncrypted"]?.toBoolean() ?: false
            val h2gOrgId = map["h2g_org_id"] ?: ""
            return WPAPIActivityIdentifier.ProviderDetails(id, isIdEncrypted, h2gOrgId)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.PROVIDER_DETAILS
        }
    },
    RESEARCH_STUDIES(DeepLinkFeatureIdentifier.RESEARCH_STUDIES.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ResearchStudies()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    QUESTIONNAIRES(
        DeepLinkFeatureIdentifier.QUESTIONNAIRES.featureString,
        DeepLinkFeatureIdentifier.QUESTIONNAIRES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.Questionnaires()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.QUESTIONNAIRES
        }
    },
    REPORT_VIEWER(DeepLinkFeatureIdentifier.REPORT_VIEWER.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // A missing reportMnemonic becomes an empty string, so a ReportViewer activity is
            // built either way.
            val reportMnemonic = map["reportMnemonic"] ?: ""
            return WPAPIActivityIdentifier.ReportViewer(reportMnemonic)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    SCHEDULING(
        DeepLinkFeatureIdentifier.SCHEDULING.featureString,
        DeepLinkFeatureIdentifier.REQUEST_SCHEDULE.featureString,
        DeepLinkFeatureIdentifier.DIRECT_SCHEDULE.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // Lowercasing with Locale.US keeps the comparison independent of the device locale, so
            // workflow=Ticket or TICKET both match. A missing workflow leaves null, whose
            // equals("ticket") is false, so the general Scheduling activity is built.
            val workflow = map["workflow"]?.lowercase(Locale.US)
            return if (workflow.equals("ticket")) {
                // tktId defaults to an empty string, so a ticket workflow without an id still
                // builds a ticket-scheduling activity.
                val tktId = map["tktId"] ?: ""
                WPAPIActivityIdentifier.AppointmentTicketScheduling(tktId)
            } else {
                WPAPIActivityIdentifier.Scheduling()
            }
        }

        // Decided at each call: the result is SCHEDULE_APPOINTMENT when its isFeatureEnabled is
        // true, and WEB_SCHEDULE_APPOINTMENT otherwise. All three scheduling aliases get the same
        // answer.
        override fun getBaseFeature(): BaseFeatureType {
            val schedulingFeature = BaseFeatureType.SCHEDULE_APPOINTMENT
            return if (schedulingFeature.isFeatureEnabled) {
                schedulingFeature
            } else {
                BaseFeatureType.WEB_SCHEDULE_APPOINTMENT
            }
        }
    },
    SCREENING(DeepLinkFeatureIdentifier.SCREENING.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Screening links resolve only to a base feature.
            return WPAPIActivityIdentifier.Undefined()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SCREENING
        }
    },
    SHARE_EVERYWHERE(DeepLinkFeatureIdentifier.SHARE_EVERYWHERE.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ShareEverywhere()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SHARE_EVERYWHERE
        }
    },
    SHARING_HUB(
        DeepLinkFeatureIdentifier.SHARING_HUB.featureString,
        DeepLinkFeatureIdentifier.SHARING_HUB2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.SharingHub()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    START_VIDEO_VISIT(DeepLinkFeatureIdentifier.START_VIDEO_VISIT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // Uses the same csn precedence and encryption rule as FUTURE_APPOINTMENT_DETAILS.
            // Example: no ecsn and csn=987 gives isCsnEncrypted false.
            val csn = map["ecsn"] ?: map["csn"] ?: ""
            // A non-numeric csn is treated as encrypted
            val isCsnEncrypted = map["ecsn"] != null || csn.toLongOrNull() == null
            return WPAPIActivityIdentifier.StartVideoVisit(csn, isCsnEncrypted)
        }

        // Shares the FUTURE_APPOINTMENT base feature with FUTURE_APPOINTMENT_DETAILS, so starting
        // a video visit and viewing an upcoming appointment map to the same feature.
        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.FUTURE_APPOINTMENT
        }
    },
    SYMPTOM_CHECKER(DeepLinkFeatureIdentifier.SYMPTOM_CHECKER.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.SymptomChecker()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.SYMPTOMCHECKER
        }
    },
    TEST_RESULT_DETAILS(
        DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL.featureString,
        DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val orderId = map["orderId"] ?: ""
            val isOrderIdEncrypted = map["isOrderIdEncrypted"]?.toBoolean() ?: false
            // The flag and the numeric test are combined: the order id counts as encrypted if
            // isOrderIdEncrypted is true or if orderId does not parse as a Long. Example:
            // orderId=555 with no flag gives false; orderId=555 with the flag true gives true; a
            // missing orderId becomes empty and counts as encrypted.
            return WPAPIActivityIdentifier.TestResultDetails(orderId, isOrderIdEncrypted || orderId.toLongOrNull() == null)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TEST_RESULTS_DETAIL
        }
    },
    TEST_RESULTS(
        DeepLinkFeatureIdentifier.TEST_RESULTS.featureString,
        DeepLinkFeatureIdentifier.TEST_RESULTS2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TestResults()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TEST_RESULTS_LIST
        }
    },
    TIFF_ATTACHMENT(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val dcsId = map["dcsId"] ?: ""
            val dcsExt = map["dcsExt"] ?: ""
            val org = map["org"] ?: ""
            // Same parameters and defaults as DOCUMENT_DOWNLOAD and OPEN_ATTACHMENT; only the
            // activity type differs.
            return WPAPIActivityIdentifier.TiffAttachment(dcsId, dcsExt, org)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TIFF_ATTACHMENT
        }
    },
    /**
     * HEALTH_REMINDERS.getBaseFeature calls this constant's getBaseFeature, so its rule also
     * decides the result for health-reminder links on servers without HOME_PAGE.
     */
    TODO(
        DeepLinkFeatureIdentifier.TODO.featureString,
        DeepLinkFeatureIdentifier.TODO_OVERDUE.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val overdue = deepLink.buildParamMap()["overdue"] ?: ""
            return if (overdue == "true") {
                WPAPIActivityIdentifier.ToDoOverdue()
            } else {
                WPAPIActivityIdentifier.ToDo()
            }
        }

        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) {
                BaseFeatureType.TODO
            } else {
                BaseFeatureType.HEALTH_REMINDERS_LIST
            }
        }
    },
    TODO_CHANGE(
        DeepLinkFeatureIdentifier.TODO_CHANGES.featureString,
        DeepLinkFeatureIdentifier.TODO_CHANGES2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.ToDoChanges()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) {
                BaseFeatureType.TODO_CHANGE
            } else {
                BaseFeatureType.HEALTH_REMINDERS_LIST
            }
        }
    },
    TODO_CHANGE_DETAILS(DeepLinkFeatureIdentifier.TODO_CHANGE_DETAILS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            val changeId = map["changeId"] ?: ""
            // changeId and changeDAT each default to an empty string when absent.
            val changeDAT = map["changeDAT"] ?: ""
            return WPAPIActivityIdentifier.ToDoChangeDetails(changeId, changeDAT)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TODO_CHANGE_DETAIL
        }
    },
    TODO_LINK_TASK(DeepLinkFeatureIdentifier.TODO_LINK_TASK.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            val map = deepLink.buildParamMap()
            // Uses the same ltkID and ltkInstant keys as EDUCATION_POINT, without that entry's
            // iedId and taskTitle.
            val ltkId = map["ltkID"] ?: ""
            val ltkInstant = map["ltkInstant"] ?: ""
            return WPAPIActivityIdentifier.ToDoLinkTask(ltkId, ltkInstant)
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TODO_LINK_TASK
        }
    },
    TRACK_MY_HEALTH(
        DeepLinkFeatureIdentifier.TRACK_MY_HEALTH.featureString,
        DeepLinkFeatureIdentifier.TRACK_MY_HEALTH2.featureString
    ) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TrackMyHealth()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.TRACK_MY_HEALTH
        }
    },
    TRENDS_DASHBOARD(DeepLinkFeatureIdentifier.TRENDS_DASHBOARD.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.TrendsDashboard()
        }

        override fun getBaseFeature(): BaseFeatureType {
            // The trends dashboard builds its own activity but shares the GENERIC_MO_JUMP base
            // feature.
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    },
    UPCOMING_ORDERS(DeepLinkFeatureIdentifier.UPCOMING_ORDERS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            return WPAPIActivityIdentifier.UpcomingOrders()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.UPCOMING_ORDERS
        }
    },
    VIDEO_VISIT_PARTICIPANTS(DeepLinkFeatureIdentifier.VIDEO_VISIT_PARTICIPANTS.featureString) {
        override fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier {
            // Video visit participant links build their own activity and share GENERIC_MO_JUMP,
            // separate from START_VIDEO_VISIT's FUTURE_APPOINTMENT.
            return WPAPIActivityIdentifier.VideoVisitParticipants()
        }

        override fun getBaseFeature(): BaseFeatureType {
            return BaseFeatureType.GENERIC_MO_JUMP
        }
    };

    /**
     * Returns only the first alias, so a constant's other aliases are never reported here.
     * UNSUPPORTED has no aliases and gives null. Example: MESSAGE_DETAIL gives the MESSAGE_DETAILS
     * string, never the CONVERSATION_DETAILS one.
     */
    val featureString: String? get() {
        return if (this.values.isNotEmpty()) this.values[0] else null
    }

    /**
     * Gets the API activity identifier for the given deep link
     */
    abstract fun getApiActivity(deepLink: DeepLink): WPAPIActivityIdentifier

    /**
     * Get the base feature type related to this activity identifier
     */
    abstract fun getBaseFeature(): BaseFeatureType

    /**
     * Holds the lookup from a tag back to a constant, exposed to Java as a static method through
     * JvmStatic.
     */
    companion object {
        /**
         * Gets the enum that corresponds to the feature string passed in
         *
         * @param tag The feature string to look up
         * @return The enum representation, or null if none was found.
         */
        @JvmStatic
        fun getEnum(tag: String?): MyChartActivityIdentifiers? {
            // Scans constants in declaration order, and each constant's aliases in constructor
            // order, returning on the first match. If one string were listed under two constants,
            // the earlier constant would win. values() returns a fresh array on each call, and the
            // scan costs time in proportion to the total number of aliases. A tag that matches
            // nothing yields null.
            for (activityIdentifier in MyChartActivityIdentifiers.values()) {
                val values = activityIdentifier.values
                for (value in values) {
                    // Equality is delegated to StringUtil.isEqual, so that method's handling of a
                    // null tag decides what a null lookup returns. UNSUPPORTED has no aliases, so
                    // it is never compared.
                    if (StringUtil.isEqual(value, tag)) {
                        return activityIdentifier
                    }
                }
            }
            return null
        }
    }
}
