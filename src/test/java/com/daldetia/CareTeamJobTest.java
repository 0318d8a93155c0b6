package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Care team: after logging in, the user opens the care team and sees the providers the server lists for them, with their roles. */
@RunWith(RobolectricTestRunner.class)
public class CareTeamJobTest {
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
    public void careTeamListsThePatientsProviders() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, careTeam.getClass());
        boolean shown = AppDriver.waitFor(careTeam, text -> text.contains("Priya Raman, MD") && text.contains("Marcus Bell, MD"));
        String text = AppDriver.text(careTeam);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Dana Ortiz, RN") && text.contains("Dermatologist") && text.contains("Care Coordinator"));
        assertFalse(text, text.contains("Omar Haddad"));
    }

    @Test
    public void aProviderHiddenFromTheCareTeamIsSavedWithItsToast() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.CARE_TEAM_ACTIVITY));
        Activity careTeam = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(careTeam, text -> text.contains("Marcus Bell, MD")));
        AppDriver.clickText(careTeam, "Marcus Bell, MD");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Hide from care team")));
        AppDriver.tapDialog("Hide from care team");
        assertTrue(AppDriver.waitFor(careTeam, text -> mDriver.server.data().auditLog().contains("care team P200 hidden")));
        assertTrue(AppDriver.waitFor(careTeam, text -> "Your care team was updated.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
