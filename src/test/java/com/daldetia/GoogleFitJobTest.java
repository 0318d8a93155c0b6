/*
 * Links Google Fit from the health tracking screen, syncs its readings to the test server, and
 * unlinks. The Config pins a screen size and shadows Google's sign-in client, instrumenting that
 * package so the shadow takes effect. Google's sign-in screen is never run: signInToGoogleFit
 * catches the intent that would start it and hands back a made-up successful result from signedIn.
 * That result carries an authorization code taken from the test server. Syncs are driven from the
 * menu's Sync now, or by running the scheduled job directly with runJob. Both routes are checked
 * against the readings the server records.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.googlefit.GoogleFitScope;
import epic.mychart.android.library.googlefit.GoogleFitSyncService;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.google.ShadowGoogleSignInClient;

/** Google Fit: the user links Google Fit from their flowsheet, the readings Google Fit holds are sent to the portal and show as readings; unlinking stops it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowGoogleSignInClient.class, instrumentedPackages = "com.google.android.gms.auth.api.signin")
public class GoogleFitJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void linkingGoogleFitSendsItsReadingsToThePortal() throws Exception {
        // The tracking screen, then the linked Google Fit screen, are reached through the helpers
        // below.
        Activity tracking = openTracking();
        Activity links = signInToGoogleFit(tracking);
        shadowOf(links).clickMenuItem(epic.mychart.android.library.R.id.wp_gft_sync_now);
        // The server must hold both readings Google Fit had, in this order.
        assertTrue(AppDriver.waitFor(() -> mDriver.server.data().readings("jdoe", "Heart Rate").toString(), "[64.0, 61.0]"::equals));
        assertTrue(AppDriver.text(links), AppDriver.waitFor(links, text -> text.contains("Heart Rate\nLast reading ")));
        links.finish();
        // Closing the links screen and returning its result brings the user back to tracking,
        // whose card then shows the newer reading, 61 bpm.
        mDriver.returnResult(links);
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Heart Rate\n61\nbpm")));
    }

    @Test
    public void disconnectingUnlinksTheDevice() throws Exception {
        Activity links = signInToGoogleFit(openTracking());
        AppDriver.clickText(links, "Disconnect from Google Fit");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Disconnect")));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirms the disconnect with the dialog's positive button.
        AppDriver.click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.text(links), AppDriver.waitFor(links, text -> text.contains("Sign in with Google")));
        // The server's link count for the user drops to zero.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(mDriver.server.data().googleFitLinks("jdoe")), "0"::equals));
        // No sync job may stay scheduled once the device is unlinked.
        assertTrue(links.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void theScheduledSyncSendsTheReadingsInTheBackground() throws Exception {
        Activity links = signInToGoogleFit(openTracking());
        // Linking left one pending job, and it must be the sync service's.
        JobInfo job = links.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(GoogleFitSyncService.class.getName(), job.getService().getClassName());
        runJob(job);
        // The first run after linking sends nothing, so the server still has no readings.
        assertEquals("the first run after linking is skipped", Arrays.asList(), mDriver.server.data().readings("jdoe", "Heart Rate"));
        runJob(job);
        // The second run sends both readings.
        assertTrue(AppDriver.waitFor(() -> mDriver.server.data().readings("jdoe", "Heart Rate").toString(), "[64.0, 61.0]"::equals));
    }

    /** Runs a scheduled job as the system does when its time comes: the job's service is started with the job's parameters. */
    private static void runJob(JobInfo job) {
        // The service goes through its created state before the job starts.
        GoogleFitSyncService service = Robolectric.buildService(GoogleFitSyncService.class).create().get();
        // Only the job's id and extras carry over from the scheduled job; every other parameter is
        // left null, zero or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Lets the work the job posted run before the caller checks the server.
        AppDriver.idle();
    }

    /**
     * Opens health tracking from home and waits until the heart-rate card offers both adding
     * readings and connecting Google Fit.
     */
    private Activity openTracking() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TRACK_MY_HEALTH));
        Activity tracking = mDriver.next(mHome);
        assertTrue(AppDriver.text(tracking), AppDriver.waitFor(tracking, text -> text.contains("Heart Rate\nTap to add readings\nAdd readings\nConnect to Google Fit")));
        return tracking;
    }

    /** From the flowsheet's Connect button through Google's sign-in (its answer handed back as the device would) to the linked screen. */
    private Activity signInToGoogleFit(Activity tracking) throws Exception {
        AppDriver.clickText(tracking, "Connect to Google Fit");
        Activity links = mDriver.next(tracking);
        assertEquals(GoogleFitLinksActivity.class, links.getClass());
        assertTrue(AppDriver.waitFor(links, text -> text.contains("Sign in with Google")));
        AppDriver.clickText(links, "Sign in with Google");
        Intent signIn = AppDriver.nextIntent(links);
        // The tap asks for Google's own sign-in screen; the test does not run it and answers in
        // its place on the next line.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        // The code comes from the test server for this user, so the app can hand a code back that
        // the server recognises.
        shadowOf(links).receiveResult(signIn, Activity.RESULT_OK, signedIn("jane.doe.fit@example.org", mDriver.server.data().googleFitAuthCode("jdoe")));
        assertTrue(AppDriver.text(links), AppDriver.waitFor(links, text -> text.contains("jane.doe.fit@example.org") && text.contains("Disconnect from Google Fit")));
        // A successful link shows a dialog saying readings will be synced; it is dismissed so
        // later taps reach the screen.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Your readings will be synced.")));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // By now the server counts exactly one link for the user.
        assertEquals(1, mDriver.server.data().googleFitLinks("jdoe"));
        return links;
    }

    /** The answer Google's sign-in screen hands back for an account that allowed the fitness scopes, with the server authorization code it issued. */
    private static Intent signedIn(String email, String authCode) throws Exception {
        // The account is built through a declared constructor made accessible on the next line, as
        // the test cannot build one otherwise.
        Constructor<GoogleSignInAccount> account = GoogleSignInAccount.class.getDeclaredConstructor(int.class, String.class, String.class, String.class,
                String.class, Uri.class, String.class, long.class, String.class, List.class, String.class, String.class);
        account.setAccessible(true);
        List<Scope> scopes = new ArrayList<>();
        // The account grants exactly the scopes the app currently enables.
        for (GoogleFitScope scope : GoogleFitScope.getEnabledScopes()) {
            scopes.add(new Scope(scope.getScope()));
        }
        // The authorization code lands among the constructor arguments, and the expiry is given in
        // seconds, one hour after now. The intent pairs the account with a success status.
        return new Intent().putExtra("googleSignInAccount", account.newInstance(3, "1089", null, email, "Jane Doe", null, authCode,
                        System.currentTimeMillis() / 1000 + 3600, "1089", scopes, "Jane", "Doe"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
