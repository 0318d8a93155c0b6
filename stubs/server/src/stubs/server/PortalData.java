/*
 * Server replacement (stubs/): the patient-portal server the app talks to cannot be had here. This is the
 * data it serves: organisations, users and their patients (with their messages), loaded from
 * portal-data.json, plus the live sessions, tickets and one-time codes the server hands out. Writes change
 * this data in memory.
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PortalData {

    public static class Organization {
        String id;
        String name;
        String brandName;
        String websiteName;
        String country;
        String locations;
        String termsText;
        /** Whether the app shows a Copyright row in account settings. */
        boolean requiresCopyrightLink;
        /** The contacts the login screen's help options offer. */
        String supportPhone;
        String supportEmail;
        /** The login screen's banner, its feature buttons and its help's support options (in place of the phonebook's contacts), and the pages they open by name. */
        LoginBanner infoBanner;
        List<LoginLink> loginFeatures = new ArrayList<>();
        List<LoginLink> supportFeatures = new ArrayList<>();
        Map<String, String> preloginPages;
        /** Failed password logins in a row that lock a user out (none when 0), and the password resets a locked-out user may start. */
        int maxFailedLogins;
        int maxPasswordResets;
        /** The consent to text messages that the two-factor delivery screen asks for; none when null. */
        SmsConsent smsConsent;
        /** The identity provider the organisation's web (SAML) login page offers, and the name its login button shows; none when null. */
        String samlIdp;
        String samlIdpName;
        Map<String, String> customStrings;
        Map<String, String> colors;
        Map<String, String> options;
        List<String> menuApplications = new ArrayList<>();
        List<MenuGroup> homeMenu = new ArrayList<>();
        Map<String, String> customModes;
        CovidOffers covid;
        List<CustomFeature> customFeatures = new ArrayList<>();
        List<CancelReason> cancelReasons = new ArrayList<>();
        Scheduling scheduling;
        /** The Available<year>Features mask of each year it names, in place of the server's default mask for that year. */
        Map<Integer, Long> availableFeatures;
        /** The kinds of item whose inline education the organisation offers, as the app names them (DIAGNOSES, ...). */
        List<String> educationSources = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        /** As a patient's linked organisation, its link has failed: the patient's records there can't be had. */
        boolean failed;
    }

    /**
     * What an organisation offers with the COVID-19 status: its screening's questions, the questionnaire where patients enter vaccine doses, and its links;
     * the barcodes' "Learn more" link and the health wallet's link on the wallet export, none when null.
     */
    public static class CovidOffers {
        List<String> screeningQuestions = new ArrayList<>();
        String vaccineQuestionnaire;
        List<CovidLink> links = new ArrayList<>();
        CovidLink learnMoreLink;
        CovidLink healthWalletLink;
    }

    public static class CovidLink {
        String name;
        String url;
    }

    /** The login screen's banner: its short text, the long text a tap shows, and its type (Info, Warning). */
    public static class LoginBanner {
        String shortText;
        String longText;
        String type;
    }

    /** A login screen button or support option: the pre-login page it opens by name, or else its link. */
    public static class LoginLink {
        String name;
        String page;
        String uri;
    }

    /** The call to action of the consent to two-factor text messages, and the pre-login pages of its terms and privacy policy. */
    public static class SmsConsent {
        String callToAction;
        String termsPage;
        String privacyPage;
    }

    /** An organisation's own springboard tile: type 1 opens a web address, type 0 another app (its store page when it is missing), type 4 the link the server resolves for its fdiId. */
    public static class CustomFeature {
        String name;
        int type;
        String uri;
        String packageName;
        String className;
        String appStoreUrl;
        String fdiId;
        /** The organisation's own page (custom mode) a web-mode tile opens. */
        String webMode;
        /** With a label, the feature is also a link a visit's Get ready can offer: the button's label and the line above it. */
        String label;
        String details;
    }

    /** What patients can book themselves: reasons for visit, the providers who see them, and the hours each provider keeps on weekdays up to daysAhead days out. */
    public static class Scheduling {
        List<VisitReason> reasons = new ArrayList<>();
        List<SchedulingProvider> providers = new ArrayList<>();
        List<String> hours = new ArrayList<>();
        int daysAhead = 30;
    }

    public static class VisitReason {
        String id;
        String name;
        String visitTypeId;
        String visitType;
        int minutes;
        String instructions;
        List<String> providers = new ArrayList<>();
    }

    public static class SchedulingProvider {
        String id;
        String name;
        boolean pcp;
        String departmentId;
        String department;
        String centerId;
        String center;
        String departmentPhone;
        Address departmentAddress;
    }

    /** A postal address: its street lines, then city, state and ZIP code. */
    public static class Address {
        List<String> lines = new ArrayList<>();
        String city;
        String state;
        String zip;
    }

    /** A button of a home feed card: its text and the link it opens. */
    public static class FeedAction {
        String text;
        String uri;
    }

    /** An earlier slot offered to a wait-listed visit: status 0 active, 1 accepted, 2 declined; it expires hoursToRespond after it was sent, today at sentTime. */
    public static class Offer {
        String id;
        int daysFromToday;
        String time;
        String sentTime = "07:00";
        int hoursToRespond = 24;
        int status;
        boolean viewed;
    }

    /** A reason the organisation offers for cancelling a visit. */
    public static class CancelReason {
        String id;
        String name;
    }

    /** A group of the home page menu; an item with a feature shows only for patients who have it enabled. */
    public static class MenuGroup {
        String id;
        String name;
        List<MenuEntry> items = new ArrayList<>();
    }

    public static class MenuEntry {
        String id;
        String name;
        String uri;
        String feature;
        List<String> synonyms = new ArrayList<>();
    }

    /** A guarantor account: its charges less what has been paid is the amount due. */
    public static class BillingAccount {
        String id;
        String type;
        String guarantor;
        double paid;
        List<Charge> charges = new ArrayList<>();
        List<Statement> statements = new ArrayList<>();
    }

    /** A cost estimate for a planned service: the full cost and the part the patient is expected to pay. */
    public static class Estimate {
        String id;
        String service;
        String date;
        double cost;
        double patientPays;
    }

    /** An insurance premium invoice of a plan the patient buys through the organisation. */
    public static class Premium {
        String plan;
        String due;
        double amount;
    }

    /** Paperless billing: status 0 not signed up, 1 signed up, 2 declined; where new statements are announced. */
    public static class Paperless {
        int status;
        String email;
        String phone;
        boolean emailNotice;
        boolean textNotice;
    }

    /** A statement sent for a billing account, dated yyyy-MM-dd; viewed once the patient has opened it. */
    public static class Statement {
        String billNumber;
        String date;
        double balance;
        boolean viewed;
    }

    public static class Charge {
        String description;
        double amount;
    }

    public static class Patient {
        String accountId;
        String name;
        boolean self;
        List<String> features = new ArrayList<>();
        List<Appointment> appointments = new ArrayList<>();
        List<String> quickLinks = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<TestResult> testResults = new ArrayList<>();
        List<Medication> medications = new ArrayList<>();
        /** The organisation may leave some of the patient's medications off the list it sends. */
        boolean medicationsFiltered;
        List<Pharmacy> pharmacies = new ArrayList<>();
        List<RefillRequest> refillRequests = new ArrayList<>();
        List<BillingAccount> billingAccounts = new ArrayList<>();
        Paperless paperless = new Paperless();
        List<Estimate> estimates = new ArrayList<>();
        List<Premium> premiums = new ArrayList<>();
        String displayName;
        int colorIndex;
        String photo;
        List<CareTeamMember> careTeam = new ArrayList<>();
        List<ToDoTask> tasks = new ArrayList<>();
        List<ToDoChange> toDoChanges = new ArrayList<>();
        ToDoReminders toDoReminders = new ToDoReminders();
        List<Attachment> documents = new ArrayList<>();
        List<Letter> letters = new ArrayList<>();
        List<Order> upcomingOrders = new ArrayList<>();
        List<Coverage> coverages = new ArrayList<>();
        List<ShareCode> shareCodes = new ArrayList<>();
        List<Allergy> allergies = new ArrayList<>();
        List<HealthIssue> healthIssues = new ArrayList<>();
        List<Immunization> immunizations = new ArrayList<>();
        List<Screening> screenings = new ArrayList<>();
        List<HealthAdvisory> healthAdvisories = new ArrayList<>();
        List<Flowsheet> flowsheets = new ArrayList<>();
        GoogleFitAccount googleFit;
        final transient List<FitLink> fitLinks = new ArrayList<>();
        List<Goal> goals = new ArrayList<>();
        List<EducationTitle> education = new ArrayList<>();
        List<Questionnaire> questionnaires = new ArrayList<>();
        Covid covid;
        List<Campaign> campaigns = new ArrayList<>();
        List<PushNotification> pushNotifications = new ArrayList<>();
        List<String> linkedOrganizations = new ArrayList<>();
        List<CommunityUpdate> communityUpdates = new ArrayList<>();
        Admission admission;
        List<CommunicationPreference> communicationPreferences = new ArrayList<>();
        List<String> implants = new ArrayList<>();
        List<String> researchStudies = new ArrayList<>();
        /** Each report's text by the mnemonic a report-viewer link names. */
        Map<String, String> reports = new ConcurrentHashMap<>();
    }

    /** How the patient chose to hear about one topic: the ways (Email, Text message, ...) or none. */
    public static class CommunicationPreference {
        String topic;
        List<String> methods = new ArrayList<>();
    }

    /**
     * The hospital stay a patient is in now (the encounter the Now hub shows): its context (inpatient, emergency),
     * where and since when, the welcome text, the hub's activities (WB_ descriptors) and the stay's reasons.
     */
    public static class Admission {
        String csn;
        String contextId = "inpatient";
        String location;
        int startDaysAgo;
        String welcome;
        List<String> activities = new ArrayList<>();
        List<EncounterProblem> problems = new ArrayList<>();
        List<CareTeamMember> team = new ArrayList<>();
        List<EncounterMedication> medications = new ArrayList<>();
        List<ScheduleEvent> schedule = new ArrayList<>();
        List<StayRequest> requests = new ArrayList<>();
        List<String> afterStay = new ArrayList<>();
        /** The patient's proxies, who do not see the medications hidden from proxies. */
        List<String> proxies = new ArrayList<>();
    }

    /** Something the patient asked for during a stay (an item, a visit) and how far it has got. */
    public static class StayRequest {
        String item;
        String status;
    }

    /** A medication ordered in a stay, scheduled or as needed (prn). */
    public static class EncounterMedication {
        String id;
        String name;
        String dose;
        String units;
        String route;
        String frequency;
        boolean prn;
        /** What its inline education page says; none when null. */
        String education;
        boolean hiddenFromProxies;
    }

    /**
     * An item on a stay's schedule, hoursFromNow after the server's now. Type as the app names it: 1 nursing task,
     * 2 medication given (medication: its id), 3 the patient's own event, 4 appointment, 5 procedure. Status: a
     * task's (0 to do, 1 done) or a dose's (1 given, 4 due); provider: the team member who ordered or does it.
     */
    public static class ScheduleEvent {
        String id;
        String type;
        String name;
        int hoursFromNow;
        int durationMinutes;
        String medication;
        String status = "0";
        String provider;
        String frequency;
        String comments;
        String instructions;
    }

    /** A problem treated in a stay; principal is the reason for the stay. */
    public static class EncounterProblem {
        String id;
        String name;
        boolean principal;
        boolean resolved;
    }

    /** A push notification sent to a patient's devices; deepLinkUrl is the screen it opens. */
    public static class PushNotification {
        String id;
        String title;
        String text;
        String deepLinkUrl;
    }

    /** A health campaign card shown to a patient until dismissed; detail is the text its info page shows. */
    /** A how-to video the organisation offers under a key the app asks for (a screen's video card). */
    public static class Video {
        String key;
        String id;
        String title;
    }

    /** A campaign card and its one button: the label, the info it shows (2 a popup of the detail) and its action (0 none, 1 a link, 2 scheduling). */
    public static class Campaign {
        String id;
        String title;
        String text;
        String detail;
        boolean dismissed;
        String buttonLabel = "Learn more";
        int infoType = 2;
        int actionType;
        String imageUrl = "";
        String actionLabel;
        String actionUrl;
        String actionLinkClicked;
    }

    /**
     * A patient's COVID-19 record: vaccine doses on file, doses the state registry holds that are not yet on file
     * (registry, kept once the patient reconciles them), the latest test result and the quick-access setting. The
     * vaccine sync asks the registry and the other organisations the patient has records at (syncOrganizations); the
     * registry's doses show once it has run, and lastSync holds its result (2 new doses found, 3 none). The test was
     * collected testCollectedDaysAgo and resulted (ordered, while pending) testDaysAgo, at the times of day given; a
     * resulted test names the lab that performed it.
     */
    public static class Covid {
        int dosesRequired = 2;
        String testId;
        String testName;
        String testResult = "NotDetected";
        int testDaysAgo;
        String testOrderedBy;
        Integer testCollectedDaysAgo;
        String testCollectedTime;
        String testResultedTime;
        String testLab;
        /** The linked organisation (id) the test result comes from, where it is not the one the patient logs in to. */
        String testOrganization;
        /** The linked organisation (id) the vaccine doses come from, where it is not the one the patient logs in to. */
        String vaccineOrganization;
        boolean quickAccess;
        List<VaccineDose> doses = new ArrayList<>();
        List<VaccineDose> registry = new ArrayList<>();
        List<String> syncOrganizations = new ArrayList<>();
        String lastSync;
        List<CovidScreening> screenings = new ArrayList<>();
        /** The patient's test results (ids) of the COVID-19 tests before the latest, the latest first; an abnormal one detected. */
        List<String> earlierTests = new ArrayList<>();
    }

    /** A COVID-19 screening the patient answered, hours before the server's now (the latest first); its status as the client's codes give it. */
    public static class CovidScreening {
        String status;
        int hoursAgo;
        String description;
    }

    /** One vaccine dose, given days before the server's today. */
    public static class VaccineDose {
        String id;
        String name;
        String manufacturer;
        String lot;
        String givenBy;
        String location;
        int daysAgo;
    }

    /** A questionnaire assigned to a patient, due in days from the server's today. */
    public static class Questionnaire {
        String id;
        String name;
        int dueInDays;
        List<String> questions = new ArrayList<>();
    }

    /** An education title assigned to a patient (days before the server's today), made of topics of points. */
    public static class EducationTitle {
        String id;
        String title;
        int assignedDaysAgo;
        List<EducationTopic> topics = new ArrayList<>();
    }

    public static class EducationTopic {
        String id;
        String title;
        List<EducationPoint> points = new ArrayList<>();
    }

    /** One point to read; status is the patient's latest response (0 unread, 1 read, 2 done, 3 hidden, 4 question). */
    public static class EducationPoint {
        String id;
        String title;
        String text;
        String status = "0";
    }

    /** A health goal the care team set; type and compliance as the client names them (e.g. BLOOD_PRESSURE, NUMERIC or RATING). */
    public static class Goal {
        String id;
        String text;
        String type = "OTHER";
        String compliance = "RATING";
        List<GoalReading> readings = new ArrayList<>();
    }

    /** A reading toward a goal, newest first, dated in days before the server's today. */
    public static class GoalReading {
        int daysAgo;
        String value;
        boolean onTrack;
    }

    /** The patient's Google Fit account as the fitness service holds it: the sign-in's authorization code and the data points recorded. */
    public static class GoogleFitAccount {
        String email;
        String authCode;
        List<FitPoint> points = new ArrayList<>();
    }

    /** A data point of a Google Fit data source (e.g. derived:com.google.heart_rate.bpm:...), recorded at 07:30 daysAgo days before the server's today. */
    public static class FitPoint {
        String source;
        double value;
        int daysAgo;
    }

    /** A device linked to send the patient's Google Fit readings to the portal. */
    public static class FitLink {
        String id;
        String deviceId;
    }

    /** A tracking flowsheet the patient enters readings into, with its rows and the readings so far. */
    public static class Flowsheet {
        String id;
        String name;
        String instructions;
        List<RowGroup> groups = new ArrayList<>();
        List<FlowsheetRow> rows = new ArrayList<>();
        List<Reading> readings = new ArrayList<>();
    }

    /** A heading of a flowsheet and the rows shown under it. */
    public static class RowGroup {
        String id;
        String name;
        List<String> rowIds = new ArrayList<>();
    }

    /** One measurement a flowsheet tracks; dataType names what it measures (32001 weight, 32018 steps, ...); values outside min to max are refused. */
    public static class FlowsheetRow {
        String id;
        String name;
        String unit;
        int dataType;
        double minValue;
        double maxValue;
        int decimals;
    }

    /** A reading of a row taken at instant (yyyy-MM-dd'T'HH:mm:ss), or at 08:00 daysAgo days before the server's today; source names the device service it came from, if any. */
    public static class Reading {
        String rowId;
        double value;
        int daysAgo;
        String instant;
        String source;

        java.time.LocalDateTime taken() {
            return instant != null ? java.time.LocalDateTime.parse(instant) : LocalDate.now().minusDays(daysAgo).atTime(8, 0);
        }
    }

    /** A letter a clinic sent the patient, dated yyyy-MM-dd. */
    public static class Letter {
        String id;
        String title;
        String from;
        String date;
        String text;
    }

    /** An order placed for the patient that is still to be done (a lab draw, an imaging study). */
    public static class Order {
        String id;
        String name;
        String orderedBy;
        String due;
    }

    /** An insurance coverage and what its ID card shows. */
    public static class Coverage {
        String id;
        String payer;
        String plan;
        String memberId;
        String group;
        String subscriber;
        String phone;
        /** False for a coverage with no ID card on file. */
        boolean idCard = true;
    }

    /** A code the patient made to share their record, with who it is for and when it stops working. */
    public static class ShareCode {
        String code;
        String accessor;
        long expires;
    }

    /** A task a message asks of the patient: type 1 scheduling, 2 questionnaire, 3 history questionnaire. */
    public static class MessageTask {
        String id;
        String name;
        int type;
        boolean completed;
    }

    /** A preventive care topic (health reminder): due dueDaysFromToday (relative to the server's clock), every intervalMonths once done; lastDone yyyy-MM-dd. */
    public static class HealthAdvisory {
        String id;
        String name;
        int dueDaysFromToday;
        int intervalMonths;
        String lastDone;
        /** The visit reason the patient may ask for to have it done. */
        String reasonForVisitId;

        LocalDate due() {
            return LocalDate.now().plusDays(dueDaysFromToday);
        }
    }

    /**
     * The update of a patient's records at a linked organisation (its id): it answers the status asks as still updating
     * for its first checks, then as done, or failed when failed is set; an ended update is told once, then dropped.
     */
    public static class CommunityUpdate {
        String organization;
        int checks;
        boolean failed;
    }

    /** An allergy on a patient's record, noted on date (yyyy-MM-dd), with its reactions and the ids of the organisations it came from (none: the patient's own). */
    public static class Allergy {
        String id;
        String name;
        String date;
        List<String> reactions = new ArrayList<>();
        List<String> organizations = new ArrayList<>();
    }

    /** A current health issue (problem) on a patient's record, noted on date (yyyy-MM-dd), with the ids of the organisations that reported it (none: the patient's own). */
    public static class HealthIssue {
        String id;
        String name;
        String date;
        List<String> organizations = new ArrayList<>();
        /** What its inline education page says; none when null. */
        String education;
    }

    /** An immunization and the dates (yyyy-MM-dd) it was given. */
    public static class Immunization {
        String id;
        String name;
        List<String> dates = new ArrayList<>();
    }

    /** A screening the patient is asked to complete: type 1 TB, 2 immunization history; status 1 not started to 5 completed. */
    public static class Screening {
        int type;
        int status;
        String title;
        String instructions;
    }

    /**
     * A to-do task assigned to a patient, or created by the patient (patientCreated), reminded with its notification group: due every every days at time from
     * daysFromToday (relative to the server's clock) for days days; doneDays and skippedDays are the days (same reckoning) whose
     * instance the patient marked done or skipped; a task with a questionnaire is answered on the questionnaire's page.
     */
    public static class ToDoTask {
        String id;
        String title;
        String description;
        boolean patientCreated;
        int group;
        int daysFromToday;
        int days = 1;
        int every = 1;
        int occurrences;
        String time = "09:00";
        List<Integer> doneDays = new ArrayList<>();
        List<Integer> skippedDays = new ArrayList<>();
        ToDoQuestionnaire questionnaire;
        /** The address a link task (a page the patient opens from the to-do) points to; none for other tasks. */
        String link;
    }

    /**
     * The questionnaire a to-do task asks the patient to answer: its answers are kept under the series answer id; a persistent
     * questionnaire (persistentType 1 general, 2 symptom check-in) can be answered at any time from the to-do's More menu.
     */
    public static class ToDoQuestionnaire {
        String id;
        String seriesAnswerId;
        int persistentType;
        List<String> questions = new ArrayList<>();
    }

    /**
     * When a patient's to-do reminders go out: each notification group (the tasks whose group is its number) at its time of day,
     * or the time the patient chose, in the time zone the patient chose (the server's own zone until then).
     */
    public static class ToDoReminders {
        String timeZone;
        boolean alertWhenTimeZoneDiffers;
        boolean remindWhenDue = true;
        boolean dailyDigest;
        String dailyDigestTime;
        List<ReminderGroup> groups = new ArrayList<>();
    }

    public static class ReminderGroup {
        int number;
        String title;
        String time;
        String personalizedTime;
    }

    /** A change the care team made to a patient's to-do list, daysAgo days before the server's today: the tasks it added, the care team member it sent a message to and why. */
    public static class ToDoChange {
        String id;
        int daysAgo;
        List<String> reasons = new ArrayList<>();
        List<String> taskIds = new ArrayList<>();
        String messageTo;
        boolean viewed;
    }

    /** A provider on a patient's care team; pcp marks the primary care provider; hidden is the patient's own setting. */
    public static class CareTeamMember {
        String id;
        String name;
        String role;
        String specialty;
        String department;
        boolean pcp;
        boolean hidden;
        boolean canMessage;
        boolean canSchedule;
        boolean canRequestAppointment;
        boolean commCenter;
        String bio;
        Map<String, String> aboutMe = new java.util.LinkedHashMap<>();
        String photoColor;
        /** The linked organisation (id) the member is at, where it is not the one the patient logs in to. */
        String organization;

        /** Whether the patient may message this member: the member takes messages and the patient has medical advice. */
        boolean messageableBy(Patient patient) {
            return canMessage && patient.features.contains("MEDICALADVICE");
        }
    }

    /** A medication on a patient's current list, with its prescriber and how to take it. */
    public static class Medication {
        String id;
        String name;
        String dosage;
        String instructions;
        int confirmStatus;
        boolean cancelDirect;
        boolean reschedule;
        boolean cancelRequestSent;
        boolean canWaitList;
        boolean onWaitList;
        Offer offer;
        int echeckin;
        double copay;
        double copayPaid;
        Integer minutesFromNow;
        List<String> summary = new ArrayList<>();
        boolean visitGuide;
        boolean selfArrival;
        int arrival;
        boolean video;
        boolean providerJoined;
        String connection;
        List<String> questionnaires = new ArrayList<>();
        String cancelReason;
        String cancelComment;
        String provider;
        boolean canRefill;
        int refillsRemaining;
        String pharmacyId;
        /** The linked organisation (id) the medication comes from, where it is not the one the patient logs in to. */
        String organization;
    }

    /** A pharmacy the patient fills prescriptions at. */
    public static class Pharmacy {
        String id;
        String name;
        String phone;
        String address;
    }

    /** A refill the patient asked for: the medication, the pharmacy to fill it and the patient's comment. */
    public static class RefillRequest {
        String medicationId;
        String pharmacyId;
        String comment;
    }

    /** A resulted test, dated in days before the server's today; type 1 lab, 2 imaging, 3 procedure, 4 other; webReport: its detail is a portal page. */
    public static class TestResult {
        String id;
        String name;
        int daysAgo;
        String orderedBy;
        String status = "Final";
        int type = 1;
        boolean abnormal;
        boolean read;
        String narrative;
        String impression;
        boolean webReport;
        List<ResultComponent> components = new ArrayList<>();
        List<ResultScan> scans = new ArrayList<>();
        List<String> recipients = new ArrayList<>();
        String note;
        String htmlReport;
        List<String> transcriptions = new ArrayList<>();
        List<ResultAddendum> addenda = new ArrayList<>();
        /** The linked organisation (id) the result comes from, where it is not the one the patient logs in to. */
        String organization;
    }

    /** An addendum signed on a result after its report. */
    public static class ResultAddendum {
        String text;
        String signedBy;
        int daysAgo;
    }

    /** One measured part of a result, with its normal range; flag "A" abnormal, "AA" panic, empty when normal. */
    public static class ResultComponent {
        String name;
        String value;
        String unit;
        String low;
        String high;
        String flag = "";
        String html;
    }

    /** A scan filed on a result: its file type and the file, base64; taken daysAgo (the result's when absent). */
    public static class ResultScan {
        String id;
        String fileName;
        String fileType;
        String data;
        Integer daysAgo;
    }

    /** One message in a patient's mailbox: folder "inbox" (from a provider) or "sent" (to a provider). */
    public static class Message {
        String id;
        String folder;
        String from;
        String to;
        String subject;
        String body;
        String date;
        boolean read;
        boolean canReply;
        List<Attachment> attachments = new ArrayList<>();
        List<MessageTask> tasks = new ArrayList<>();
        /** The CSN of the hospital stay the message belongs to; none for other messages. */
        String encounter;
        /** The linked organisation (id) the message was received from, where it is not the one the patient logs in to. */
        String organization;
    }

    /** A file attached to a message or held in the document center; text is its content, served as a file of its extension. */
    public static class Attachment {
        String id;
        String label;
        String extension;
        String text;
    }

    /** A visit, dated in days from the server's today so upcoming visits stay upcoming. */
    public static class Appointment {
        String csn;
        int daysFromToday;
        String time;
        int durationMinutes;
        String visitType;
        String provider;
        String providerId;
        String providerPhone;
        String department;
        String departmentId;
        String status = "Scheduled";
        boolean requested;
        /** The feature a requested visit's patient opens for what is still to do. */
        String requestFdiId;
        String instructions;
        int confirmStatus;
        boolean cancelDirect;
        /** The patient may ask the clinic to cancel the visit. */
        boolean cancelRequest;
        boolean reschedule;
        boolean cancelRequestSent;
        boolean canWaitList;
        boolean onWaitList;
        Offer offer;
        int echeckin;
        /** Steps the patient still has to finish on the web after eCheck-in. */
        boolean additionalSteps;
        double copay;
        double copayPaid;
        Integer minutesFromNow;
        List<String> summary = new ArrayList<>();
        /** The provider's notes of a past visit can be read. */
        boolean clinicalNote;
        boolean visitGuide;
        boolean selfArrival;
        int arrival;
        boolean video;
        /** The guests the patient invited to a video visit. */
        List<String> guests = new ArrayList<>();
        boolean providerJoined;
        /** A video visit offers a test of the patient's camera and microphone. */
        boolean hardwareTest;
        String connection;
        List<String> questionnaires = new ArrayList<>();
        String cancelReason;
        String cancelComment;
        /** The front desk's phone: with it the visit carries a check-in barcode of its CSN. */
        String departmentPhone;
        /** The department's coordinates and arrival radius in metres: with them the app can watch for the patient's arrival there. */
        Double departmentLatitude;
        Double departmentLongitude;
        Integer departmentRadius;
        /** How many minutes before its start the patient should arrive, and why. */
        int arriveEarlyMinutes;
        String earlyArrivalReason;
        /** The visits a panel is made of, each shown as a stop of the visit. */
        List<Appointment> components = new ArrayList<>();
        /** The second and third buttons of the visit's home feed card; none when null. */
        FeedAction secondaryAction;
        FeedAction tertiaryAction;
        /** The e-visit the patient sent in for this visit, with the provider's answer once there is one. */
        EVisit eVisit;
        /** The FDI ids of the organisation's features the visit links to. */
        List<String> featureLinks = new ArrayList<>();
        /** The surgery this visit is for. */
        Surgery surgery;
        /** The after-visit summary is the portal's mobile page, not the app's own screen. */
        boolean webSummary;

        public String status() {
            return status;
        }

        public String cancelReason() {
            return cancelReason;
        }

        public String visitType() {
            return visitType;
        }

        public String provider() {
            return provider;
        }

        /** 0 not arrived, 1 signed in at the front desk, 2 checked in to sit down. */
        public int arrival() {
            return arrival;
        }

        public boolean onWaitList() {
            return onWaitList;
        }

        public int daysFromToday() {
            return daysFromToday;
        }

        public String time() {
            return time;
        }

        public boolean offerViewed() {
            return offer != null && offer.viewed;
        }

        public boolean confirmed() {
            return confirmStatus == 1;
        }

        public boolean cancelRequestSent() {
            return cancelRequestSent;
        }

        public String cancelComment() {
            return cancelComment;
        }

        /** The provider joins the video visit, as the other end of the visit would. */
        public void providerJoins() {
            providerJoined = true;
        }

        /** What the patient's app last told the server about the video visit: waiting, joined or hung up. */
        public String connection() {
            return connection;
        }

        ZonedDateTime start(ZonedDateTime now) {
            if (minutesFromNow != null) {
                return now.truncatedTo(java.time.temporal.ChronoUnit.MINUTES).plusMinutes(minutesFromNow);
            }
            return now.toLocalDate().plusDays(daysFromToday).atTime(LocalTime.parse(time)).atZone(now.getZone());
        }
    }

    public static class EVisit {
        String reason;
        String response;
        boolean responseRead;
    }

    /** A surgery: its start time on the visit's day, its procedures with their surgeons, and what to do before. */
    public static class Surgery {
        String time;
        List<SurgicalProcedure> procedures = new ArrayList<>();
        String instructions;
    }

    public static class SurgicalProcedure {
        String name;
        String surgeon;
    }

    public static class User {
        String org;
        String username;
        String password;
        String name;
        String email;
        String phone;
        boolean twoFactor;
        /** Not opted in to two-factor authentication, and asked to enrol at login. */
        boolean twoFactorEnrollment;
        boolean passwordExpired;
        /** The clinics of this user's visits notice arrivals through Bluetooth beacons. */
        boolean bluetoothBeacons;
        boolean termsAccepted;
        /** Failed password logins since the last good one, and the password resets the user has started. */
        int failedLogins;
        int passwordResets;
        List<Patient> patients = new ArrayList<>();
        final List<String> deviceTokens = new ArrayList<>();
        /** Restricted access tokens (the COVID-19 status before login), each a device token for a device-token login until removed. */
        final List<String> restrictedTokens = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        /** The Available<year>Features mask of each year it names, in place of the organisation's for that year. */
        Map<Integer, Long> availableFeatures;
    }

    /** A device the user has signed in on: pnStatus 0 unknown, 1 push notifications on, 2 off. */
    public static class Device {
        String id;
        String name;
        int pnStatus;
        String registrationId;
        String pushServer;
    }

    /** One signed-in user: the ticket the client sends back in its Authorization header. */
    public static class Session {
        final User user;
        final String method = "1";
        final Set<String> tickets = ConcurrentHashMap.newKeySet();
        volatile String ticket;
        volatile String twoFactorCode;
        volatile boolean twoFactorPassed;
        /** The workflow (OPT_IN, OPT_OUT, ENROLLMENT) of the code last delivered, and of the code last verified. */
        volatile String twoFactorWorkflow;
        volatile String twoFactorVerifiedWorkflow;

        Session(User user, String ticket) {
            this.user = user;
            this.ticket = ticket;
            tickets.add(ticket);
        }
    }

    List<Organization> organizations = new ArrayList<>();
    List<User> users = new ArrayList<>();

    private final transient Map<String, Session> mSessionsByTicket = new ConcurrentHashMap<>();
    private final transient Map<String, User> mLoginTokens = new ConcurrentHashMap<>();
    private final transient Map<String, String> mWebTokens = new ConcurrentHashMap<>();
    private final transient List<String> mAuditLog = new ArrayList<>();
    private final transient SecureRandom mRandom = new SecureRandom();

    public static PortalData load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, PortalData.class);
        }
    }

    Organization organization(String id) {
        for (Organization org : organizations) {
            if (org.id.equalsIgnoreCase(id)) {
                return org;
            }
        }
        return null;
    }

    User user(String orgId, String username) {
        if (username == null) {
            return null;
        }
        for (User user : users) {
            if (user.org.equalsIgnoreCase(orgId) && user.username.equalsIgnoreCase(username.trim())) {
                return user;
            }
        }
        return null;
    }

    String newSecret(int bytes) {
        byte[] buffer = new byte[bytes];
        mRandom.nextBytes(buffer);
        StringBuilder builder = new StringBuilder();
        for (byte b : buffer) {
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    String newCode() {
        return String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
    }

    Session startSession(User user) {
        Session session = new Session(user, newSecret(16));
        if (user.twoFactor) {
            session.twoFactorCode = newCode();
        }
        mSessionsByTicket.put(session.ticket, session);
        return session;
    }

    /** The session whose user and ticket the header names, or null. Every ticket the session was given stays good until it ends. */
    Session sessionFor(String username, String ticket) {
        Session session = ticket == null ? null : mSessionsByTicket.get(ticket);
        if (session == null || !session.user.username.equalsIgnoreCase(username)) {
            return null;
        }
        return session;
    }

    /** Gives the session a new ticket; the old ones stay good for requests already on their way. */
    String rotateTicket(Session session) {
        String ticket = newSecret(16);
        session.ticket = ticket;
        session.tickets.add(ticket);
        mSessionsByTicket.put(ticket, session);
        return ticket;
    }

    void endSession(Session session) {
        for (String ticket : session.tickets) {
            mSessionsByTicket.remove(ticket);
        }
    }

    String issueLoginToken(User user) {
        String token = newSecret(12);
        mLoginTokens.put(token, user);
        return token;
    }

    /** The user a one-use login token was issued for; the token is spent. */
    User redeemLoginToken(String token) {
        return token == null ? null : mLoginTokens.remove(token);
    }

    /** A one-use token for a web page the server serves, naming the page it opens. */
    String issueWebToken(String page) {
        String token = newSecret(12);
        mWebTokens.put(token, page);
        return token;
    }

    String redeemWebToken(String token) {
        return token == null ? null : mWebTokens.remove(token);
    }

    synchronized void audit(String entry) {
        mAuditLog.add(entry);
    }

    public synchronized List<String> auditLog() {
        return new ArrayList<>(mAuditLog);
    }

    /** The code most recently delivered to this user, as a test reads it off the server. */
    public String deliveredCode(String username) {
        for (Session session : mSessionsByTicket.values()) {
            if (session.user.username.equalsIgnoreCase(username) && session.twoFactorCode != null) {
                return session.twoFactorCode;
            }
        }
        return null;
    }

    /** Whether the message is read, as a test reads it off the server; null once it is deleted. */
    public Boolean messageRead(String messageId) {
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (Message message : patient.messages) {
                    if (message.id.equals(messageId)) {
                        return message.read;
                    }
                }
            }
        }
        return null;
    }

    /** The visit with this CSN, as a test reads it off the server. */
    public Appointment appointment(String csn) {
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (Appointment appointment : patient.appointments) {
                    if (appointment.csn.equals(csn)) {
                        return appointment;
                    }
                }
            }
        }
        return null;
    }

    /** Whether the named patient still has the campaign (not dismissed), as a test reads it off the server. */
    public boolean hasCampaign(String patientName, String campaignId) {
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (Campaign campaign : patient.campaigns) {
                    if (patient.name.equals(patientName) && campaign.id.equals(campaignId)) {
                        return !campaign.dismissed;
                    }
                }
            }
        }
        return false;
    }

    /** The latest code the patients made to share their record with the named person, as a test reads it off the server. */
    public String shareCode(String accessor) {
        String code = null;
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (ShareCode shareCode : patient.shareCodes) {
                    if (shareCode.accessor.equals(accessor)) {
                        code = shareCode.code;
                    }
                }
            }
        }
        return code;
    }

    /** The push status (0 unknown, 1 on, 2 off) the server holds for the named user's device, or -1 when it has no such device. */
    public int pushStatus(String username, String deviceId) {
        for (User user : users) {
            for (Device device : user.username.equals(username) ? user.devices : new ArrayList<Device>()) {
                if (device.id.equals(deviceId)) {
                    return device.pnStatus;
                }
            }
        }
        return -1;
    }

    /** The push token the named user's device registered, as a test reads it off the server. */
    public String pushToken(String username, String deviceId) {
        for (User user : users) {
            for (Device device : user.username.equals(username) ? user.devices : new ArrayList<Device>()) {
                if (device.id.equals(deviceId)) {
                    return device.registrationId;
                }
            }
        }
        return null;
    }

    /** The terms of use the named organisation shows its users, as a test reads them off the server. */
    public String termsText(String organizationName) {
        for (Organization org : organizations) {
            if (org.name.equals(organizationName)) {
                return org.termsText;
            }
        }
        return null;
    }

    /** Whether the named result of the user's own record is marked read, as a test reads it off the server. */
    public boolean testResultRead(String username, String resultName) {
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                for (TestResult result : patient.testResults) {
                    if (result.name.equals(resultName)) {
                        return result.read;
                    }
                }
            }
        }
        return false;
    }

    /** The file of a scan filed on one of the user's results, as a test reads it off the server. */
    public byte[] scan(String username, String scanId) {
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                for (TestResult result : patient.testResults) {
                    for (ResultScan scan : result.scans) {
                        if (scan.id.equals(scanId)) {
                            return java.util.Base64.getDecoder().decode(scan.data);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** When the user last did the named preventive care topic of their own record (yyyy-MM-dd), as a test reads it off the server. */
    public String healthAdvisoryLastDone(String username, String topicName) {
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                for (HealthAdvisory advisory : patient.healthAdvisories) {
                    if (advisory.name.equals(topicName)) {
                        return advisory.lastDone;
                    }
                }
            }
        }
        return null;
    }

    /** The values of a flowsheet row of the user's own record, oldest first, as a test reads them off the server. */
    public List<Double> readings(String username, String rowName) {
        List<Double> values = new ArrayList<>();
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                for (Flowsheet flowsheet : patient.flowsheets) {
                    for (FlowsheetRow row : flowsheet.rows) {
                        List<Reading> readings = new ArrayList<>(flowsheet.readings);
                        readings.sort((a, b) -> a.taken().compareTo(b.taken()));
                        for (Reading reading : row.name.equals(rowName) ? readings : new ArrayList<Reading>()) {
                            if (reading.rowId.equals(row.id)) {
                                values.add(reading.value);
                            }
                        }
                    }
                }
            }
        }
        return values;
    }

    /** The authorization code a Google sign-in hands the app for the user's own Google Fit account, as a test reads it off the server. */
    public String googleFitAuthCode(String username) {
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                if (patient.googleFit != null) {
                    return patient.googleFit.authCode;
                }
            }
        }
        return null;
    }

    /** How many devices send the user's Google Fit readings, as a test reads it off the server. */
    public int googleFitLinks(String username) {
        int links = 0;
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                links += patient.fitLinks.size();
            }
        }
        return links;
    }

    /** The refills the user asked for, as "medication name at pharmacy name", as a test reads them off the server. */
    public List<String> refillRequests(String username) {
        List<String> requests = new ArrayList<>();
        for (User user : users) {
            for (Patient patient : user.username.equals(username) ? user.patients : new ArrayList<Patient>()) {
                for (RefillRequest request : patient.refillRequests) {
                    String medication = request.medicationId;
                    String pharmacy = request.pharmacyId;
                    for (Medication candidate : patient.medications) {
                        medication = candidate.id.equals(request.medicationId) ? candidate.name : medication;
                    }
                    for (Pharmacy candidate : patient.pharmacies) {
                        pharmacy = candidate.id.equals(request.pharmacyId) ? candidate.name : pharmacy;
                    }
                    requests.add(medication + " at " + pharmacy);
                }
            }
        }
        return requests;
    }

    /** How the patient left the instance of a to-do task due day days from today ("done", "skipped" or "to do"), as a test reads it off the server. */
    public String toDoStatus(String taskId, int day) {
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (ToDoTask task : patient.tasks) {
                    if (task.id.equals(taskId)) {
                        return task.doneDays.contains(day) ? "done" : task.skippedDays.contains(day) ? "skipped" : "to do";
                    }
                }
            }
        }
        return null;
    }

    /** Whether the patient has opened the to-do change with this id, as a test reads it off the server. */
    public boolean toDoChangeViewed(String changeId) {
        for (User user : users) {
            for (Patient patient : user.patients) {
                for (ToDoChange change : patient.toDoChanges) {
                    if (change.id.equals(changeId)) {
                        return change.viewed;
                    }
                }
            }
        }
        return false;
    }

    /** The titles of the to-do tasks the patients of the user created themselves, as a test reads them off the server. */
    public List<String> ownToDoTasks(String username) {
        List<String> titles = new ArrayList<>();
        for (User user : users) {
            for (Patient patient : user.username.equalsIgnoreCase(username) ? user.patients : new ArrayList<Patient>()) {
                for (ToDoTask task : patient.tasks) {
                    if (task.patientCreated) {
                        titles.add(task.title);
                    }
                }
            }
        }
        return titles;
    }

    /**
     * The push message the server sends for a patient's next to-do reminder today, as a test reads it off the server to hand it
     * to the device: "sendAt" (the instant it goes out: the group's time in the patient's reminder zone) and "payload", for the
     * first notification group by that instant with a task still to do today; null when there is none.
     */
    public Map<String, String> nextToDoReminder(String username) {
        Map<String, String> next = null;
        for (User user : users) {
            for (Patient patient : user.username.equalsIgnoreCase(username) ? user.patients : new ArrayList<Patient>()) {
                java.time.ZoneId zone = java.time.ZoneId.of(ToDoReplies.reminderZone(patient));
                for (ReminderGroup group : patient.toDoReminders.groups) {
                    List<String> titles = new ArrayList<>();
                    for (ToDoTask task : patient.tasks) {
                        if (task.group == group.number && ToDoReplies.isDue(task, 0) && ToDoReplies.status(task, 0) == ToDoReplies.INCOMPLETE) {
                            titles.add(task.title);
                        }
                    }
                    String time = group.personalizedTime != null ? group.personalizedTime : group.time;
                    String sendAt = java.time.LocalDate.now(zone).atTime(LocalTime.parse(time)).atZone(zone).toInstant().toString();
                    if (!titles.isEmpty() && (next == null || java.time.Instant.parse(sendAt).isBefore(java.time.Instant.parse(next.get("sendAt"))))) {
                        com.google.gson.JsonObject payload = new com.google.gson.JsonObject();
                        payload.addProperty("messageTitle", "To Do");
                        payload.addProperty("alert", group.title + " reminder: " + String.join(", ", titles));
                        payload.addProperty("notificationSource", user.org + "#Tasks#" + patient.accountId);
                        next = new java.util.HashMap<>();
                        next.put("sendAt", sendAt);
                        next.put("payload", payload.toString());
                    }
                }
            }
        }
        return next;
    }
}
