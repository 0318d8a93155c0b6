/* Server replacement (stubs/): the login, organisations, session and app-settings calls and pages. */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class LoginReplies extends Replies {
    static final int MIN_PASSWORD_LENGTH = 8;
    static final int MAX_PASSWORD_LENGTH = 32;

    LoginReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        if (call.command.equalsIgnoreCase("password/set")) {
            return setPassword(call.session.user, PortalServer.param(call, "NewPassword"));
        }
        return null;
    }

    /** The pre-login pages each organisation offers, as the phonebook's options name them, and its help contacts. */
    static String phonebookOptions(PortalServer server, PortalData.Organization org) {
        String pages = preloginPageUrl(server, org, "");
        StringBuilder xml = new StringBuilder("<ArrayOfOptions>");
        option(xml, "SIGNUPURL", pages + "signup");
        option(xml, "USERNAMERECOVERYURL", pages + "recoverusername");
        option(xml, "PASSWORDRECOVERYURL", pages + "recoverpassword");
        option(xml, "FAQURL", pages + "faq");
        if (org.supportPhone != null) {
            option(xml, "SUPPORTPHONENUMBER", org.supportPhone);
        }
        if (org.supportEmail != null) {
            option(xml, "SUPPORTEMAILADDRESS", org.supportEmail);
        }
        if (org.samlIdp != null) {
            option(xml, "SAMLLOGINISSECONDARYMETHOD", "true");
        }
        if (org.options != null) {
            for (java.util.Map.Entry<String, String> entry : org.options.entrySet()) {
                option(xml, entry.getKey(), entry.getValue());
            }
        }
        return xml.append("</ArrayOfOptions>").toString();
    }

    private static void option(StringBuilder xml, String key, String value) {
        xml.append("<Option>").append(PortalServer.tag("key", key)).append(PortalServer.tag("value", value)).append("</Option>");
    }

    /** The login screen's other ways to log in: the organisation's web (SAML) login, when it has one. */
    static JsonArray loginMethods(PortalServer server, PortalData.Organization org) {
        JsonArray methods = new JsonArray();
        if (org.samlIdp != null) {
            JsonObject method = new JsonObject();
            method.addProperty("Name", "Log in with " + org.samlIdpName);
            method.addProperty("Uri", "epichttp://saml?samlurl=" + server.baseUrl() + "/" + org.id + "/authentication/saml/login?idp=" + org.samlIdp);
            methods.add(method);
        }
        return methods;
    }

    /** The login screen's banner, or null when the organisation has none. */
    static JsonObject infoBanner(PortalData.Organization org) {
        if (org.infoBanner == null) {
            return null;
        }
        JsonObject banner = new JsonObject();
        banner.addProperty("ShortText", org.infoBanner.shortText);
        banner.addProperty("LongText", org.infoBanner.longText);
        banner.addProperty("BannerType", org.infoBanner.type);
        return banner;
    }

    /** The login screen's buttons or support options: each opens its pre-login page, or else its own link. */
    static JsonArray loginLinks(PortalServer server, PortalData.Organization org, java.util.List<PortalData.LoginLink> links) {
        JsonArray features = new JsonArray();
        for (PortalData.LoginLink link : links) {
            JsonObject feature = new JsonObject();
            feature.addProperty("Name", link.name);
            feature.addProperty("Uri", link.page != null ? "epichttp://preloginpage?url=" + preloginPageUrl(server, org, link.page) : link.uri);
            features.add(feature);
        }
        return features;
    }

    private static String preloginPageUrl(PortalServer server, PortalData.Organization org, String page) {
        return server.baseUrl() + "/" + org.id + "/web/" + page;
    }

    /** The consent to two-factor text messages, or null when the organisation asks for none. */
    static JsonObject smsConsent(PortalServer server, PortalData.Organization org) {
        if (org.smsConsent == null) {
            return null;
        }
        JsonObject consent = new JsonObject();
        consent.addProperty("ShowConsent", true);
        consent.addProperty("CallToAction", org.smsConsent.callToAction);
        if (org.smsConsent.termsPage != null) {
            consent.addProperty("TermsAndConditionsURL", preloginPageUrl(server, org, org.smsConsent.termsPage));
        }
        if (org.smsConsent.privacyPage != null) {
            consent.addProperty("PrivacyPolicyURL", preloginPageUrl(server, org, org.smsConsent.privacyPage));
        }
        return consent;
    }

    /** Whether the user's failed password logins have reached the organisation's limit. */
    static boolean lockedOut(PortalData.Organization org, PortalData.User user) {
        return org.maxFailedLogins > 0 && user.failedLogins >= org.maxFailedLogins;
    }

    /**
     * A failed login. A wrong password counts against the user it names; once the failures reach the organisation's
     * limit the reply offers the password reset, or says the user has started all the resets allowed.
     */
    PortalServer.Reply failedLogin(PortalServer.Call call, PortalData.User user) {
        boolean canReset = false;
        boolean resetsUsed = false;
        if (user != null) {
            synchronized (user) {
                user.failedLogins++;
                if (lockedOut(call.org, user)) {
                    resetsUsed = user.passwordResets >= call.org.maxPasswordResets;
                    canReset = !resetsUsed;
                }
            }
            mData.audit("failed login " + user.failedLogins + " for " + user.username);
        }
        if (call.json) {
            JsonObject reply = new JsonObject();
            reply.addProperty("Status", 2);
            if (canReset) {
                reply.addProperty("CanRedirectToPasswordReset", true);
            }
            if (resetsUsed) {
                reply.addProperty("MaxPasswordResetTriesReached", true);
            }
            return PortalServer.Reply.json(reply.toString());
        }
        return PortalServer.Reply.xml("<AuthenticateResponse>" + PortalServer.tag("Status", "Failed")
                + (canReset ? PortalServer.tag("CanRedirectToPasswordReset", "true") : "")
                + (resetsUsed ? PortalServer.tag("MaxPasswordResetTriesReached", "true") : "") + "</AuthenticateResponse>");
    }

    /**
     * The organisation's web login: the identity provider's login page, its form (a good username and password
     * redirect to the mobile login page with a one-use login token, a wrong one to the mobile error page), and the
     * mobile login page itself, which the app reads the token from.
     */
    PortalServer.Reply webLogin(PortalServer.Call call, String path, String body) {
        PortalData.Organization org = call.org;
        String idp = call.query.get("idp");
        if (org.samlIdp == null || (path.equals("saml/login") || path.equals("saml/idp")) && !org.samlIdp.equals(idp)) {
            return PortalServer.Reply.page(404, org.name, "This page does not exist.");
        }
        String base = mServer.baseUrl() + "/" + org.id + "/authentication/saml/";
        switch (path) {
            case "saml/login": {
                PortalServer.Reply reply = PortalServer.Reply.page(200, org.samlIdpName, "Log in to " + org.brandName + " with your " + org.samlIdpName + ".");
                reply.body = reply.body.replace("</body>", "<form method=\"post\" action=\"" + base + "idp?idp=" + org.samlIdp + "\">"
                        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/><button type=\"submit\">Log in</button></form></body>");
                return reply;
            }
            case "saml/idp": {
                PortalServer.Call form = new PortalServer.Call();
                form.query = PortalServer.parseQuery(body);
                PortalData.User user = mData.user(org.id, PortalServer.param(form, "username"));
                PortalServer.Reply reply = PortalServer.Reply.status(302, "");
                if (user == null || !user.password.equals(PortalServer.param(form, "password"))) {
                    mData.audit("web login failed at " + org.samlIdpName);
                    reply.headers.put("Location", base + "showmobileerrorpage?message=" + URLEncoder.encode("The username or password is incorrect.", StandardCharsets.UTF_8));
                } else {
                    mData.audit("web login " + user.username + " at " + org.samlIdpName);
                    reply.headers.put("Location", base + "showmobileloginpage?token=" + mData.issueLoginToken(user) + "&username=" + URLEncoder.encode(user.username, StandardCharsets.UTF_8));
                }
                return reply;
            }
            case "saml/showmobileloginpage":
                return PortalServer.Reply.page(200, org.brandName, "Logging you in to " + org.brandName + ".");
            case "saml/showmobileerrorpage":
                return PortalServer.Reply.page(200, org.brandName, call.query.getOrDefault("message", ""));
            default:
                return PortalServer.Reply.page(404, org.name, "This page does not exist.");
        }
    }

    /** The pages the app's hidden web session opens: keeping the session alive and ending it. */
    @Override
    String page(PortalServer.Call call, String mode) {
        switch (mode) {
            case "keepalive":
            case "keepaliveasp":
                return "The " + call.org.brandName + " session of " + call.session.user.name + " is active.";
            case "logout":
                return call.session.user.name + " has logged out of " + call.org.brandName + ".";
            default:
                return null;
        }
    }

    @Override
    String preLoginPage(PortalServer.Call call, String name) {
        PortalData.Organization org = call.org;
        String contact = org.supportPhone == null ? "" : " For help, call " + org.supportPhone + (org.supportEmail == null ? "." : " or write to " + org.supportEmail + ".");
        switch (name) {
            case "signup":
                return "Sign up for " + org.brandName + ": enter your activation code, or verify your identity with your name, date of birth and "
                        + org.name + " medical record number, to create your account." + contact;
            case "recoverusername":
                return "Forgot your " + org.brandName + " username? Enter the email address on your account and we will send your username to it." + contact;
            case "recoverpassword":
                return "Reset your " + org.brandName + " password: enter your username and the email address on your account to receive a reset link."
                        + " A new password needs " + MIN_PASSWORD_LENGTH + " to " + MAX_PASSWORD_LENGTH + " characters." + contact;
            case "faq":
                return org.brandName + " frequently asked questions: how to sign up, how to recover your username or password, and how to"
                        + " see the records of the people you care for at " + org.name + "." + contact;
            default:
                return org.preloginPages == null ? null : org.preloginPages.get(name);
        }
    }

    /** An expired password replaced after login: the new one must keep the length rules and differ from the old. */
    private PortalServer.Reply setPassword(PortalData.User user, String newPassword) {
        int status;
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH || newPassword.length() > MAX_PASSWORD_LENGTH) {
            status = 3;
        } else if (newPassword.equals(user.password)) {
            status = 10;
        } else {
            user.password = newPassword;
            user.passwordExpired = false;
            mData.audit("password set for " + user.username);
            status = 1;
        }
        return PortalServer.Reply.xml("<PasswordResetResponse>" + PortalServer.tag("PasswordStatus", String.valueOf(status))
                + PortalServer.tag("MinPasswordLength", String.valueOf(MIN_PASSWORD_LENGTH))
                + PortalServer.tag("MaxPasswordLength", String.valueOf(MAX_PASSWORD_LENGTH)) + "</PasswordResetResponse>");
    }
}
