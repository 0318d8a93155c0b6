/*
 * Walks the first launch through AppDriver. The login activity starts the licence agreement;
 * accepting finishes that activity and returnResult hands its result back to the login. From there
 * the login opens organisation management, whose list must show the server's organisation.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.prelogin.EulaActivity;

/** The app's start: the launcher asks for the licence agreement, then lists the server's organisations. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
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
    public void launcherAsksForTheAgreementThenListsTheServersOrganisations() throws Exception {
        Activity login = mDriver.launch();
        Activity eula = mDriver.next(login);
        assertEquals(EulaActivity.class, eula.getClass());
        AppDriver.click(eula.findViewById(epic.mychart.android.library.R.id.EULA_Accept));
        // isFinishing confirms accepting ended the agreement before returnResult passes its result
        // back to the login activity.
        assertTrue(eula.isFinishing());
        mDriver.returnResult(eula);
        System.out.println("--- login ---\n" + AppDriver.text(login));
        AppDriver.clickText(login, "Manage organizations");
        // Manage organizations opens one activity, which opens the list; both are taken in order
        // with next.
        Activity myOrgs = mDriver.next(login);
        Activity orgs = mDriver.next(myOrgs);
        boolean shown = AppDriver.waitFor(orgs, text -> text.contains("Northwind Health"));
        System.out.println("--- orgs ---\n" + AppDriver.text(orgs));
        assertTrue(shown);
    }
}
