/*
 * Checks that login stops in an expired test build. expiringOn wraps the application context so
 * that one string resource reads as a chosen expiration date. The test puts that wrapper into the
 * library's static application context, tries to log in, and checks that nothing was started or
 * audited. It then restores the real context and logs in again.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The licence check stays in force: a test build of the library past its expiration date is in offline mode, and
 * login is refused before anything reaches the server; the same login goes through once the build is not expired.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckJobTest {
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The app's context as a test build carries it: its resources name the given expiration date. */
    private static Context expiringOn(Context app, String date) {
        Resources base = app.getResources();
        // The Resources copy shares the real assets, display metrics and configuration; only
        // getString for the expiration-date id answers with the given date, and every other lookup
        // is delegated. The suppression is for the deprecated three-argument constructor.
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.wp_test_library_expiration_date ? date : super.getString(id);
            }
        };
        // Only getResources is overridden, so every other call still reaches the real application
        // context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void anExpiredTestBuildRefusesLogin() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        Context app = MyChartManager.applicationContext;
        // The swap happens after the login screen is open and before the login tap, so the check
        // made during that attempt sees the wrapped resources.
        MyChartManager.applicationContext = expiringOn(app, "2020-01-31");
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        // The loading view is still hidden right after the tap, which shows that no request was
        // started.
        assertEquals(View.GONE, login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_loading_view).getVisibility());
        // 40 rounds of a 50 ms sleep followed by idling allow about 2 seconds for any late
        // activity start or server request to appear before the negative checks.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            AppDriver.idle();
        }
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(mDriver.server.data().auditLog().contains("login jdoe"));
        assertTrue(AppDriver.text(login).contains("Username"));

        // The real context must be back before the second login, or that login would be refused as
        // well; a count of exactly 1 then shows that the refused attempt left no login entry.
        MyChartManager.applicationContext = app;
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        assertTrue(AppDriver.waitFor(mDriver.next(login), text -> text.contains("Jane Doe")));
        assertEquals(1, Collections.frequency(mDriver.server.data().auditLog(), "login jdoe"));
    }
}
