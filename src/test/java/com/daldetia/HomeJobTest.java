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

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkButton;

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
        Activity home = mDriver.next(login);

        assertTrue(AppDriver.waitFor(home, text -> text.contains("Upcoming visit: Annual Physical with Priya Raman, MD")
                && text.contains("New message from Priya Raman, MD: Your lab results are ready")
                && text.contains("New test result: Lipid Panel")
                && text.contains("Upcoming visit: Well Child Visit with Omar Haddad, MD")
                && text.contains("Test Results")));
        assertFalse(AppDriver.text(home).contains("Eye Exam"));

        AppDriver.click(quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(AppDriver.waitFor(home, text -> text.contains("My Record") && text.contains("Health Summary")));
        assertFalse(AppDriver.text(home).contains("Medications"));
    }

    private static View quickLink(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View button = view;
            while (!(button instanceof QuickLinkButton)) {
                button = (View) button.getParent();
            }
            return button;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = quickLink(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
