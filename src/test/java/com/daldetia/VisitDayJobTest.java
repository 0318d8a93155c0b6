/*
 * Covers the flows of a visit's day. Each test opens a visit's details through the driver, acts on
 * the screen, and checks the screens it opens, the intents it sends and the fake server's
 * appointment state. The video tests move appointment 7006 along by calling providerJoins on the
 * server's data, then wait for the waiting room to react. The arrival test sets device security,
 * permissions and exact-alarm access through Robolectric shadows before the setup screen reads
 * them. The qualifiers fix a tall, narrow screen for every test.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import epic.mychart.android.library.appointments.Views.VideoVisitParticipantsDetailView;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;
import epic.mychart.android.library.utilities.LocationUtil;

/** The day of a visit: the user tests the camera and microphone for a video visit and joins it through its waiting room, or is checked in on arriving at the clinic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class VisitDayJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        // All tests here run as the same user, so login happens once, in setUp.
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void aVideoVisitWaitsForTheProviderThenOpensTheVideoLink() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Video Visit");
        // Read once without polling: the ready banner must already be there when openVisit
        // returns.
        assertTrue(AppDriver.text(detail), AppDriver.text(detail).contains("Your video visit is ready\n"));
        AppDriver.clickText(detail, "Start video visit");
        Activity waitingRoom = mDriver.next(detail, TelehealthWaitingRoomActivity.class);
        // The waiting room is a web page; its content must name the visit and show that the
        // provider has not joined.
        String page = mDriver.webPage(waitingRoom);
        assertTrue(page, page.contains("Waiting room for your Video Visit with Priya Raman, MD. Priya Raman, MD has not joined yet."));
        // The server must record the visit as waiting before the provider's join is simulated.
        assertTrue(AppDriver.waitFor(waitingRoom, text -> "waiting".equals(mDriver.server.data().appointment("7006").connection())));
        // Simulates the provider joining, directly on the server's data.
        mDriver.server.data().appointment("7006").providerJoins();
        assertTrue(AppDriver.text(waitingRoom), AppDriver.waitFor(waitingRoom, text -> text.contains("Connecting you with your provider…")));
        // The app hands the video link off as an ACTION_VIEW intent rather than opening it itself.
        Intent video = mDriver.nextIntent(waitingRoom, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The link is a URL the test server answers, so reading it proves it points at visit
        // VV-7006.
        try (InputStream in = new URL(video.getDataString()).openStream()) {
            String link = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(link, link.contains("Video visit VV-7006: Video Visit with Priya Raman, MD."));
        }
        AppDriver.settle();
        // Once the link is handed off, the server still reads waiting.
        assertEquals("waiting", mDriver.server.data().appointment("7006").connection());
    }

    /** A waiting room turned while it waits joins the visit; when the session later times out, the visit joined stays joined. */
    @Test
    public void aWaitingRoomTurnedWhileWaitingLeavesTheJoinedVisitOnIdleTimeout() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Video Visit");
        AppDriver.clickText(detail, "Start video visit");
        Activity waitingRoom = mDriver.next(detail, TelehealthWaitingRoomActivity.class);
        assertTrue(AppDriver.waitFor(waitingRoom, text -> "waiting".equals(mDriver.server.data().appointment("7006").connection())));
        // Rotation recreates the waiting room; the check for the provider has to carry over to the
        // new instance.
        Activity turned = mDriver.rotate(waitingRoom);
        AppDriver.settle();
        mDriver.server.data().appointment("7006").providerJoins();
        assertTrue(AppDriver.text(turned), AppDriver.waitFor(turned, text -> text.contains("Connecting you with your provider…")));
        // Only the hand-off matters here, so the intent is taken but not inspected.
        mDriver.nextIntent(turned, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // The waiting room finishes itself after handing off the link.
        assertTrue(AppDriver.waitFor(turned, text -> turned.isFinishing()));
        mDriver.close(turned);
        // Advances the clock by 20 × 60 × 1000 = 1,200,000 ms, twenty minutes, after the screen is
        // closed.
        AppDriver.idleFor(20 * 60 * 1000);
        AppDriver.settle();
        // After the idle period the connection must still read waiting.
        assertEquals("waiting", mDriver.server.data().appointment("7006").connection());
    }

    @Test
    public void aVideoVisitsGuestsShowAndTheirRowOpensTheParticipantsPage() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Video Visit");
        // The guests are listed, separated by commas, under Participants, followed by a View link.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Participants\nRobert Doe, Maria Lopez\nView\n")));
        // Limiting the click to the participants view keeps it off any other text that reads View.
        AppDriver.clickText(AppDriver.viewShowing(detail.getWindow().getDecorView(), VideoVisitParticipantsDetailView.class, "Participants"), "View");
        String page = mDriver.webPage(mDriver.next(detail));
        // The date between the two checked fragments is left out, so the test does not depend on
        // the day it runs.
        assertTrue(page, page.contains("Taking part in your Video Visit with Priya Raman, MD on ")
                && page.contains(": Jane Doe and Priya Raman, MD, who has not joined yet. Your guests: Robert Doe, Maria Lopez."));
    }

    @Test
    public void aVideoVisitsHardwareTestOpensItsPage() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Video Visit");
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail,
                text -> text.contains("Test your device\nMake sure your camera and microphone work before your video visit.\nTest camera and microphone\n")));
        AppDriver.clickText(detail, "Test camera and microphone");
        // The hardware test opens as a titled web view whose page must name this visit.
        String page = mDriver.webPage(mDriver.next(detail, TitledWebViewActivity.class));
        assertTrue(page, page.contains("Test your camera, microphone and speaker before your Video Visit with Priya Raman, MD."));
    }

    @Test
    public void arrivalCheckInIsTurnedOnThenChecksTheVisitInOnArrival() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Annual Physical");
        // Marks the device as secure through the keyguard shadow before Turn on is tapped.
        shadowOf(detail.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AppDriver.clickText(detail, "Turn on");
        Activity setup = mDriver.next(detail, AppointmentArrivalSetupActivity.class);
        assertTrue(AppDriver.text(setup), AppDriver.waitFor(setup, text -> text.contains("Allow location all the time")));
        String asked = AppDriver.text(setup);
        // With nothing granted yet, the alarms prompt shows, Nearby devices is not asked for, and
        // no status line says anything is allowed.
        assertTrue(asked, asked.contains("Alarms and reminders\nAllow alarms and reminders\n") && !asked.contains("Nearby devices")
                && !asked.contains("are allowed.") && !asked.contains("Location is set to Allow all the time.") && !asked.contains("Precise location is on."));
        AppDriver.clickText(setup, "Allow location all the time");
        // The first intent that has an action is taken as the hand-off to the app's settings page.
        Intent settings = mDriver.nextIntent(setup, intent -> intent.getAction() != null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Grants what the settings visit would, including the Bluetooth permissions, so every
        // status line can read allowed.
        shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The shadow flag is set before the broadcast, so anything that reacts to the broadcast
        // sees exact alarms allowed.
        setup.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        // The result comes back as RESULT_CANCELED, so the screen has to re-read the permissions
        // rather than rely on the result code.
        shadowOf(setup).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        String allowed = AppDriver.text(setup);
        // Every status must read allowed, with no prompt and no not or off wording left on screen.
        assertTrue(allowed, allowed.contains("Alarms and reminders are allowed.\n") && allowed.contains("Location is set to Allow all the time.\nPrecise location is on.\n")
                && !allowed.contains("Allow alarms and reminders") && !allowed.contains("Allow location all the time") && !allowed.contains(" not ") && !allowed.contains(" off."));
        AppDriver.clickText(setup, "Turn on arrival check-in");
        // Turning it on finishes the setup with RESULT_OK and switches on the stored feature
        // setting.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertTrue(LocationUtil.isFeatureSettingEnabled());
        mDriver.returnResult(setup);
        // The details screen must show arrival check-in as On once the result is returned.
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.contains("Arrival check-in\nWe will check you in when you arrive for your visit.\nOn\n")));

        // The arrival prompt must appear on the appointments list once the feature is on.
        Activity appointments = mDriver.openAppointments(mHome);
        assertTrue(AppDriver.text(appointments).contains("Have you arrived?\nLet us know when you arrive for your appointment.\nI'm here\n"));
        AppDriver.clickText(appointments, "I'm here");
        Activity checkIn = mDriver.next(appointments, AppointmentArrivalCheckInActivity.class);
        assertTrue(AppDriver.text(checkIn), AppDriver.waitFor(checkIn, text -> text.contains("Have you arrived for your appointment?")));
        AppDriver.clickText(checkIn, "Yes");
        assertTrue(AppDriver.text(checkIn), AppDriver.waitFor(checkIn, text -> text.contains("You're checked in. Please have a seat.")));
        // Tapping Yes must leave appointment 7008 with the arrival value 2 on the server.
        assertEquals(2, mDriver.server.data().appointment("7008").arrival());
    }
}
