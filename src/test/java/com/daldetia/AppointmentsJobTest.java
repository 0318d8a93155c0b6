/*
 * Drives the appointments screens end to end under Robolectric through AppDriver, which logs in
 * against a fake server and hands back the activities it starts. Each test begins at the home
 * activity that setUp gets from logging in, opens the list or one visit, clicks by visible text,
 * and waits on predicates over the screen's flattened text because loads finish asynchronously.
 * Results are checked in three ways: on that text, on the intents or activities a click starts,
 * and on the fake server's appointment records read through mDriver.server.data(). The 6000dp-tall
 * screen qualifier leaves room for long screens to lay out more rows than a phone-sized window
 * would.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentAvsWebViewActivity;
import epic.mychart.android.library.appointments.CancelAppointmentActivity;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.billing.WebBillPaymentActivity;

/**
 * Appointments: after logging in, the user opens the appointments list and sees the visits the server has for them, opens a
 * visit's details (and why to arrive early) and confirms, cancels or asks to cancel, takes a wait-list offer, checks in online, answers questionnaires
 * or pays the copay, and reads a past visit's summary (the app's own or the portal's mobile page) or notes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class AppointmentsJobTest {
    /**
     * Built fresh for each test in setUp and stopped in tearDown, so a server-side change such as
     * a confirmation or a cancellation never carries into the next test.
     */
    private AppDriver mDriver;
    /**
     * The activity shown after login; openAppointments and openVisit start from it, and the
     * confirm test opens a visit from it a second time.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so each test's driver is stopped before the
        // next test builds its own.
        mDriver.stop();
    }

    @Test
    public void appointmentsListShowsUpcomingPastAndRequestedVisits() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // Waits until the request row shows, then reads the text once for every check below.
        assertTrue(AppDriver.waitFor(appointments, screen -> screen.contains("New Patient Cardiology Visit")));
        String text = AppDriver.text(appointments);
        // day(3) gives the upper-case short month and the day of month, each followed by a
        // newline; the year and the visit title come next, so this finds the date block of the
        // visit three days ahead and checks that it comes after the Upcoming heading. A missing
        // block gives indexOf -1, which can't exceed the heading's index.
        assertTrue(text, text.indexOf(day(3) + LocalDate.now().plusDays(3).getYear() + "\nAnnual Physical\n") > text.indexOf("Upcoming\n"));
        // lastIndexOf is used for the follow-up because its name also appears higher up in the
        // wait-list offer; only its last occurrence, the row itself, must sit below the Later
        // heading, which must itself follow the physical.
        assertTrue(text, text.indexOf("Later\n") > text.indexOf("Annual Physical") && text.lastIndexOf("Dermatology Follow-Up") > text.indexOf("Later\n"));
        // The past visit must come after the Past visits heading.
        assertTrue(text, text.indexOf("Flu Shot") > text.indexOf("Past visits\n"));
        assertTrue(text, text.contains("New Patient Cardiology Visit") && text.contains("Status: Pending"));
        // These two visit names must be absent from this user's list.
        assertFalse(text, text.contains("Eye Exam") || text.contains("Well Child Visit"));
    }

    /** A request with more to do says so, and its button opens the feature the request names. */
    @Test
    public void aRequestWithMoreToDoOpensItsFeature() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // The message argument is read before waitFor runs, so a failure shows what the screen
        // held before the wait.
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, text -> text.contains("Status: Pending")
                && text.contains("There is more to do before this appointment can be scheduled.\n")));
        AppDriver.clickText(appointments, "Open the request to see what you need to do.");
        // The intent that the request's button started, read back so that its target and extras
        // can be checked.
        android.content.Intent feature = AppDriver.nextIntent(appointments);
        // Compared as a class-name string taken from the intent's component.
        assertEquals(epic.mychart.android.library.customactivities.TitledWebViewActivity.class.getName(), feature.getComponent().getClassName());
        // The extras' toString is searched for the address of the feature the request names, so no
        // particular extra key is required.
        assertTrue(String.valueOf(feature.getExtras()), feature.getExtras().toString().contains("https://symptoms.northwind.example/start"));
    }

    @Test
    public void tappingAVisitShowsItsDetails() throws Exception {
        String text = AppDriver.text(mDriver.openVisit(mHome, "Annual Physical"));
        // The details list the start time, provider and department on consecutive lines.
        assertTrue(text, text.contains("Starts at 9:30 AM\n") && text.contains("Priya Raman, MD\nSpringfield Family Medicine\n"));
        assertTrue(text, text.contains("Instructions\nPlease arrive 15 minutes early and bring your insurance card.\n"));
    }

    @Test
    public void whyArriveEarlyShowsTheVisitsReason() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        // The arrival time is 15 minutes before the 9:30 start, the same 15 minutes the visit's
        // instructions ask for, giving 9:15.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Arrive by 9:15 AM\nStarts at 9:30 AM\n")));
        // The button is found by its content description rather than by visible text.
        AppDriver.tapDescribed(detail, "Why arrive early?");
        // The dialog must repeat the arrival time and give this visit's own reason.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Arrive by 9:15 AM\n")
                && dialog.contains("The front desk checks your insurance card and updates your health history before your physical.")));
    }

    /** The text of the PDF document a screen shows in the container, once it shows one. */
    private static String documentShown(Activity activity, int container) throws Exception {
        // A one-element array lets the waiting lambda keep the fragment it finds, since a lambda
        // can't assign a local variable.
        PdfFragment[] document = new PdfFragment[1];
        // The predicate looks the fragment up in the container on every poll and succeeds once one
        // is attached; the cast throws if the container holds some other fragment type.
        assertTrue(AppDriver.text(activity), AppDriver.waitFor(activity, screen -> (document[0] = (PdfFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(container)) != null));
        // The fragment's arguments carry the document's URI under this key; only its path is used
        // below, so the document is read as a local file.
        android.net.Uri file = document[0].requireArguments().getParcelable("com.brivitra.patientengagement.core.pdf.PdfFragment#KEY_PDF_URI");
        // ISO-8859-1 maps each byte to exactly one character, so binary PDF bytes decode without
        // errors and the plain-text parts stay searchable.
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file.getPath())), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aPastVisitShowsItsAfterVisitSummary() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        assertTrue(AppDriver.waitFor(appointments, text -> text.contains("Flu Shot")));
        AppDriver.clickText(appointments, "Flu Shot");
        Activity summary = mDriver.next(appointments, AppointmentAfterVisitSummaryActivity.class);
        // wp_avs_container is where the summary screen places its PDF fragment.
        String pdf = documentShown(summary, epic.mychart.android.library.R.id.wp_avs_container);
        // A PDF begins with the %PDF header, and parentheses delimit its literal strings, so each
        // phrase must be stored as an uncompressed text string.
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(After Visit Summary: Flu Shot)") && pdf.contains("(Seen by Dana Ortiz, RN)")
                && pdf.contains("(You received this season's influenza vaccine in your left arm.)"));
    }

    @Test
    public void aPastVisitsNotesOpenItsNotesPage() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // Both the visit and its notes link must show before the link is clicked.
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, text -> text.contains("Flu Shot") && text.contains("Visit notes")));
        AppDriver.clickText(appointments, "Visit notes");
        String page = mDriver.webPage(mDriver.next(appointments, AppointmentAvsWebViewActivity.class));
        // The visit date between "on " and the colon is left unchecked because it depends on
        // today's date.
        assertTrue(page, page.contains("Visit summary for Flu Shot with Dana Ortiz, RN on ") && page.contains(": You received this season's influenza vaccine in your left arm."));
    }

    @Test
    public void aPastVisitsMobileSummaryOpensAsAWebPage() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        assertTrue(AppDriver.waitFor(appointments, text -> text.contains("Sprained Ankle Follow-Up")));
        AppDriver.clickText(appointments, "Sprained Ankle Follow-Up");
        // Unlike the flu shot, this past visit's summary opens in the web-view screen rather than
        // as a PDF.
        String page = mDriver.webPage(mDriver.next(appointments, AppointmentAvsWebViewActivity.class));
        assertTrue(page, page.contains("Visit summary for Sprained Ankle Follow-Up with Priya Raman, MD on ") && page.contains(": Your ankle is healing well."));
    }

    @Test
    public void theVisitGuideOpensAsADocument() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        AppDriver.clickText(appointments, "View your visit guide");
        // The guide opens in the activity that hosts a PdfFragment, and its document sits in
        // wp_component_container rather than in the summary screen's container.
        Activity guide = mDriver.next(appointments, AppDriver.hosting(PdfFragment.class));
        String pdf = documentShown(guide, epic.mychart.android.library.R.id.wp_component_container);
        // The guide covers the follow-up but not the physical; the date after "on " is left
        // unchecked.
        assertTrue(pdf, pdf.contains("(Your visit guide)") && pdf.contains("(Dermatology Follow-Up with Marcus Bell, MD on ")
                && pdf.contains("(Please do not wear lotion on the areas to be checked.)") && !pdf.contains("Annual Physical"));
    }

    /** Closing the visit guide's loading dialog before the guide arrives leaves the user on the list: the late guide opens nothing. */
    @Test
    public void closingTheVisitGuideWhileItLoadsOpensNothingLater() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // Collects the background tasks that the click starts instead of running them.
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // Robolectric's paused AsyncTask shadow hands each task to held::add, so the guide request
        // stays pending while the dialog shows.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppDriver.clickText(appointments, "View your visit guide");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Loading your visit guide")));
        // Passing null returns the shadow to its default executor, so only the task already held
        // is delayed and any later task runs as usual.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        // The dialog is closed while the guide is still pending, since nothing in held has run
        // yet.
        AppDriver.tapDialog("Close");
        // Processes the dismissal on the main looper before the late result exists.
        AppDriver.idle();
        // The held tasks run on a separate thread, as an AsyncTask's background work would, and
        // join waits for them to finish.
        Thread call = new Thread(() -> held.forEach(Runnable::run));
        call.start();
        call.join();
        // Lets the results the tasks posted back reach the main thread, where the screen would
        // otherwise open the guide.
        AppDriver.settle();
        // No activity was started, so the late guide was dropped.
        assertNull(org.robolectric.Shadows.shadowOf(appointments).getNextStartedActivity());
        // The list is still the screen on show.
        assertTrue(AppDriver.text(appointments), AppDriver.text(appointments).contains("View your visit guide"));
    }

    @Test
    public void confirmingAVisitMarksItConfirmed() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        // The visit starts unconfirmed, so the change below comes from the click.
        assertFalse(mDriver.server.data().appointment("7001").confirmed());
        AppDriver.clickText(detail, "Confirm");
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Appointment confirmed")));
        assertTrue(mDriver.server.data().appointment("7001").confirmed());
        // Reopening the visit shows the state the server now returns rather than the screen
        // already updated, and the confirm prompt must be gone.
        String text = AppDriver.text(mDriver.openVisit(mHome, "Annual Physical"));
        assertTrue(text, text.contains("Appointment confirmed") && !text.contains("Confirm your appointment"));
    }

    @Test
    public void cancellingAVisitTakesAReasonAndTakesItOffTheList() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // The first such button on the list belongs to the physical, as the next screen's text
        // confirms.
        AppDriver.clickText(appointments, "Cancel appointment");
        Activity cancel = mDriver.next(appointments, CancelAppointmentActivity.class);
        assertTrue(AppDriver.text(cancel), AppDriver.waitFor(cancel, text -> text.contains("Annual Physical") && text.contains("Select a reason (required)")));
        // Submitting with no reason selected must stop at a prompt.
        AppDriver.clickText(cancel, "Cancel appointment");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Please choose a reason for canceling.")));
        // The record is still Scheduled, so nothing reached the server.
        assertEquals("Scheduled", mDriver.server.data().appointment("7001").status());
        // The prompt is dismissed so that the later clicks reach the cancel screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        AppDriver.clickText(cancel, "Select a reason (required)");
        // Picks the reason from the dialog's list rows.
        AppDriver.clickDialogRow("I have a scheduling conflict");
        AppDriver.clickText(cancel, "Cancel appointment");
        // Success shows as the cancel screen finishing.
        assertTrue(AppDriver.text(cancel), AppDriver.waitFor(cancel, text -> cancel.isFinishing()));
        assertEquals("Canceled", mDriver.server.data().appointment("7001").status());
        // The server stores the chosen reason as the code "2".
        assertEquals("2", mDriver.server.data().appointment("7001").cancelReason());
        // Hands the cancel screen's result back to the list, which must then drop the canceled
        // visit and keep the others.
        mDriver.returnResult(cancel);
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, text -> !text.contains("Annual Physical") && text.contains("Dermatology Follow-Up")));
    }

    /** The Dermatology Follow-Up's details, opened from its row under Later (the wait-list offer above it shows its name too). */
    private Activity openDermatologyFollowUp() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // Clicks the row by its department line, since the visit's name also shows in the
        // wait-list offer above it.
        AppDriver.clickText(appointments, "Shelbyville Dermatology");
        Activity detail = mDriver.next(appointments, AppDriver.hosting(FutureAppointmentFragment.class));
        // The 2:15 PM start shows once the details have loaded.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Starts at 2:15 PM\n")));
        return detail;
    }

    @Test
    public void aVisitThatOnlyAllowsARequestSendsACancelRequest() throws Exception {
        Activity detail = openDermatologyFollowUp();
        // For this visit the cancel button sits directly below the start time.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Starts at 2:15 PM\nCancel appointment\n")));
        AppDriver.clickText(detail, "Cancel appointment");
        Activity cancel = mDriver.next(detail, CancelAppointmentActivity.class);
        // A request-only cancel asks for no reason, only a message.
        assertTrue(AppDriver.text(cancel), AppDriver.waitFor(cancel, text -> text.contains("Dermatology Follow-Up") && !text.contains("Select a reason")));
        AppDriver.type(cancel.findViewById(epic.mychart.android.library.R.id.CancelAppt_MessageBody), "I am moving away.");
        AppDriver.clickText(cancel, "Cancel appointment");
        assertTrue(AppDriver.text(cancel), AppDriver.waitFor(cancel, text -> cancel.isFinishing()));
        // The toast confirms that a request was sent, not a cancellation.
        assertEquals("Your cancellation request has been sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(mDriver.server.data().appointment("7002").cancelRequestSent());
        assertEquals("I am moving away.", mDriver.server.data().appointment("7002").cancelComment());
        // Only a request was recorded, so the status stays Scheduled.
        assertEquals("Scheduled", mDriver.server.data().appointment("7002").status());
        Activity reloaded = openDermatologyFollowUp();
        // Reloaded details open with the pending-request notice and no longer offer to cancel.
        assertTrue(AppDriver.text(reloaded), AppDriver.waitFor(reloaded, text -> text.startsWith("You have asked to cancel this appointment. The clinic will contact you.\n")
                && !text.contains("Cancel appointment")));
    }

    /**
     * Computed once when the class loads, as three days after that day; the eCheck-In test formats
     * it into the expected page text.
     */
    private static final LocalDate DAY3 = LocalDate.now().plusDays(3);

    private static String day(int daysFromToday) {
        // The date this many days after today by the device clock.
        LocalDate date = LocalDate.now().plusDays(daysFromToday);
        // The short month name in upper case, then the day of month without padding, each ending
        // in a newline, the way the list draws its date blocks.
        return date.getMonth().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase(Locale.US) + "\n" + date.getDayOfMonth() + "\n";
    }

    @Test
    public void acceptingAWaitListOfferMovesTheVisit() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        String text = AppDriver.text(appointments);
        // The offer proposes a new time six days ahead, drawn with the same date block as the list
        // rows.
        assertTrue(text, text.contains("Wait list offers\n") && text.contains("New appointment\n" + day(6)));
        assertTrue(text, text.contains("An earlier time is available for this appointment. Offer expires "));
        // The supplier form of waitFor polls the server's record, turned into a string, until it
        // reads "true", meaning the offer for 7002 was marked as viewed.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(mDriver.server.data().appointment("7002").offerViewed()), "true"::equals));
        AppDriver.clickText(appointments, "Accept");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Accept offer")));
        // Schedule in the confirmation dialog accepts the offer.
        AppDriver.tapDialog("Schedule");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Appointment scheduled")));
        // The server moved visit 7002 to six days ahead at 08:15.
        assertEquals(6, mDriver.server.data().appointment("7002").daysFromToday());
        assertEquals("08:15", mDriver.server.data().appointment("7002").time());
        // With the visit moved, the offer section and the Later heading disappear and the
        // follow-up is listed under Upcoming.
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, screen -> !screen.contains("Wait list offers")
                && !screen.contains("Later\n") && screen.indexOf("Dermatology Follow-Up") > screen.indexOf("Upcoming\n")));
    }

    @Test
    public void eCheckInAndQuestionnairesOpenTheVisitsPortalPages() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        // The list's eCheck-In button belongs to the physical, as the page text shows.
        AppDriver.clickText(appointments, "eCheck-In");
        Activity eCheckIn = mDriver.next(appointments, WebCheckInOnlineActivity.class);
        assertEquals(WebCheckInOnlineActivity.class, eCheckIn.getClass());
        String page = mDriver.webPage(eCheckIn);
        // The expected date is DAY3 formatted as the full weekday, the full month and the day,
        // matching the page's wording.
        assertTrue(page, page.contains("eCheck-in for Annual Physical with Priya Raman, MD on " + DAY3.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US))
                + " at 9:30 AM, Springfield Family Medicine") && page.contains("then answer: Health history update, Depression screening (PHQ-2)."));
        // Questionnaires are opened from the visit's details rather than from the list.
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        AppDriver.clickText(detail, "Answer questionnaires");
        Activity questionnaires = mDriver.next(detail, WebAppointmentQuestionnairesActivity.class);
        assertEquals(WebAppointmentQuestionnairesActivity.class, questionnaires.getClass());
        page = mDriver.webPage(questionnaires);
        // Both pages list the same two questionnaires.
        assertTrue(page, page.contains("Questionnaires for Annual Physical with Priya Raman, MD") && page.contains(": Health history update, Depression screening (PHQ-2)."));
    }

    @Test
    public void payingTheCopayOpensTheVisitsPaymentPage() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        // The amount due shows directly above its button.
        assertTrue(AppDriver.text(detail), AppDriver.text(detail).contains("Copay due: $25.00\nPay copay\n"));
        AppDriver.clickText(detail, "Pay copay");
        Activity payment = mDriver.next(detail, WebBillPaymentActivity.class);
        assertEquals(WebBillPaymentActivity.class, payment.getClass());
        String page = mDriver.webPage(payment);
        // The page reports what is due and what was paid for this visit.
        assertTrue(page, page.contains("Copay for Annual Physical with Priya Raman, MD on ") && page.contains(": $25.00 due, $0.00 paid."));
    }

}
