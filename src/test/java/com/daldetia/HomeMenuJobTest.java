/*
 * Drives the home menu through AppDriver: each test logs in, taps the Menu quick link on the home
 * screen, types into the menu's search bar with the search helper, and then reads the screen's
 * text or the server's audit log. The first test follows a search result into the feature it
 * opens. The second test checks that choosing a result records the typed term.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import epic.mychart.android.library.components.ComponentActivity;

/** Home menu: the menu lists the server's groups for the patient; an item opens its feature; the search finds items by synonym. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HomeMenuJobTest {
    /**
     * Assigned at the start of each test and stopped after each one in tearDown.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void menuSearchFindsAnItemBySynonymAndTheItemOpensItsFeature() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The result is not asserted; this only gives the home screen time to show its quick links
        // before the Menu link is looked up.
        AppDriver.waitFor(home, text -> text.contains("Menu"));
        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Visits") && text.contains("Communication") && text.contains("Health Summary")));

        // A term that matches nothing must empty the list and show the no-results text, so a group
        // title that was on screen before the search disappears.
        search(home, "zebra");
        assertTrue(AppDriver.text(home), AppDriver.text(home).contains("No results found"));
        assertFalse(AppDriver.text(home).contains("Health Summary"));

        // The term is a synonym, not the item's label, and it has exactly one hit; the assertFalse
        // checks that the group rows listed before the search, in that order, are gone.
        search(home, "labs");
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("1 result found") && text.contains("Test Results")));
        assertFalse(AppDriver.text(home).contains("Messages\nAppointments\nCommunication"));

        // Restricting the match to a MenuRowView makes the click land on the result row rather
        // than on another view with the same text.
        AppDriver.click(AppDriver.viewShowing(home.getWindow().getDecorView(), MenuRowView.class, "Test Results"));
        // next returns the activity that the click started from the home activity; the feature
        // opens inside a ComponentActivity.
        Activity results = mDriver.next(home);
        assertEquals(ComponentActivity.class, results.getClass());
        assertTrue(AppDriver.waitFor(results, text -> text.contains("Lipid Panel") && text.contains("Complete Blood Count")));
    }

    @Test
    public void choosingASearchResultAuditsTheSearchedText() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        AppDriver.waitFor(home, text -> text.contains("Menu"));
        AppDriver.click(AppDriver.quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Health Summary")));
        search(home, "labs");
        assertTrue(AppDriver.waitFor(home, text -> text.contains("1 result found") && text.contains("Test Results")));
        AppDriver.click(AppDriver.viewShowing(home.getWindow().getDecorView(), MenuRowView.class, "Test Results"));
        // The audit entry can arrive after the click, so the log is polled through waitFor's
        // supplier form, and a failure message shows the whole log.
        assertTrue(mDriver.server.data().auditLog().toString(), AppDriver.waitFor(() -> mDriver.server.data().auditLog().toString(),
                log -> log.contains("{\"_action\":\"MENU_SELECTED\",\"QueryTerm\":\"labs\"")));
    }

    /**
     * Types into the menu's search bar, then advances the main looper's clock by 300 ms so that
     * work the bar posts with up to that delay runs before the caller reads the screen; the
     * no-match check right after the first search depends on this.
     */
    private static void search(Activity home, String text) {
        AppDriver.type(home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_menu_search_bar), text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
