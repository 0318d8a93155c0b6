/*
 * Follows three paths by which a link reaches a feature: a feed card's action on the home screen,
 * an ACTION_VIEW intent that another app sends before anyone logs in, and a homepage intent
 * carrying a link for a different person. Each test builds its own AppDriver because one test
 * starts at login rather than at a logged-in home, and tearDown stops it. Outcomes are read from
 * the activity each step starts and from the text the inbox shows.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import epic.mychart.android.library.api.classes.WPAPIHomepage;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;

/** Deep links: a feed card's epichttp:// action, and a link another app opens before login, go through the deep-link router to their feature. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class DeepLinkJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void aFeedCardLinkOpensItsFeatureForTheCardsPerson() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        assertTrue(AppDriver.waitFor(home, text -> text.contains("Well-child visit summary")));
        List<View> actions = new ArrayList<>();
        // Gathers every TextView labelled "Read message" in the home window's view tree.
        collect(home.getWindow().getDecorView(), "Read message", actions);
        // The last match in tree order is the card that is acted on; the inbox it opens must show
        // that card's message.
        View action = actions.get(actions.size() - 1);
        // The label itself may carry no click listener, so the walk climbs through parents until
        // one does.
        while (!action.hasOnClickListeners()) {
            action = (View) action.getParent();
        }
        AppDriver.click(action);

        Activity inbox = mDriver.next(home);
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Well-child visit summary")));
        // The inbox belongs to the card's person, so the logged-in user's own reminder is absent.
        assertFalse(AppDriver.text(inbox).contains("Flu shot reminder"));
    }

    @Test
    public void anIncomingLinkBeforeLoginAsksForLoginThenOpensItsFeature() throws Exception {
        mDriver = new AppDriver();
        Activity firstLogin = mDriver.openLogin("Northwind Health");
        // Adds the browsable category so the intent matches the way a link from another app would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("epichttp://messages")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the manifest entry that claims this link; making the intent
        // explicit with it lets the driver start that exact activity.
        ResolveInfo receiver = firstLogin.getPackageManager().resolveActivity(view, 0);
        view.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);

        Activity link = mDriver.start(view);
        // With no session, the link screen forwards to login.
        Activity login = mDriver.next(link);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Username")));
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        // After login the link screen comes back and then forwards on to the inbox.
        Activity linked = mDriver.next(login);
        Activity inbox = mDriver.next(linked);
        assertEquals(MessagesActivity.class, inbox.getClass());
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Flu shot reminder")));
    }

    /** A hosting app opens the home page with a link for Sam while Jane's record shows: back from Sam's inbox, the home page is Jane's again. */
    @Test
    public void backFromALinkForSamTheHomePageIsJanesAgain() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // wprid names the person whose inbox the link opens; the enum map and the set are empty.
        home.startActivity(WPAPIHomepage.makeHomepageIntent(home,
                new DeepLink("epichttp://messages?wprid=A1002", new EnumMap<>(DeepLinkParam.class), new HashSet<>())));
        Activity linked = mDriver.next(home, DeepLinkHomeActivity.class);
        Activity inbox = mDriver.next(linked);
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Well-child visit summary")));
        inbox.finish();
        // Finishing the inbox and resuming the link screen by hand mimics coming back to it; that
        // resume is what sends it on to the home page.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(linked);
        Activity homeAgain = mDriver.next(linked);
        // The home page must again begin with the logged-in user's name.
        assertTrue(AppDriver.text(homeAgain), AppDriver.waitFor(homeAgain, text -> text.startsWith("Jane Doe") && text.contains("Messages")));
    }

    private static void collect(View view, String label, List<View> found) {
        // contentEquals compares characters, so styled text with spans still matches the plain
        // label.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        // Recurses into each child in order, so matches are collected depth-first in pre-order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), label, found);
        }
    }
}
