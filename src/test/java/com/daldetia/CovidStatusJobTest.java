/*
 * Checks the COVID-19 status screen against the stubbed server for several patients. Each test
 * reaches the screen through openStatus, which logs the default patient in unless the test already
 * logged someone into mHome, and then reads the screen text, finds views by id, taps texts and
 * dialog buttons, and follows the activities or intents they start. Barcodes are found by
 * searching the view tree for an ImageView holding a bitmap and are read back with ZXing's QR
 * reader. completeTheSeries runs the shared update flow that finishes the dose series and brings
 * up the login-screen banner, the precondition for the banner tests.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.infectioncontrol.R;

import epic.mychart.android.library.attachments.DocumentLauncherActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.testresults.TestResultDetailActivity;

/**
 * COVID-19 status: the user opens the status, sees the doses on file and how far the series is, and opens the vaccination
 * card's barcode, a QR code of the card's text; downloading the record opens the vaccination record the server makes as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class CovidStatusJobTest {
    /**
     * Created in setUp; each test makes its own, and tearDown stops it.
     */
    private AppDriver mDriver;
    /**
     * Left null by setUp; a test that needs another patient sets it before openStatus, which then
     * skips the default login.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void statusShowsTheDosesAndTheVaccinationBarcode() throws Exception {
        Activity status = openStatus();
        // One dose of two is on file, so the series is in progress; the dose's vaccine, maker and
        // lot must all show.
        boolean shown = AppDriver.waitFor(status, text -> text.contains("In progress: 1 of 2 doses received")
                && text.contains("COVID-19 mRNA Vaccine") && text.contains("Northwind Biologics") && text.contains("NB4417"));
        String text = AppDriver.text(status);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Lot number") && text.contains("Dana Ortiz, RN") && text.contains("Jane Doe"));
        View video = status.findViewById(R.id.wp_video_card_container);
        // The video card comes in later, so its visibility is polled.
        assertTrue(AppDriver.waitFor(status, screen -> video.getVisibility() == View.VISIBLE));

        AppDriver.clickText(status.getWindow().getDecorView(), "Show vaccination barcodes");
        View container = status.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        // The barcode is drawn later; the wait ends once the container holds an ImageView with a
        // bitmap.
        assertTrue(AppDriver.waitFor(status, screen -> barcode(container) != null));
        text = AppDriver.text(status);
        assertTrue(text, text.contains("Show these barcodes to share your COVID-19 records.") && text.contains("In progress: 1 of 2 doses received"));
        assertTrue(AppDriver.descriptions(status), AppDriver.descriptions(status).contains("Vaccination barcode\nTest result barcode\n"));
        // No dialog may be left open over the barcodes.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        Bitmap barcode = ((BitmapDrawable) barcode(container).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row after row, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        // HybridBinarizer turns the pixels to black and white and QRCodeReader decodes them;
        // decode throws if no QR code is found, failing the test.
        String card = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)))).getText();
        assertTrue(card, card.startsWith("Patient: Jane Doe; dose 1: COVID-19 mRNA Vaccine, lot NB4417"));
    }

    @Test
    public void downloadingTheRecordOpensTheVaccinationRecordPdf() throws Exception {
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("NB4417")));
        AppDriver.clickText(status.getWindow().getDecorView(), "Share");
        // The share dialog must offer both choices; its positive button is the download.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Share status") && dialog.contains("Download record")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity launcher = mDriver.next(status);
        assertEquals(DocumentLauncherActivity.class, launcher.getClass());
        // The launcher starts the PDF viewer with an intent rather than showing the document
        // itself.
        Intent viewer = AppDriver.nextIntent(launcher);
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the file path as an extra; ISO-8859-1 maps each byte to one char, so the
        // binary PDF reads without decoding errors.
        String file = new String(Files.readAllBytes(Paths.get(viewer.getStringExtra("epic.mychart.android.library.customviews.MediaViewerActivity#filePath"))),
                StandardCharsets.ISO_8859_1);
        // "%PDF" is the header every PDF file starts with; the body must carry the same card text
        // the barcode holds.
        assertTrue(file, file.startsWith("%PDF") && file.contains("COVID-19 vaccination record") && file.contains("Patient: Jane Doe; dose 1: COVID-19 mRNA Vaccine, lot NB4417"));
    }

    @Test
    public void tappingTheHowToVideoCardPlaysTheVideoUntilItIsClosed() throws Exception {
        Activity status = openStatus();
        // The video container must be shown, not just present, before it is tapped.
        assertTrue(AppDriver.waitFor(status, text -> text.contains("How to get your vaccination record")
                && status.findViewById(com.brivitra.patientengagement.core.R.id.wp_video_container).isShown()));
        View video = status.findViewById(com.brivitra.patientengagement.core.R.id.wp_video_container);
        AppDriver.click(video);

        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("OK")));
        View player = ShadowDialog.getLatestDialog().findViewById(com.brivitra.patientengagement.core.R.id.wp_embedded_video_player);
        // The greedy first .* lets the match reach the last src attribute in the loaded HTML, and
        // the whole data is replaced by that attribute's value.
        String page = shadowOf((WebView) player).getLastLoadData().data.replaceAll("(?s).* src=\"([^\"]*)\".*", "$1");
        // The expected address is the server's base URL followed by the video path and its player
        // parameters.
        assertEquals(mDriver.server.baseUrl() + "/NWH/web/video?id=VID-301&w=100%&h=100%&cc_load_policy=1", page);

        AppDriver.tapDialog("OK");
        assertTrue(AppDriver.waitFor(status, text -> !ShadowDialog.getLatestDialog().isShowing() && text.contains("How to get your vaccination record")));
        // Closing the dialog must also remove the embedded video fragment from the activity's
        // fragment manager.
        assertTrue(((FragmentActivity) status).getSupportFragmentManager().getFragments().stream().noneMatch(EmbeddedVideoFragment.class::isInstance));
    }

    @Test
    public void resultedTestShowsItsDetailsOnce() throws Exception {
        Activity status = openStatus();
        // Dates are built from today in the default locale, like the app's; for example collection
        // is 21 days back at 9:15 and resulting 20 days back at 14:40, formatted as "MMM d, yyyy
        // h:mm a".
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", java.util.Locale.getDefault());
        String collected = java.time.LocalDate.now().minusDays(21).atTime(9, 15).format(format);
        String resulted = java.time.LocalDate.now().minusDays(20).atTime(14, 40).format(format);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Not detected\n")));
        AppDriver.clickText(status, "Not detected\n");
        // A space follows each time in the expected text, so only the start of the line is
        // matched.
        boolean shown = AppDriver.waitFor(status, text -> text.contains("Latest result\nCOVID-19 PCR\nNot detected\nCollected\n" + collected + " ")
                && text.contains("Resulted\n" + resulted + " ") && text.contains("\nSpringfield Regional Laboratory\nView full test details\n"));
        String text = AppDriver.text(status);
        assertTrue(text, shown);
        // First and last index are equal only when "Tested at " appears at most once; both are -1
        // when it is absent.
        assertEquals(text, text.indexOf("Tested at "), text.lastIndexOf("Tested at "));

        AppDriver.clickText(status, "View full test details");
        Activity detail = mDriver.next(status);
        assertEquals(TestResultDetailActivity.class, detail.getClass());
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, screen -> screen.contains("SARS-CoV-2 RNA: not detected. Performed at Springfield Regional Laboratory.")));
    }

    /**
     * A row's details open and close with a tap on the row; the latest screening's link opens the screening; once the series
     * is complete a banner offers the status on the login screen, and its "Learn more" opens the onboarding that explains it,
     * after which the banner is gone.
     */
    @Test
    public void rowsTheScreeningLinkAndTheBannersLearnMoreDoWhatTheyShow() throws Exception {
        Activity status = openStatus();
        // Both the result row and the screening row must be loaded before the taps.
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Not detected\n") && text.contains("Low risk 3 hours ago")));
        assertFalse(AppDriver.text(status), AppDriver.text(status).contains("Latest result"));
        // The same tap opens and then closes the row's details; "Latest result" appears only while
        // they are open.
        AppDriver.clickText(status, "Not detected\n");
        assertTrue(AppDriver.text(status), AppDriver.text(status).contains("Latest result\nCOVID-19 PCR\n"));
        AppDriver.clickText(status, "Not detected\n");
        assertFalse(AppDriver.text(status), AppDriver.text(status).contains("Latest result"));

        AppDriver.clickText(status, "Low risk 3 hours ago");
        String text = AppDriver.text(status);
        assertTrue(text, text.contains("You reported no symptoms and no exposure. You may come in for your visit.\nView screening\n"));
        // With today's screening present, neither the earlier screenings list nor its note is
        // shown.
        assertFalse(text, text.contains("Previous screenings") || text.contains("Only your recent screenings are shown."));
        AppDriver.clickText(status, "View screening");
        Activity screening = mDriver.next(status);
        String page = mDriver.webPage(screening);
        assertTrue(page, page.contains("Low risk. You reported no symptoms and no exposure. You may come in for your visit."));
        // Closes the screening page so the checks below read the status screen again.
        screening.finish();

        // Before the series is complete, the banner is absent.
        assertFalse(text, text.contains(BANNER));
        completeTheSeries(status);
        // The "Learn more" is searched only inside the banner, so another "Learn more" on the
        // screen can't be tapped.
        AppDriver.clickText(status.findViewById(R.id.wp_covid_status_enable_prelogin_banner), "Learn more");
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("See your status without logging in") && !screen.contains(BANNER)));
        // Back leaves the onboarding and returns to the status, where the banner must stay gone.
        status.onBackPressed();
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("Complete: 2 of 2 doses received")));
        assertFalse(AppDriver.text(status), AppDriver.text(status).contains(BANNER));
    }

    /**
     * Without a screening today the screening row lists the earlier one, with no link to one of today; the banner's "Dismiss"
     * says where the setting is and puts the banner away, also when the status is opened again.
     */
    @Test
    public void anEarlierScreeningShowsWithoutALinkAndTheBannerDismisses() throws Exception {
        // This login overload takes the organisation first; this patient belongs to a second
        // organisation.
        mHome = mDriver.logInAs("Riverbend Health", "kmoore", "River2026!", "Kay Moore");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Not screened")));
        AppDriver.clickText(status, "Not screened");
        String text = AppDriver.text(status);
        assertTrue(text, text.contains("\nPrevious screenings\nLow risk\n") && text.contains("Only your recent screenings are shown."));
        assertFalse(text, text.contains("View screening"));
        // The link's icon must be hidden too, not just its text.
        assertFalse(status.findViewById(R.id.wp_covid_status_view_screening_link_icon).isShown());

        completeTheSeries(status);
        // Counting toasts before and after proves Dismiss shows exactly one.
        int toasts = ShadowToast.shownToastCount();
        AppDriver.clickText(status.findViewById(R.id.wp_covid_status_enable_prelogin_banner), "Dismiss");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("You can turn this on later from COVID-19.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.text(status), AppDriver.text(status).contains(BANNER));
        // The status is reopened from home to show the dismissal lasts.
        status.finish();
        Activity reopened = openStatus();
        assertTrue(AppDriver.waitFor(reopened, screen -> screen.contains("Complete: 2 of 2 doses received")));
        assertFalse(AppDriver.text(reopened), AppDriver.text(reopened).contains(BANNER));
    }

    /**
     * Owen Reyes has a test from a linked organisation and no doses: his barcodes offer the test result's card, and each
     * information icon shown names its own card's organisation (the test's Lakeside Clinics, the vaccine status's Northwind Health).
     */
    @Test
    public void aTestWithoutDosesOffersItsCardAndEachIconNamesItsOwnOrganisation() throws Exception {
        // A patient with a linked organisation's test and no doses.
        mHome = mDriver.logInAs("oreyes", "Swab2026!", "Owen Reyes");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Show vaccination barcodes")));
        AppDriver.clickText(status, "Show vaccination barcodes");
        View card = status.findViewById(R.id.covid_qr_display_test_result_card);
        View testIcon = status.findViewById(R.id.covid_qr_display_external_test_icon);
        View vaccineIcon = status.findViewById(R.id.covid_qr_display_external_vacc_icon);
        // The test card and both info icons must show, and the test card must hold a barcode
        // bitmap.
        assertTrue(AppDriver.waitFor(status, screen -> card.isShown() && barcode(card) != null && testIcon.isShown() && vaccineIcon.isShown()));
        // With no doses, the vaccination card stays hidden.
        assertFalse(status.findViewById(R.id.covid_qr_display_vaccination_card).isShown());

        AppDriver.click(testIcon);
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Information from\nLakeside Clinics\n")));
        // The first dialog is closed before the second icon is tapped, so the second wait reads
        // the new dialog.
        AppDriver.tapDialog("OK");
        AppDriver.click(vaccineIcon);
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Information from\nNorthwind Health\n")));
    }

    /** Mia Torres's doses come from a linked organisation: the vaccination card's information icon names it. */
    @Test
    public void dosesFromALinkedOrganisationNameItOnTheVaccinationCard() throws Exception {
        // A patient whose doses come from a linked organisation.
        mHome = mDriver.logInAs("mtorres", "Dose2026!", "Mia Torres");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Show vaccination barcodes")));
        AppDriver.clickText(status, "Show vaccination barcodes");
        View card = status.findViewById(R.id.covid_qr_display_vaccination_card);
        View vaccineIcon = status.findViewById(R.id.covid_qr_display_external_vacc_icon);
        // The vaccination card must hold a barcode before its icon is tapped.
        assertTrue(AppDriver.waitFor(status, screen -> card.isShown() && barcode(card) != null && vaccineIcon.isShown()));
        AppDriver.click(vaccineIcon);
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Information from\nLakeside Clinics\n")));
    }

    /** The screening card's "Take the screening again" opens a new screening for the patient, with the organisation's questions. */
    @Test
    public void takingTheScreeningAgainOpensANewScreening() throws Exception {
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Take the screening again")));
        AppDriver.clickText(status, "Take the screening again");
        String page = mDriver.webPage(mDriver.next(status));
        // The new screening page must name the patient and start with the organisation's first
        // question.
        assertTrue(page, page.contains("New COVID-19 screening for Jane Doe: 1. In the last 10 days, have you had a fever, a cough or a loss of taste or smell?"));
    }

    /** A patient whose registry holds no dose that is not on file: the update says so, and its "Enter vaccine details" opens the vaccine-details page. */
    @Test
    public void anUpdateThatFindsNothingOffersTheVaccineDetailsPage() throws Exception {
        // A patient whose registry update finds no new dose.
        mHome = mDriver.logInAs("cnovak", "North2026!", "Chris Novak");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Update your vaccine records")));
        AppDriver.clickText(status, "Update");
        assertTrue(AppDriver.text(status), AppDriver.waitFor(status, text -> text.contains("No new vaccine records found") && text.contains("Enter vaccine details")));
        AppDriver.clickText(status, "Enter vaccine details");
        String page = mDriver.webPage(mDriver.next(status));
        // The page lists the doses already on record after the prompt; the check stops after the
        // first dose's vaccine name.
        assertTrue(page, page.contains("COVID-19 vaccine details for Chris Novak: enter each COVID-19 vaccine dose that is missing from your record. On your record: dose 1, COVID-19 mRNA Vaccine, "));
    }

    /** Without questionnaires (no GENERALQUESTIONNAIRE) an update that finds nothing offers no vaccine-details page, and says whom to ask. */
    @Test
    public void withoutQuestionnairesAnUpdateThatFindsNothingSaysToContactTheProvider() throws Exception {
        // A patient whose organisation offers no questionnaires; the same update then ends in the
        // contact message only.
        mHome = mDriver.logInAs("mtorres", "Dose2026!", "Mia Torres");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Update your vaccine records")));
        AppDriver.clickText(status, "Update");
        assertTrue(AppDriver.text(status), AppDriver.waitFor(status, text -> text.contains("If a vaccine dose is missing, contact your provider.")));
        assertFalse(AppDriver.text(status), AppDriver.text(status).contains("Enter vaccine details"));
    }

    /** The status lists the organisation's links; a link opens its address. */
    @Test
    public void aLinkOfTheStatusOpensItsAddress() throws Exception {
        Activity status = openStatus();
        // The links section lists the organisation's two links in order.
        assertTrue(AppDriver.text(status), AppDriver.waitFor(status, text -> text.contains("Links\nCOVID-19 vaccine clinics\nTesting locations\n")));
        AppDriver.clickText(status, "Testing locations");
        // Tapping a link starts an ACTION_VIEW intent for its address rather than an app screen.
        Intent opened = AppDriver.nextIntent(status);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://northwind.example/covid-19/testing", opened.getDataString());
    }

    /** Riverbend Health names a "Learn more" link for the barcodes: the barcode screen's button opens its address. */
    @Test
    public void theBarcodesLearnMoreOpensTheOrganisationsLink() throws Exception {
        // Only this organisation sets a barcode "Learn more" link, so its patient is logged in.
        mHome = mDriver.logInAs("Riverbend Health", "kmoore", "River2026!", "Kay Moore");
        Activity status = openStatus();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Show vaccination barcodes")));
        AppDriver.clickText(status, "Show vaccination barcodes");
        assertTrue(AppDriver.text(status), AppDriver.waitFor(status, text -> text.contains("Using your barcodes")));
        AppDriver.clickText(status, "Using your barcodes");
        Intent opened = AppDriver.nextIntent(status);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://riverbend.example/covid-19/barcodes", opened.getDataString());
    }

    /**
     * Owen Reyes has had four COVID-19 tests: the latest result's details list the two before it under the earlier results,
     * say that only the recent ones are shown, and link to all his test results.
     */
    @Test
    public void earlierTestsShowInTheHistoryWithALinkToAllResults() throws Exception {
        // A patient with four COVID-19 tests: the latest, two shown as previous, and one left out.
        mHome = mDriver.logInAs("oreyes", "Swab2026!", "Owen Reyes");
        Activity status = openStatus();
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("MMMM d, yyyy", java.util.Locale.getDefault());
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Not detected\n")));
        AppDriver.clickText(status, "Not detected\n");
        // The two previous results are dated 120 and 200 days back, formatted "MMMM d, yyyy" in
        // the default locale.
        boolean shown = AppDriver.waitFor(status, text -> text.contains("Previous results\nDetected\nCOVID-19 PCR, " + java.time.LocalDate.now().minusDays(120).format(format)
                + "\n") && text.contains("Not detected\nCOVID-19 Rapid Antigen, " + java.time.LocalDate.now().minusDays(200).format(format)
                + "\n") && text.contains("Only your most recent test results are shown.\nView all test results"));
        String text = AppDriver.text(status);
        assertTrue(text, shown);
        // The fourth test, 400 days back, must not be listed.
        assertFalse(text, text.contains(java.time.LocalDate.now().minusDays(400).format(format)));

        AppDriver.clickText(status, "View all test results");
        Activity results = mDriver.next(status);
        // The full results list includes an older test kind, the rapid antigen one.
        assertTrue(AppDriver.text(results), AppDriver.waitFor(results, screen -> screen.contains("COVID-19 Rapid Antigen")));
    }

    /**
     * Banner text looked for across the banner tests; absent before the series is complete and
     * after Dismiss or "Learn more".
     */
    private static final String BANNER = "You can show your status on this device's login screen";

    /** Updates the vaccine records and confirms the dose found, which completes the series; the status then shows the banner. */
    private static void completeTheSeries(Activity status) throws Exception {
        // Update finds the missing dose; "This is correct" confirms it and the dialog's positive
        // button adds it, making two of two.
        AppDriver.clickText(status, "Update");
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("This is correct")));
        AppDriver.clickText(status, "This is correct");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Add this dose?")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The series only completes after the added dose, and the banner shows only then.
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("Complete: 2 of 2 doses received") && screen.contains(BANNER)));
    }

    /** Opens the COVID-19 status from home, logging Jane Doe in first unless someone is. */
    private Activity openStatus() throws Exception {
        // Tests that log in another patient set mHome before calling this, so the default login
        // runs only when no one is logged in.
        if (mHome == null) {
            mHome = mDriver.logInAsJaneDoe();
        }
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        // mDriver.next(mHome) returns the status activity just started from home.
        return mDriver.next(mHome);
    }

    /**
     * Depth-first search for the first ImageView whose drawable is a BitmapDrawable; returns null
     * when there is none.
     */
    private static ImageView barcode(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        // The instanceof check in the loop condition makes the loop run zero times for a view that
        // isn't a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = barcode(((ViewGroup) view).getChildAt(i));
            // The first hit in any child ends the search; later children aren't visited.
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
