/*
 * Checks that scans attached to imaging results open the file the test server serves. openResults
 * starts the results list, scrolls to its end so later results load, and waits for the named
 * result. Each test then taps a scan in the detail or follows a scan link in the report page.
 * assertViewerShows compares the file named in the PDF viewer's intent byte for byte with the
 * server's scan data.
 */
package com.daldetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import epic.mychart.android.library.attachments.BlobScanLauncherActivity;

import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Scans: an imaging result's detail lists its scan; tapping it opens the scan the server serves. */
@RunWith(RobolectricTestRunner.class)
public class TestResultScanJobTest {
    private AppDriver mDriver;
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
    public void theScanOfAnImagingResultOpensFromItsDetail() throws Exception {
        Activity results = openResults("Chest X-Ray");
        AppDriver.clickText(results, "Chest X-Ray");
        Activity detail = mDriver.next(results);
        // The report text appears once the detail has loaded, so the scan rows can be clicked
        // after it.
        boolean shown = AppDriver.waitFor(detail, text -> text.contains("No acute findings."));
        String text = AppDriver.text(detail);
        assertTrue(text, shown);
        AppDriver.clickText(detail, "Scanned");
        // Clicking the "Scanned" text opens the scan row; its viewer intent is read rather than
        // started.
        assertViewerShows(AppDriver.nextIntent(detail), "DCS3001");
    }

    @Test
    public void eachScanOpensUnderItsOwnDate() throws Exception {
        Activity results = openResults("Chest X-Ray");
        AppDriver.clickText(results, "Chest X-Ray");
        Activity detail = mDriver.next(results);
        assertTrue(AppDriver.waitFor(detail, text -> text.contains("No acute findings.")));
        // Takes the first line beginning with "Scanned " as it is shown, date included, so that
        // exact text can be clicked and compared with the viewer's title.
        String firstScan = AppDriver.text(detail).lines().filter(line -> line.startsWith("Scanned ")).findFirst().get();
        AppDriver.clickText(detail, firstScan);
        Intent viewer = AppDriver.nextIntent(detail);
        assertViewerShows(viewer, "DCS3001");
        // The viewer's title extra must equal the clicked row's text.
        assertEquals(firstScan, viewer.getStringExtra("epic.mychart.android.library.customviews.MediaViewerActivity#title"));
    }

    private Activity openResults(String result) throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel")));
        // Older results appear only after scrolling, so the list is scrolled to its end before
        // waiting for the named result.
        AppDriver.scrollToEnd(results);
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, text -> text.contains(result)));
        return results;
    }

    /** The PDF viewer is opened on the scan's file (the platform's PDF renderer does not run under Robolectric, so the viewer is not started). */
    private void assertViewerShows(Intent viewer, String scanId) throws Exception {
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The file path extra must name a file already on disk; its bytes must equal the server's
        // bytes for that account and scan id.
        byte[] shownFile = Files.readAllBytes(Paths.get(viewer.getStringExtra("epic.mychart.android.library.customviews.MediaViewerActivity#filePath")));
        assertArrayEquals(mDriver.server.data().scan("jdoe", scanId), shownFile);
    }

    @Test
    public void theScanLinkOfAResultReportOpensTheScanTheServerServes() throws Exception {
        Activity results = openResults("MRI Left Knee");
        AppDriver.clickText(results, "MRI Left Knee");
        Activity detail = mDriver.next(results);
        String page = mDriver.webPage(detail);
        assertTrue(page, page.contains("MRI Left Knee (ordered by Marcus Bell, MD): Ligaments and menisci intact."));
        // The report is HTML, so &amp; in the link is turned back into & first; the match runs
        // until the first whitespace.
        Matcher link = Pattern.compile("epichttp://blobscanpdf\\S+").matcher(page.replace("&amp;", "&"));
        assertTrue(page, link.find());
        // Following the link in the detail's page starts BlobScanLauncherActivity, which in turn
        // sends the PDF viewer intent read below.
        AppDriver.followLink(detail, link.group());
        Activity launcher = mDriver.next(detail);
        assertEquals(BlobScanLauncherActivity.class, launcher.getClass());
        assertViewerShows(AppDriver.nextIntent(launcher), "DCS4001");
    }
}
