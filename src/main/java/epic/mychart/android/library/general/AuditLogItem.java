/*
 * Holds one audit record for upload to the MyChart web service and turns it into a WPLog XML
 * element. The constructor fixes every field once: it picks an account id, stamps the current time
 * in the server date format, and prefixes the caller's comment with the Android release and device
 * model. The record can then be written in two ways: toLogString returns the XML as a string built
 * with XmlUtil, and writeXml streams the same five children (AccountID, TimeStamp, Type, Action,
 * Comment), in the same order, into a SoapRequestBuilder.
 */
package epic.mychart.android.library.general;

import android.os.Build;

import epic.mychart.android.library.utilities.CustomAsyncTask.Namespace;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DateUtil.DateFormatType;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

/**
 * Model used for uploading audit logs to the MyChart web service.
 */
public class AuditLogItem {
    /**
     * The numeric code, not the constant name, is what goes into the Action element, so Get is
     * sent as "1" and Put as "2".
     */
    public enum CommandActionType {
        Get(1),
        Put(2);

        private int value;
        CommandActionType(int val) {
            value = val;
        }
        public int getValue() {
            return value;
        } }

    /**
     * Codes are not contiguous: the list has no 73 or 100, and it jumps from 122 to 145 and then
     * to 184 and 246. Because DoNotLog takes ordinal 0, Medication has ordinal 3 but code 2, so
     * the serialized Type must come from getValue() and never from ordinal().
     */
    public enum LogType {
        DoNotLog(-1),
        Other(0),
        Login(1),
        Medication(2),
        Allergies(3),
        LabResults(4),
        Immunizations(5),
        HealthMaintenance(6),
        HealthSnapshot(7),
        Histories(8),
        EncounterReview(9),
        Demographics(10),
        ProblemList(11),
        AppointmentReview(12),
        AccountInquiry(13),
        Messaging(14),
        ReferralReview(15),
        WalletCard(16),
        Insurance(17),
        AuditTrail(18),
        ChangePassword(19),
        Logout(20),
        PatientNotes(21),
        TermsandConditions(22),
        AccountPayment(23),
        AppointmentSchedule(24),
        AppointmentAutoschedule(25),
        AppointmentCancel(26),
        AppointmentConfirm(27),
        ClassesReview(28),
        ClassesSchedule(29),
        ReferralRequest(30),
        CustomerServiceRequest(31),
        MedicalAdviceRequest(32),
        MedicationRenewalRequest(33),
        HealthMaintenanceSchedule(34),
        AddressChangeRequest(35),
        ContextRelavancy(36),
        ProviderSearch(37),
        ProviderDetails(38),
        DrivingDirections(39),
        RecentPayments(40),
        LabTests(41),
        AccountDetails(42),
        BenefitDetails(43),
        AppointmentDetails(44),
        EncounterDetails(45),
        PHRAllergies(46),
        PHRHealthissues(47),
        PHRImmunizations(48),
        PHRInsurance(49),
        PHRMeds(50),
        PHRProviders(51),
        Claims(52),
        Eligibility(53),
        CCLIST(54),
        CCCSummary(55),
        CRMSummary(56),
        PatPrefs(57),
        ProfileReview(58),
        ProfileChange(59),
        GlucoList(60),
        GlucoMeter(61),
        PatientReport(62),
        Letters(63),
        PrefsUpdate(64),
        PasswordHint(65),
        IPAdmissions(66),
        ProxyAccess(67),
        SwitchContext(68),
        RevokeProxyAccess(69),
        ProxySignup(70),
        AccountSignup(71),
        AccountSignupForProxyUse(72),
        HBAccountDetails(74),
        HospitalAccountDetails(75),
        HospitalStatementDetails(76),
        ResultComponentGraphing(77),
        FlowsheetReportsList(78),
        FlowsheetReportDetail(79),
        CoverageView(80),
        PasswordResetQuesAns(81),
        HistoryQuestionnaire(82),
        PatientEnteredFlowsheet(83),
        PBStatementDetails(84),
        HealthPlanAccessControl(85),
        HealthPlanAddDep(86),
        HealthPlanTermDep(87),
        HealthPlanTermCvg(88),
        HealthPlanOpenEnrollApplication(89),
        HealthPlanRequest(90),
        HealthPlandetail(91),
        HealthPlanSelectPeriod(92),
        HealthPlanSelectApplication(93),
        HealthPlanChgAddr(94),
        HealthPlanChgPCP(95),
        HealthPlanMemDemog(96),
        ViewTicketList(97),
        AppointmentDirCancel(98),
        Questionnaire(99),
        ViewScan(101),
        ProxyEnter(102),
        ProxyExit(103),
        GetPCP(104),
        EVisitPayment(105),
        GrowthChart(106),
        CopayPayment(107),
        PatInitQuestionnaire(108),
        EVisit(109),
        CreditCardManagement(110),
        AlertsRetrievedByRemoteSystem(111),
        LoginFromRemoteSystem(112),
        RemoteCharts(113),
        SwitchToRemoteSite(114),
        DownloadCCD(115),
        CreateExternalLink(116),
        RemoveExternalLink(117),
        SendDocumentToRemoteSystem(118),
        UpdateInsurance(119),
        UpdateAllergies(120),
        UpdateMedications(121),
        UpdateProblems(122),
        StreamingStatusUpdate(145),
        ViewDocument(184),
        /**
         * New entries need their own explicit code, because the Type element sends the number
         * given here.
         */
        DeclineTermsAndConditions(246);

