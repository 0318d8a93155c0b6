package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.telemedicine.TelehealthWaitingRoomActivity;

/** The day of a visit: the user joins a video visit through its waiting room, or is checked in on arriving at the clinic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class VisitDayJobTest {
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
    public void aVideoVisitWaitsForTheProviderThenOpensTheVideoLink() throws Exception {
        Activity detail = mDriver.openVisit(mHome, "Video Visit");
        assertTrue(AppDriver.text(detail), AppDriver.text(detail).contains("Your video visit is ready\n"));
        AppDriver.tap(detail, "Start video visit");
        Activity waitingRoom = mDriver.next(detail, TelehealthWaitingRoomActivity.class);
        String page = mDriver.webPage(waitingRoom);
        assertTrue(page, page.contains("Waiting room for your Video Visit with Priya Raman, MD. Priya Raman, MD has not joined yet."));
        assertEquals("waiting", mDriver.server.data().appointment("7006").connection());
        mDriver.server.data().appointment("7006").providerJoins();
        assertTrue(AppDriver.text(waitingRoom), AppDriver.waitFor(waitingRoom, text -> text.contains("Connecting you with Priya Raman, MD")));
        Intent video = mDriver.nextIntent(waitingRoom, intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        try (InputStream in = new URL(video.getDataString()).openStream()) {
            String link = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(link, link.contains("Video visit VV-7006: Video Visit with Priya Raman, MD."));
        }
    }
}
