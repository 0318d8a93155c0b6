package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.authentication.R;

import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkButton;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.messages.MessagesActivity;

/** Messages: after logging in, the user opens the inbox from the home screen and sees the subjects of the messages the server holds. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {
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
        assertEquals(ComponentActivity.class, mHome.getClass());
        assertTrue(AppDriver.waitFor(mHome, text -> text.contains("Jane Doe")));
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void inboxListsTheSubjectsOfTheUsersMessages() throws Exception {
        assertTrue(AppDriver.waitFor(mHome, text -> text.contains("Messages")));
        AppDriver.click(quickLink(mHome.getWindow().getDecorView(), "Messages"));
        Activity inbox = mDriver.next(mHome);
        assertEquals(MessagesActivity.class, inbox.getClass());

        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready") && text.contains("Flu shot reminder")));
        String screen = AppDriver.text(inbox);
        assertTrue(screen.indexOf("Your lab results are ready") < screen.indexOf("Flu shot reminder"));
        assertTrue(screen.contains("Priya Raman, MD"));
        assertFalse(screen.contains("Question about my prescription"));
        assertFalse(screen.contains("Well-child visit summary"));
    }

    /** The home screen's quick link button that shows the given label. */
    private static View quickLink(View view, String label) {
        if (view instanceof QuickLinkButton && label.equals(((TextView) view.findViewById(com.brivitra.patientengagement.core.R.id.wp_shortcut_text)).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = quickLink(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
