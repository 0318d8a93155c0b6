/*
 * Drives the native and web scheduling flows end to end under Robolectric, checking both what each
 * screen shows and what the server stored. Every test gets a fresh driver and logged-in home
 * screen from setUp, and tearDown stops it, so a booking made in one test never shows up in
 * another. The native path runs from the appointments list to the scheduling start, then the
 * available times, then the slot review, and back to the list. startScheduling and openTimes
 * replay the first steps and wait for known text before returning. Expected dates are computed
 * from today with firstOpenDay and cell, so the checks follow the calendar rather than fixed
 * dates.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.scheduling.SlotReviewActivity;
import epic.mychart.android.library.scheduling.SlotsViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Scheduling: the user books a visit natively from the appointments list, or schedules and reschedules on the portal's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class AppointmentSchedulingJobTest {
    /**
     * One driver per test; its server field is where the tests read back what a booking stored.
     */
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        // The logged-in home screen that every test navigates from.
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The first weekday after today: the earliest day the organisation's providers keep open times. */
    private static LocalDate firstOpenDay() {
        // Starts from tomorrow, never today; on a Friday, tomorrow is a Saturday, so the loop
        // steps over Saturday and Sunday and returns Monday.
        LocalDate date = LocalDate.now().plusDays(1);
        while (date.getDayOfWeek() == DayOfWeek.SATURDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            date = date.plusDays(1);
        }
        return date;
    }

    @Test
    public void bookingAVisitNativelyAddsItToTheList() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        AppDriver.clickText(appointments, "Schedule an appointment");
        Activity start = mDriver.next(appointments, ScheduleStartActivity.class);
        assertEquals(ScheduleStartActivity.class, start.getClass());
        // The screen text is passed as the assertion message throughout, so a failed wait prints
        // what was actually shown.
        assertTrue(AppDriver.text(start), AppDriver.waitFor(start, text -> text.contains("Check-up with my primary care provider") && text.contains("Priya Raman, MD")));
        AppDriver.clickText(start, "Find available times");
        Activity slots = mDriver.next(start, SlotsViewActivity.class);
        // The newlines require the time, the department and the next time to sit on adjacent lines
        // in that order, not just to appear somewhere.
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> text.contains("9:00 AM\nSpringfield Family Medicine\n10:30 AM\n")));
        AppDriver.clickRow(slots, "9:00 AM");
        Activity review = mDriver.next(slots, SlotReviewActivity.class);
        // Full weekday, full month name, unpadded day and year, formatted in US English so the
        // names match the screen whatever the machine's locale.
        String when = firstOpenDay().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US));
        assertTrue(AppDriver.text(review), AppDriver.waitFor(review, text -> text.contains("Priya Raman, MD\nSpringfield Family Medicine\n") && text.contains("Office Visit\n" + when + " at 9:00 AM")));
        AppDriver.clickText(review, "Schedule it");
        // The list comes back as an activity hosting the appointments fragment rather than as a
        // class of its own.
        Activity list = mDriver.next(review, AppDriver.hosting(AppointmentsFragment.class));
        // Reads back the server's record under key "7009" to check the booking kept the chosen
        // visit type, provider and time.
        assertEquals("Office Visit", mDriver.server.data().appointment("7009").visitType());
        assertEquals("Priya Raman, MD", mDriver.server.data().appointment("7009").provider());
        // The server keeps 24-hour "09:00" while the screens show "9:00 AM".
        assertEquals("09:00", mDriver.server.data().appointment("7009").time());
        // The new visit must come after the Upcoming heading and before Annual Physical; a missing
        // visit gives indexOf -1, which fails the first comparison.
        assertTrue(AppDriver.text(list), AppDriver.waitFor(list, text -> text.contains("Upcoming\n") && text.indexOf("Office Visit\n" + when) > text.indexOf("Upcoming\n")
                && text.indexOf("Office Visit\n" + when) < text.indexOf("Annual Physical")));
    }

    @Test
    public void aProviderChosenFromTheListIsBooked() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        Activity start = startScheduling(appointments);
        AppDriver.clickText(start, "Check-up with my primary care provider");
        // Picking the reason in its dialog replaces the default reason, while the default provider
        // stays selected.
        AppDriver.clickDialogRow("Follow-up visit");
        assertTrue(AppDriver.text(start), AppDriver.waitFor(start, text -> text.contains("Follow-up visit\n") && text.contains("Priya Raman, MD")));
        AppDriver.clickText(start, "Priya Raman, MD");
        // The provider picker groups providers under location headings: the Shelbyville heading,
        // its provider, then the Springfield heading.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Shelbyville\nDana Ortiz, DO\nSpringfield\n") && dialog.contains("Priya Raman, MD")));
        AppDriver.clickDialogRow("Dana Ortiz, DO");
        assertTrue(AppDriver.text(start), AppDriver.waitFor(start, text -> text.contains("Dana Ortiz, DO\n")));
        AppDriver.clickText(start, "Find available times");
        Activity slots = mDriver.next(start, SlotsViewActivity.class);
        // After the provider change, the times belong to the Shelbyville department instead of
        // Springfield.
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> text.contains("9:00 AM\nShelbyville Internal Medicine\n")));
        AppDriver.clickRow(slots, "9:00 AM");
        Activity review = mDriver.next(slots, SlotReviewActivity.class);
        String when = firstOpenDay().format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US));
        // The reason "Follow-up visit" is shown on review as the visit type "Follow-Up", which is
        // also what the server stores.
        assertTrue(AppDriver.text(review), AppDriver.waitFor(review, text -> text.contains("Dana Ortiz, DO\nShelbyville Internal Medicine\n") && text.contains("Follow-Up\n" + when + " at 9:00 AM")));
        AppDriver.clickText(review, "Schedule it");
        Activity list = mDriver.next(review, AppDriver.hosting(AppointmentsFragment.class));
        assertEquals("Dana Ortiz, DO", mDriver.server.data().appointment("7009").provider());
        assertEquals("Follow-Up", mDriver.server.data().appointment("7009").visitType());
        assertTrue(AppDriver.text(list), AppDriver.waitFor(list, text -> text.contains("Follow-Up\n" + when)));
    }

    @Test
    public void theReviewsCallAndDirectionsReachTheDepartment() throws Exception {
        Activity slots = openTimes();
        AppDriver.clickRow(slots, "9:00 AM");
        Activity review = mDriver.next(slots, SlotReviewActivity.class);
        // The department block must list phone, Call, the three address lines and Directions in
        // exactly this order.
        assertTrue(AppDriver.text(review), AppDriver.waitFor(review, text -> text.contains("Springfield Family Medicine\n555-0110\nCall\n200 Oak Street\nSuite 100\nSpringfield, IL 62704\nDirections\n")));
        AppDriver.clickText(review, "Call");
        Intent call = AppDriver.nextIntent(review);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in; it does not
        // place the call.
        assertEquals("tel:555-0110", call.getDataString());
        AppDriver.clickText(review, "Directions");
        Intent map = AppDriver.nextIntent(review);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo:0,0?q= form asks a maps app to search for the address; the address keeps its
        // line breaks, encoded by Uri.encode.
        assertEquals("geo:0,0?q=" + Uri.encode("200 Oak Street\nSuite 100\nSpringfield, IL 62704"), map.getDataString());
    }

    /** The date list ends on the last day the server books (45 days out), and that day's last weekday books. */
    @Test
    public void theDatesRunToTheLastBookableDay() throws Exception {
        Activity slots = openTimes();
        // Scrolls first so the last day's cell is laid out and can be found.
        AppDriver.scrollToEnd(slots);
        LocalDate last = LocalDate.now().plusDays(45);
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> AppDriver.rowShowing(slots.getWindow().getDecorView(), cell(last)) != null));
        // The day after the last bookable one must have no cell at all.
        assertNull(AppDriver.rowShowing(slots.getWindow().getDecorView(), cell(last.plusDays(1))));
        // Steps back from the last bookable day to a weekday; if that day is a Sunday, the loop
        // lands on Friday.
        LocalDate open = last;
        while (open.getDayOfWeek() == DayOfWeek.SATURDAY || open.getDayOfWeek() == DayOfWeek.SUNDAY) {
            open = open.minusDays(1);
        }
        View day = AppDriver.rowShowing(slots, cell(open));
        int[] at = new int[2];
        day.getLocationInWindow(at);
        // Touches the cell's centre from its window position and size; a 60×80 cell at (100, 400)
        // is touched at (130, 440).
        AppDriver.touch(slots.getWindow().getDecorView(), at[0] + day.getWidth() / 2, at[1] + day.getHeight() / 2);
        // Lets half a second pass before polling for that day's times.
        AppDriver.idleFor(500);
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> text.contains("9:00 AM\nSpringfield Family Medicine\n")));
        AppDriver.clickRow(slots, "9:00 AM");
        Activity review = mDriver.next(slots, SlotReviewActivity.class);
        // The review line is the full date followed by " at 9:00 AM".
        String when = open.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)) + " at 9:00 AM";
        assertTrue(AppDriver.text(review), AppDriver.waitFor(review, text -> text.contains(when)));
    }

    /** What a day's cell in the date list shows. */
    private static String cell(LocalDate date) {
        // Short weekday and unpadded day number on separate lines; a Monday the 3rd gives
        // "Mon\n3\n".
        return date.format(DateTimeFormatter.ofPattern("EEE\nd\n", Locale.US));
    }

    @Test
    public void theMonthArrowsScrollTheDatesToTheNextMonthAndBack() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        Activity start = startScheduling(appointments);
        AppDriver.clickText(start, "Find available times");
        Activity slots = mDriver.next(start, SlotsViewActivity.class);
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> text.contains("9:00 AM\nSpringfield Family Medicine\n")));
        // Tomorrow, weekend or not, is the first day the date list starts on.
        LocalDate first = LocalDate.now().plusDays(1);
        // The next month's heading followed by the cell of its first day.
        String nextMonth = first.withDayOfMonth(1).plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM\nEEE\nd\n", Locale.US));
        AppDriver.click(slots.findViewById(R.id.SlotsView_NextMonth));
        AppDriver.idleFor(1000);
        // Read once after a fixed idle rather than polled, so the heading must already be in place
        // after the scroll.
        assertTrue(AppDriver.text(slots), AppDriver.text(slots).contains(nextMonth));
        AppDriver.click(slots.findViewById(R.id.SlotsView_PreviousMonth));
        AppDriver.idleFor(1000);
        // Back on the first month, the heading may read the month alone or the month plus a slash
        // and another word, followed by tomorrow's cell.
        assertTrue(AppDriver.text(slots), Pattern.compile(first.format(DateTimeFormatter.ofPattern("MMMM", Locale.US)) + "(/\\w+)?\n"
                + first.format(DateTimeFormatter.ofPattern("EEE\nd\n", Locale.US))).matcher(AppDriver.text(slots)).find());
    }

    @Test
    public void aSecondSchedulingStartShowsTheSavedReason() throws Exception {
        Activity appointments = mDriver.openAppointments(mHome);
        Activity start = startScheduling(appointments);
        AppDriver.clickText(start, "Check-up with my primary care provider");
        AppDriver.clickDialogRow("Follow-up visit");
        assertTrue(AppDriver.text(start), AppDriver.waitFor(start, text -> text.contains("Follow-up visit\n") && text.contains("Priya Raman, MD")));
        AppDriver.clickText(start, "Find available times");
        // Opening the times screen is enough to keep the chosen reason; the times screen itself is
        // not used.
        mDriver.next(start, SlotsViewActivity.class);
        // Taps the original list again, which is still open beneath the scheduling screens.
        AppDriver.clickText(appointments, "Schedule an appointment");
        Activity again = mDriver.next(appointments, ScheduleStartActivity.class);
        // The new start screen shows the reason chosen before instead of the default one.
        assertTrue(AppDriver.text(again), AppDriver.waitFor(again, text -> text.contains("Follow-up visit\n") && text.contains("Priya Raman, MD")));
    }

    @Test
    public void schedulingOnTheWebOpensTheSchedulingPages() throws Exception {
        // Starts web scheduling through the same launch intent a home-screen feature uses.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.WEB_SCHEDULE_APPOINTMENT));
        Activity scheduling = mDriver.next(mHome, WebSchedulingActivity.class);
        assertEquals(WebSchedulingActivity.class, scheduling.getClass());
        String page = mDriver.webPage(scheduling);
        // The page lists the first weekday's open times in short form, e.g. "Mon, Jan 6" followed
        // by " at 9:00 AM".
        assertTrue(page, page.contains("Skin concern (New Skin Problem): open times with Marcus Bell, MD at Shelbyville Dermatology: " + firstOpenDay().format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)) + " at 9:00 AM"));
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        // Rescheduling is reached through the visit's Cancel or reschedule dialog, not from the
        // list.
        AppDriver.clickText(detail, "Cancel or reschedule");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Reschedule appointment")));
        AppDriver.clickDialogRow("Reschedule appointment");
        Activity reschedule = mDriver.next(detail, WebSchedulingActivity.class);
        page = mDriver.webPage(reschedule);
        assertTrue(page, page.contains("Reschedule Annual Physical with Priya Raman, MD, now on ") && page.contains("Open times: " + firstOpenDay().format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)) + " at 9:00 AM"));
    }

    /** From the appointments list through scheduling's start to Find available times; the times, once they show the first open day's. */
    private Activity openTimes() throws Exception {
        Activity start = startScheduling(mDriver.openAppointments(mHome));
        AppDriver.clickText(start, "Find available times");
        Activity slots = mDriver.next(start, SlotsViewActivity.class);
        // Waiting here guarantees the times have loaded before a caller taps or scrolls them.
        assertTrue(AppDriver.text(slots), AppDriver.waitFor(slots, text -> text.contains("9:00 AM\nSpringfield Family Medicine\n")));
        return slots;
    }

    /** Taps Schedule an appointment on the appointments list; the scheduling start, once it shows Priya Raman. */
    private Activity startScheduling(Activity appointments) throws Exception {
        AppDriver.clickText(appointments, "Schedule an appointment");
        Activity start = mDriver.next(appointments, ScheduleStartActivity.class);
        // The default provider showing means the start screen has loaded its choices.
        assertTrue(AppDriver.text(start), AppDriver.waitFor(start, text -> text.contains("Priya Raman, MD")));
        return start;
    }
}