        private int value;
        LogType(int val) {
            value = val;
        }
        public int getValue() {
            return value;
        }
    }

    private final String accountId;
    private final String comment;
    private final CommandActionType actionType;
    private final LogType logType;
    private final String timestamp;

    /**
     * Delegates with useLocalAccountId set to false, so the account id comes from
     * ServiceLocator.getAccountId().
     */
    public AuditLogItem(LogType logType, CommandActionType actionType, String comment) {
        this(logType, actionType, comment, false);
    }

    public AuditLogItem(LogType logType, CommandActionType actionType, String comment, boolean useLocalAccountId ) {

        // Chooses which ServiceLocator id goes into the AccountID element. Whatever it returns at
        // this moment is stored, even if the id changes later.
        if( useLocalAccountId ){
            accountId = ServiceLocator.getLocalAccountId();
        }else {
            accountId = ServiceLocator.getAccountId();
        }
        // The timestamp is captured when the item is built, not when it is sent, so an item queued
        // for a while keeps its creation time. No Context is passed to formatDate here.
        timestamp = DateUtil.formatDate(null, new Date(), DateFormatType.SERVER);
        this.actionType = actionType;
        this.logType = logType;
        // For example, a comment "opened" becomes "Android <release> <model> opened". A null
        // comment is rendered by String.format as the text "null".
        this.comment = String.format("Android %s %s %s", Build.VERSION.RELEASE, Build.MODEL, comment);
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Gives the same element names and order as writeXml, but builds the XML as a plain string
     * instead of writing into a SOAP request.
     */
    public String toLogString() {
        StringBuilder logStr = new StringBuilder();
        logStr.append(XmlUtil.openTag("WPLog"))
                .append(XmlUtil.element("AccountID", accountId))
                .append(XmlUtil.element("TimeStamp", timestamp))
                .append(XmlUtil.element("Type", String.valueOf(logType.getValue())))
                .append(XmlUtil.element("Action", String.valueOf(actionType.getValue())))
                .append(XmlUtil.element("Comment", comment))
                .append(XmlUtil.closeTag("WPLog"));

        return logStr.toString();
    }
    /**
     * Writes into whatever element the builder currently has open, so the caller decides where the
     * WPLog block sits in the request. Any IOException from the builder is passed straight to the
     * caller.
     */
    public void writeXml(SoapRequestBuilder soapRequestBuilder) throws IOException {
        // Every element, including the WPLog wrapper, is written in this one namespace.
        final Namespace XMLNAMESPACE = Namespace.MyChart_2010_Service;
        soapRequestBuilder.startElement("WPLog", XMLNAMESPACE);
        soapRequestBuilder.writeElement("AccountID", accountId, XMLNAMESPACE);
        soapRequestBuilder.writeElement("TimeStamp", timestamp, XMLNAMESPACE);
        soapRequestBuilder.writeElement("Type", String.valueOf(logType.getValue()), XMLNAMESPACE);
        soapRequestBuilder.writeElement("Action", String.valueOf(actionType.getValue()), XMLNAMESPACE);
        soapRequestBuilder.writeElement("Comment", comment, XMLNAMESPACE);
        soapRequestBuilder.endElement("WPLog", XMLNAMESPACE);
    }
}
