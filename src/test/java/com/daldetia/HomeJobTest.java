package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/** Home: after login the home screen shows the feed and the menu the server computed from the patient's record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void homeShowsTheFeedAndMenuOfTheLoggedInUser() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();

        assertTrue(AppDriver.waitFor(home, text -> text.contains("Upcoming visit: Annual Physical with Priya Raman, MD")
                && text.contains("New message from Priya Raman, MD: Your lab results are ready")
                && text.contains("New test result: Lipid Panel")
                && text.contains("Upcoming visit: Well Child Visit with Omar Haddad, MD")
                && text.contains("Test Results")));
        assertFalse(AppDriver.text(home).contains("Eye Exam"));

        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("My Record") && text.contains("Health Summary")));
        assertFalse(AppDriver.text(home).contains("Medications"));
    }
}
