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
        Map<String, String> customStrings;
        Map<String, String> colors;
        List<String> menuApplications = new ArrayList<>();
        List<MenuGroup> homeMenu = new ArrayList<>();
        List<CancelReason> cancelReasons = new ArrayList<>();
        Scheduling scheduling;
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
        List<BillingAccount> billingAccounts = new ArrayList<>();
        List<CareTeamMember> careTeam = new ArrayList<>();
        List<ToDoTask> tasks = new ArrayList<>();
    }

    /** A to-do task assigned to a patient: due each day at time from daysFromToday (relative to the server's clock) for days days. */
    public static class ToDoTask {
        String id;
        String title;
        String description;
        int daysFromToday;
        int days = 1;
        String time = "09:00";
        boolean done;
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
    }

    /** A resulted test, dated in days before the server's today; type 1 lab, 2 imaging, 3 procedure, 4 other. */
    public static class TestResult {
        String id;
        String name;
        int daysAgo;
        String orderedBy;
        String status = "Final";
        int type = 1;
        boolean abnormal;
        boolean read;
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
        String department;
        String departmentId;
        String status = "Scheduled";
        boolean requested;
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

    public static class User {
        String org;
        String username;
        String password;
        String name;
        String email;
        String phone;
        boolean twoFactor;
        boolean passwordExpired;
        boolean termsAccepted;
        List<Patient> patients = new ArrayList<>();
        final List<String> deviceTokens = new ArrayList<>();
    }

    /** One signed-in user: the ticket the client sends back in its Authorization header. */
    public static class Session {
        final User user;
        final String method = "1";
        final Set<String> tickets = ConcurrentHashMap.newKeySet();
        volatile String ticket;
        volatile String twoFactorCode;
        volatile boolean twoFactorPassed;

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

    User userForLoginToken(String token) {
        return token == null ? null : mLoginTokens.get(token);
    }

    boolean removeLoginToken(String token) {
        return mLoginTokens.remove(token) != null;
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

    /** The terms of use the named organisation shows its users, as a test reads them off the server. */
    public String termsText(String organizationName) {
        for (Organization org : organizations) {
            if (org.name.equals(organizationName)) {
                return org.termsText;
            }
        }
        return null;
    }
}
