/*
 * Exercises the timeline of a hospital stay's hub. setUp logs in the inpatient user before each
 * test, and each check opens the hub from that home activity. assertDetail scrolls the timeline's
 * RecyclerView until an event's text is on screen, taps it, and waits until every expected string
 * is in the hub's text. The hidden-dose test repeats these steps by hand because its event is
 * reached at the end of the list and its detail leads to a dialog. Each wait's failure message is
 * the screen's current text.
 */
package com.daldetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.happeningsoon.R;

/**
 * Inpatient timeline: the hub of a patient's hospital stay shows the stay's schedule side by side; tapping an event
 * opens its detail from the stay's data: the dose and who ordered it, a task's frequency and note, a procedure's
 * provider and instructions, the patient's own note.
 */
@RunWith(RobolectricTestRunner.class)
public class InpatientTimelineJobTest {
    private AppDriver mDriver;
    /**
     * The home activity from setUp's login; every hub in a test is opened from it.
     */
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
    public void theTimelineShowsTheStaysEventsAndEachOnesDetail() throws Exception {
        // Each call opens the hub from the home activity before scrolling to its event, so one
        // event's check does not depend on where the previous one left the screen.
        assertDetail("Medications", "Ceftriaxone 1 g injection", "1 g Intravenous Every 24 hours", "Ordered by Alan Brooks, MD");
        assertDetail("Check vital signs", "Frequency: every 4 hours", "Temperature, blood pressure and oxygen level.");
        assertDetail("Chest X-Ray", "PROVIDERS\nAlan Brooks, MD", "INSTRUCTIONS\nRemove any jewelry before the X-ray.");
        assertDetail("Physical Therapy", "PROVIDERS\nGrace Kim, RN", "Wear shoes with a closed heel for your walk.");
        assertDetail("Family visit", "My daughter will bring my reading glasses.");
    }

    @Test
    public void tappingWhoOrderedADoseOpensTheirProfile() throws Exception {
        // assertDetail returns the hub so the test can tap the orderer's line shown in the dose's
        // detail.
        Activity hub = assertDetail("Medications", "Ordered by Alan Brooks, MD");
        AppDriver.clickText(hub, "Ordered by Alan Brooks, MD");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("About me\nDr. Brooks leads the hospital medicine team on 4 West.")));
    }

    /** The dose of a medication hidden from Ruth's three proxies: its detail says whom it is hidden from, and a tap lists them. */
    @Test
    public void aDoseHiddenFromProxiesSaysSoAndATapListsThem() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        // Waiting for an early event makes sure the timeline has loaded before its adapter's item
        // count is read.
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Check vital signs")));
        RecyclerView timeline = hub.findViewById(R.id.timeline_recycler_view);
        // Jumps to the last position; the wait then needs the last event and a Medications row
        // both on screen before that row is tapped.
        timeline.scrollToPosition(timeline.getAdapter().getItemCount() - 1);
        AppDriver.idle();
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Family visit") && text.contains("Medications\n")));
        AppDriver.clickText(timeline, "Medications");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Hidden from Tom Gray and 2 others") && text.contains("Lorazepam 0.5 mg tablet")));
        AppDriver.clickText(hub, "Hidden from Tom Gray and 2 others");
        // The dialog must list the three proxies' names one per line, in the order checked.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Hidden medications") && dialog.contains("Tom Gray\nLucy Gray\nBen Gray")));
    }

    /** Opens the stay's hub, scrolls its timeline to the event, taps it and checks that its detail shows each text. */
    private Activity assertDetail(String event, String... shown) throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Check vital signs")));
        RecyclerView timeline = hub.findViewById(R.id.timeline_recycler_view);
        // The loop stops as soon as a TextView showing the event is found or every position has
        // been tried; with 12 items, at most 12 scrolls are made, each followed by idle so the new
        // rows are bound before the next check.
        for (int i = 0; AppDriver.viewShowing(timeline, TextView.class, event) == null && i < timeline.getAdapter().getItemCount(); i++) {
            timeline.scrollToPosition(i);
            AppDriver.idle();
        }
        // clickText is scoped to the timeline so that a label with the same text elsewhere in the
        // hub is not tapped.
        AppDriver.clickText(timeline, event);
        // Every given text must be present at the same time, so a detail that has only partly
        // rendered keeps the wait going.
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> java.util.Arrays.stream(shown).allMatch(text::contains)));
        return hub;
    }
}
