package com.daldetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.function.Predicate;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.PreferenceStore;
import stubs.server.PortalData;
import stubs.server.PortalServer;

/**
 * Drives the app as a user would, under Robolectric, against the server replacement: starts the server,
 * points the app's own custom-server setting at it, launches activities and reads what the screen shows.
 */
final class AppDriver {
    final PortalServer server;
    private final java.util.Map<Activity, Object[]> mStartedFrom = new java.util.HashMap<>();
    private final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> mStarted = new java.util.ArrayList<>();
    private final java.util.Set<String> mFetched = new java.util.HashSet<>();

    AppDriver() throws Exception {
        server = new PortalServer(PortalData.load(Paths.get("stubs/server/portal-data.json")));
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MyChartManager.sPrefKeyCustomServerUrl, server.baseUrl() + "/orginfo.xml")
                .putString(epic.mychart.android.library.googlefit.GoogleFitSync.PREF_KEY_GOOGLE_API_URL, server.baseUrl() + "/google").commit();
        PreferenceStore.putBooleanSync(MyChartManager.sPrefKeyCustomServerSwitch, true);
    }

    /**
     * Lets the app's background calls still under way end against this test's server, closes the screens this test
     * started (as the system ends a process), so that a reply that comes late reaches none of them in the next test,
     * then stops the server.
     */
    void stop() {
        settle();
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            mStarted.get(i).pause().stop().destroy();
        }
        settle();
        server.stop();
    }

    /** Launches the manifest's launcher activity. */
    Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /**
     * From the launcher to an organisation's login screen, as a first-time user goes: accepts the licence
     * agreement, then picks the organisation from the list the server's phonebook gives.
     */
    Activity openLogin(String organisation) throws Exception {
        Activity login = launch();
        Activity eula = next(login);
        click(eula.findViewById(epic.mychart.android.library.R.id.EULA_Accept));
        returnResult(eula);
        Activity myOrgs = next(login);
        Activity orgs = next(myOrgs);
        assertTrue(waitFor(orgs, text -> text.contains(organisation)));
        clickRow(orgs, organisation);
        assertTrue(orgs.isFinishing());
        returnResult(orgs);
        assertTrue(myOrgs.isFinishing());
        returnResult(myOrgs);
        assertTrue(text(login), waitFor(login, text -> text.contains("Username")));
        return login;
    }

    /** Types a username and password into the login screen and taps log in. */
    static void logIn(Activity login, String username, String password) {
        settle();
        type(login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_username), username);
        type(login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_password), password);
        clickText(login, "Log in");
    }

    /** Logs jdoe in at Northwind Health; the screen that follows, once it shows her name. */
    Activity logInAsJaneDoe() throws Exception {
        Activity home = logInAs("jdoe", "Spring2026!", "Jane Doe");
        if (text(home).contains("Choose someone to begin")) {
            choosePerson(home, "Jane Doe");
        }
        return home;
    }

    /** On the home page's proxy splash screen, taps the person with the given name and lets the selection animation end. */
    static void choosePerson(Activity home, String name) {
        View selection = home.findViewById(com.brivitra.patientengagement.homepage.R.id.wp_splash_screen_selection);
        click((View) viewShowing(selection, TextView.class, name).getParent());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Starts the activity an intent names, as the system would. */
    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        org.robolectric.android.controller.ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
        mStarted.add(started);
        return started.get();
    }

    /** Turns the device while the given screen shows: the system recreates the activity; the new one. */
    Activity rotate(Activity activity) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> started : mStarted) {
            if (started.get() == activity) {
                started.recreate();
                idle();
                return started.get();
            }
        }
        throw new AssertionError("not started by this driver: " + activity);
    }

    /** Ends a screen that finished, as the system does: paused, stopped and destroyed. */
    void close(Activity finished) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> started : mStarted) {
            if (started.get() == finished) {
                mStarted.remove(started);
                started.pause().stop().destroy();
                idle();
                return;
            }
        }
        throw new AssertionError("not started by this driver: " + finished);
    }

    /** The next activity the given one started (waiting up to thirty seconds for it), started. */
    Activity next(Activity from) throws Exception {
        return next(from, intent -> true);
    }

    /** The intent of the next activity the given one started (waiting up to thirty seconds for it), not started. */
    static Intent nextIntent(Activity from) throws Exception {
        idle();
        for (int i = 0; i < 600 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName() + "; screen:\n" + text(from));
        }
        return intent;
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    void returnResult(Activity finished) {
        Object[] origin = mStartedFrom.get(finished);
        shadowOf((Activity) origin[0]).receiveResult((Intent) origin[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Clicks a view as a tap would: the view itself, or the first child that listens for clicks (compound buttons). */
    static void click(View view) {
        idle();
        if (!seen(view)) {
            throw new AssertionError("no room on the screen for " + view);
        }
        View target = clickable(view);
        if (target == null) {
            throw new AssertionError("nothing listens for clicks in " + view);
        }
        target.performClick();
        idle();
    }

    private static View clickable(View view) {
        if (!seen(view)) {
            return null;
        }
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a list that shows the given text. */
    static void clickRow(Activity activity, String shown) {
        clickRow(activity.getWindow().getDecorView(), shown, text(activity));
    }

    /** Taps the row of the latest dialog's list that shows the given text. */
    static void clickDialogRow(String shown) {
        clickRow(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown, "(dialog)");
    }

    private static void clickRow(View root, String shown, String screen) {
        android.widget.AdapterView<?> list = find(root, android.widget.AdapterView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder text = new StringBuilder();
            collect(list.getChildAt(i), text);
            if (text.toString().contains(shown)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + shown + "; screen:\n" + screen);
    }

    /** Types into a text field as the keyboard would. */
    static void type(View field, String text) {
        idle();
        if (!seen(field)) {
            throw new AssertionError("no room on the screen for " + field);
        }
        field.requestFocus();
        ((TextView) field).setText(text);
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && seen(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Idles the main looper until the app's background calls under way have answered (up to thirty seconds). */
    static void settle() {
        java.util.concurrent.ThreadPoolExecutor calls = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            for (int i = 0; i < 600 && (calls.getActiveCount() > 0 || !calls.getQueue().isEmpty()); i++) {
                idle();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whether a user sees the view: shown, and laid out with room, it and each view around it having a width and a
     * height once the looper has run the window's layout at the screen's size (robolectric.properties).
     */
    static boolean seen(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        for (View around = view; around != null; around = around.getParent() instanceof View ? (View) around.getParent() : null) {
            if (around.getWidth() <= 0 || around.getHeight() <= 0) {
                return false;
            }
        }
        return true;
    }

    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!seen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Idles the main looper until the screen shows what is asked, for up to thirty seconds. */
    static boolean waitFor(Activity activity, Predicate<String> shown) throws InterruptedException {
        return waitFor(() -> text(activity), shown);
    }

    /** Idles the main looper until the latest dialog shows what is asked, for up to thirty seconds. */
    static boolean waitForDialog(Predicate<String> shown) throws InterruptedException {
        return waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            StringBuilder text = new StringBuilder();
            if (dialog != null && dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), text);
            }
            return text.toString();
        }, shown);
    }

    /** Idles the main looper until what the supplier reads is as asked, for up to thirty seconds. */
    static boolean waitFor(java.util.function.Supplier<String> screen, Predicate<String> shown) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            if (shown.test(screen.get())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The home screen's quick link button that shows the given label. */
    static View quickLink(View view, String label) {
        if (view instanceof QuickLinkButton && seen(view) && label.equals(((TextView) view.findViewById(com.brivitra.patientengagement.core.R.id.wp_shortcut_text)).getText().toString())) {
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

    /**
     * The portal page a screen's WebView loads from the server replacement (Robolectric's WebView loads none):
     * waits for the URL the app hands the WebView, then fetches it as the WebView would. A MyChartWebViewFragment's
     * page first waits for the web session, whose own page never finishes here, so the session lets it go on two
     * seconds after it asks; it asks as it makes its WebView, which can come after the screen's own load (a result's
     * detail), so the WebView is awaited before those two seconds are let pass. Only an address this test has not
     * fetched yet is taken: after a tap that opens a second page on the same screen, the WebView holds the first
     * page's address (its token already used) until the reply with the new one comes.
     */
    String webPage(Activity activity) throws Exception {
        return webPage(activity, false);
    }

    /** The page at the address the screen's WebView holds, fetched again even if this test fetched it before (a one-use token's second use). */
    String webPageAgain(Activity activity) throws Exception {
        return webPage(activity, true);
    }

    private String webPage(Activity activity, boolean again) throws Exception {
        assertTrue(text(activity), waitFor(activity, text -> webView(activity) != null));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        boolean loaded = waitFor(activity, text -> (web[0] = find(activity.getWindow().getDecorView(), android.webkit.WebView.class)) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null && shadowOf(web[0]).getLastLoadedUrl().startsWith(server.baseUrl())
                && (again || !mFetched.contains(shadowOf(web[0]).getLastLoadedUrl())));
        assertTrue(text(activity), loaded);
        mFetched.add(shadowOf(web[0]).getLastLoadedUrl());
        try (java.io.InputStream in = new java.net.URL(shadowOf(web[0]).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Taps the view a screen reader names with the given description (a button that shows only an icon). */
    static void tapDescribed(Activity activity, String description) {
        View target = described(activity.getWindow().getDecorView(), description);
        if (target == null) {
            throw new AssertionError("nothing is described as " + description + "; described:\n" + descriptions(activity));
        }
        click(target);
    }

    /** The visible view a screen reader names with the given description, or null. */
    static View described(View view, String description) {
        if (!seen(view)) {
            return null;
        }
        if (view.getContentDescription() != null && view.getContentDescription().toString().equals(description)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls each list on the screen to its end, as a finger would to reach its last rows. */
    static void scrollToEnd(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && seen(view)) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                idle();
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollToEnd(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Taps a link of the page a screen's WebView shows: the screen's web client gets the URL as the WebView would hand it on. */
    static void followLink(Activity activity, String url) {
        android.webkit.WebView web = webView(activity);
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        idle();
    }

    /** The WebView a screen shows. */
    static android.webkit.WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), android.webkit.WebView.class);
    }

    /** Posts a form of a served page as the WebView would (fields form-encoded), and returns the page the server answers with. */
    static String submitForm(String url, String fields) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(fields.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (in) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** What a screen reader says for the screen: the content descriptions of the visible views, one a line. */
    static String descriptions(Activity activity) {
        StringBuilder text = new StringBuilder();
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (!seen(view)) {
            return;
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            text.append(view.getContentDescription()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The row of a list (a RecyclerView item) that shows the given text. */
    static View rowShowing(Activity activity, String shown) {
        View row = rowShowing(activity.getWindow().getDecorView(), shown);
        if (row == null) {
            throw new AssertionError("no row shows " + shown + "; screen:\n" + text(activity));
        }
        return row;
    }

    /** The row of a list (a RecyclerView item) inside view that shows the given text, or null. */
    static View rowShowing(View view, String shown) {
        if (view.getParent() instanceof androidx.recyclerview.widget.RecyclerView && seen(view)) {
            StringBuilder text = new StringBuilder();
            collect(view, text);
            return text.toString().contains(shown) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowShowing(((ViewGroup) view).getChildAt(i), shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The visible text view or button inside view that reads exactly label. */
    static TextView labelled(View view, String label) {
        if (view instanceof TextView && seen(view) && label.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && seen(view) && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    /** Taps a view that handles touches rather than clicks, as a finger would: down, then up. */
    static void touch(View view) {
        touch(view, 1, 1);
    }

    /** Taps the view at the given point of it, as a finger would: down, then up. */
    static void touch(View view, float x, float y) {
        idle();
        if (!seen(view)) {
            throw new AssertionError("no room on the screen for " + view);
        }
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
    /** Lets the given time pass on the main looper, running what the app posted for later. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Logs out from the home screen's menu; the login screen that comes back. The logout waits for the web
     * session up to its ten-second limit: Robolectric's WebView finishes no page, so that time is let pass.
     */
    Activity logOut(Activity home) throws Exception {
        click(quickLink(home.getWindow().getDecorView(), "Menu"));
        assertTrue(waitFor(home, text -> text.contains("Communication")));
        scrollToEnd(home.getWindow().getDecorView());
        assertTrue(waitFor(home, text -> text.contains("Log Out")));
        clickText(home.getWindow().getDecorView(), "Log Out");
        Activity logout = next(home);
        org.junit.Assert.assertEquals(epic.mychart.android.library.general.LogoutActivity.class, logout.getClass());
        idleFor(10000);
        Activity login = next(home);
        assertTrue(waitFor(login, text -> text.contains("Username")));
        return login;
    }

    /** The part of the screen around the given text that listens for taps (a list row, a button): the nearest such view, as a finger finds it. */
    static View tappable(View root, String shown) {
        View text = textView(root, shown, true);
        text = text != null ? text : textView(root, shown, false);
        if (text == null) {
            throw new AssertionError("nothing shows " + shown);
        }
        for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.isClickable()) {
                return view;
            }
        }
        throw new AssertionError("nothing listens for taps around " + shown);
    }

    static View tappable(Activity activity, String shown) {
        return tappable(activity.getWindow().getDecorView(), shown);
    }

    /** Taps the text a screen shows, as a finger would: the nearest view around it that listens for taps. */
    static void clickText(View root, String shown) {
        tappable(root, shown).performClick();
        idle();
    }

    static void clickText(Activity activity, String shown) {
        clickText(activity.getWindow().getDecorView(), shown);
    }

    /** The visible text view that reads the given text (exactly, or else containing it). */
    private static View textView(View view, String shown, boolean exactly) {
        if (!seen(view)) {
            return null;
        }
        if (view instanceof TextView && (exactly ? shown.contentEquals(((TextView) view).getText()) : ((TextView) view).getText().toString().contains(shown))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textView(((ViewGroup) view).getChildAt(i), shown, exactly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the screen's lists to their ends, as a swipe up would. */
    static void scrollToEnd(Activity activity) {
        scrollToEnd(activity.getWindow().getDecorView());
        idleFor(100);
    }

    /** The first shown view of the given type whose text includes the given text (a row, a card, a tile). */
    static <T extends View> T viewShowing(View view, Class<T> type, String shown) {
        if (!seen(view)) {
            return null;
        }
        if (type.isInstance(view)) {
            StringBuilder text = new StringBuilder();
            collect(view, text);
            if (text.toString().contains(shown)) {
                return type.cast(view);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = viewShowing(((ViewGroup) view).getChildAt(i), type, shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps what the latest dialog shows with the given text (a button, a row). */
    static void tapDialog(String shown) {
        clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
    }

    /** Once the tutorial over the screen shows the given text, closes it as a user does: its Done. */
    static void closeTutorial(String shown) throws InterruptedException {
        assertTrue(waitForDialog(text -> text.contains(shown)));
        tapDialog("Done");
        assertTrue(waitForDialog(String::isEmpty));
    }

    /** From the home screen, the appointments list as the springboard opens it, once it shows its upcoming and past visits. */
    Activity openAppointments(Activity home) throws Exception {
        home.startActivity(epic.mychart.android.library.springboard.SpringboardFeatureItem.getLaunchIntent(home,
                epic.mychart.android.library.springboard.BaseFeatureType.APPOINTMENTS_LIST));
        Activity appointments = next(home, hosting(epic.mychart.android.library.appointments.AppointmentsFragment.class));
        assertTrue(text(appointments), waitFor(appointments, text -> text.contains("Upcoming\n") && text.contains("Past visits\n")));
        return appointments;
    }

    /** From the home screen, the details of the visit the list shows under this name, opened by tapping it. */
    Activity openVisit(Activity home, String visit) throws Exception {
        Activity appointments = openAppointments(home);
        clickText(appointments, visit);
        Activity detail = next(appointments, hosting(epic.mychart.android.library.appointments.FutureAppointmentFragment.class));
        assertTrue(text(detail), waitFor(detail, text -> text.startsWith(visit + "\n")));
        return detail;
    }

    /**
     * The next screen of the given type the app started from this one (waiting up to thirty seconds), started. Starts of other
     * screens in between are passed over: logging in starts the home screen twice, and the second start can come late.
     */
    Activity next(Activity from, Class<? extends Activity> type) throws Exception {
        return next(from, started -> started.getComponent() != null && started.getComponent().getClassName().equals(type.getName()));
    }

    /** As next(from, type), for the next start the test accepts (a ComponentActivity by the fragment it hosts, say). */
    Activity next(Activity from, Predicate<Intent> wanted) throws Exception {
        Intent intent = nextIntent(from, wanted);
        Activity started = start(intent);
        mStartedFrom.put(started, new Object[] {from, intent});
        return started;
    }

    /** Accepts a ComponentActivity start that hosts the given fragment. */
    static Predicate<Intent> hosting(Class<?> fragment) {
        return intent -> fragment.getName().equals(intent.getStringExtra("epic.mychart.android.library.components.ComponentActivity#fragmentClass"));
    }

    /** The next intent the app started that the test accepts (waiting up to thirty seconds), as next(from, type) passes others over. */
    Intent nextIntent(Activity from, Predicate<Intent> wanted) throws Exception {
        for (int i = 0; i < 600; i++) {
            idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && wanted.test(intent)) {
                return intent;
            }
            if (intent == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("nothing wanted started from " + from.getClass().getSimpleName() + "; screen:\n" + text(from));
    }

    /** On the password check a screen opens before a change to the secondary login: types the password and hands the result back. */
    void confirmPassword(Activity from, String password) throws Exception {
        Activity verify = next(from);
        org.junit.Assert.assertEquals(epic.mychart.android.library.accountsettings.VerifyPasswordActivity.class, verify.getClass());
        TextView field = verify.findViewById(epic.mychart.android.library.R.id.verify_password);
        type(field, password);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(verify, text -> verify.isFinishing()));
        returnResult(verify);
    }

    /** Firebase hands the device's push token to the app: the registration work runs with it, as the system runs the queued work. */
    static void handPushToken(String token) throws Exception {
        epic.mychart.android.library.pushnotifications.RegistrationIntentService registration =
                Robolectric.setupService(epic.mychart.android.library.pushnotifications.RegistrationIntentService.class);
        java.lang.reflect.Method work = epic.mychart.android.library.pushnotifications.RegistrationIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(registration, new Intent().putExtra(epic.mychart.android.library.pushnotifications.CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN, token));
    }

    /** Logs a user in at Northwind Health; the home screen that follows, once it shows the user's name. */
    Activity logInAs(String username, String password, String name) throws Exception {
        return logInAs("Northwind Health", username, password, name);
    }

    /** Logs a user in at the named organisation; the screen that follows, once it shows the given name. */
    Activity logInAs(String organisation, String username, String password, String name) throws Exception {
        Activity login = openLogin(organisation);
        logIn(login, username, password);
        Activity home = next(login);
        assertTrue(waitFor(home, text -> text.contains(name)));
        return home;
    }

    /** Opens the hub of the logged-in patient's current stay (the Now feature); the hub once it shows the stay's activities. */
    Activity openEncounterHub(Activity home) throws Exception {
        home.startActivity(epic.mychart.android.library.springboard.SpringboardFeatureItem.getLaunchIntent(home,
                epic.mychart.android.library.springboard.BaseFeatureType.MYCHART_NOW_HOME));
        Activity hub = next(home);
        assertTrue(text(hub), waitFor(hub, text -> text.contains("Your care today")));
        return hub;
    }
}
