package com.daldetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stay's education: from the hub of a patient's hospital stay, an assigned title reads point by point, and the page's "I understand" is sent to the server as the point's status. */
@RunWith(RobolectricTestRunner.class)
public class EncounterEducationJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void aTitlesPointReadsAndIUnderstandIsRecorded() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        // Clicking inside the hub's activity list keeps the match off any other text that reads
        // "Education".
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Education");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Assigned to you\nRecovering from Pneumonia\n")));

        AppDriver.clickText(hub, "Recovering from Pneumonia");
        String page = mDriver.webPage(hub);
        assertTrue(page, page.contains("Breathing exercises. Use your breathing exerciser ten times every hour while you are awake."));
        // The title has two pages, and reading starts on the first.
        assertTrue(AppDriver.text(hub).contains("Page 1 of 2"));

        // Captures the link target that follows the label, stopping at the first whitespace.
        Matcher understand = Pattern.compile("I understand: (\\S+)").matcher(page);
        assertTrue(page, understand.find());
        AppDriver.followLink(hub, understand.group(1));
        // Polls the server's audit log until it holds a feedback entry for this point with the
        // status the link carried.
        assertTrue(AppDriver.waitFor(() -> mDriver.server.data().auditLog().toString(), log -> log.contains("education feedback PT811 2")));
    }
}
