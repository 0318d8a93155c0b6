/*
 * Exercises the test result detail screen through AppDriver. setUp logs in and keeps the home
 * activity; openResults starts the results list from it and waits for it to load; each test taps a
 * result and reads the detail. Screen text comes from AppDriver.text, spoken text from
 * AppDriver.descriptions, and server-side effects are read back from mDriver.server. One test also
 * finds the WebView showing a component's HTML and checks the data loaded into it.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.testresults.TestResultDetailActivity;

/** Result detail: from the results list the user taps a new result and sees its components, ranges and flags; the result is read from then on. */
@RunWith(RobolectricTestRunner.class)
public class TestResultDetailJobTest {
    private AppDriver mDriver;
    /**
     * The home activity from login, kept so openResults can start the results list from it more
     * than once in one test.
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
    public void tappingANewResultShowsItsComponentsAndMarksItRead() throws Exception {
        Activity results = openResults();
        // The list's spoken text marks an unread result with ", new", which is how this test sees
        // the new flag.
        assertTrue(AppDriver.descriptions(results), AppDriver.descriptions(results).contains("Lipid Panel") && AppDriver.descriptions(results).contains(", new"));
        AppDriver.clickText(results, "Lipid Panel");
        Activity detail = mDriver.next(results);
        assertEquals(TestResultDetailActivity.class, detail.getClass());
        boolean shown = AppDriver.waitFor(detail, text -> text.contains("LDL Cholesterol"));
        String text = AppDriver.text(detail);
        assertTrue(text, shown);
        // Each component shows its name with units, its value, then its reference range, each on
        // its own line of AppDriver.text.
        assertTrue(text, text.contains("Total Cholesterol mg/dL\n182\nReference range: 0 to 199 mg/dL")
                && text.contains("LDL Cholesterol mg/dL\n131\nReference range: 0 to 99 mg/dL"));
        String spoken = AppDriver.descriptions(detail);
        // Spoken text ends an abnormal value with ", abnormal." and a normal one with a plain full
        // stop.
        assertTrue(spoken, spoken.contains("LDL Cholesterol: 131 mg/dL, abnormal.") && spoken.contains("HDL Cholesterol: 58 mg/dL. "));

        // Opening the detail must have told the server the result was read; reopening the list
        // then drops the ", new" mark.
        assertTrue(mDriver.server.data().testResultRead("jdoe", "Lipid Panel"));
        Activity again = openResults();
        String reloaded = AppDriver.descriptions(again);
        assertTrue(reloaded, reloaded.contains("Lipid Panel") && !reloaded.contains(", new"));
    }

    @Test
    public void aResultWithRecipientsOffersAMessageAboutIt() throws Exception {
        Activity results = openResults();
        AppDriver.clickText(results, "Lipid Panel");
        Activity detail = mDriver.next(results);
        // The offer to send a message appears only once the detail has loaded, so it is waited for
        // before clicking.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Send a message about this result")));
        AppDriver.clickText(detail, "Send a message about this result");
        Activity compose = mDriver.next(detail);
        assertEquals(ComposeActivity.class, compose.getClass());
        String page = mDriver.webPage(compose);
        // The compose page must already address the provider and name the result in its subject.
        assertTrue(page, page.contains("New message from Jane Doe to Priya Raman, MD (Primary Care Provider). Subject: Question about Lipid Panel"));
    }

    @Test
    public void aResultsReportShowsItsNoteNarrativeTranscriptionAddendaAndHtmlComponent() throws Exception {
        Activity results = openResults();
        AppDriver.clickText(results, "Complete Blood Count");
        Activity detail = mDriver.next(results);
        boolean shown = AppDriver.waitFor(detail, text -> text.contains("Platelet Count K/uL"));
        String text = AppDriver.text(detail);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Result note\nYour platelets are a little high; we will recheck them at your physical.")
                && text.contains("Addenda\nPlatelet count confirmed on a repeat sample.") && text.contains("Signed by Priya Raman, MD")
                && text.contains("Transcriptions\nSmear reviewed by the laboratory pathologist.")
                && text.contains("Narrative and impression\nAutomated count with manual differential. Impression: normal red and white cells.")
                && text.contains("Platelet Count K/uL\nNormal range\n150 - 400 K/uL"));
        // The component header is the parent of the label view; its abnormal icon is checked on
        // it, and its own parent is searched for the HTML view.
        View header = (View) AppDriver.labelled(detail.getWindow().getDecorView(), "Platelet Count K/uL").getParent();
        assertEquals(View.VISIBLE, header.findViewById(R.id.wp_testdetail_abnormal_icon).getVisibility());
        WebView html = htmlOf(header.getParent());
        // The HTML is loaded after the screen's text appears, so the wait polls until the WebView
        // has been given data.
        assertTrue(AppDriver.waitFor(detail, screen -> shadowOf(html).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("Clumping seen on the smear."));
    }

    /** The WebView showing a section's HTML: Robolectric's WebView lays out no page, so it has no size to be seen by. */
    private static WebView htmlOf(Object view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first over children, returning the first WebView found; a view that is neither a
        // WebView nor a ViewGroup ends the loop at once and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = htmlOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity openResults() throws Exception {
        // Starts the list the way the springboard's feature item would, then takes the started
        // activity and waits for a known result so the list is loaded before it is returned.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel")));
        return results;
    }
}
