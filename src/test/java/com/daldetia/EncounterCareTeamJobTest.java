/*
 * Logs in as an inpatient user, opens the hospital stay hub and expands the care team list. It
 * checks each member's name and role, then taps one member to see the bio. A member with no role
 * in the data must show nothing, not the text "null".
 */
package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stay's care team: from the hub of a patient's hospital stay, the whole team with each member's role (none for a member the data gives none); tapping a member shows the bio. */
@RunWith(RobolectricTestRunner.class)
public class EncounterCareTeamJobTest {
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
    public void theStaysCareTeamAndAProvidersBio() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("See your whole care team")));
        AppDriver.clickText(hub, "See your whole care team");
        // Each name must be followed directly by that member's role, so a role attached to the
        // wrong person fails.
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Alan Brooks, MD\nAttending, Hospitalist\n")
                && text.contains("Grace Kim, RN\nNurse\n") && text.contains("Luis Vega, RT\n")));
        assertFalse("a member without a role shows none", AppDriver.text(hub).contains("Luis Vega, RT\nnull"));
        // Dismisses the filter tutorial before the row is tapped.
        AppDriver.closeTutorial("Use the filter to sort your care team");

        // rowShowing finds the list row that contains this name, and the click opens that member's
        // bio.
        AppDriver.click(AppDriver.rowShowing(hub, "Alan Brooks, MD"));
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("About me\nDr. Brooks leads the hospital medicine team on 4 West.\n")
                && text.contains("Why did you choose hospital medicine?\nI like caring for people when they need it most.")));
    }
}
