/*
 * Tests asking for a share code. Each test opens the share feature from home and uses
 * nameSomeoneToShareWith to tap the request button and type a recipient into the dialog. It then
 * confirms and waits until the code the server stored for that recipient appears on screen. Two
 * tests build the share activity with an ActivityController instead of the driver, so they can
 * pause, stop, restart and resume it mid-flow, and they destroy it in finally blocks. setUp logs
 * in before every test.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Share my record: after logging in, the user asks for a code for someone they name and sees the new code the server made. */
@RunWith(RobolectricTestRunner.class)
public class ShareEverywhereJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of this job.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            // Idling between reads lets a start still in progress be queued and drained as well.
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void aNewShareCodeIsShown() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.SHARE_EVERYWHERE));
        Activity share = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, share.getClass());
        AlertDialog dialog = nameSomeoneToShareWith(share);
        AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // The server's code is read inside the poll because it exists only once the request has
        // been served. The null check comes first so contains never receives null.
        assertTrue(AppDriver.text(share), AppDriver.waitFor(share, text -> mDriver.server.data().shareCode("Lakeside Clinics") != null
                && text.contains(mDriver.server.data().shareCode("Lakeside Clinics"))));
        assertNotNull(mDriver.server.data().shareCode("Lakeside Clinics"));
        assertTrue(AppDriver.text(share).contains("Give this code to Lakeside Clinics."));
    }

    /** The code comes while the user has briefly switched to another app; coming back shows it. */
    @Test
    public void aCodeThatComesWhileTheAppIsAwayShowsOnReturn() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.SHARE_EVERYWHERE));
        // AppDriver.nextIntent supplies the intent home started. setup() then creates, starts and
        // resumes the activity under this test's own control.
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class, AppDriver.nextIntent(mHome)).setup();
        try {
            Activity share = controller.get();
            AlertDialog dialog = nameSomeoneToShareWith(share);
            // The click is made directly, then exactly one main-looper task runs. Work still
            // queued after that waits until the activity has been stopped.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The tap is handled, then the user leaves before the code comes back.
            shadowOf(Looper.getMainLooper()).runOneTask();
            controller.pause().stop();
            // AppDriver.settle runs while the activity is stopped, so the code can arrive while
            // the screen is away.
            AppDriver.settle();
            // Restarting and resuming brings the screen back, and the code and its hint text must
            // then show.
            controller.restart().resume();

            assertTrue(AppDriver.text(share), AppDriver.waitFor(share, text -> mDriver.server.data().shareCode("Lakeside Clinics") != null
                    && text.contains(mDriver.server.data().shareCode("Lakeside Clinics")) && text.contains("Give this code to Lakeside Clinics.")));
        } finally {
            // pause and stop come first because destroy must follow them in the controller's
            // lifecycle.
            controller.pause().stop().destroy();
        }
    }

    /** The user types a name, switches to another app and back: the request button still takes the typed name. */
    @Test
    public void aNameTypedBeforeSwitchingAppsCanStillBeSent() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.SHARE_EVERYWHERE));
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class, AppDriver.nextIntent(mHome)).setup();
        try {
            Activity share = controller.get();
            AlertDialog dialog = nameSomeoneToShareWith(share);

            // The activity is stopped and restarted while the dialog stays open holding the typed
            // name.
            controller.pause().stop();
            controller.restart().resume();

            assertTrue(AppDriver.waitForDialog(text -> text.contains("Lakeside Clinics")));
            // The enabled state is polled as a string so the supplier form of waitFor can be used.
            // It must become true because the field still holds the name.
            assertTrue(AppDriver.waitFor(() -> String.valueOf(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled()), "true"::equals));
            AppDriver.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(AppDriver.text(share), AppDriver.waitFor(share, text -> mDriver.server.data().shareCode("Lakeside Clinics") != null
                    && text.contains(mDriver.server.data().shareCode("Lakeside Clinics"))));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Waits for the share screen, asks for a code and names Lakeside Clinics in the dialog; the dialog, not yet confirmed. */
    private static AlertDialog nameSomeoneToShareWith(Activity share) throws Exception {
        assertTrue(AppDriver.text(share), AppDriver.waitFor(share, text -> text.contains("Share your health information from Northwind Portal")));
        AppDriver.click(share.findViewById(com.brivitra.patientengagement.shareeverywhere.R.id.wp_share_everywhere_request_token_button));
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Who are you sharing with?")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name typed here is also the key the tests use to read the code back from the server.
        AppDriver.type(dialog.findViewById(com.brivitra.patientengagement.shareeverywhere.R.id.wp_share_everywhere_alert_edittext), "Lakeside Clinics");
        return dialog;
    }
}
