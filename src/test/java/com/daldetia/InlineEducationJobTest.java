/*
 * Checks that the info icons beside a hospital stay's medication and beside a health issue each
 * open an education page. Each test reaches its list through AppDriver. educationOpened then taps
 * the icon found by its content description, waits for the view intent the app starts, and
 * downloads that intent's URL to read the page text. A fresh AppDriver is made before each test
 * and stopped after it.
 */
package com.daldetia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Inline education: the info icon by a stay's medication or by a health issue opens that item's education page, as a tap on the item's name does. */
@RunWith(RobolectricTestRunner.class)
public class InlineEducationJobTest {
    private AppDriver mDriver;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theInfoIconByAStaysMedicationOpensItsEducation() throws Exception {
        Activity home = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
        // openEncounterHub returns the hub of the logged-in patient's hospital stay; the
        // medication list is reached by tapping its entry in the hub's activity list.
        Activity hub = mDriver.openEncounterHub(home);
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Medications");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Ceftriaxone 1 g injection")));
        assertTrue(educationOpened(hub, "Learn more about this medication").contains(
                "Ceftriaxone 1 g injection. Ceftriaxone is an antibiotic that treats infections caused by bacteria."));
    }

    @Test
    public void theInfoIconByAHealthIssueOpensItsEducation() throws Exception {
        Activity home = mDriver.logInAsJaneDoe();
        // The health summary is started straight from its feature launch intent instead of through
        // the home screen.
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.HEALTH_SUMMARY));
        Activity summary = mDriver.next(home);
        assertTrue(AppDriver.waitFor(summary, text -> text.contains("Health issues")));
        AppDriver.clickText(summary, "Health issues");
        assertTrue(AppDriver.text(summary), AppDriver.waitFor(summary, text -> text.contains("Essential hypertension")));
        assertTrue(educationOpened(summary, "Learn more about this diagnosis").contains(
                "Essential hypertension. High blood pressure makes your heart work harder."));
    }

    /** Taps the icon a screen reader names with the description, as a finger does (the nearest view around it that listens), and reads the page the app opens. */
    private static String educationOpened(Activity screen, String description) throws Exception {
        View view = AppDriver.described(screen.getWindow().getDecorView(), description);
        assertNotNull(AppDriver.descriptions(screen), view);
        // The icon itself may have no listener when an enclosing row handles the tap, so the walk
        // climbs parents until one listens; reaching a parent that is not a View fails with the
        // message.
        while (!view.hasOnClickListeners()) {
            assertTrue("nothing listens for taps around " + description, view.getParent() instanceof View);
            view = (View) view.getParent();
        }
        view.performClick();
        // The tap may start other intents first, so started intents are taken one by one until one
        // has the ACTION_VIEW action.
        Intent tab = AppDriver.nextIntent(screen);
        while (!Intent.ACTION_VIEW.equals(tab.getAction())) {
            tab = AppDriver.nextIntent(screen);
        }
        // The intent's data string is a URL that the test opens itself, reading the whole body as
        // UTF-8 and returning it for the caller's contains check.
        try (java.io.InputStream in = new java.net.URL(tab.getDataString()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
