/*
 * Checks the campaign cards on the springboard against the server's stored campaigns. Each test
 * logs a patient in, starts MainActivity from home to reach the springboard, then taps a card's
 * links or its dismiss button and reads both the screen text and the server's data. The
 * tall-screen qualifier on the class gives room to lay out every card at once, so their text and
 * views can be found in the view tree. Dismissal is checked twice: on screen, and in the server's
 * data.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.MainActivity;

/**
 * Campaigns: the springboard shows the patient's campaign cards; a card's info opens its detail; dismissing a card removes it;
 * a card's action link opens its page and leaves the list, and the card then tells when it was last visited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CampaignsJobTest {
    /**
     * Each test creates and logs in its own driver; tearDown stops it after every test.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void campaignCardsShowTheirDetailAndADismissedCardLeavesTheServerAndTheList() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The springboard is reached by starting MainActivity from the home activity the login
        // returned.
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Get your flu shot")
                && text.contains("Flu season is here. Book your flu shot today.") && text.contains("Time for a mammogram") && text.contains("Why every two years?")));

        // The first "Learn more" text view under the window's decor view belongs to the flu card,
        // whose detail is checked next.
        AppDriver.click(AppDriver.viewShowing(springboard.getWindow().getDecorView(), android.widget.TextView.class, "Learn more"));
        Activity detail = mDriver.next(springboard);
        WebView page = detail.findViewById(R.id.wp_campaign_info_text);
        // The detail's WebView receives its HTML through loadDataWithBaseURL; the wait ends once
        // that call has happened, and only then is its data read.
        assertTrue(AppDriver.waitFor(detail, text -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Flu shots are free for all patients"));

        // findViewById returns the first dismiss button in the tree, the flu card's, which is why
        // the flu card goes and the mammogram card stays.
        View dismiss = springboard.findViewById(R.id.wp_campaigncardlistitem_dismiss);
        AppDriver.click(dismiss);
        // Advances the main looper's clock two seconds so work the dismissal schedules with a
        // delay runs before the list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> !text.contains("Get your flu shot") && text.contains("Time for a mammogram")));
        // Removal is also checked on the server: campaign C100 goes, C200 stays.
        assertTrue(AppDriver.waitFor(springboard, text -> !mDriver.server.data().hasCampaign("Jane Doe", "C100")));
        assertTrue(mDriver.server.data().hasCampaign("Jane Doe", "C200"));
    }

    @Test
    public void aCardsActionLinkOpensItsPageAndTheCardThenShowsWhenItWasVisited() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Book your mammogram")));
        // Before any visit the card has no "Last visited" line.
        assertFalse(AppDriver.text(springboard).contains("Last visited"));

        AppDriver.clickText(springboard, "Book your mammogram");
        // The action link starts an ACTION_VIEW intent for an outside address rather than an app
        // screen, and getNextStartedActivity returns it.
        Intent page = shadowOf(springboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://imaging.northwind.example/book", page.getDataString());
        // Once its action is opened, the card leaves the current list.
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> !text.contains("Time for a mammogram")));

        home.startActivity(new Intent(home, MainActivity.class));
        Activity again = mDriver.next(home);
        // A fresh springboard shows the visit line directly under the card's action text.
        assertTrue(AppDriver.text(again), AppDriver.waitFor(again, text -> text.contains("Book your mammogram\nLast visited ")));
    }

    @Test
    public void aCardWhoseActionThisAppDoesNotKnowShowsWithItsInfoLink() throws Exception {
        mDriver = new AppDriver();
        // A different patient whose card carries an action the app doesn't handle; the card is
        // still shown, with its info link.
        Activity home = mDriver.logInAs("mlee", "Harbor2026!", "Maya Lee");
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Join our video visit pilot")
                && text.contains("See your provider from home.") && text.contains("Learn more")));
    }
}
