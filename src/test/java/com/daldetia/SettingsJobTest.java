/*
 * Opens the preferences from the login screen's more-options menu and checks what they show. list
 * and pick work together on the popup menu. pick takes the newest PopupWindow recorded by the
 * shadow application, and list searches its content view depth-first for the first AdapterView.
 * pick then clicks the entry whose text equals the title. Biometric support is switched on in the
 * shadow BiometricManager before the login screen opens.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import com.brivitra.patientengagement.authentication.R;

import epic.mychart.android.library.preferences.PreferencesFragmentActivity;

/**
 * App settings: from the login screen's more-options menu the user opens the preferences; the about box shows the
 * app's version. This app is self-submitted, so the preferences hide their testing section (custom server, phonebook
 * list, locale), as the code does for such apps.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Depth-first search returning the view itself if it is an AdapterView, else the first one
     * among its descendants. It returns null if there is none. Views that are not groups end the
     * loop at once.
     */
    private static AdapterView<?> list(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the entry of the popup menu that shows the given title. */
    private static void pick(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> menu = list(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are compared by String.valueOf, so both string items and items whose
            // toString is the title match.
            if (title.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                // A null view is passed, and the entry is identified by its position and its
                // adapter id.
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        // Reached only when no entry matched, so a missing menu item fails the test here rather
        // than later.
        throw new AssertionError("the menu has no " + title);
    }

    @Test
    public void preferencesFromTheLoginScreenShowTheAboutBoxWithTheVersion() throws Exception {
        mDriver = new AppDriver();
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Set before the login screen is built, so that screen starts on a device that reports it
        // can authenticate.
        biometrics.setCanAuthenticate(true);
        Activity login = mDriver.openLogin("Northwind Health");
        // The button must be on screen before it is clicked, or the menu check would mean nothing.
        assertTrue(login.findViewById(R.id.wp_more_info).isShown());
        AppDriver.click(login.findViewById(R.id.wp_more_info));
        pick("Preferences");
        Activity preferences = mDriver.next(login);
        assertEquals(PreferencesFragmentActivity.class, preferences.getClass());
        assertTrue(AppDriver.waitFor(preferences, text -> text.contains("About") && text.contains("Allow screenshots")));
        // The custom server option belongs to the testing section, so its absence shows that
        // section is hidden.
        assertFalse(AppDriver.text(preferences).contains("Use a custom server"));

        AppDriver.clickText(preferences.getWindow().getDecorView(), "About");
        // The version appears in the about dialog, not on the preferences screen itself.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Version 10.3.3")));
    }
}
