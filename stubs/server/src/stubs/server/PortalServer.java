/*
 * Server replacement (stubs/): a small working stand-in for the patient-portal server, which cannot be had
 * here. A plain JDK HTTP server written from the client's calls: it serves the organisation list (phonebook),
 * logs users in over XML and JSON, checks the Authorization header on every later call and computes each
 * reply from PortalData. Start it with a port and the data file; the app reaches it through its custom
 * server URL setting (http://127.0.0.1:PORT/orginfo.xml).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class PortalServer {

    static final String FEATURE_MASK = "-1";
    private static final List<String> TWO_FACTOR_COMMANDS = Arrays.asList("gettwofactorinformation", "delivertwofactorcode",
            "delivertwofactorcodeforworkflow", "authenticatetwofactorcode", "authenticatetwofactorcodeforworkflow",
            "authenticatetwofactorcodeandtrustdevice", "verifytwofactorcontactinfo", "updatetwofactoroptinstatus");

    private static final List<String> BEFORE_TWO_FACTOR = Arrays.asList("logaudit", "submite1mauditlog", "submitfeaturetracking", "logout");

    private final PortalData mData;
    final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final LoginReplies mLogin;
    private final List<Replies> mAreas;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public PortalServer(PortalData data) {
        mData = data;
        mLogin = new LoginReplies(this);
        mAreas = Arrays.asList(mLogin, new HomeReplies(this), new AppointmentReplies(this),
                new MessageReplies(this), new BillingReplies(this), new AccountReplies(this), new ClinicalReplies(this), new ToDoReplies(this), new CareReplies(this), new CommunityReplies(this));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("portal.port", 8080);
        String dataFile = args.length > 1 ? args[1] : "stubs/server/portal-data.json";
        PortalServer server = new PortalServer(PortalData.load(Paths.get(dataFile)));
        server.start(port);
        System.out.println("Portal server replacement on " + server.baseUrl() + " - phonebook: " + server.baseUrl() + "/orginfo.xml");
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public PortalData data() {
        return mData;
    }

    /** The web-services base of an organisation: the client glues _YYYY and its commands onto it. */
    String orgUrl(PortalData.Organization org) {
        return baseUrl() + "/" + org.id + "/api";
    }

    String brandingHost(PortalData.Organization org) {
        return org.colors == null ? "" : baseUrl() + "/" + org.id + "/";
    }

    static final class Reply {
        int status = 200;
        String contentType;
        String body;
        final Map<String, String> headers = new HashMap<>();

        static Reply xml(String body) {
            Reply reply = new Reply();
            reply.contentType = "text/xml; charset=utf-8";
            reply.body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body;
            return reply;
        }

        static Reply json(String body) {
            Reply reply = new Reply();
            reply.contentType = "application/json; charset=utf-8";
            reply.body = body;
            return reply;
        }

        static Reply page(int status, String title, String text) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = "text/html; charset=utf-8";
            reply.body = "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(text) + "</p></body></html>";
            return reply;
        }

        static Reply status(int status, String text) {
            Reply reply = new Reply();
            reply.status = status;
            reply.contentType = "text/plain; charset=utf-8";
            reply.body = text;
            return reply;
        }
    }

    /** What one request to an organisation's web services names: org, namespace year, patient index, command. */
    static final class Call {
        PortalData.Organization org;
        String year = "";
        int index = -1;
        String command;
        String body;
        boolean json;
        JsonObject params;
        Document xml;
        Map<String, String> query = new HashMap<>();
        PortalData.Session session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange, body);
        } catch (Exception e) {
            reply = Reply.status(500, "Server error: " + e);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equalsIgnoreCase("/orginfo.xml")) {
            return phonebook();
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        Call call = new Call();
        call.body = body;
        call.query = query;
        for (Replies area : mAreas) {
            Reply outside = area.outside(call, segments, exchange.getRequestHeaders().getFirst("Authorization"));
            if (outside != null) {
                return outside;
            }
        }
        if (segments.size() < 3) {
            return Reply.status(404, "Not found");
        }
        call.org = mData.organization(segments.get(0));
        if (call.org == null) {
            return Reply.status(404, "No such organisation");
        }
        if (segments.get(1).equals("web")) {
            call.body = body;
            return webPage(call, segments.get(2));
        }
        if (segments.get(1).equalsIgnoreCase("authentication")) {
            return mLogin.webLogin(call, String.join("/", segments.subList(2, segments.size())).toLowerCase(Locale.US), body);
        }
        if (segments.size() == 4 && segments.get(2).equals("styles") && segments.get(3).equalsIgnoreCase("brandingsettings.css")) {
            return brandingCss(call.org);
        }
        if (!segments.get(1).startsWith("api")) {
            return Reply.status(404, "Not found");
        }
        call.year = segments.get(1).substring(3).replace("_", "");
        int next = 2;
        if (segments.get(next).matches("\\d+")) {
            call.index = Integer.parseInt(segments.get(next));
            next++;
        }
        call.command = String.join("/", segments.subList(next, segments.size()));
        call.body = body;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        call.json = contentType != null && contentType.contains("json") || body.trim().startsWith("{");
        if (call.json) {
            call.params = parseConcatenatedJson(body);
        } else if (!body.trim().isEmpty()) {
            call.xml = parseXml(body);
        }

        Reply login = login(call);
        if (login != null) {
            return login;
        }
        if (call.command.equalsIgnoreCase("getLoginInformation")) {
            return loginInformation(call.org);
        }
        if (call.command.equalsIgnoreCase("MobileAssets/LoadMobileAssets")) {
            return brandingAssets(call.org, query.get("lang"));
        }
        call.session = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        if (call.session == null) {
            return Reply.status(401, "Unauthorized");
        }
        Reply reply = authenticated(call);
        PortalData.Patient patient = call.index >= 0 ? patient(call.session.user, call.index) : self(call.session.user);
        String linkStatus = patient == null ? null : communityLinkStatus(patient);
        if (reply.status == 200 && linkStatus != null) {
            reply.headers.put("COMMUNITY_LINK_STATUS", linkStatus);
        }
        if (reply.status == 200 && reply.contentType.startsWith("application/json")) {
            reply.headers.put("X-Epic-Authenticator", mData.rotateTicket(call.session));
        }
        return reply;
    }

    private PortalData.Session authorize(String header) {
        if (header == null || !header.startsWith("MyChart ")) {
            return null;
        }
        String[] parts = header.substring("MyChart ".length()).trim().split(":");
        if (parts.length != 3) {
            return null;
        }
        PortalData.Session session = mData.sessionFor(parts[0], parts[1]);
        return session != null && session.method.equals(parts[2]) ? session : null;
    }

    // ---- phonebook and pre-login ----

    private Reply brandingAssets(PortalData.Organization org, String culture) {
        if (org.colors == null || org.colors.isEmpty()) {
            return Reply.status(404, "No branding");
        }
        JsonObject assets = new JsonObject();
        assets.addProperty("brandingSettings", (culture == null ? "en-US" : culture) + "/styles/brandingsettings.css");
        assets.addProperty("hasAcordexLicense", false);
        return Reply.json(assets.toString());
    }

    private Reply brandingCss(PortalData.Organization org) {
        if (org.colors == null || org.colors.isEmpty()) {
            return Reply.status(404, "No branding");
        }
        StringBuilder css = new StringBuilder("#_BrandingSettings-Colors {\n");
        for (Map.Entry<String, String> color : org.colors.entrySet()) {
            css.append("    --").append(color.getKey()).append(": ").append(color.getValue()).append(";\n");
        }
        Reply reply = Reply.status(200, css.append("}\n").toString());
        reply.contentType = "text/css; charset=utf-8";
        return reply;
    }

    private Reply phonebook() {
        StringBuilder xml = new StringBuilder("<Phonebook>");
        for (PortalData.Organization org : mData.organizations) {
            xml.append("<WebServer>")
                    .append(tag("OrgID", org.id))
                    .append(tag("DxoID", org.websiteName))
                    .append(tag("country", org.country))
                    .append(tag("name", org.name))
                    .append(tag("MyChartBrandName", org.brandName))
                    .append(tag("locations", org.locations))
                    .append(tag("url", orgUrl(org)))
                    .append(tag("loginIDlabel", "Username"))
                    .append(tag("loginPWlabel", "Password"))
                    .append(tag("WebsiteName", org.websiteName))
                    .append(tag("websiteBrandingUrl", brandingHost(org)))
                    .append(LoginReplies.phonebookOptions(this, org))
                    .append("</WebServer>");
        }
        return Reply.xml(xml.append("</Phonebook>").toString());
    }

    private Reply loginInformation(PortalData.Organization org) {
        JsonObject info = new JsonObject();
        info.add("InfoBanner", LoginReplies.infoBanner(org));
        info.add("Features", LoginReplies.loginLinks(this, org, org.loginFeatures));
        info.add("Methods", LoginReplies.loginMethods(this, org));
        info.add("SupportFeatures", LoginReplies.loginLinks(this, org, org.supportFeatures));
        return Reply.json(mGson.toJson(info));
    }

    // ---- login ----

    private Reply login(Call call) {
        String command = call.command.toLowerCase(Locale.US);
        PortalData.User user;
        PortalData.User named = null;
        String username = param(call, "Username", "LoginID", "UserName");
        switch (command) {
            case "authenticate":
                user = mData.user(call.org.id, username);
                if (user != null && (!user.password.equals(param(call, "Password")) || LoginReplies.lockedOut(call.org, user))) {
                    named = user;
                    user = null;
                }
                break;
            case "auth/device/authenticate":
                user = mData.user(call.org.id, username);
                String deviceToken = param(call, "AuthenticationToken", "DeviceToken", "Token");
                if (user != null && !user.deviceTokens.contains(deviceToken) && !user.restrictedTokens.contains(deviceToken)) {
                    user = null;
                }
                break;
            case "token/authenticate":
            case "oauthtoken/authenticate":
                user = mData.redeemLoginToken(param(call, "Token", "AuthenticationToken"));
                if (user != null && username != null && !username.isEmpty() && !user.username.equalsIgnoreCase(username)) {
                    user = null;
                }
                break;
            default:
                return null;
        }
        if (user == null) {
            mData.audit("login failed for " + username);
            return mLogin.failedLogin(call, named);
        }
        user.failedLogins = 0;
        PortalData.Session session = mData.startSession(user);
        mData.audit("login " + user.username);
        if (user.passwordExpired) {
            JsonObject expired = jsonLoginResponse(call.org, session);
            expired.addProperty("Status", 3);
            return call.json ? Reply.json(mGson.toJson(expired))
                    : Reply.xml(xmlLoginResponse(call.org, session).replace(tag("Status", "Success"), tag("Status", "PasswordExpired")));
        }
        return call.json ? Reply.json(mGson.toJson(jsonLoginResponse(call.org, session))) : Reply.xml(xmlLoginResponse(call.org, session));
    }

    private JsonObject jsonLoginResponse(PortalData.Organization org, PortalData.Session session) {
        PortalData.User user = session.user;
        JsonObject response = new JsonObject();
        response.addProperty("Status", 1);
        response.addProperty("Ticket", session.ticket);
        response.addProperty("Method", Integer.parseInt(session.method));
        response.addProperty("TicketTimeout", 20);
        response.addProperty("DeviceTimeout", 20);
        response.addProperty("AccountID", self(user).accountId);
        response.addProperty("Name", user.name);
        response.addProperty("DisplayName", displayName(self(user)));
        if (self(user).colorIndex > 0) {
            response.addProperty("ColorIndex", self(user).colorIndex);
        }
        response.addProperty("LegalName", user.name);
        response.addProperty("AuthUsername", user.username);
        response.addProperty("HomeURL", orgUrl(org));
        response.addProperty("MyChartBrandingConfigurationUrl", brandingHost(org));
        response.addProperty("IsPatient", true);
        response.addProperty("ShowTerms", user.termsAccepted ? 0 : 1);
        response.addProperty("TermsConditions", user.termsAccepted ? null : org.termsText);
        if (org.requiresCopyrightLink) {
            response.addProperty("RequiresCopyrightLink", true);
        }
        response.addProperty("TwoFactorStatus", twoFactorStatus(user));
        response.addProperty("TwoFactorAllowedDestinations", user.twoFactor ? String.join(",", twoFactorMethods(user)) : "");
        response.addProperty("MaskedEmail", mask(user.email));
        response.addProperty("MaskedPhone", mask(user.phone));
        response.addProperty("AllowTrustedDevices", true);
        if (user.bluetoothBeacons) {
            response.addProperty("IsUsingBluetoothBeacons", true);
        }
        if (self(user).admission != null) {
            response.addProperty("NowContextID", self(user).admission.contextId);
        }
        JsonObject features = new JsonObject();
        features.add("EnabledFeatures", mGson.toJsonTree(enabledFeatures(user)));
        features.add("DisabledFeatures", new JsonArray());
        features.addProperty("AllowRxRefill", self(user).features.contains("MEDSREFILL"));
        response.add("FeatureInformation", features);
        for (int year = 2011; year <= 2022; year++) {
            response.addProperty("Available" + year + "Features", featureMask(org, user, year));
        }
        response.add("EducationContentSourceFlags", mGson.toJsonTree(org.educationSources));
        response.add("AllowedHosts", allowedHosts());
        return response;
    }

    private String xmlLoginResponse(PortalData.Organization org, PortalData.Session session) {
        PortalData.User user = session.user;
        StringBuilder xml = new StringBuilder("<AuthenticateResponse xmlns=\"urn:Epic-com:MyChartMobile.2010.Services\">")
                .append(tag("Status", "Success"))
                .append(tag("Ticket", session.ticket))
                .append(tag("Method", session.method))
                .append(tag("TicketTimeout", "20"))
                .append(tag("DeviceTimeout", "20"))
                .append(tag("AccountID", self(user).accountId))
                .append(tag("Name", user.name))
                .append(tag("DisplayName", displayName(self(user))))
                .append(self(user).colorIndex > 0 ? tag("ColorIndex", String.valueOf(self(user).colorIndex)) : "")
                .append(tag("LegalName", user.name))
                .append(tag("AuthUsername", user.username))
                .append(tag("HomeURL", orgUrl(org)))
                .append(tag("MyChartBrandingConfigurationUrl", brandingHost(org)))
                .append(tag("IsPatient", "true"))
                .append(tag("ShowTerms", user.termsAccepted ? "DoNotShow" : "NewTerms"))
                .append(org.requiresCopyrightLink ? tag("RequiresCopyrightLink", "true") : "")
                .append(tag("TwoFactorStatus", String.valueOf(twoFactorStatus(user))))
                .append(tag("MaskedEmail", mask(user.email)))
                .append(tag("MaskedPhone", mask(user.phone)))
                .append(tag("AllowTrustedDevices", "true"))
                .append(user.bluetoothBeacons ? tag("IsUsingBluetoothBeacons", "true") : "")
                .append(self(user).admission != null ? tag("NowContextID", self(user).admission.contextId) : "")
                .append(tag("AllowRxRefill", String.valueOf(self(user).features.contains("MEDSREFILL"))))
                .append("<EnabledFeatures>");
        for (String feature : enabledFeatures(user)) {
            xml.append(tag("string", feature));
        }
        xml.append("</EnabledFeatures><DisabledFeatures/>");
        for (int year = 2011; year <= 2022; year++) {
            xml.append(tag("Available" + year + "Features", String.valueOf(featureMask(org, user, year))));
        }
        xml.append("<EducationContentSourceFlags>");
        for (String source : org.educationSources) {
            xml.append(tag("string", source));
        }
        return xml.append("</EducationContentSourceFlags><AllowedHosts>").append(tag("string", "127.0.0.1")).append("</AllowedHosts></AuthenticateResponse>").toString();
    }

    /** Code sent (1) for an opted-in user, enrolment required (8) for one asked to enrol, else not required (2). */
    private static int twoFactorStatus(PortalData.User user) {
        return user.twoFactor ? 1 : user.twoFactorEnrollment ? 8 : 2;
    }

    /** The ways a two-factor code can reach the user: by email and by text message, each only when the user has that contact. */
    private static List<String> twoFactorMethods(PortalData.User user) {
        List<String> methods = new ArrayList<>();
        if (user.email != null && !user.email.isEmpty()) {
            methods.add("Email");
        }
        if (user.phone != null && !user.phone.isEmpty()) {
            methods.add("SMS");
        }
        return methods;
    }

    /**
     * Every feature of each year, except the 2019 mobile-web medications list (bit 4) and the 2021 mobile-web to-do (bit 8),
     * immunizations (bit 9), education (bit 10) and personal information (bit 6), which the app then shows natively;
     * an organisation's own mask for a year, where its data gives one, and a user's own, where the user's does.
     */
    private static long featureMask(PortalData.Organization org, PortalData.User user, int year) {
        if (user.availableFeatures != null && user.availableFeatures.containsKey(year)) {
            return user.availableFeatures.get(year);
        }
        if (org.availableFeatures != null && org.availableFeatures.containsKey(year)) {
            return org.availableFeatures.get(year);
        }
        long mask = Long.parseLong(FEATURE_MASK);
        return year == 2019 ? mask & ~(1L << 4) : year == 2021 ? mask & ~(1L << 8) & ~(1L << 9) & ~(1L << 10) & ~(1L << 6) : mask;
    }

    private static List<String> enabledFeatures(PortalData.User user) {
        List<String> features = new ArrayList<>();
        if (user.patients.size() > 1) {
            features.add("PROXYACCESS");
        }
        features.addAll(self(user).features);
        return features;
    }

    /** The nickname the patient chose on the personalise screen, else the name. */
    static String displayName(PortalData.Patient patient) {
        return patient.displayName != null ? patient.displayName : patient.name;
    }

    static PortalData.Patient self(PortalData.User user) {
        for (PortalData.Patient patient : user.patients) {
            if (patient.self) {
                return patient;
            }
        }
        return user.patients.get(0);
    }

    static String mask(String value) {
        if (value == null || value.length() < 4) {
            return value;
        }
        int at = value.indexOf('@');
        if (at > 1) {
            return value.charAt(0) + "***" + value.substring(at);
        }
        return "***" + value.substring(value.length() - 4);
    }

    // ---- after login ----

    private Reply authenticated(Call call) throws Exception {
        PortalData.Session session = call.session;
        PortalData.User user = session.user;
        String command = call.command.toLowerCase(Locale.US);
        String method = command.substring(command.lastIndexOf('/') + 1);
        if (user.twoFactor && !session.twoFactorPassed && !TWO_FACTOR_COMMANDS.contains(method) && !BEFORE_TWO_FACTOR.contains(method)
                && !command.startsWith("customstrings")) {
            return Reply.status(401, "Two-factor authentication required");
        }
        if (command.startsWith("customstrings")) {
            StringBuilder xml = new StringBuilder("<dict>");
            for (Map.Entry<String, String> entry : call.org.customStrings.entrySet()) {
                xml.append(tag("key", entry.getKey())).append(tag("string", entry.getValue()));
            }
            return Reply.xml(xml.append("</dict>").toString());
        }
        if (command.startsWith("termsconditions") || command.startsWith("proxydisclaimer")) {
            return Reply.xml(tag("string", call.org.termsText));
        }
        for (Replies area : mAreas) {
            Reply reply = area.reply(call, method);
            if (reply != null) {
                return reply;
            }
        }
        switch (method) {
            case "patientaccesses":
            case "getpatientaccesses":
                return call.json ? Reply.json(mGson.toJson(jsonPatientAccesses(call))) : Reply.xml(xmlPatientAccesses(call));
            case "patientinformation": {
                PortalData.Patient patient = patient(user, call.index);
                return patient == null ? Reply.status(400, "No such patient")
                        : Reply.xml("<PatientInformation>" + tag("AccountID", patient.accountId) + tag("Name", patient.name) + "</PatientInformation>");
            }
            case "accepttermsconditions":
                user.termsAccepted = true;
                return Reply.xml(tag("boolean", "true"));
            case "setaffiliatebranding":
                return Reply.xml("<SetAffiliateBrandingWebsiteResponse>" + tag("Success", "true") + "</SetAffiliateBrandingWebsiteResponse>");
            case "updateticket":
                mData.audit("ticket updated for " + user.username);
                return Reply.xml("<UpdateTicketResponse>" + tag("Success", "true") + "</UpdateTicketResponse>");
            case "logaudit":
                mData.audit(user.username + ": " + call.body);
                return Reply.xml(tag("boolean", "true"));
            case "submite1mauditlog":
            case "submitfeaturetracking":
                mData.audit(user.username + ": " + call.body);
                return Reply.json("{\"Success\":true}");
            case "logout":
                mData.audit("logout " + user.username);
                mData.endSession(session);
                return Reply.xml("<LogoutResponse>" + tag("Success", "true") + "</LogoutResponse>");
            case "getmychartlogintoken":
            case "getmychartlogintokenfornpp":
                return xmlLoginToken(call);
            case "getlogintoken":
            case "getlogintokenforuser":
            case "getlogintokenforpatient":
            case "getlogintokenforencounter":
                return jsonLoginToken(call);
            case "getmycharturl":
            case "getmycharturlforuser":
            case "getmycharturlforpatient":
            case "getmycharturlforencounter": {
                JsonObject response = new JsonObject();
                response.addProperty("Url", webUrl(call.org, pageText(call)));
                response.addProperty("RequiresLogin", false);
                response.add("AllowedHosts", allowedHosts());
                return Reply.json(mGson.toJson(response));
            }
            case "futureappointments":
            case "pastappointments":
            case "getappointmentrequests":
                return appointments(call, method);
            case "getmenus":
                return homeMenus(call);
            case "getmixeditemfeed":
                return homeFeed(call);
            case "auditfeedaction":
            case "auditmenuactions":
                mData.audit(user.username + ": " + call.body);
                return Reply.json("{\"Success\":true}");
            case "getinboxmessagelist":
                return messageList(call);
            case "getoutpatientproviders":
                return outpatientProviders(call);
            case "gettestresultlist":
            case "getlatesttestresults":
            case "getencountertestresultlist":
                return testResultList(call);
            case "medications":
                return medicationList(call);
            default:
                break;
        }
        return twoFactor(call, method);
    }

    private Reply twoFactor(Call call, String method) {
        PortalData.Session session = call.session;
        PortalData.User user = session.user;
        JsonObject response = new JsonObject();
        switch (method) {
            case "gettwofactorinformation": {
                JsonArray methods = mGson.toJsonTree(twoFactorMethods(user)).getAsJsonArray();
                response.addProperty("AllowOptIn", methods.size() > 0);
                response.addProperty("IsOptedIn", user.twoFactor);
                response.addProperty("Email", user.email);
                response.addProperty("Phone", user.phone);
                response.addProperty("MaskedEmail", mask(user.email));
                response.addProperty("MaskedPhone", mask(user.phone));
                response.addProperty("CanTrustDevice", true);
                response.add("UserDeliveryMethods", methods);
                response.add("SystemDeliveryMethods", methods);
                response.add("ConsentStrings", LoginReplies.smsConsent(this, call.org));
                return Reply.json(mGson.toJson(response));
            }
            case "delivertwofactorcode":
            case "delivertwofactorcodeforworkflow":
                session.twoFactorCode = mData.newCode();
                session.twoFactorWorkflow = param(call, "Workflow");
                mData.audit("two-factor code delivered to " + user.username);
                response.addProperty("Status", 1);
                return Reply.json(mGson.toJson(response));
            case "authenticatetwofactorcode":
            case "authenticatetwofactorcodeforworkflow":
            case "authenticatetwofactorcodeandtrustdevice": {
                String code = param(call, "VerificationCode", "Code", "TwoFactorCode");
                boolean good = session.twoFactorCode != null && session.twoFactorCode.equals(code);
                if (good) {
                    session.twoFactorPassed = true;
                    session.twoFactorCode = null;
                    session.twoFactorVerifiedWorkflow = session.twoFactorWorkflow;
                    if ("ENROLLMENT".equals(session.twoFactorWorkflow)) {
                        user.twoFactor = true;
                        user.twoFactorEnrollment = false;
                        mData.audit("two-factor enrolled for " + user.username);
                    }
                }
                response.addProperty("Status", good ? 1 : 2);
                return Reply.json(mGson.toJson(response));
            }
            case "verifytwofactorcontactinfo": {
                String password = param(call, "Password");
                boolean good = password == null || user.password.equals(password) || user.twoFactorEnrollment && "true".equals(param(call, "IsEnrollment"));
                if (good) {
                    String email = param(call, "Email", "ContactValue");
                    String phone = param(call, "Phone");
                    if (email != null && email.contains("@")) {
                        user.email = email;
                    }
                    if (phone != null && !phone.isEmpty()) {
                        user.phone = phone;
                    }
                }
                response.addProperty("Status", good ? 1 : 2);
                return Reply.json(mGson.toJson(response));
            }
            case "updatetwofactoroptinstatus":
                if ("OPT_IN".equals(session.twoFactorVerifiedWorkflow) || "OPT_OUT".equals(session.twoFactorVerifiedWorkflow)) {
                    user.twoFactor = "OPT_IN".equals(session.twoFactorVerifiedWorkflow);
                    mData.audit("two-factor " + (user.twoFactor ? "opted in" : "opted out") + " for " + user.username);
                } else if (user.twoFactorEnrollment) {
                    mData.audit("two-factor enrolment declined by " + user.username);
                }
                user.twoFactorEnrollment = false;
                response.addProperty("Success", true);
                return Reply.json(mGson.toJson(response));
            case "getrestrictedaccesstoken": {
                String token = mData.newSecret(16);
                synchronized (user.restrictedTokens) {
                    user.restrictedTokens.add(token);
                }
                mData.audit("restricted access token issued for " + user.username);
                response.addProperty("Token", token);
                response.addProperty("UserId", user.username);
                return Reply.json(mGson.toJson(response));
            }
            case "removerestrictedaccesstokens": {
                boolean removed = false;
                JsonElement tokens = call.params == null ? null : call.params.get(key(call.params, "Tokens"));
                if (tokens != null && tokens.isJsonArray()) {
                    for (JsonElement token : tokens.getAsJsonArray()) {
                        synchronized (user.restrictedTokens) {
                            removed |= user.restrictedTokens.remove(token.getAsString());
                        }
                    }
                }
                if (removed) {
                    mData.audit("restricted access token removed for " + user.username);
                }
                response.addProperty("Success", removed);
                return Reply.json(mGson.toJson(response));
            }
            default:
                return Reply.status(404, "Unknown command " + call.command);
        }
    }

    private String xmlPatientAccesses(Call call) {
        StringBuilder xml = new StringBuilder("<ArrayOfPatientAccess>");
        for (PortalData.Patient patient : call.session.user.patients) {
            if (patient.self) {
                continue;
            }
            xml.append("<PatientAccess>")
                    .append(tag("AccountID", patient.accountId))
                    .append(tag("Name", patient.name))
                    .append(tag("DisplayName", displayName(patient)))
                    .append(patient.colorIndex > 0 ? tag("ColorIndex", String.valueOf(patient.colorIndex)) : "")
                    .append(tag("LegalName", patient.name))
                    .append(tag("IsSelfProxy", String.valueOf(patient.self)))
                    .append(tag("HomeURL", orgUrl(call.org)))
                    .append(tag("Status", "Active"))
                    .append("<EnabledFeatures>");
            for (String feature : patient.features) {
                xml.append(tag("string", feature));
            }
            xml.append("</EnabledFeatures><DisabledFeatures/></PatientAccess>");
        }
        return xml.append("</ArrayOfPatientAccess>").toString();
    }

    private JsonArray jsonPatientAccesses(Call call) {
        JsonArray accesses = new JsonArray();
        for (PortalData.Patient patient : call.session.user.patients) {
            if (patient.self) {
                continue;
            }
            JsonObject access = new JsonObject();
            access.addProperty("AccountID", patient.accountId);
            access.addProperty("Name", patient.name);
            access.addProperty("DisplayName", displayName(patient));
            if (patient.colorIndex > 0) {
                access.addProperty("ColorIndex", patient.colorIndex);
            }
            access.addProperty("LegalName", patient.name);
            access.addProperty("IsSelfProxy", patient.self);
            access.addProperty("HomeURL", orgUrl(call.org));
            access.addProperty("Status", "Active");
            JsonObject features = new JsonObject();
            features.add("EnabledFeatures", mGson.toJsonTree(patient.features));
            features.add("DisabledFeatures", new JsonArray());
            access.add("FeatureInformation", features);
            accesses.add(access);
        }
        return accesses;
    }

    static PortalData.Patient patient(PortalData.User user, int index) {
        return index >= 0 && index < user.patients.size() ? user.patients.get(index) : null;
    }

    /** The patient's linked organisations whose link has failed, as a list names the organisations it could not get records from. */
    private String failedOrganizations(Call call, PortalData.Patient patient) {
        StringBuilder xml = new StringBuilder("<Organizations>");
        for (String id : patient.linkedOrganizations) {
            PortalData.Organization org = mData.organization(id);
            if (org.failed) {
                xml.append(ClinicalReplies.organization(call, org, "OrganizationInfo"));
            }
        }
        return xml.append("</Organizations>").toString();
    }

    /**
     * The COMMUNITY_LINK_STATUS header of a patient with linked organisations: each as ID^Name^LogoUrl^LinkStatus^IsExternal,
     * joined by ~, link status 1 where linked and 0 where the link has failed; null without linked organisations.
     */
    String communityLinkStatus(PortalData.Patient patient) {
        List<String> links = new ArrayList<>();
        for (String id : patient.linkedOrganizations) {
            PortalData.Organization org = mData.organization(id);
            links.add(org.id + "^" + org.name + "^^" + (org.failed ? 0 : 1) + "^true");
        }
        return links.isEmpty() ? null : String.join("~", links);
    }

    // ---- appointments ----

    private Reply appointments(Call call, String method) {
        PortalData.Patient patient = patient(call.session.user, call.index);
        if (patient == null) {
            return Reply.status(400, "No such patient");
        }
        ZonedDateTime now = ZonedDateTime.now();
        List<PortalData.Appointment> visits = new ArrayList<>();
        for (PortalData.Appointment appointment : patient.appointments) {
            boolean upcoming = appointment.start(now).isAfter(now);
            if (method.equals("getappointmentrequests") ? appointment.requested
                    : !appointment.requested && (method.equals("futureappointments") ? upcoming && !appointment.status.equals("Canceled") : !upcoming)) {
                visits.add(appointment);
            }
        }
        visits.sort((a, b) -> method.equals("pastappointments") ? b.start(now).compareTo(a.start(now)) : a.start(now).compareTo(b.start(now)));
        if (method.equals("getappointmentrequests")) {
            JsonArray requests = new JsonArray();
            for (PortalData.Appointment appointment : visits) {
                JsonObject request = new JsonObject();
                request.addProperty("OrderID", appointment.csn);
                request.addProperty("AppointmentRequestName", appointment.visitType);
                request.addProperty("AppointmentRequestStatus", appointment.status);
                request.addProperty("FdiID", appointment.requestFdiId);
                request.addProperty("OrderedDateISO", appointment.start(now).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                requests.add(request);
            }
            JsonObject response = new JsonObject();
            response.add("AppointmentRequests", requests);
            response.addProperty("Count", requests.size());
            return Reply.json(mGson.toJson(response));
        }
        String root = method.equals("pastappointments") ? "GetPastAppointmentsResponse"
                : call.year.equals("2012") ? "AppointmentListResult" : "GetFutureAppointmentsResponse";
        StringBuilder xml = new StringBuilder("<" + root + " xmlns=\"urn:Epic-com:MyChartMobile." + (call.year.isEmpty() ? "2010" : call.year) + ".Services\"><Appointments>");
        for (PortalData.Appointment appointment : visits) {
            xml.append(AppointmentReplies.appointment(appointment, now));
        }
        return Reply.xml(xml.append("</Appointments>").append(method.equals("pastappointments") ? failedOrganizations(call, patient) : "<Organizations/>")
                .append(tag("IsCommunityEnabled", "false"))
                .append(tag("HasMore", "false")).append("</").append(root).append(">").toString());
    }

    // ---- medications ----

    /**
     * The patient's medication list, sorted by name, in one group per organisation: the patient's own, then each linked
     * organisation its medications name; a linked organisation whose link failed sends none and is named in Organizations.
     */
    private Reply medicationList(Call call) {
        PortalData.Patient patient = patient(call.session.user, call.index);
        if (patient == null) {
            return Reply.status(400, "No such patient");
        }
        List<PortalData.Medication> medications = new ArrayList<>(patient.medications);
        medications.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        StringBuilder xml = new StringBuilder("<MedicationListResponse xmlns=\"urn:Epic-com:MyChartMobile." + (call.year.isEmpty() ? "2010" : call.year)
                + ".Services\"><CommunityMedications>").append(medicationGroup(call, patient, medications, call.org));
        for (String id : patient.linkedOrganizations) {
            PortalData.Organization org = mData.organization(id);
            if (!org.failed && medications.stream().anyMatch(medication -> id.equals(medication.organization))) {
                xml.append(medicationGroup(call, patient, medications, org));
            }
        }
        xml.append("</CommunityMedications>").append(tag("PossiblyFiltered", String.valueOf(patient.medicationsFiltered)));
        return Reply.xml(xml.append(failedOrganizations(call, patient)).append(tag("IsCommunityEnabled", "false")).append(tag("HasMore", "false"))
                .append("</MedicationListResponse>").toString());
    }

    /** One organisation's group of the medication list: the medications that come from it (none named: the patient's own). */
    private static String medicationGroup(Call call, PortalData.Patient patient, List<PortalData.Medication> medications, PortalData.Organization org) {
        boolean own = org == call.org;
        StringBuilder xml = new StringBuilder("<CommunityMedication>").append(tag("PossiblyFiltered", String.valueOf(own && patient.medicationsFiltered))).append("<Medications>");
        for (PortalData.Medication medication : medications) {
            if (!org.id.equals(medication.organization == null ? call.org.id : medication.organization)) {
                continue;
            }
            xml.append("<Medication>")
                    .append(tag("ID", medication.id))
                    .append(tag("Name", medication.name))
                    .append(tag("DosageInfo", medication.dosage))
                    .append(tag("Instructions", medication.instructions))
                    .append(tag("Provider", medication.provider))
                    .append(tag("CanRefill", String.valueOf(medication.canRefill)))
                    .append(tag("RefillsRemaining", String.valueOf(medication.refillsRemaining)))
                    .append(ClinicalReplies.pharmacyXml(patient, medication.pharmacyId))
                    .append(tag("HasPendingRefill", String.valueOf(patient.refillRequests.stream().anyMatch(request -> request.medicationId.equals(medication.id)))))
                    .append("</Medication>");
        }
        return xml.append("</Medications>").append(ClinicalReplies.organization(call, org, "orgInfo")).append("</CommunityMedication>").toString();
    }

    // ---- messages ----

    /** One page of a patient's inbox or sent folder (MessageFolder 1 or 2), newest first, with the community wrapper. */
    private Reply messageList(Call call) {
        PortalData.Patient patient = patient(call.session.user, call.index);
        if (patient == null) {
            return Reply.status(400, "No such patient");
        }
        String folder = "2".equals(param(call, "MessageFolder")) ? "sent" : "inbox";
        List<PortalData.Message> messages = new ArrayList<>();
        for (PortalData.Message message : patient.messages) {
            if (folder.equalsIgnoreCase(message.folder)) {
                messages.add(message);
            }
        }
        messages.sort((a, b) -> b.date.compareTo(a.date));
        StringBuilder xml = new StringBuilder("<GetMessageListResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><MessageList>");
        for (PortalData.Message message : messages) {
            xml.append("<Message>")
                    .append(tag("ObjectID", message.id))
                    .append(tag("Subject", message.subject))
                    .append(tag("Body", message.body))
                    .append(tag("Date", message.date))
                    .append(tag("Read", String.valueOf(message.read)))
                    .append(tag("MessageType", "11"))
                    .append(tag("HasAttachments", String.valueOf(!message.attachments.isEmpty())))
                    .append(tag("HasIncompleteTask", String.valueOf(message.tasks.stream().anyMatch(task -> !task.completed))));
            if (message.from != null) {
                xml.append("<From>").append(tag("Name", message.from)).append("</From>");
            }
            if (message.to != null) {
                xml.append("<To>").append(tag("Name", message.to)).append("</To>");
            }
            if (message.organization != null) {
                xml.append(ClinicalReplies.organization(call, mData.organization(message.organization), "orgInfo"));
            }
            xml.append("</Message>");
        }
        return Reply.xml(xml.append("</MessageList><nextMessagesMap/>").append(tag("LoadMore", "false"))
                .append("<Organizations/>").append(tag("IsCommunityEnabled", "false")).append(tag("HasMore", "false"))
                .append("</GetMessageListResponse>").toString());
    }

    // ---- care team ----

    private Reply outpatientProviders(Call call) {
        PortalData.Patient patient = patient(call.session.user, call.index);
        if (patient == null) {
            return Reply.status(400, "No such patient");
        }
        JsonArray providers = new JsonArray();
        for (PortalData.CareTeamMember member : patient.careTeam) {
            providers.add(careTeamProvider(member, patient, member.organization == null ? call.org : mData.organization(member.organization)));
        }
        JsonObject response = new JsonObject();
        response.add("Providers", providers);
        return Reply.json(mGson.toJson(response));
    }

    /** A care team member as the client reads a provider, at the given organisation (external when it is the member's linked one); messageable only when the patient may message. */
    static JsonObject careTeamProvider(PortalData.CareTeamMember member, PortalData.Patient patient, PortalData.Organization org) {
        JsonObject organization = new JsonObject();
        organization.addProperty("OrganizationID", org.id);
        organization.addProperty("OrganizationName", org.name);
        organization.addProperty("IsExternal", org.id.equals(member.organization));
        JsonObject relationship = new JsonObject();
        relationship.addProperty("Value", member.role);
        relationship.addProperty("Name", member.role);
        JsonObject pcpType = new JsonObject();
        pcpType.addProperty("Value", member.pcp ? "1" : "0");
        pcpType.addProperty("Name", member.pcp ? "General" : "");
        JsonObject specialty = new JsonObject();
        specialty.addProperty("Value", member.specialty);
        specialty.addProperty("Name", member.specialty);
        JsonObject role = new JsonObject();
        role.add("Relationship", relationship);
        role.add("PCPType", pcpType);
        role.add("Specialty", specialty);
        JsonArray roles = new JsonArray();
        roles.add(role);
        JsonObject department = new JsonObject();
        department.addProperty("ID", member.department);
        department.addProperty("Name", member.department);
        department.add("Specialty", specialty);
        JsonArray departments = new JsonArray();
        departments.add(department);
        JsonArray orgs = new JsonArray();
        orgs.add(organization);
        JsonObject provider = new JsonObject();
        provider.addProperty("ObjectID", member.id);
        provider.addProperty("Name", member.name);
        provider.addProperty("HasPhotoOnBlob", member.photoColor != null);
        provider.add("orgInfo", orgs);
        provider.add("ProviderRoles", roles);
        provider.add("Departments", departments);
        provider.addProperty("CanMessage", member.messageableBy(patient));
        provider.addProperty("CanDirectSchedule", member.canSchedule);
        if (member.canRequestAppointment) {
            provider.addProperty("CanRequestAppointment", true);
        }
        if (member.commCenter) {
            provider.addProperty("HasAccessToCommCenter", true);
        }
        provider.addProperty("IsNewSchedulingEnabled", member.canSchedule || member.canRequestAppointment);
        provider.addProperty("CanViewProviderDetails", member.bio != null);
        provider.addProperty("CanHideProvider", true);
        provider.addProperty("ProviderCareTeamStatus", member.hidden ? "1" : "0");
        return provider;
    }

    // ---- test results ----

    private Reply testResultList(Call call) {
        PortalData.Patient patient = patient(call.session.user, call.index);
        if (patient == null) {
            return Reply.status(400, "No such patient");
        }
        List<PortalData.TestResult> results = new ArrayList<>(patient.testResults);
        if (call.command.toLowerCase(Locale.US).endsWith("getencountertestresultlist") && patient.admission != null) {
            results.removeIf(result -> result.daysAgo > patient.admission.startDaysAgo);
        }
        results.sort((a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
        JsonObject organization = new JsonObject();
        organization.addProperty("OrganizationID", call.org.id);
        organization.addProperty("OrganizationName", call.org.name);
        organization.addProperty("IsExternal", false);
        ZonedDateTime now = ZonedDateTime.now();
        JsonArray list = new JsonArray();
        for (PortalData.TestResult result : results) {
            JsonObject item = new JsonObject();
            item.addProperty("ObjectID", result.id);
            item.addProperty("Name", result.name);
            item.addProperty("DAT", result.id);
            item.addProperty("OrderedBy", result.orderedBy);
            item.addProperty("Status", result.status);
            item.addProperty("IsAbnormal", result.abnormal);
            item.addProperty("IsResultTimeNull", false);
            item.addProperty("Read", result.read);
            item.addProperty("ResultType", String.valueOf(result.type));
            item.addProperty("HideDetails", false);
            item.addProperty("ResultDate", "/Date(" + now.minusDays(result.daysAgo).toInstant().toEpochMilli() + ")/");
            item.add("Organization", result.organization == null ? organization : linkedOrganization(mData.organization(result.organization)));
            list.add(item);
        }
        JsonObject tracker = new JsonObject();
        tracker.add("Organization", organization);
        tracker.addProperty("NextItemID", "");
        tracker.addProperty("Done", true);
        JsonArray trackers = new JsonArray();
        trackers.add(tracker);
        JsonObject response = new JsonObject();
        response.add("TestList", list);
        response.add("nextLabMap", trackers);
        response.addProperty("NextLabLink", "");
        Reply reply = Reply.json(mGson.toJson(response));
        reply.headers.put("COMMUNITY_HAS_DXR_LINK", String.valueOf(CommunityReplies.updating(patient)));
        return reply;
    }

    /** A linked organisation a record comes from, external to the one the patient logs in to. */
    static JsonObject linkedOrganization(PortalData.Organization org) {
        JsonObject organization = new JsonObject();
        organization.addProperty("OrganizationID", org.id);
        organization.addProperty("OrganizationName", org.name);
        organization.addProperty("IsExternal", true);
        return organization;
    }

    // ---- home page ----

    /** Each person's menu: the organisation's entries the person's enabled features allow, for the applications the client names. */
    private Reply homeMenus(Call call) {
        List<String> asked = new ArrayList<>();
        JsonElement keys = call.params == null ? null : call.params.get(key(call.params, "ApplicationKeys"));
        if (keys != null && keys.isJsonArray()) {
            for (JsonElement key : keys.getAsJsonArray()) {
                asked.add(key.getAsString().toUpperCase(Locale.US));
            }
        }
        List<String> applications = new ArrayList<>();
        for (String application : call.org.menuApplications) {
            if (asked.contains(application.toUpperCase(Locale.US))) {
                applications.add(application);
            }
        }
        JsonObject titles = new JsonObject();
        JsonObject menus = new JsonObject();
        JsonObject quickLinks = new JsonObject();
        for (PortalData.Patient patient : call.session.user.patients) {
            JsonArray groups = new JsonArray();
            Map<String, JsonObject> allowed = new HashMap<>();
            for (PortalData.MenuGroup group : call.org.homeMenu) {
                JsonArray items = new JsonArray();
                for (PortalData.MenuEntry entry : group.items) {
                    if (applications.isEmpty() || entry.feature != null && !patient.features.contains(entry.feature)) {
                        continue;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("Id", entry.id);
                    item.addProperty("Name", entry.name);
                    item.addProperty("ActivityDescriptor", entry.uri);
                    item.add("Synonyms", mGson.toJsonTree(entry.synonyms));
                    item.add("Applications", mGson.toJsonTree(applications));
                    items.add(item);
                    allowed.put(entry.id, item);
                }
                if (items.size() > 0) {
                    JsonObject menuGroup = new JsonObject();
                    menuGroup.addProperty("Id", group.id);
                    menuGroup.addProperty("Name", group.name);
                    menuGroup.add("Items", items);
                    groups.add(menuGroup);
                }
            }
            JsonArray links = new JsonArray();
            for (String id : patient.quickLinks) {
                if (allowed.containsKey(id)) {
                    links.add(allowed.get(id));
                }
            }
            titles.addProperty(patient.accountId, patient.name);
            menus.add(patient.accountId, groups);
            quickLinks.add(patient.accountId, links);
        }
        JsonObject response = new JsonObject();
        response.add("KeyedMenuTitles", titles);
        response.add("PersonsHideCovidQuickAccess", new JsonArray());
        response.add("KeyedMenus", menus);
        response.add("KeyedQuickLinkMenus", quickLinks);
        return Reply.json(mGson.toJson(response));
    }

    /** One feed section per person: a hospital stay, upcoming visits, then unread messages and unread test results. */
    private Reply homeFeed(Call call) {
        ZonedDateTime now = ZonedDateTime.now();
        DateTimeFormatter when = DateTimeFormatter.ofPattern("EEE, MMM d 'at' h:mm a", Locale.US);
        JsonArray sections = new JsonArray();
        for (PortalData.Patient patient : call.session.user.patients) {
            JsonArray items = new JsonArray();
            HomeReplies.addStay(patient, items);
            List<PortalData.Appointment> upcoming = new ArrayList<>();
            for (PortalData.Appointment appointment : patient.appointments) {
                if (!appointment.requested && !appointment.status.equals("Canceled") && appointment.start(now).isAfter(now)) {
                    upcoming.add(appointment);
                }
            }
            upcoming.sort((a, b) -> a.start(now).compareTo(b.start(now)));
            for (PortalData.Appointment appointment : upcoming) {
                items.add(HomeReplies.withActions(feedItem("visit-" + appointment.csn, 1, "Upcoming visit: " + appointment.visitType + " with " + appointment.provider
                        + " on " + appointment.start(now).format(when), "View details", "epichttp://appointments"), appointment.secondaryAction, appointment.tertiaryAction));
            }
            for (PortalData.Message message : patient.messages) {
                if ("inbox".equals(message.folder) && !message.read) {
                    items.add(feedItem("message-" + message.id, 2, "New message from " + message.from + ": " + message.subject, "Read message", "epichttp://messages"));
                }
            }
            for (PortalData.TestResult result : patient.testResults) {
                if (!result.read) {
                    items.add(feedItem("result-" + result.id, 3, "New test result: " + result.name, "View result", "epichttp://testresults"));
                }
            }
            JsonObject section = new JsonObject();
            section.addProperty("AccountID", patient.accountId);
            section.add("FeedItems", items);
            HomeReplies.addLinkedAccounts(mData, patient, section);
            sections.add(section);
        }
        JsonObject response = new JsonObject();
        response.add("Sections", sections);
        return Reply.json(mGson.toJson(response));
    }

    private static JsonObject feedItem(String id, int topic, String text, String actionText, String uri) {
        JsonObject action = new JsonObject();
        action.addProperty("UriId", id);
        action.addProperty("UriDisplayText", actionText);
        action.addProperty("Uri", uri);
        action.addProperty("UriType", 0);
        JsonObject item = new JsonObject();
        item.addProperty("__type", "FeedItem");
        item.addProperty("Identifier", id);
        item.addProperty("TopicId", topic);
        item.addProperty("DisplayText", text);
        item.add("PrimaryAction", action);
        return item;
    }

    // ---- web pages ----

    private String pageName(Call call) {
        String page = param(call, "Mode", "Path", "Action", "Controller");
        return page == null || page.isEmpty() ? "home" : page;
    }

    /** The text of the page the call's mode opens; empty when no area has that page, which then answers 404. */
    private String pageText(Call call) {
        String page = pageName(call);
        String link = MessageReplies.link(call, page);
        for (Replies area : mAreas) {
            String text = area.page(call, link != null ? link : page.toLowerCase(Locale.US));
            if (text != null) {
                return text;
            }
        }
        return page.equalsIgnoreCase("billing") ? billingSummary(call.org, patient(call.session.user, call.index)) : "";
    }

    private String billingSummary(PortalData.Organization org, PortalData.Patient patient) {
        if (patient == null || patient.billingAccounts.isEmpty()) {
            return "You have no billing accounts.";
        }
        StringBuilder text = new StringBuilder();
        double total = 0;
        for (PortalData.BillingAccount account : patient.billingAccounts) {
            double due = -account.paid;
            for (PortalData.Charge charge : account.charges) {
                due += charge.amount;
            }
            total += due;
            text.append(String.format(Locale.US, "%s account %s (guarantor %s): amount due $%.2f. ", account.type, account.id, account.guarantor, due));
            text.append("Pay: epichttp://billingpayments?id=").append(account.id).append("&context=").append(BillingReplies.typeCode(account)).append(" ");
            if (!account.statements.isEmpty()) {
                text.append("Statements: ").append(baseUrl()).append("/").append(org.id).append("/web/billing?mode=accountdetail&id=").append(account.id)
                        .append("&context=").append(BillingReplies.typeCode(account)).append(" ");
            }
        }
        return text.append(String.format(Locale.US, "Total amount due: $%.2f", total)).toString();
    }

    String webUrl(PortalData.Organization org, String page) {
        return baseUrl() + "/" + org.id + "/web/open?token=" + mData.issueWebToken(page);
    }

    JsonArray allowedHosts() {
        JsonArray hosts = new JsonArray();
        hosts.add("127.0.0.1");
        return hosts;
    }

    private Reply xmlLoginToken(Call call) {
        String url = webUrl(call.org, pageText(call));
        return Reply.xml("<GetMyChartLoginTokenResponse>" + "<SSOParams/>" + tag("IsSSOPost", "false") + tag("RedirectURL", url)
                + "<AllowedHosts>" + tag("string", "127.0.0.1") + "</AllowedHosts></GetMyChartLoginTokenResponse>");
    }

    private Reply jsonLoginToken(Call call) {
        JsonObject response = new JsonObject();
        response.addProperty("RedirectURL", webUrl(call.org, pageText(call)));
        response.add("SSOParams", new JsonArray());
        response.addProperty("IsSSOPost", false);
        response.addProperty("LaunchOutsideApp", false);
        response.add("AllowedHosts", allowedHosts());
        return Reply.json(mGson.toJson(response));
    }

    private Reply webPage(Call call, String name) {
        for (Replies area : mAreas) {
            Reply reply = area.web(call, name);
            if (reply != null) {
                return reply;
            }
        }
        if (!name.equals("open")) {
            for (Replies area : mAreas) {
                String text = area.preLoginPage(call, name);
                if (text != null) {
                    return Reply.page(200, call.org.brandName, text);
                }
            }
            return Reply.page(404, call.org.name, "This page does not exist.");
        }
        String page = mData.redeemWebToken(call.query.get("token"));
        if (page == null) {
            return Reply.page(403, call.org.name, "Your session has expired. Please log in again.");
        }
        return page.isEmpty() ? Reply.page(404, call.org.name, "This page does not exist.") : Reply.page(200, call.org.name, page);
    }

    // ---- parsing helpers ----

    /** The client's JSON bodies are one single-member object per parameter, written one after another. */
    static JsonObject parseConcatenatedJson(String body) throws IOException {
        JsonObject merged = new JsonObject();
        if (body.trim().isEmpty()) {
            return merged;
        }
        JsonReader reader = new JsonReader(new StringReader(body));
        reader.setLenient(true);
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return merged;
    }

    static Document parseXml(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String key(JsonObject object, String name) {
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return name;
    }

    /** A request value under any of the names, from the JSON members, the XML elements or the query string. */
    static String param(Call call, String... names) {
        for (String name : names) {
            if (call.params != null) {
                JsonElement value = call.params.get(key(call.params, name));
                if (value != null && !value.isJsonNull()) {
                    return value.isJsonPrimitive() ? value.getAsString() : value.toString();
                }
            }
            if (call.xml != null) {
                NodeList nodes = call.xml.getElementsByTagNameNS("*", "*");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    String local = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
                    if (local.equalsIgnoreCase(name)) {
                        return element.getTextContent();
                    }
                }
            }
            for (Map.Entry<String, String> entry : call.query.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static String tag(String name, String value) {
        return value == null ? "<" + name + "/>" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
