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
public class EncounterProblemsJobTest {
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
    public void problems() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.MYCHART_NOW_HOME));
        Activity hub = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(hub, t -> t.contains("View problems")));
        AppDriver.clickText(hub, "View problems");
        AppDriver.idleFor(3000);
        AppDriver.waitFor(hub, t -> t.contains("Dehydration"));
        System.out.println("PROBLEMS:\n" + AppDriver.text(hub));
        dump(hub.getWindow().getDecorView(), "");
    }

    static void dump(android.view.View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
