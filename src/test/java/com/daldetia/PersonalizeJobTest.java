/*
 * Sets a nickname, a colour and a photo on the personalise screen. It reads them back from the
 * stub server's billing records, removes the photo again, and confirms the nickname on the home
 * screen after a new login. openPersonalize opens the screen and waits until it has loaded.
 * choosePhotoOption answers the photo prompt, and save taps the menu item and waits for the screen
 * to finish. Each save must come before the records are read, because the server holds the values
 * only after it.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import stubs.server.BillingRecords;

/** Personalise: a new nickname and colour are kept by the server and show on the home screen at the next login; a photo set and removed. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeJobTest {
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

    /**
     * Waits for both the patient's name and the colour label, so the form is filled before the
     * test types into it.
     */
    private Activity openPersonalize() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.PERSONALIZE));
        Activity personalize = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, personalize.getClass());
        assertTrue(AppDriver.waitFor(personalize, text -> text.contains("Jane Doe") && text.contains("Color")));
        return personalize;
    }

    /** Taps the photo button and picks the option the prompt lists at the given row. */
    private static void choosePhotoOption(Activity personalize, String option, int row) throws Exception {
        AppDriver.click(personalize.findViewById(R.id.wp_photo_button));
        assertTrue(AppDriver.waitForDialog(text -> text.contains(option)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        AppDriver.idle();
    }

    private static void save(Activity personalize) throws Exception {
        shadowOf(personalize).clickMenuItem(R.id.wp_menu_personalize_save);
        // Saving closes the screen, so the screen finishing stands for the server having accepted
        // the save.
        assertTrue(AppDriver.waitFor(personalize, text -> personalize.isFinishing()));
    }

    @Test
    public void nicknameColourAndPhotoAreKept() throws Exception {
        BillingRecords records = new BillingRecords(mDriver.server);
        Activity personalize = openPersonalize();
        AppDriver.type(personalize.findViewById(R.id.wp_nickname_edit_text), "Janie");
        // The colour swatch tagged "3" is the one chosen; the same 3 appears in the server record
        // below.
        AppDriver.click(personalize.findViewById(R.id.wp_color_picker_view).findViewWithTag("3"));
        choosePhotoOption(personalize, "Choose photo", 0);
        // "Choose photo" sends out a get-content request, which the test answers itself instead of
        // opening a picker.
        Intent chooser = shadowOf(personalize).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        File picture = new File(personalize.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 32 by 32 PNG into the cache so the returned file Uri points at a real
            // image.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(personalize).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once a photo is set, the button's label becomes "Edit photo".
        assertTrue(AppDriver.waitFor(personalize, text -> text.contains("Edit photo")));
        save(personalize);
        // The record holds the nickname, the colour tag and whether a photo is set.
        assertEquals("Janie 3 photo:true", records.personalization("jdoe", "A1001"));

        personalize = openPersonalize();
        // With a photo present, "Delete photo" is the prompt's second row, so row 1 is picked.
        choosePhotoOption(personalize, "Delete photo", 1);
        save(personalize);
        assertEquals("Janie 3 photo:false", records.personalization("jdoe", "A1001"));

        Activity login = mDriver.launch();
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Username")));
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        Activity home = mDriver.next(login);
        // The home screen greets the patient by the new nickname after a new login, not only
        // within the same session.
        assertTrue(AppDriver.text(home), AppDriver.waitFor(home, text -> text.contains("Janie")));
    }
}
