package com.daldetia;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

@RunWith(RobolectricTestRunner.class)
public class EncounterHubJobTest {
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
    public void hub() throws Exception {
        System.out.println("HOME:\n" + AppDriver.text(mHome));
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.MYCHART_NOW_HOME));
        Activity hub = mDriver.next(mHome);
        AppDriver.idleFor(2000);
        AppDriver.waitFor(hub, t -> t.contains("Grace Kim"));
        System.out.println("HUB:\n" + AppDriver.text(hub));
        Activity welcome = mDriver.next(hub);
        System.out.println("WELCOME " + welcome.getClass() + ":\n" + AppDriver.text(welcome));
    }
}
