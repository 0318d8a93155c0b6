/*
 * Drives the springboard, the patient's feature grid, end to end through AppDriver under
 * Robolectric. Each test logs in, starts MainActivity from the home activity, takes the next
 * started activity as the springboard, and waits for its text before acting. Tiles are found by
 * scanning the grid's children for a TextView showing the label. Clicks are checked by reading the
 * next started intent from the activity's shadow rather than by running the target. The care-team
 * checks draw a provider's picture onto a recording Canvas to tell a bitmap photo from a drawn
 * initial. Each test creates its own driver, which tearDown stops.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.springboard.CustomWebModeJumpActivity;
import epic.mychart.android.library.springboard.MainActivity;

/** Springboard: the feature grid lists the patient's features, badged with the alerts computed from the patient's data, and the organisation's own tiles; a tile opens its feature, its web address, its server-resolved link, or the store page of a missing app; the care team shows each provider's photo, else the initial, and a provider's detail the photo; an admitted patient's springboard shows her hospital stay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SpringboardJobTest {
    private AppDriver mDriver;

    /**
     * Stops the driver after each test so the next test starts from a new one.
     */
    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void springboardTilesOpenTheirFeaturesAndCustomLinks() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        // The springboard is MainActivity started from the logged-in home activity; next(home)
        // picks up the activity that this start launched.
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        // waitFor retries the predicate against the screen's text until it holds, and the message
        // argument prints that text if it never does. The three labels cover a feature tile, a web
        // tile and an app tile, so all kinds are loaded before any is clicked.
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Test Results") && text.contains("Health Library")
                && text.contains("Northwind Pharmacy")));
        // badge returns "" while the badge is hidden, so "1" means the badge is both shown and
        // counts exactly one alert.
        assertTrue(AppDriver.waitFor(springboard, text -> "1".equals(badge(springboard, "Messages")) && "1".equals(badge(springboard, "Test Results"))));

        AppDriver.click(tile(springboard, "Messages"));
        // getNextStartedActivity removes the intent it returns, so each check consumes the intent
        // of the click just made and later checks see only their own.
        assertEquals(MessagesActivity.class.getName(), shadowOf(springboard).getNextStartedActivity().getComponent().getClassName());

        AppDriver.click(tile(springboard, "Health Library"));
        Intent web = shadowOf(springboard).getNextStartedActivity();
