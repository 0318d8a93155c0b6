/*
 * Drives the vaccine status screen and its update, which asks the server to sync vaccine records
 * and shows new doses for review. Confirming or removing a found dose is checked on screen, in the
 * server's audit log, and again after the status is reopened. The remaining tests walk the share
 * flow into the wallet export pager. They go either to its wallet-link page or to its last page,
 * where cards are chosen and an export starts a chooser. The chooser wraps a send intent whose
 * file is read back from the cache directory. Most tests use the default user through
 * openStatus(); two log in as another organisation's user and set mHome first, so openStatus(lot)
 * starts from that user's home.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Vaccine sync and wallet export: updating the vaccine records from the COVID-19 status asks the registry and the
 * patient's other organisations; a dose the registry holds then shows for review, and the sheet behind "Learn more"
 * says where the update looked. Confirming the dose adds it to the record the server keeps, and the status shows the
 * series complete, also when opened again; removing it keeps it off the record and offers the vaccine details. Sharing the status to a wallet writes
 * the health card the server computes to a file and offers it to wallet apps; the wallet page shows no wallet link when the
 * status names none.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccineSyncJobTest {
    private AppDriver mDriver;
    /**
     * Null until a login sets it; openStatus() logs in the default user only when no earlier step
     * has done so.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /**
     * Logs in the default user lazily, then opens the status and waits for that user's dose on
     * file. A second call, such as when reopening, reuses the same login.
     */
    private Activity openStatus() throws Exception {
        if (mHome == null) {
            mHome = mDriver.logInAsJaneDoe();
        }
        return openStatus("NB4417");
    }

    /** Opens the COVID-19 status from home; the status once it shows the dose on file with the given lot. */
    private Activity openStatus(String lot) throws Exception {
        // The status is launched from whichever home mHome holds, so it shows that user's records.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(mHome);
        // The lot is the readiness signal: the status has finished loading once the dose on file
        // appears.
        assertTrue(AppDriver.waitFor(status, text -> text.contains(lot)));
        return status;
    }

    /** Taps the status's update: the server runs the vaccine sync and the status shows what it found. */
    private static void update(Activity status) throws Exception {
        AppDriver.clickText(status, "Update");
        // Waiting for Records updated puts the sync's results on screen before callers read the
        // text.
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("Records updated")));
    }

    @Test
    public void theUpdateFindsARegistryDoseAndSaysWhereItLooked() throws Exception {
        Activity status = openStatus();
        String text = AppDriver.text(status);
        // The registry dose's lot is absent before the update, so its later appearance must come
        // from the sync.
        assertTrue(text, text.contains("Update your vaccine records") && !text.contains("NB5120"));

        update(status);
        text = AppDriver.text(status);
        assertTrue(text, text.contains("New vaccine information was found. Review it below.") && text.contains("NB5120"));
        // The audit log records the sync with a count of one found dose.
        assertTrue(mDriver.server.data().auditLog().contains("vaccine sync found 1"));

        AppDriver.clickText(status, "Learn more");
        // The Learn more sheet lists every source, flags the pharmacy as having doses to review,
        // and warns that found doses are not on the record yet.
        assertTrue(AppDriver.waitForDialog(sheet -> sheet.contains("How Northwind Portal updates your vaccine records")
                && sheet.contains("Your vaccine records at Northwind Health were updated from the places below.")
                && sheet.contains("Shelbyville Pharmacy\nHas doses for you to review\nLakeside Clinics\nState registry")
                && sheet.contains("Some doses that were found are not on your record yet.")));
        // The close control is found by its content description; the image check makes sure it
        // draws an icon rather than showing an empty button.
        android.view.View close = AppDriver.described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
        assertNotNull("the close button shows an image", ((android.widget.ImageView) close).getDrawable());
        AppDriver.click(close);
        // Polls the latest dialog until it no longer shows, so tapping close must dismiss the
        // sheet.
        assertTrue(AppDriver.waitFor(() -> String.valueOf(ShadowDialog.getLatestDialog().isShowing()), "false"::equals));
    }

    @Test
    public void removingARegistryDoseKeepsItOffTheRecord() throws Exception {
        Activity status = openStatus();
        update(status);
        AppDriver.clickText(status, "This is not correct");
        // Removing asks for confirmation, and the dialog's positive button confirms it.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Remove this dose?") && dialog.contains("You can tell us about your vaccines in a questionnaire.")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once removed, the dose leaves the screen and entering vaccine details is offered in its
        // place.
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("Dose removed\nAdd a dose\nEnter vaccine details") && !screen.contains("NB5120")));
        // The audit log names the discarded dose as VX2.
        assertTrue(mDriver.server.data().auditLog().contains("vaccine discarded VX2"));

        // Finishing and reopening the status checks what the server kept, not what the old screen
        // held.
        status.finish();
        Activity reopened = openStatus();
        String text = AppDriver.text(reopened);
        // Still 1 of 2 after reopening: the removed dose was never added. Neither the removal
        // notice nor the update results carry into the new screen.
        assertTrue(text, text.contains("In progress: 1 of 2 doses received") && !text.contains("NB5120") && !text.contains("Dose removed"));
        assertTrue(text, text.contains("Update your vaccine records") && !text.contains("Records updated"));
    }

    @Test
    public void confirmingARegistryDoseKeepsItOnTheRecord() throws Exception {
        Activity status = openStatus();
        update(status);
        String text = AppDriver.text(status);
        // Before confirming, the dose awaits review and the series stands at 1 of 2.
        assertTrue(text, text.contains("Review this dose before it is added to your record.") && text.contains("NB5120")
                && text.contains("In progress: 1 of 2 doses received"));

        AppDriver.clickText(status.getWindow().getDecorView(), "This is correct");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Add this dose?")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming moves the series to 2 of 2 and removes the review button.
        assertTrue(AppDriver.waitFor(status, screen -> screen.contains("Complete: 2 of 2 doses received")));
        assertFalse(AppDriver.text(status).contains("This is correct"));
        assertTrue(mDriver.server.data().auditLog().contains("vaccine added VX2"));

        status.finish();
        Activity reopened = openStatus();
        // On reopening, the confirmed dose is part of the record; indexOf of -1 shows that the
        // review text is gone.
        assertTrue(AppDriver.waitFor(reopened, screen -> screen.contains("Complete: 2 of 2 doses received") && screen.contains("NB5120")));
        assertEquals(-1, AppDriver.text(reopened).indexOf("Review this dose"));
        assertTrue(AppDriver.text(reopened), AppDriver.text(reopened).contains("Update your vaccine records") && !AppDriver.text(reopened).contains("Records updated"));
    }

    @Test
    public void withoutTheVaccineSyncTheUpdateAsksTheRegistry() throws Exception {
        // Sets mHome to this user's home, so openStatus(lot) skips the default login and opens
        // this user's status.
        mHome = mDriver.logInAs("Riverbend Health", "kmoore", "River2026!", "Kay Moore");
        Activity status = openStatus("RB1107");
        String text = AppDriver.text(status);
        assertTrue(text, text.contains("Update your vaccine records") && !text.contains("RB2208"));

        update(status);
        text = AppDriver.text(status);
        // The found dose is attributed to the state registry.
        assertTrue(text, text.contains("Review this dose before it is added to your record.") && text.contains("RB2208") && text.contains("State registry"));
        assertTrue(mDriver.server.data().auditLog().contains("vaccine sync found 1"));
    }

    /** From the status's share button to the wallet export's last page, where the user picks the cards. */
    private android.view.View walletSelection(Activity status) throws Exception {
        AppDriver.clickText(status.getWindow().getDecorView(), "Share");
        // The share dialog offers Export; its negative button leads into the wallet export pager
        // checked next.
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Share status") && dialog.contains("Export")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        ViewPager onboarding = status.findViewById(com.brivitra.patientengagement.core.R.id.wp_onboarding_pager);
        assertTrue(AppDriver.text(status).contains("Export to a wallet"));
        // Jumps to the last page without animation, so a single idle lays it out; for a pager of
        // four pages, count minus one gives index 3.
        onboarding.setCurrentItem(onboarding.getAdapter().getCount() - 1, false);
        AppDriver.idle();
        // The pager's last child is returned as the page holding the card choices, and callers
        // limit their clicks to it.
        return onboarding.getChildAt(onboarding.getChildCount() - 1);
    }

    /** Riverbend Health names a health wallet: the wallet export's page offers it, and the link opens its address. */
    @Test
    public void theWalletPageOpensTheOrganisationsHealthWalletLink() throws Exception {
        mHome = mDriver.logInAs("Riverbend Health", "kmoore", "River2026!", "Kay Moore");
        Activity status = openStatus("RB1107");
        AppDriver.clickText(status.getWindow().getDecorView(), "Share");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Share status") && dialog.contains("Export")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.waitFor(status, text -> text.contains("Export to a wallet")));
        // Next moves the pager from page 0 to page 1, which the wait checks through getCurrentItem
        // together with the link text.
        AppDriver.clickText(status, "Next");
        ViewPager onboarding = status.findViewById(com.brivitra.patientengagement.core.R.id.wp_onboarding_pager);
        assertTrue(AppDriver.text(status), AppDriver.waitFor(status, text -> onboarding.getCurrentItem() == 1 && text.contains("Health wallets we support")));
        AppDriver.clickText(status, "Health wallets we support");
        // Tapping the link fires a view intent, whose action and address are checked below.
        Intent opened = AppDriver.nextIntent(status);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://riverbend.example/covid-19/health-wallets", opened.getDataString());
    }

    @Test
    public void exportingWithNoCardChosenAsksForOne() throws Exception {
        Activity status = openStatus();
        android.view.View selection = walletSelection(status);
        AppDriver.clickText(selection, "Your COVID-19 vaccine doses");
        // Tapping both card labels leaves no card chosen, so Export is refused with a toast.
        AppDriver.clickText(selection, "Your latest COVID-19 test result");
        AppDriver.clickText(selection, "Export");
        assertEquals("Choose at least one card.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The short sleep and idle give any export time to start an activity. Every intent started
        // so far is then drained, and none may be a chooser.
        Thread.sleep(300);
        AppDriver.idle();
        for (Intent started = shadowOf(status).getNextStartedActivity(); started != null; started = shadowOf(status).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }

    @Test
    public void theVaccinationCardIsSharedToAWallet() throws Exception {
        Activity status = openStatus();
        android.view.View selection = walletSelection(status);
        // The required-wallet link stays hidden because the default user's status names no wallet.
        assertFalse(status.findViewById(com.brivitra.patientengagement.infectioncontrol.R.id.covid_onboarding_wallet_required_vci_link).isShown());
        AppDriver.clickText(selection, "Export");

        Intent chooser = null;
        // Polls for up to 100 rounds of 50 ms, about five seconds, draining all started intents
        // each round until a chooser appears.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            AppDriver.idle();
            for (Intent started = shadowOf(status).getNextStartedActivity(); started != null; started = shadowOf(status).getNextStartedActivity()) {
                if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                    chooser = started;
                }
            }
        }
        assertTrue(chooser != null);
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/smart-health-card", share.getType());
        // The stream extra points at the exported file, and its last path segment is the file
        // name.
        android.net.Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("DigitalWalletExport.smart-health-card", shared.getLastPathSegment());
        // Reading the file by that name from the app's cache directory proves the export wrote it
        // there.
        String card = new String(java.nio.file.Files.readAllBytes(new java.io.File(status.getCacheDir(), shared.getLastPathSegment()).toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        // The card must carry the credential field, the patient line and the dose's lot, showing
        // it was built from this user's record.
        assertTrue(card, card.contains("verifiableCredential") && card.contains("Patient: Jane Doe") && card.contains("lot NB4417"));
    }
}
