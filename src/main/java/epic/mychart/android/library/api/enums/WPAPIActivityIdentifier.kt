/*
 * Models each screen a deep link can open as a subclass of one sealed, serializable type; each
 * subclass carries the DeepLinkFeatureIdentifier it maps to and any values that screen needs. The
 * base deepLinkUrl builds the scheme-and-feature part of the link. Subclasses with arguments
 * override it: they turn their fields into a map, pass it to the private companion helper
 * toQueryString and append the result to the base link. A null feature, used only by Undefined,
 * makes the URL null. equals and hashCode read all member properties by reflection, so two
 * instances of the same class holding the same values compare equal; allCases builds one instance
 * of each subclass it lists.
 */
package epic.mychart.android.library.api.enums

import android.net.Uri

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier

import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.general.PatientAccess
import epic.mychart.android.library.messages.MessagesActivity
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.StringUtil

import java.io.Serializable
import java.util.Date

import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/**
 * Identifies an activity that can be opened through a deep link.
 */
 sealed class WPAPIActivityIdentifier(
   val feature: DeepLinkFeatureIdentifier?
): Serializable {

   /**
    * Undefined is the only subclass built with a null feature, so its deepLinkUrl is always null;
    * being internal, only this module can create it.
    */
   internal class Undefined: WPAPIActivityIdentifier(null)
   /**
    * Subclasses with no constructor arguments keep the base deepLinkUrl, so their link has no
    * query. Their only property is the inherited feature, so any two instances of the same such
    * class are equal.
    */
   class AccountDeactivation: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION)
   class AccountSettings: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS)
   class AddFlowsheetReadings(val episodeId: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ADD_FLOWSHEET_READINGS) {
      /**
       * The link is the base URL plus "?id=" and the episode, e.g. episodeId "E1" gives the
       * feature link followed by "?id=E1".
       */
      override fun deepLinkUrl(): String? {
         var queryString = ""
         // The query is built only when a feature exists. With no feature, super.deepLinkUrl() is
         // null and the safe call on plus keeps the whole result null, so the query string would
         // be discarded anyway.
         feature?.run {
            queryString = toQueryString(mapOf("id" to episodeId))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class Allergies: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ALLERGIES)
   /**
    * Unlike the other subclasses, the query here depends on the runtime type of person, and four
    * of its values are computed rather than copied from fields; see buildParams.
    */
   class AppointmentArrivalCheckIn(val csn: String, val person: IWPPerson, val appointmentTime: Date, val selfArrivalMechanism: WPAPIAppointmentSelfArrivalMechanism): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_CHECKIN) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(buildParams())
         }
         return super.deepLinkUrl()?.plus(queryString)
      }

      /**
       * Returns an empty map when person is not a PatientAccess. toQueryString then returns an
       * empty string, so the link carries only the feature part and none of the appointment
       * values.
       */
      private fun buildParams(): Map<String, String> {
         val mutableMap = HashMap<String, String>()
         val person = this.person as? PatientAccess ?: return mutableMap
         // appointmentTime is formatted as ISO 8601 with no context argument and then passed
         // through Uri.encode before it is placed in the map.
         val startTime = Uri.encode(DateUtil.formatDate(null, appointmentTime, DateUtil.DateFormatType.ISO_8601))
         val patientIndex = person.patientIndex
         // Both flags come from the single selfArrivalMechanism, so at most one of them is "true".
         // BLUETOOTH_BEACONS gives isInitiatedWithBeacons=true and isUserInitiated=false,
         // USER_INITIATED gives the reverse, and any other mechanism sets both to false. mapOf
         // keeps this key order in the query.
         return mapOf(
            "csn" to csn,
            "startTime" to startTime,
            "patientIndex" to patientIndex.toString(),
            "isInitiatedWithBeacons" to (selfArrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS).toString(),
            "isUserInitiated" to (selfArrivalMechanism == WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED).toString()
         )
      }
   }
   class AppointmentArrivalSetup: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENT_ARRIVAL_SETUP)
   class AppointmentAVS(val dat: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAST_APPOINTMENT) {
      /**
       * The visit identifier goes under the key dat, e.g. "abc" gives "?dat=abc" after the feature
       * part.
       */
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(mapOf("dat" to dat))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class AppointmentNotes(val dat: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAST_APPOINTMENT) {
      // Same link as the visit summary, opened on the notes section
      override fun deepLinkUrl(): String? {
         // The ampersand only joins correctly because the AppointmentAVS link already opens a
         // query with "?dat=", e.g. dat "abc" gives "…?dat=abc&submode=notes". The result comes
         // entirely from a new AppointmentAVS, which shares the PAST_APPOINTMENT feature with this
         // class.
         return AppointmentAVS(dat).deepLinkUrl() + "&submode=notes"
      }
   }

   class AppointmentList: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.APPOINTMENTS)

   class AppointmentTicketScheduling(val ticketId: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SCHEDULING) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // workflow is always the literal "ticket" and only tktId varies, e.g. ticketId "42"
            // gives "?workflow=ticket&tktId=42".
            queryString = toQueryString(mapOf("workflow" to "ticket", "tktId" to ticketId))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class AskAQuestion: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ASK_QUESTION)
   class BillingAutoPay(val accountId: String?, val context: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_AUTO_PAY) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // A null accountId or context is sent as an empty value rather than dropped, so both
            // keys always appear, e.g. null and "c" give "?ID=&context=c".
            queryString = toQueryString(mapOf("ID" to (accountId ?: ""), "context" to (context ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class BillingCustomerService(val encryptedAccountId: String, val encryptedBillingContext: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_CUSTOMER_SERVICE) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Both values go into the map unchanged; toQueryString percent-encodes them, so
            // characters such as "+" or "/" in them are escaped in the link.
            queryString = toQueryString(mapOf("account" to encryptedAccountId, "context" to encryptedBillingContext))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class BillingSummary : WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING)
   class BillingPayment(val accountId: String?, val context: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.BILLING_PAYMENTS) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Same keys and the same null-to-empty handling as BillingAutoPay; the two classes
            // differ only in the feature.
            queryString = toQueryString(mapOf("ID" to (accountId ?: ""), "context" to (context ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class CareJourneys: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CARE_JOURNEYS)
   class CareTeam: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CARE_TEAM)
   class ChangePassword: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CHANGE_PASSWORD)
   class ChangeShortcuts: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHORTCUT_PERSONALIZATION)
   class Claims: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CLAIMS)
   class CommunicationPreferences: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES)
   class ContactVerification: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CONTACT_VERIFICATION)
   class ContinuingCare(val encounterCsn: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CONTINUING_CARE) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // The key is nowEncounterCSN, not the plain csn used by other subclasses, e.g. "123"
            // gives "?nowEncounterCSN=123".
            queryString = toQueryString(mapOf("nowEncounterCSN" to encounterCsn))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class Copyright: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COPYRIGHT)
   class CovidStatus: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COVID_STATUS)
   class CustomerService: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.CUSTOMER_SERVICE)
   class DocumentDownload(val dcsId: String, val dcsExt: String?, val orgId: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.DOCUMENT_DOWNLOAD) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // A null dcsExt or orgId becomes an empty value, so all three keys always appear.
            // DocumentDownload, OpenAttachment and TiffAttachment build this same query and differ
            // only in the feature.
            queryString = toQueryString(mapOf("dcsId" to dcsId, "dcsExt" to (dcsExt ?: ""), "org" to (orgId ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class DocumentHub: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.DOCUMENT_HUB)
   class DrivingDirections(val address: String, val latitude: String?, val longitude: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.DRIVING_DIRECTIONS) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Coordinates are sent only when both are present. If either is null, both are left
            // out and only the address is sent, e.g. latitude "1.5" with a null longitude gives
            // just "?address=…".
            queryString = if (latitude != null && longitude != null) {
               toQueryString(mapOf("address" to address, "latitude" to latitude, "longitude" to longitude))
            } else {
               toQueryString(mapOf("address" to address))
            }
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   /**
    * isCsnEncrypted defaults to true here, while the flags in FutureAppointmentDetails,
    * StartVideoVisit and TestResultDetails default to false. It is a var, so setting it after
    * creation changes the link and the results of equals and hashCode.
    */
   class EcheckIn(val csn: String, var isCsnEncrypted: Boolean = true): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ECHECKIN) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(mapOf("csn" to csn, "isCsnEncrypted" to isCsnEncrypted.toString()))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class Education: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EDUCATION)
   /**
    * Shares the EDUCATION feature with Education and adds titleId, so the two links differ only by
    * the query, e.g. "?titleId=T1".
    */
   class EducationTableOfContents(val titleId: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EDUCATION) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(mapOf("titleId" to titleId))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class EducationPoint(val iedId: String, val taskId: String?, val taskInstant: String?, val taskTitle: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EDUCATION_POINT) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Key names differ from the field names (iedID, ltkID, ltkInstant). A null optional
            // value becomes an empty string, so all four keys always appear.
            queryString = toQueryString(mapOf("iedID" to iedId, "ltkID" to (taskId ?: ""), "ltkInstant" to (taskInstant ?: ""), "taskTitle" to (taskTitle ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class EmailVerification: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EMAIL_VERIFICATION)
   class Evisit: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.EVISIT)
   class FamilyAccess: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FAMILY_ACCESS)
   class FeatureLibrary: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FEATURE_LIBRARY)
   class FinancialAssistance: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FINANCIAL_ASSISTANCE)
   class FutureAppointmentDetails(val csn: String, var isCsnEncrypted: Boolean = false): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT) {
      override fun deepLinkUrl(): String? {
         var queryString = ""

         // The flag chooses the parameter name instead of being sent as a value: an encrypted
         // "abc" gives "?ecsn=abc" and a plain one gives "?csn=abc".
         val csnKey = if (isCsnEncrypted) "ecsn" else "csn"
         feature?.run {
            queryString = toQueryString(mapOf(csnKey to csn))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class HealthIssues: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HEALTH_ISSUES)
   class HealthSummary: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HEALTH_SUMMARY)
   class HistoryQuestionnaire: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.HISTORY_QNR)
   class Immunizations: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.IMMUNIZATIONS)
   class InsuranceCard: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.INSURANCE_CARD)
   class InsuranceSummary: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.INSURANCE_SUMMARY)
   class InsuranceCoverageDetails: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.INSURANCE_COVERAGE_DETAILS)
   class Letters: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.LETTERS)
   class LinkMyAccounts: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE)
   class ManageLinkedDevices: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MANAGE_LINKED_DEVICES)
   class MedicalAdvice: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MEDICAL_ADVICE)
   class Medications: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MEDICATIONS)
   class Messages: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MESSAGES)
   class MessageDetails(val messageId: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MESSAGE_DETAILS) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // The key is the constant MessagesActivity.MESSAGE_ID_PARAM rather than a literal, so
            // changing that constant changes these links.
            queryString = toQueryString(mapOf(MessagesActivity.MESSAGE_ID_PARAM to messageId))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class MobileVerification: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MOBILE_VERIFICATION)
   class MyChartNowHome: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MYCHART_NOW_HOME)
   class MyDocuments: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.MY_DOCUMENTS)
   class OnDemandVideoVisit(val reasonForVisitId: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ON_DEMAND_TELEHEALTH) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         // This override tests the id instead of feature; if feature is null, super still returns
         // null and so does the result. A null or empty id leaves the query empty; otherwise the
         // same id goes under both rfvId and selRfvId, e.g. "7" gives "?rfvId=7&selRfvId=7". The
         // !! is reached only after the null check.
         if (!StringUtil.isNullOrEmpty(reasonForVisitId)) {
            queryString = toQueryString(mapOf("rfvId" to reasonForVisitId!!, "selRfvId" to reasonForVisitId!!))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }

   class OnMyWay: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.ON_MY_WAY)

   class OpenAttachment(val dcsId: String, val dcsExt: String?, val orgId: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(mapOf("dcsId" to dcsId, "dcsExt" to (dcsExt ?: ""), "org" to (orgId ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class PaperlessBilling: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PAPERLESS_BILLING)
   class PatientEstimates: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PATIENT_ESTIMATES)
   class PersonalInformation: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PERSONAL_INFORMATION)
   class Personalize: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PERSONALIZE)
   class PremiumBilling: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREMIUM_BILLING)
   class PreventiveCare: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREVENTIVE_CARE)
   class PregnancyHubEnroll: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PREGNANCY_HUB_ENROLL)
   /**
    * @param providerId The provider id.
    * @param isProviderIdEncrypted True if the id is encrypted. False otherwise.
    * @param orgId The org id for the provider.
    */
   class ProviderDetails(
           val providerId: String, val isProviderIdEncrypted: Boolean = false, val orgId: String?
   ): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.PROVIDER_DETAILS) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Unlike the other subclasses, a null orgId is dropped rather than sent empty, e.g.
            // ("p1", false, null) gives "?id=p1&isIdEncrypted=false". filterValues keeps insertion
            // order, and mapValues casts the remaining values to String for toQueryString.
            val queryMap = mapOf(
                    "id" to providerId,
                    "isIdEncrypted" to isProviderIdEncrypted.toString(),
                    "h2g_org_id" to orgId
            ).filterValues { it != null }.mapValues { it.value as String }
            queryString = toQueryString(queryMap)
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class Questionnaires: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.QUESTIONNAIRES)
   class ReportViewer(val reportMnemonic: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.REPORT_VIEWER) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // The mnemonic is sent unchanged under the key reportMnemonic, apart from the
            // percent-encoding that toQueryString applies.
            queryString = toQueryString(mapOf("reportMnemonic" to reportMnemonic))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class ResearchStudies: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.RESEARCH_STUDIES)
   class Scheduling: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SCHEDULING)
   class ShareEverywhere: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHARE_EVERYWHERE)
   class SharingHub: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SHARING_HUB)
   class StartVideoVisit(val csn: String, var isCsnEncrypted: Boolean = false): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.START_VIDEO_VISIT) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // This class sends the flag as a value, unlike FutureAppointmentDetails, which uses it
            // to pick the key. By default csn "9" gives "?csn=9&isCsnEncrypted=false".
            queryString = toQueryString(mapOf("csn" to csn, "isCsnEncrypted" to isCsnEncrypted.toString()))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class SymptomChecker: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.SYMPTOM_CHECKER)
   class TestResultDetails(val orderId: String, var isOrderIdEncrypted: Boolean = false): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TEST_RESULT_DETAIL) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // The flag is a var defaulting to false and is sent as "true" or "false" under
            // isOrderIdEncrypted, e.g. "?orderId=5&isOrderIdEncrypted=false".
            queryString = toQueryString(mapOf("orderId" to orderId, "isOrderIdEncrypted" to isOrderIdEncrypted.toString()))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class TestResults: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TEST_RESULTS)
   class TiffAttachment(val dcsId: String, val dcsExt: String?, val orgId: String?): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            queryString = toQueryString(mapOf("dcsId" to dcsId, "dcsExt" to (dcsExt ?: ""), "org" to (orgId ?: "")))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class ToDo: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO)
   class ToDoChanges: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_CHANGES)
   class ToDoChangeDetails(val changeId: String, val changeDAT: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_CHANGE_DETAILS) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // Both values are non-null Strings, so both keys always appear, e.g.
            // "?changeId=1&changeDAT=2".
            queryString = toQueryString(mapOf("changeId" to changeId, "changeDAT" to changeDAT))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class ToDoLinkTask(val ltkID: String, val ltkInstant: String): WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_LINK_TASK) {
      override fun deepLinkUrl(): String? {
         var queryString = ""
         feature?.run {
            // The keys keep the field names' casing exactly, ltkID and ltkInstant, which matches
            // the keys EducationPoint uses for its task values.
            queryString = toQueryString(mapOf("ltkID" to ltkID, "ltkInstant" to ltkInstant))
         }
         return super.deepLinkUrl()?.plus(queryString)
      }
   }
   class ToDoOverdue: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TODO_OVERDUE)
   class TrackMyHealth: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TRACK_MY_HEALTH)
   class TrendsDashboard: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.TRENDS_DASHBOARD)
   class UpcomingOrders: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.UPCOMING_ORDERS)
   class VideoVisitParticipants: WPAPIActivityIdentifier(DeepLinkFeatureIdentifier.VIDEO_VISIT_PARTICIPANTS)

   /**
    * The base link is the fixed scheme prefix followed by the feature's featureString, with no
    * query. Subclasses that do not override this return exactly this value; the overrides append
    * their query to it.
    */
   open fun deepLinkUrl(): String? = feature?.let { "epichttp://" + it.featureString }

   companion object {
      /**
       * Joins the entries as key=value pairs separated by "&", in the map's iteration order, and
       * prefixes "?", e.g. mapOf("a" to "x y", "b" to "1") gives "?a=x%20y&b=1". Only values are
       * encoded; keys are appended exactly as given.
       */
      private fun toQueryString(map: Map<String, String>): String {
         // An empty map gives an empty string rather than a bare "?", so appending it leaves the
         // base URL unchanged.
         if (map.isEmpty()) return ""

         val builder = StringBuilder()
         val iterator = map.keys.iterator()
         while (iterator.hasNext()) {
            val key = iterator.next()
            builder.append(key)
            builder.append("=")
            // The value is percent-encoded, and any space still present after encoding is written
            // as %20.
            builder.append(Uri.encode(map[key]).replace(" ", "%20"))
            builder.append("&")
         }
         // Every pair ends with "&", so the last character is removed to avoid a trailing
         // separator. The map is non-empty at this point, so the builder is never empty when it is
         // indexed.
         if (builder[builder.length - 1] == '&') builder.deleteCharAt(builder.length - 1)
         return "?$builder"
      }

      @JvmStatic
      val allCases: List<WPAPIActivityIdentifier>
         get() {
            val list = arrayListOf<WPAPIActivityIdentifier>()
            list.apply {
               // Undefined is included, so callers iterating this list will see one element whose
               // deepLinkUrl is null.
               add(Undefined())
               add(AccountDeactivation())
               add(AccountSettings())
               add(AddFlowsheetReadings("String"))
               add(Allergies())
               add(AppointmentArrivalSetup())
               add(AppointmentAVS("String"))
               add(AppointmentNotes("String"))
               add(AppointmentList())
               add(AppointmentTicketScheduling("String"))
               add(AskAQuestion())
               add(BillingAutoPay("String", "String"))
               add(BillingSummary())
               add(BillingPayment("String", "String"))
               add(CareJourneys())
               add(CareTeam())
               add(ChangePassword())
               add(ChangeShortcuts())
               add(Claims())
               add(CommunicationPreferences())
               add(ContactVerification())
               add(Copyright())
               add(CovidStatus())
               add(CustomerService())
               add(DocumentDownload("String", null, null))
               add(DocumentHub())
               add(DrivingDirections("String", null, null))
               add(EcheckIn("String", false))
               add(Education())
               add(EducationTableOfContents("String"))
               add(EducationPoint("String", null, null, null))
               add(EmailVerification())
               add(Evisit())
               add(FamilyAccess())
               add(FeatureLibrary())
               add(FinancialAssistance())
               add(FutureAppointmentDetails("String"))
               add(HealthIssues())
               add(HealthSummary())
               add(HistoryQuestionnaire())
               add(Immunizations())
               add(InsuranceCard())
               add(InsuranceSummary())
               add(InsuranceCoverageDetails())
               add(Letters())
               add(LinkMyAccounts())
               add(ManageLinkedDevices())
               add(MedicalAdvice())
               add(Medications())
               add(Messages())
               add(MessageDetails("String"))
               add(MobileVerification())
               add(MyChartNowHome())
               add(MyDocuments())
               add(OnDemandVideoVisit("String"))
               add(OnMyWay())
               add(OpenAttachment("String", null, null))
               add(PaperlessBilling())
               add(PatientEstimates())
               add(PersonalInformation())
               add(Personalize())
               add(PremiumBilling())
               add(PreventiveCare())
               add(PregnancyHubEnroll())
               // Because equals compares property values, an element here equals another instance
               // only when every argument matches too, e.g. only another ProviderDetails("String",
               // false, null).
               add(ProviderDetails("String", false, null))
               add(Questionnaires())
               add(ReportViewer("String"))
               add(ResearchStudies())
               add(Scheduling())
               add(ShareEverywhere())
               add(SharingHub())
               add(StartVideoVisit("String", false))
               add(SymptomChecker())
               add(TestResults())
               add(TestResultDetails("", false))
               add(TiffAttachment("String", null, null))
               add(ToDo())
               add(ToDoChanges())
               add(ToDoChangeDetails("String", "String"))
               add(ToDoLinkTask("String", "String"))
               add(ToDoOverdue())
               add(TrackMyHealth())
               add(TrendsDashboard())
               add(UpcomingOrders())
               add(VideoVisitParticipants())
            }
            return list
         }
   }

   override fun equals(other: Any?): Boolean {
      // A null argument or a different runtime class returns false before any reflection runs. For
      // example, AppointmentAVS("a") and AppointmentNotes("a") are not equal even though they
      // share a feature and a dat value.
      if (other !is WPAPIActivityIdentifier || other.javaClass != javaClass) return false
      // Compares every member property reflectively, so two instances match only when all their
      // values match. Properties come from this object's class, so an object of another subclass
      // never matches.
      javaClass.kotlin.memberProperties.forEach {
         @Suppress("UNCHECKED_CAST")
         val property = it as KProperty1<Any, *>
         // memberProperties also yields the inherited feature, so it is compared along with each
         // subclass's own fields.
         val propertyRight: Any? = property.get(this)
         val propertyLeft: Any? = property.get(other)

         // Two values match when they are equal by ==, or when their toString results agree. Two
         // nulls both print "null" and so match, e.g. two DocumentDownload("a", null, null)
         // instances are equal.
         val equals = (propertyRight != null && propertyRight == propertyLeft)
                 || propertyRight.toString() == propertyLeft.toString()

         if (!equals) return false
      }
      return true
   }

   /**
    * Starts from the class's hash and folds in each property's toString hash with a multiplier of
    * 31. Because it is built from the same strings that equals falls back on, instances that
    * equals accepts through matching strings get the same hash.
    */
   override fun hashCode(): Int =
      javaClass.kotlin.memberProperties.fold(javaClass.hashCode()) { acc, it ->
         @Suppress("UNCHECKED_CAST")
         val property = it as KProperty1<Any, *>
         // A null property adds the hash of "null". Since var fields such as isCsnEncrypted are
         // included, changing one after an instance has been stored in a hash-based collection
         // changes its hash.
         31 * acc + property.get(this).toString().hashCode()
      }
}
