/*
 * Opens the education feature from home and checks the assigned list, then reads a title. It pages
 * forward, jumps through the contents dialog and survives a rotation. A fragment lifecycle
 * callback is registered before the title is clicked. It records whether the page controls were
 * already visible when the book fragment's view was created, which must be false. Every page check
 * reads the web page the app currently shows through the driver, so the checks depend on the order
 * of the clicks.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.book.BookFragment;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * Education: the user opens education, sees the titles assigned to them and reads a title page by page, from the
 * pages the server serves for each point (the page controls show once the title has loaded), and jumps to a point
 * from the table of contents.
 */
@RunWith(RobolectricTestRunner.class)
public class EducationJobTest {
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
    public void assignedTitlesAndATitlesContent() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.EDUCATION));
        Activity education = mDriver.next(mHome);
        boolean listed = AppDriver.waitFor(education, text -> text.contains("Assigned to you")
                && text.contains("Living with High Blood Pressure") && text.contains("Starting a Walking Plan"));
        assertTrue(AppDriver.text(education), listed);

        // One-element array so the anonymous callback can write a result; it stays null if no book
        // fragment view was created, and the FALSE assertion then fails as well.
        Boolean[] controlsBeforeLoaded = new Boolean[1];
        ((FragmentActivity) education).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View book, Bundle state) {
                if (fragment instanceof BookFragment) {
                    View view = book.findViewById(R.id.wp_education_book_pageflipforwardbutton);
                    // Climbs from the forward button while each view is visible. Reaching book
                    // means the button and every ancestor below book are shown, which is recorded
                    // as true.
                    while (view != book && view.getVisibility() == View.VISIBLE) {
                        view = (View) view.getParent();
                    }
                    controlsBeforeLoaded[0] = view == book;
                }
            }
        }, true);
        AppDriver.clickText(education.getWindow().getDecorView(), "Living with High Blood Pressure");
        // The value is read right after the click, so the book fragment's view must already exist
        // by then.
        assertEquals("the page controls show before the title has loaded", Boolean.FALSE, controlsBeforeLoaded[0]);
        String page = mDriver.webPage(education);
        assertTrue(page, page.contains("What the numbers mean. The top number is the pressure when your heart beats"));
        // The page counter appears only once the title has loaded.
        assertTrue(AppDriver.waitFor(education, text -> text.contains("Page 1 of 3")));

        AppDriver.click(education.findViewById(R.id.wp_education_book_pageflipforwardbutton));
        page = mDriver.webPage(education);
        assertTrue(page, page.contains("Checking at home. Sit quietly for five minutes"));

        AppDriver.clickText(education.getWindow().getDecorView(), "Contents");
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Know your numbers") && text.contains("Everyday habits")));
        // The contents list opens in a dialog, so the click searches that dialog's window rather
        // than the activity's.
        AppDriver.clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Less salt");
        page = mDriver.webPage(education);
        assertTrue(page, page.contains("Less salt. Aim for less than 1,500 mg of sodium a day"));
        // Choosing this point moves the book to its last page, as the counter shows.
        assertTrue(AppDriver.waitFor(education, text -> text.contains("Page 3 of 3")));
    }

    @Test
    public void anOpenTitleStaysOpenWhenTheScreenTurns() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.EDUCATION));
        Activity education = mDriver.next(mHome);
        assertTrue(AppDriver.text(education), AppDriver.waitFor(education, text -> text.contains("Living with High Blood Pressure")));
        AppDriver.clickText(education.getWindow().getDecorView(), "Living with High Blood Pressure");
        assertTrue(AppDriver.text(education), AppDriver.waitFor(education, text -> text.contains("Page 1 of 3")));

        // rotate returns the recreated activity, and the open title must come back on the same
        // page.
        Activity turned = mDriver.rotate(education);
        assertTrue(AppDriver.text(turned), AppDriver.waitFor(turned, text -> text.contains("Page 1 of 3")));
    }
}
