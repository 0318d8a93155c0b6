/*
 * Drives the app's billing features end to end against a stubbed server through AppDriver. Each
 * test starts a springboard feature's launch intent from the logged-in home activity, takes the
 * activity that opened with mDriver.next, and checks its page text or views against the accounts
 * the server seeds. setUp logs the default patient in before every test and tearDown stops the
 * driver, so every test begins from a fresh login. Links and forms are found with regular
 * expressions over the rendered page, and BillingRecords reads back what the server stored.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;


import epic.mychart.android.library.R;
import epic.mychart.android.library.billing.BillingStatementPdfActivity;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.billing.RecentStatementActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.BillingRecords;

/** Billing: after logging in, the user opens billing and the page the server opens shows their accounts and what is due. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
    /**
     * Driver shared by setUp, the test and tearDown; JUnit makes a new instance per test, so each
     * test gets its own driver.
     */
    private AppDriver mDriver;
    /**
     * Activity the login returns; every feature launch starts from it, and mDriver.next(mHome)
     * picks up the activity it opened.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void billingShowsTheAccountsAndAmountDue() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.BILLING_ACCOUNTS_LIST));
        Activity billing = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, billing.getClass());
        String page = mDriver.webPage(billing);
        // The two account amounts add up to the total checked below: 145.50 + 60.25 = 205.75.
        assertTrue(page, page.contains("Hospital account G5001 (guarantor Jane Doe): amount due $145.50"));
        assertTrue(page, page.contains("Professional account G5002 (guarantor Jane Doe): amount due $60.25"));
        assertTrue(page, page.contains("Total amount due: $205.75"));
    }

    @Test
    public void statementOpensFromTheAccountAndIsMarkedViewed() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.BILLING_ACCOUNTS_LIST));
        Activity billing = mDriver.next(mHome);
        // The lazy .*? stops at the first "Statements:" after the account number, and \S+ takes
        // the link up to the next whitespace; without DOTALL the link must sit on the same line as
        // the account.
        Matcher link = Pattern.compile("G5001 .*?Statements: (\\S+)").matcher(mDriver.webPage(billing));
        assertTrue(link.find());
        // The link comes from HTML where & is escaped as &amp;, so it is unescaped before it is
        // followed, else its query parameters would be wrong.
        AppDriver.followLink(billing, link.group(1).replace("&amp;", "&"));
        Activity statements = mDriver.next(billing);
        assertEquals(RecentStatementActivity.class, statements.getClass());
        // Both statement amounts must show before tapping, because the 145.50 row is the one
        // opened next.
        assertTrue(AppDriver.text(statements), AppDriver.waitFor(statements, text -> text.contains("$145.50") && text.contains("$150.00")));
        AppDriver.clickRow(statements, "$145.50");
        Activity pdf = mDriver.next(statements);
        assertEquals(BillingStatementPdfActivity.class, pdf.getClass());
        BillingRecords records = new BillingRecords(mDriver.server);
        // The predicate ignores the screen text: it holds only once the server has recorded
        // statement S7702 as viewed for the user and the PDF activity has set RESULT_FIRST_USER.
        assertTrue(AppDriver.waitFor(pdf, text -> records.statementViewed("jdoe", "S7702") && shadowOf(pdf).getResultCode() == Activity.RESULT_FIRST_USER));
        assertEquals("February 1, 2026", pdf.getTitle().toString());
        // Finishing the PDF activity and then returning its result hands that result code back
        // through the driver to the statements screen.
        pdf.finish();
        mDriver.returnResult(pdf);
    }

    @Test
    public void paymentOnTheAccountLowersTheAmountDue() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.BILLING_ACCOUNTS_LIST));
        Activity billing = mDriver.next(mHome);
        // Same lazy pattern as the statements link, here reaching the account's "Pay:" link.
        Matcher link = Pattern.compile("G5001 .*?Pay: (\\S+)").matcher(mDriver.webPage(billing));
        assertTrue(link.find());
        AppDriver.followLink(billing, link.group(1).replace("&amp;", "&"));
        Activity payment = mDriver.next(billing);
        String page = mDriver.webPage(payment);
        assertTrue(page, page.contains("Pay Hospital account G5001: amount due $145.50"));
        WebView web = AppDriver.webView(payment);
        // The bridge is the object registered on the WebView under the JavaScript name "Android";
        // calling it directly stands in for the page's own script call.
        MyChartJavascriptInterface pageBridge = (MyChartJavascriptInterface) shadowOf(web).getJavascriptInterface("Android");
        pageBridge.checkDigitalWalletSupport();
        // The bridge's answer is read from the last JavaScript the WebView evaluated, only after
        // AppDriver.idle() has run.
        AppDriver.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("isSupported: false"));
        PackageInfo googlePay = new PackageInfo();
        googlePay.packageName = "com.google.android.apps.walletnfcrel";
        // Installing a package with this name into the shadow package manager is what turns the
        // next check to isSupported: true; the same bridge is then asked again.
        shadowOf(payment.getPackageManager()).installPackage(googlePay);
        pageBridge.checkDigitalWalletSupport();
        AppDriver.idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("isSupported: true"));
        // \S+? stops before the first '<', so the form address ends where the next HTML tag
        // begins.
        Matcher form = Pattern.compile("Payment form: (\\S+?)<").matcher(page);
        assertTrue(form.find());
        // Posting 50.00 leaves 145.50 - 50.00 = 95.50 due on the account.
        String paid = AppDriver.submitForm(form.group(1), "amount=50.00");
        assertTrue(paid, paid.contains("Your payment of $50.00 to account G5001 was received. Amount due: $95.50"));
        // Reopening the list from home shows the new figures: the total becomes 205.75 - 50.00 =
        // 155.75.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.BILLING_ACCOUNTS_LIST));
        page = mDriver.webPage(mDriver.next(mHome));
        assertTrue(page, page.contains("Hospital account G5001 (guarantor Jane Doe): amount due $95.50"));
        assertTrue(page, page.contains("Total amount due: $155.75"));
    }

    @Test
    public void paperlessSignupChangesTheAccountAndRefusesABadEmail() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PAPERLESS_STATEMENTS));
        Activity paperless = mDriver.next(mHome);
        assertEquals(PaperlessSignupActivity.class, paperless.getClass());
        EditText email = paperless.findViewById(R.id.PaperlessSignup_Email);
        // The predicate reads the field itself, not the screen text: it holds once the address on
        // file has been loaded into it.
        assertTrue(AppDriver.waitFor(paperless, text -> email.getText().toString().equals("jane.doe@example.org")));
        // These two taps come before sign-up; the stored record later shows email:true and
        // text:false.
        AppDriver.click(paperless.findViewById(R.id.PaperlessBilling_EmailNotifyLayout));
        AppDriver.click(paperless.findViewById(R.id.PaperlessBilling_Terms));
        // An address with nothing after @ must be refused by the field's error, before anything
        // reaches the server.
        AppDriver.type(email, "jane.doe@");
        AppDriver.click(paperless.findViewById(R.id.PaperlessSignup_SignupButton));
        assertEquals("Please enter a valid email address.", String.valueOf(email.getError()));
        BillingRecords records = new BillingRecords(mDriver.server);
        // The server's record still starts with 0 after the refused address, so the refused
        // sign-up stored nothing.
        assertTrue(records.paperless("jdoe").startsWith("0 "));
        AppDriver.type(email, "jane.doe@example.org");
        AppDriver.click(paperless.findViewById(R.id.PaperlessSignup_SignupButton));
        // The activity finishing is the success signal; the record is read only after it.
        assertTrue(AppDriver.waitFor(paperless, text -> paperless.isFinishing()));
        assertEquals("1 jane.doe@example.org email:true text:false", records.paperless("jdoe"));
        assertEquals("You are signed up for paperless billing.", ShadowToast.getTextOfLatestToast());
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PAPERLESS_STATEMENTS));
        Activity again = mDriver.next(mHome);
        // Opening the feature again after sign-up shows the cancel choice instead of the sign-up
        // form.
        assertTrue(AppDriver.text(again), AppDriver.waitFor(again, text -> text.contains("Stop receiving paperless statements?") && text.contains("Cancel Paperless")));
    }

    @Test
    public void estimatesFinancialAssistanceAndPremiumPagesOpen() throws Exception {
        // One test opens three features in turn from home; each mDriver.next(mHome) takes the
        // activity just started.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PATIENT_ESTIMATES));
        Activity estimates = mDriver.next(mHome);
        String page = mDriver.webPage(estimates);
        assertTrue(page, page.contains("MRI of the right knee on 2026-04-10: estimated cost $820.00, you pay about $164.00"));
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.FINANCIAL_ASSISTANCE));
        Activity assistance = mDriver.next(mHome);
        assertEquals(WebFinancialAssistanceActivity.class, assistance.getClass());
        // The assistance page must name the same account and amount the billing list shows.
        assertEquals("Financial Assistance", assistance.getTitle().toString());
        page = mDriver.webPage(assistance);
        assertTrue(page, page.contains("You can apply for help with Hospital account G5001 ($145.50 due)."));
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PREMIUM_BILLING));
        Activity premium = mDriver.next(mHome);
        assertEquals(WebPremiumBillingActivity.class, premium.getClass());
        page = mDriver.webPage(premium);
        assertTrue(page, page.contains("Northwind Silver Plan: $310.00 due 2026-05-01."));
    }
}
