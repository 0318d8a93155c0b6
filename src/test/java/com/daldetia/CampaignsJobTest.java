package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.springboard.MainActivity;

/** Campaigns: the springboard shows the patient's campaign cards from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CampaignsJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void springboardShowsCampaignCards() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        AppDriver.waitFor(springboard, text -> text.contains("Get your flu shot"));
        System.out.println("SPRING:\n" + AppDriver.text(springboard));
        System.out.println("AUDIT " + mDriver.server.data().auditLog());
        assertTrue(AppDriver.text(springboard).contains("Get your flu shot"));
    }
}