assertEquals(TitledWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The address is searched for in the extras' string form, so the check holds whichever
        // extra key carries the URL.
        assertTrue(web.getExtras().toString().contains("https://library.northwind.example/health"));

        // This tile's target is resolved by the server after the click, so its intent arrives
        // asynchronously.
        AppDriver.click(tile(springboard, "Symptom Checker"));
        Intent linked = null;
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each
        // time so the server's reply can be handled; if no intent arrives, linked stays null and
        // the next line fails with a NullPointerException.
        for (int i = 0; i < 100 && linked == null; i++) {
            Thread.sleep(50);
            AppDriver.idle();
            linked = shadowOf(springboard).getNextStartedActivity();
        }
        assertEquals(TitledWebViewActivity.class.getName(), linked.getComponent().getClassName());
        assertTrue(linked.getExtras().toString().contains("https://symptoms.northwind.example/start"));

        // With checkActivities(true), startActivity fails for an intent that no registered
        // activity resolves, so what the tile may open depends on what the package manager is
        // given next.
        shadowOf(springboard.getApplication()).checkActivities(true);
        // A browser entry that resolves only the store URL, so the store page can open while the
        // pharmacy app itself is absent.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(springboard.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=org.northwind.pharmacy")), browser);
        // With no pharmacy app registered, the tile falls back to a VIEW intent on that app's
        // store page.
        AppDriver.click(tile(springboard, "Northwind Pharmacy"));
        Intent store = shadowOf(springboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.northwind.pharmacy", store.getDataString());
    }

    @Test
    public void anInstalledAppsTileOpensThatApp() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.waitFor(springboard, text -> text.contains("Northwind Pharmacy")));

        // Registers the app's activity with a MAIN filter so the tile finds the app installed and
        // launches it instead of opening the store page.
        shadowOf(springboard.getApplication()).checkActivities(true);
        android.content.ComponentName pharmacy = new android.content.ComponentName("org.northwind.pharmacy", "org.northwind.pharmacy.StartActivity");
        shadowOf(springboard.getPackageManager()).addActivityIfNotPresent(pharmacy);
        shadowOf(springboard.getPackageManager()).addIntentFilterForActivity(pharmacy, new android.content.IntentFilter(Intent.ACTION_MAIN));
        AppDriver.click(tile(springboard, "Northwind Pharmacy"));
        Intent app = shadowOf(springboard).getNextStartedActivity();
        // The tile launches the app with ACTION_MAIN aimed at the registered component.
        assertEquals(Intent.ACTION_MAIN, app.getAction());
        assertEquals(pharmacy, app.getComponent());
    }

    @Test
    public void aWebModeTileOpensTheOrganisationsPage() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Wellness Programs")));
        AppDriver.click(tile(springboard, "Wellness Programs"));
        // A web-mode tile opens CustomWebModeJumpActivity inside the app; webPage returns the page
        // that activity loads, which must carry the patient's name.
        Activity wellness = mDriver.next(springboard);
        assertEquals(CustomWebModeJumpActivity.class, wellness.getClass());
        String page = mDriver.webPage(wellness);
        assertTrue(page, page.contains("Wellness programs for Jane Doe."));
    }

    @Test
    public void anAdmittedPatientsSpringboardShowsHerStayWithoutAnEndDateRow() throws Exception {
        mDriver = new AppDriver();
        // Logs in with a different account, one the server holds as an admitted patient.
        Activity home = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        // The checks rely on AppDriver.text putting each shown text on its own line: "Since"
        // follows the stay header directly, and the care-today heading is followed by its
        // medications and test results items.
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("You are here for Community-acquired pneumonia")
                && text.contains("Hospital stay\nSince\n") && text.contains("YOUR CARE TODAY\nMedications\nTest results")));
        // An ongoing stay has no end date, so the end date image must not be shown; isShown is
        // also false when any parent is hidden.
        assertFalse(springboard.findViewById(com.brivitra.patientengagement.mychartnow.R.id.endDateImage).isShown());
    }

    @Test
    public void theCareTeamShowsProviderPhotosAndTheDetailShowsThePicture() throws Exception {
        mDriver = new AppDriver();
        Activity home = mDriver.logInAsJaneDoe();
        home.startActivity(new Intent(home, MainActivity.class));
        Activity springboard = mDriver.next(home);
        assertTrue(AppDriver.text(springboard), AppDriver.waitFor(springboard, text -> text.contains("Priya Raman, MD") && text.contains("Marcus Bell, MD")));
        // The photo is fetched asynchronously, so picture is polled until it reports a bitmap
        // draw.
        assertTrue(AppDriver.waitFor(() -> picture(provider(springboard, "Priya Raman, MD")), "photo"::equals));
        // This provider has no photo, so the picture draws the initial at once with no wait.
        assertEquals("M", picture(provider(springboard, "Marcus Bell, MD")));

        AppDriver.clickText(springboard, "Priya Raman, MD");
        // The provider detail opens as a dialog; its decor view is searched for the same picture
        // view id as the care-team item.
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Priya Raman, MD")));
        android.view.View detail = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppDriver.waitFor(() -> picture(detail), "photo"::equals));
    }

    /** The springboard's care-team item of the provider. */
    private static android.view.View provider(Activity springboard, String name) {
        // The item is the parent of the view labelled with the name, so picture can search it for
        // the photo view.
        return (android.view.View) AppDriver.labelled(springboard.getWindow().getDecorView(), name).getParent();
    }

    /** What the provider picture within the view draws: "photo" for the photo, else the initial ("" when no picture shows). */
    private static String picture(android.view.View view) {
        android.widget.ImageView image = view.findViewById(epic.mychart.android.library.R.id.wp_fragment_pt_providers_photo);
        StringBuilder drawn = new StringBuilder();
        if (image != null && image.isShown()) {
            // Draws into a 1x1 bitmap whose Canvas records instead of painting: the drawable's
            // type shows in which call it makes, a bitmap calling drawBitmap and an initial
            // calling drawText with its characters. Only these two overloads record, so a drawable
            // using another drawBitmap or drawText form adds nothing.
            image.getDrawable().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawBitmap(android.graphics.Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
                    drawn.append("photo");
                }

                @Override
                public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) {
                    drawn.append(text, index, count);
                }
            });
        }
        return drawn.toString();
    }

    /**
     * Reads the badge inside the labelled tile; any visibility other than VISIBLE gives "" so a
     * hidden badge never matches a count.
     */
    private static String badge(Activity springboard, String label) {
        android.widget.TextView badge = tile(springboard, label).findViewById(epic.mychart.android.library.R.id.wp_spr_menu_button_badge);
        return badge.getVisibility() == android.view.View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Returns the first grid child that shows a TextView with the label; no match fails the test
     * with an AssertionError naming the label.
     */
    private static android.view.View tile(Activity springboard, String label) {
        android.view.ViewGroup grid = springboard.findViewById(epic.mychart.android.library.R.id.wp_fragment_pt_activities_item_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.viewShowing(grid.getChildAt(i), android.widget.TextView.class, label) != null) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + label);
    }
}
