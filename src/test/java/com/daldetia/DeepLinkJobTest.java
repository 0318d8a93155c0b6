package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.classes.WPAPIDeepLinkManager;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.messages.MessagesActivity;

/** Deep links: a feed card's epichttp:// action goes through the deep-link router to its feature, for the card's person. */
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
        collect(home.getWindow().getDecorView(), "Read message", actions);
        View action = actions.get(actions.size() - 1);
        while (!action.hasOnClickListeners()) {
            action = (View) action.getParent();
        }
        AppDriver.click(action);

        Activity inbox = mDriver.next(home);
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Well-child visit summary")));
        assertFalse(AppDriver.text(inbox).contains("Flu shot reminder"));
    }

    @Test
    public void aLinkBeforeLoginAsksForLoginThenOpensItsFeature() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        assertEquals(WPAPIDeepLinkExecuteResult.ExecutePendingLogin, WPAPIDeepLinkManager.execute(login, "epichttp://messages"));

        AppDriver.logIn(login, "jdoe", "Spring2026!");
        Activity linked = mDriver.next(login);
        Activity inbox = mDriver.next(linked);
        assertEquals(MessagesActivity.class, inbox.getClass());
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Flu shot reminder")));
    }

    private static void collect(View view, String label, List<View> found) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), label, found);
        }
    }
}
