/*
 * After logging in, opens document, letter and order features through their springboard launch
 * intents and checks the web page each one shows. setUp drains the start requests that login
 * leaves on the home screen, so each later next call sees only the feature this test opened. The
 * document test follows a PDF link from the page and then waits for the launcher to hand a
 * downloaded file to the PDF viewer. It reads that file from disk to check its contents.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import epic.mychart.android.library.attachments.DocumentLauncherActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Documents, letters and upcoming orders: after logging in, the user opens each from the feature list and sees the portal page the server builds from their record. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobTest {
    private AppDriver mDriver;
    /**
     * Home activity from login; open starts every feature from it.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of these jobs.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Starts the feature's launch intent from home and returns the activity that home then
     * started.
     */
    private Activity open(BaseFeatureType feature) throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, feature));
        return mDriver.next(mHome);
    }

    @Test
    public void documentCenterListsTheDocumentsAndOpensOne() throws Exception {
        Activity documents = open(BaseFeatureType.MY_DOCUMENTS);
        assertEquals(ComponentActivity.class, documents.getClass());
        String page = mDriver.webPage(documents);
        assertTrue(page, page.contains("Documents for Jane Doe: Visit summary - Flu Shot") && page.contains("Immunization record"));

        // Takes the whole URL up to the PDF document's id and extension, with ampersands still
        // HTML-escaped as they appear in the page source.
        Matcher link = Pattern.compile("(http\\S+dcsid=DCS401&amp;docExt=pdf)").matcher(page);
        assertTrue(page, link.find());
        // Unescaping turns the page's &amp; back into & so the query parameters reach the app as
        // separate values.
        AppDriver.followLink(documents, link.group(1).replace("&amp;", "&"));
        Activity launcher = mDriver.next(documents);
        assertEquals(DocumentLauncherActivity.class, launcher.getClass());
        Intent viewer = null;
        // Polls up to 600 times, 50 ms apart (about 30 seconds), until the launcher starts another
        // activity. The download finishes off the main thread, so idling alone is not enough.
        for (int i = 0; i < 600 && (viewer = shadowOf(launcher).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            AppDriver.idle();
        }
        // On timeout the failure message carries the launcher's visible text.
        assertTrue(AppDriver.text(launcher), viewer != null);
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // ISO-8859-1 maps each byte to exactly one character, so the binary PDF reads without
        // decoding errors while its text stays searchable.
        String file = new String(Files.readAllBytes(Paths.get(viewer.getStringExtra("epic.mychart.android.library.customviews.MediaViewerActivity#filePath"))), StandardCharsets.ISO_8859_1);
        assertTrue(file, file.startsWith("%PDF") && file.contains("Influenza vaccine given by Dana Ortiz, RN."));

        // The document hub is a second entry point that must show the same document list.
        Activity hub = open(BaseFeatureType.DOCUMENT_HUB);
        assertEquals(ComponentActivity.class, hub.getClass());
        String hubPage = mDriver.webPage(hub);
        assertTrue(hubPage, hubPage.contains("Documents for Jane Doe: Visit summary - Flu Shot"));
    }

    @Test
    public void lettersShowsThePatientsLetters() throws Exception {
        Activity letters = open(BaseFeatureType.LETTERS);
        assertEquals(WebLettersActivity.class, letters.getClass());
        String page = mDriver.webPage(letters);
        assertTrue(page, page.contains("Letters for Jane Doe: Referral to Dermatology from Priya Raman, MD (2026-02-25): You are referred to Marcus Bell, MD"));
    }

    @Test
    public void upcomingOrdersListsTheOrdersStillToBeDone() throws Exception {
        Activity orders = open(BaseFeatureType.UPCOMING_ORDERS);
        assertEquals(ComponentActivity.class, orders.getClass());
        String page = mDriver.webPage(orders);
        assertTrue(page, page.contains("Upcoming orders for Jane Doe: Hemoglobin A1c, ordered by Priya Raman, MD, due by 2026-06-30. Skin biopsy, ordered by Marcus Bell, MD"));
    }
}
