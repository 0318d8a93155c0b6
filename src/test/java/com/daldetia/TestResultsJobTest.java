package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.authentication.R;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Test results: after login the user opens the results list and sees the results the server holds for them. */
@RunWith(RobolectricTestRunner.class)
public class TestResultsJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.launch();
        Activity eula = mDriver.next(login);
        AppDriver.click(eula.findViewById(epic.mychart.android.library.R.id.EULA_Accept));
        mDriver.returnResult(eula);
        Activity myOrgs = mDriver.next(login);
        Activity orgs = mDriver.next(myOrgs);
        assertTrue(AppDriver.waitFor(orgs, text -> text.contains("Northwind Health")));
        AppDriver.clickRow(orgs, "Northwind Health");
        mDriver.returnResult(orgs);
        mDriver.returnResult(myOrgs);
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Username")));
        AppDriver.type(login.findViewById(R.id.wp_username), "jdoe");
        AppDriver.type(login.findViewById(R.id.wp_password), "Spring2026!");
        AppDriver.click(login.findViewById(R.id.wp_login_button));
        mHome = mDriver.next(login);
        assertTrue(AppDriver.waitFor(mHome, text -> text.contains("Jane Doe")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void userOpensTestResultsAndSeesTheirResultsNewestFirst() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TEST_RESULTS_LIST));
        Activity results = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, results.getClass());
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel") && text.contains("Complete Blood Count")
                && text.contains("Chest X-Ray")));
        String shown = AppDriver.text(results);
        assertTrue(shown, shown.indexOf("Lipid Panel") < shown.indexOf("Complete Blood Count")
                && shown.indexOf("Complete Blood Count") < shown.indexOf("Chest X-Ray"));
        assertTrue(shown, shown.contains("Marcus Bell, MD"));
    }
}
