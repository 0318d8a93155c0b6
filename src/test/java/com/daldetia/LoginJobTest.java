package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import epic.mychart.android.library.components.ComponentActivity;

/** Login: the user picks an organisation, types a username and password, and reaches the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private AppDriver mDriver;
    private Activity mLogin;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mLogin = mDriver.openLogin("Northwind Health");
        assertTrue(AppDriver.waitFor(mLogin, text -> text.contains("Northwind Portal") && text.contains("Username")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void userLogsInAndReachesTheHomeScreen() throws Exception {
        AppDriver.logIn(mLogin, "jdoe", "Spring2026!");
        Activity home = mDriver.next(mLogin);
        assertEquals(ComponentActivity.class, home.getClass());
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Jane Doe")));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() throws Exception {
        AppDriver.logIn(mLogin, "jdoe", "Autumn2025?");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("The Username or Password you entered is incorrect.")));
        assertFalse(mLogin.isFinishing());
        assertNull(shadowOf(mLogin).peekNextStartedActivity());
        assertTrue(AppDriver.text(mLogin).contains("Username"));
    }
}
