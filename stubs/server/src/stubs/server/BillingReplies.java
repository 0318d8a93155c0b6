/* Server replacement (stubs/): the billing and account settings calls and pages. */
package stubs.server;

import com.google.gson.JsonElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class BillingReplies extends Replies {
    private final Map<String, PortalData.BillingAccount> mPaymentForms = new ConcurrentHashMap<>();

    BillingReplies(PortalServer server) {
        super(server);
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        switch (mode) {
            case "billingpayments":
            case "makepayment":
                return paymentPage(call);
            case "rxrefillpayment":
                return refillPaymentPage(billingPatient(call));
            case "claims":
                return claimsPage(billingPatient(call));
            case "insurance":
            case "insurance/coveragecard":
            case "coveragedetails":
                return coveragePage(billingPatient(call));
            case "patientestimates":
                return estimatesPage(call);
            case "financialassistance":
                return financialAssistancePage(call);
            case "premiumbilling":
                return premiumPage(call);
            default:
                return null;
        }
    }

    @Override
    PortalServer.Reply web(PortalServer.Call call, String name) {
        return name.equals("pay") ? pay(call) : null;
    }

    /** A parameter the app hands the page it opens: the Parameters list of the login-token request (JSON or XML). */
    static String webParam(PortalServer.Call call, String name) {
        JsonElement list = call.params == null ? null : call.params.get("Parameters");
        if (list != null && list.isJsonArray()) {
            for (JsonElement parameter : list.getAsJsonArray()) {
                if (parameter.isJsonObject() && name.equalsIgnoreCase(parameter.getAsJsonObject().get("Name").getAsString())) {
                    return parameter.getAsJsonObject().get("Value").getAsString();
                }
            }
        }
        NodeList parameters = call.xml == null ? null : call.xml.getElementsByTagNameNS("*", "Parameter");
        for (int i = 0; parameters != null && i < parameters.getLength(); i++) {
            NodeList names = ((Element) parameters.item(i)).getElementsByTagNameNS("*", "Name");
            NodeList values = ((Element) parameters.item(i)).getElementsByTagNameNS("*", "Value");
            if (names.getLength() > 0 && values.getLength() > 0 && name.equalsIgnoreCase(names.item(0).getTextContent())) {
                return values.item(0).getTextContent();
            }
        }
        return null;
    }

    /** The payment page for the account the app names (id), with a form that posts the payment to /org/web/pay. */
    private String paymentPage(PortalServer.Call call) {
        PortalData.BillingAccount account = account(billingPatient(call), webParam(call, "id"));
        if (account == null) {
            return "Choose an account to pay on the billing page.";
        }
        String form = mServer.data().newSecret(12);
        mPaymentForms.put(form, account);
        return String.format(Locale.US, "Pay %s account %s: amount due $%.2f. Payment form: %s/%s/web/pay?form=%s", account.type, account.id,
                amountDue(account), mServer.baseUrl(), call.org.id, form);
    }

    private static String refillPaymentPage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Pay for the refills " + patient.name + " asked for:");
        for (PortalData.RefillRequest request : patient.refillRequests) {
            for (PortalData.Medication medication : patient.medications) {
                if (medication.id.equals(request.medicationId)) {
                    text.append(' ').append(medication.name).append('.');
                }
            }
        }
        return patient.refillRequests.isEmpty() ? "You have no refills to pay for." : text.toString();
    }

    /** Each charge on the patient's accounts, as the claim it was billed under. */
    private static String claimsPage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Claims for " + patient.name + ":");
        for (PortalData.BillingAccount account : patient.billingAccounts) {
            for (PortalData.Charge charge : account.charges) {
                text.append(String.format(Locale.US, " %s, $%.2f (%s account %s).", charge.description, charge.amount, account.type, account.id));
            }
        }
        return patient.billingAccounts.isEmpty() ? "You have no claims." : text.toString();
    }

    private static String coveragePage(PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Insurance for " + patient.name + ":");
        for (PortalData.Coverage coverage : patient.coverages) {
            text.append(' ').append(coverage.payer).append(' ').append(coverage.plan).append(", member ID ").append(coverage.memberId).append(", group ")
                    .append(coverage.group).append(", subscriber ").append(coverage.subscriber).append(", phone ").append(coverage.phone).append('.');
        }
        return patient.coverages.isEmpty() ? "You have no insurance on file." : text.toString();
    }

    private String estimatesPage(PortalServer.Call call) {
        PortalData.Patient patient = billingPatient(call);
        if (patient.estimates.isEmpty()) {
            return "You have no estimates.";
        }
        StringBuilder text = new StringBuilder("Estimates for " + patient.name + ":");
        for (PortalData.Estimate estimate : patient.estimates) {
            text.append(String.format(Locale.US, " %s on %s: estimated cost $%.2f, you pay about $%.2f (estimate %s).", estimate.service, estimate.date,
                    estimate.cost, estimate.patientPays, estimate.id));
        }
        return text.toString();
    }

    /** Financial assistance: the accounts with an amount due that the patient can apply for help with. */
    private String financialAssistancePage(PortalServer.Call call) {
        PortalData.Patient patient = billingPatient(call);
        StringBuilder text = new StringBuilder("Financial assistance for " + patient.name + ".");
        double total = 0;
        for (PortalData.BillingAccount account : patient.billingAccounts) {
            if (amountDue(account) > 0) {
                text.append(String.format(Locale.US, " You can apply for help with %s account %s ($%.2f due).", account.type, account.id, amountDue(account)));
                total += amountDue(account);
            }
        }
        return total > 0 ? text.toString() : text.append(" You have nothing due.").toString();
    }

    private String premiumPage(PortalServer.Call call) {
        PortalData.Patient patient = billingPatient(call);
        if (patient.premiums.isEmpty()) {
            return "You have no insurance premiums to pay.";
        }
        StringBuilder text = new StringBuilder("Insurance premiums for " + patient.name + ":");
        for (PortalData.Premium premium : patient.premiums) {
            text.append(String.format(Locale.US, " %s: $%.2f due %s.", premium.plan, premium.amount, premium.due));
        }
        return text.toString();
    }

    /** Records the amount the payment form posts against its account, once per form. */
    private PortalServer.Reply pay(PortalServer.Call call) {
        PortalData.BillingAccount account = mPaymentForms.remove(String.valueOf(call.query.get("form")));
        if (account == null) {
            return PortalServer.Reply.page(403, call.org.name, "Your session has expired. Please log in again.");
        }
        String amount = null;
        for (String field : call.body.split("&")) {
            if (field.startsWith("amount=")) {
                amount = URLDecoder.decode(field.substring("amount=".length()), StandardCharsets.UTF_8);
            }
        }
        double paid = amount != null && amount.matches("\\d+(\\.\\d{1,2})?") ? Double.parseDouble(amount) : 0;
        if (paid <= 0 || paid > amountDue(account) + 0.001) {
            mPaymentForms.put(String.valueOf(call.query.get("form")), account);
            return PortalServer.Reply.page(400, call.org.name, String.format(Locale.US, "Enter an amount between $0.01 and $%.2f.", amountDue(account)));
        }
        synchronized (account) {
            account.paid += paid;
        }
        return PortalServer.Reply.page(200, call.org.name, String.format(Locale.US, "Thank you. Your payment of $%.2f to account %s was received. Amount due: $%.2f",
                paid, account.id, amountDue(account)));
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        String command = call.command.toLowerCase(Locale.US);
        switch (command) {
            case "billing/accountdetails":
                return accountDetails(call);
            case "billing/statement":
                return statement(call);
            case "billing/statement/updateviewedstatus":
                return statementViewed(call);
            case "billing/paperless/signupsettings":
                return paperlessSettings(call);
            case "billing/paperless/updatestatus":
                return updatePaperless(call);
            default:
                return null;
        }
    }

    /** The account type the client's BillingAccountType enum numbers: 0 professional, 1 hospital, 2 single billing office. */
    static String typeCode(PortalData.BillingAccount account) {
        return "Professional".equalsIgnoreCase(account.type) ? "0" : "Hospital".equalsIgnoreCase(account.type) ? "1" : "2";
    }

    static double amountDue(PortalData.BillingAccount account) {
        double due = -account.paid;
        for (PortalData.Charge charge : account.charges) {
            due += charge.amount;
        }
        return due;
    }

    /** The patient a billing request names by BillingPatientIndex or its path, else the user's own record. */
    private PortalData.Patient billingPatient(PortalServer.Call call) {
        String index = PortalServer.param(call, "BillingPatientIndex", "PatientIndex");
        int number = index != null && index.matches("\\d+") ? Integer.parseInt(index) : call.index;
        PortalData.Patient patient = PortalServer.patient(call.session.user, number);
        return patient != null ? patient : PortalServer.self(call.session.user);
    }

    private PortalData.BillingAccount account(PortalData.Patient patient, String... ids) {
        for (String id : ids) {
            for (PortalData.BillingAccount account : patient.billingAccounts) {
                if (account.id.equalsIgnoreCase(id)) {
                    return account;
                }
            }
        }
        return null;
    }

    private PortalServer.Reply accountDetails(PortalServer.Call call) {
        PortalData.BillingAccount account = account(billingPatient(call), PortalServer.param(call, "EncryptedBillingAccountId"),
                PortalServer.param(call, "BillingAccountId"));
        if (account == null) {
            return PortalServer.Reply.status(400, "No such billing account");
        }
        List<PortalData.Statement> statements = new ArrayList<>(account.statements);
        statements.sort((a, b) -> b.date.compareTo(a.date));
        StringBuilder xml = new StringBuilder("<BillingAccountDetailsResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">")
                .append(PortalServer.tag("RecentStatementsEnabled", "true"))
                .append(PortalServer.tag("UnviewableStatementsAvailable", "false"))
                .append(PortalServer.tag("AmountDue", String.format(Locale.US, "%.2f", amountDue(account))))
                .append(PortalServer.tag("OutstandingBalance", String.format(Locale.US, "%.2f", amountDue(account))))
                .append("<Statements>");
        for (PortalData.Statement statement : statements) {
            xml.append("<Statement>")
                    .append(PortalServer.tag("AccountId", account.id))
                    .append(PortalServer.tag("AccountType", typeCode(account)))
                    .append(PortalServer.tag("BillNumber", statement.billNumber))
                    .append(PortalServer.tag("Date", statement.date))
                    .append(PortalServer.tag("Balance", String.format(Locale.US, "%.2f", statement.balance)))
                    .append(PortalServer.tag("IsViewed", String.valueOf(statement.viewed)))
                    .append(PortalServer.tag("ServiceAreaName", call.org.name))
                    .append("</Statement>");
        }
        return PortalServer.Reply.xml(xml.append("</Statements></BillingAccountDetailsResponse>").toString());
    }

    private PortalData.Statement findStatement(PortalServer.Call call, String idName, String numberName) {
        PortalData.BillingAccount account = account(billingPatient(call), PortalServer.param(call, idName));
        String number = PortalServer.param(call, numberName);
        for (int i = 0; account != null && i < account.statements.size(); i++) {
            if (account.statements.get(i).billNumber.equals(number)) {
                return account.statements.get(i);
            }
        }
        return null;
    }

    /** The statement as a one-page PDF, base64 in StatementBlob. */
    private PortalServer.Reply statement(PortalServer.Call call) {
        PortalData.Statement statement = findStatement(call, "BillingAccountID", "BillNumber");
        if (statement == null) {
            return PortalServer.Reply.status(400, "No such statement");
        }
        String text = String.format(Locale.US, "%s statement %s of %s: balance $%.2f", call.org.name, statement.billNumber, statement.date, statement.balance);
        return PortalServer.Reply.xml("<BillingStatementResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">"
                + PortalServer.tag("StatementBlob", Base64.getEncoder().encodeToString(pdf(text))) + "</BillingStatementResponse>");
    }

    private PortalServer.Reply statementViewed(PortalServer.Call call) {
        PortalData.Statement statement = findStatement(call, "BillingAccountId", "StatementRecordId");
        if (statement != null) {
            statement.viewed = true;
        }
        return PortalServer.Reply.xml("<UpdateStatementViewedStatusResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">"
                + PortalServer.tag("Status", statement == null ? "2" : "1") + "</UpdateStatementViewedStatusResponse>");
    }

    private PortalServer.Reply paperlessSettings(PortalServer.Call call) {
        PortalData.Paperless paperless = billingPatient(call).paperless;
        PortalData.User user = call.session.user;
        return PortalServer.Reply.xml("<PaperlessBillingSignupSettings xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">"
                + PortalServer.tag("PaperlessStatus", String.valueOf(paperless.status))
                + PortalServer.tag("PatientEmail", paperless.email != null ? paperless.email : user.email)
                + PortalServer.tag("PatientPhone", paperless.phone != null ? paperless.phone : user.phone)
                + PortalServer.tag("TicklerSignupRequired", "true") + PortalServer.tag("IsEmailAllowed", "true")
                + PortalServer.tag("IsPhoneAllowed", "true") + "</PaperlessBillingSignupSettings>");
    }

    /** Signs the patient up (NewStatus 1, with where to announce statements) or cancels (2); result code 2 a phone that is no number, 3 no contact at all. */
    private PortalServer.Reply updatePaperless(PortalServer.Call call) {
        PortalData.Paperless paperless = billingPatient(call).paperless;
        String status = PortalServer.param(call, "NewStatus");
        String email = PortalServer.param(call, "PatientEmail");
        String phone = PortalServer.param(call, "PatientPhone");
        boolean textNotice = "true".equalsIgnoreCase(PortalServer.param(call, "SignUpForSmsTickler"));
        int result = 1;
        if ("1".equals(status)) {
            if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
                result = 3;
            } else if (textNotice && (phone == null || phone.replaceAll("\\D", "").length() < 7)) {
                result = 2;
            } else {
                paperless.status = 1;
                paperless.email = email;
                paperless.phone = phone;
                paperless.emailNotice = "true".equalsIgnoreCase(PortalServer.param(call, "SignUpForEmailTickler"));
                paperless.textNotice = textNotice;
            }
        } else if ("2".equals(status)) {
            paperless.status = 2;
        } else {
            return PortalServer.Reply.status(400, "Unknown paperless status " + status);
        }
        return PortalServer.Reply.xml("<UpdatePaperlessStatusResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">"
                + PortalServer.tag("NewStatus", String.valueOf(paperless.status)) + PortalServer.tag("ResultCode", String.valueOf(result))
                + "</UpdatePaperlessStatusResponse>");
    }

    /** A one-page PDF showing a line of text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer << /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
