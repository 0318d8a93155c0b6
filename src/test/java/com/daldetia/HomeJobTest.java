/*
 * Checks the home screen built after login: the feed and menu for the standard patient, and the
 * stay card of an admitted one. Other tests follow a visit card's directions button and a nickname
 * saved on the personalise screen. The Config runs every test on a tall screen. Each test creates
 * its own driver, and tearDown stops it.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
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


/** Home: after login the home screen shows the feed and the menu the server computed from the patient's record; an admitted patient's feed shows her stay. */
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
        // Only what the server computed for this patient may show; a visit absent from her record
        // must not.
        assertFalse(AppDriver.text(home).contains("Eye Exam"));

        // Menu is reached as a quick link in the window's view tree.
        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("My Record") && text.contains("Health Summary")));
        // The menu is computed from the record too, so an item this patient does not get stays
        // out.
        assertFalse(AppDriver.text(home).contains("Medications"));
    }

    @Test
    public void anAdmittedPatientsStayCardShowsWhereAndSinceWhenAndOpensHerStay() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
        // The card shows the main problem, then the place with ward and room, then the admission
        // line.
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("View your stay\nCommunity-acquired pneumonia\nNorthwind General Hospital, 4 West, Room 412\nAdmitted ")));
        // The end-date icon must stay hidden on this stay's card.
        assertFalse(home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_feed_mychart_now_end_date_icon).isShown());

        AppDriver.clickText(home, "View your stay");
        Activity stay = mDriver.next(home);
        assertTrue(AppDriver.text(stay), AppDriver.waitFor(stay, text -> text.contains("You are here for Community-acquired pneumonia") && text.contains("Your care today")));
    }

    @Test
    public void aVisitCardsSecondButtonGivesDirectionsToTheClinic() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("View details\nGet directions\nYour care team\nUpcoming visit: Annual Physical")));
        AppDriver.clickText(home, "Get directions");
        android.content.Intent directions = AppDriver.nextIntent(home);
        assertEquals(android.content.Intent.ACTION_VIEW, directions.getAction());
        // The intent opens a geo URI holding the clinic's coordinates, with its name as the query.
        assertEquals("geo:39.7817,-89.6501?q=Springfield Family Medicine", directions.getDataString());
    }

    @Test
    public void aNicknameSavedOnThePersonaliseScreenShowsOnTheHomePageAtOnce() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // Home starts with the patient's full name until a nickname is saved.
        assertTrue(AppDriver.waitFor(home, text -> text.startsWith("Jane Doe")));
        home.startActivity(SpringboardFeatureItem.getLaunchIntent(home, BaseFeatureType.PERSONALIZE));
        Activity personalize = mDriver.next(home);
        assertTrue(AppDriver.waitFor(personalize, text -> text.contains("Color")));
        AppDriver.type(personalize.findViewById(epic.mychart.android.library.R.id.wp_nickname_edit_text), "Janie");
        shadowOf(personalize).clickMenuItem(epic.mychart.android.library.R.id.wp_menu_personalize_save);
        assertTrue(AppDriver.waitFor(personalize, text -> personalize.isFinishing()));

        // Home is never reopened, so the nickname must show on the screen already open.
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.startsWith("Janie")));
    }
}
