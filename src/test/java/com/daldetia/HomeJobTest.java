package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;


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

    @Test
    public void aNicknameSavedOnThePersonaliseScreenShowsOnTheHomePageAtOnce() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        assertTrue(AppDriver.waitFor(home, text -> text.startsWith("Jane Doe")));
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.PERSONALIZE));
        Activity personalize = mDriver.next(home);
        assertTrue(AppDriver.waitFor(personalize, text -> text.contains("Color")));
        AppDriver.type(personalize.findViewById(epic.mychart.android.library.R.id.wp_nickname_edit_text), "Janie");
        shadowOf(personalize).clickMenuItem(epic.mychart.android.library.R.id.wp_menu_personalize_save);
        assertTrue(AppDriver.waitFor(personalize, text -> personalize.isFinishing()));

        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.startsWith("Janie")));
    }
}
