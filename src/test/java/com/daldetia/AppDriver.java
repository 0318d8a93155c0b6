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

    AppDriver() throws Exception {
        server = new PortalServer(PortalData.load(Paths.get("stubs/server/portal-data.json")));
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MyChartManager.sPrefKeyCustomServerUrl, server.baseUrl() + "/orginfo.xml").commit();
        PreferenceStore.putBooleanSync(MyChartManager.sPrefKeyCustomServerSwitch, true);
    }

    void stop() {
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
        assertTrue(waitFor(login, text -> text.contains("Username")));
        return login;
    }

    /** Types a username and password into the login screen and taps log in. */
    static void logIn(Activity login, String username, String password) {
        type(login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_username), username);
        type(login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_password), password);
        click(login.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_login_button));
    }

    /** Logs jdoe in at Northwind Health; the screen that follows, once it shows her name. */
    Activity logInAsJaneDoe() throws Exception {
        Activity login = openLogin("Northwind Health");
        logIn(login, "jdoe", "Spring2026!");
        Activity home = next(login);
        assertTrue(waitFor(home, text -> text.contains("Jane Doe")));
        return home;
    }

    /** Starts the activity an intent names, as the system would. */
    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started (waiting up to ten seconds for it), started. */
    Activity next(Activity from) throws Exception {
        idle();
        for (int i = 0; i < 200 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("nothing started from " + from.getClass().getSimpleName() + "; screen:\n" + text(from));
        }
        Activity started = start(intent);
        mStartedFrom.put(started, new Object[] {from, intent});
        return started;
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    void returnResult(Activity finished) {
        Object[] origin = mStartedFrom.get(finished);
        shadowOf((Activity) origin[0]).receiveResult((Intent) origin[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Clicks a view as a tap would: the view itself, or the first child that listens for clicks (compound buttons). */
    static void click(View view) {
        View target = clickable(view);
        if (target == null) {
            throw new AssertionError("nothing listens for clicks in " + view);
        }
        target.performClick();
        idle();
    }

    private static View clickable(View view) {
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
        field.requestFocus();
        ((TextView) field).setText(text);
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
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

    /** Idles the main looper until the screen shows what is asked, for up to ten seconds. */
    static boolean waitFor(Activity activity, Predicate<String> shown) throws InterruptedException {
        return waitFor(() -> text(activity), shown);
    }

    /** Idles the main looper until the latest dialog shows what is asked, for up to ten seconds. */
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

    private static boolean waitFor(java.util.function.Supplier<String> screen, Predicate<String> shown) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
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
        if (view instanceof QuickLinkButton && label.equals(((TextView) view.findViewById(com.brivitra.patientengagement.core.R.id.wp_shortcut_text)).getText().toString())) {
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
     * waits for the URL the app hands the WebView, then fetches it as the WebView would.
     */
    String webPage(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        boolean loaded = waitFor(activity, text -> (web[0] = find(activity.getWindow().getDecorView(), android.webkit.WebView.class)) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null && shadowOf(web[0]).getLastLoadedUrl().startsWith(server.baseUrl()));
        assertTrue(text(activity), loaded);
        try (java.io.InputStream in = new java.net.URL(shadowOf(web[0]).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Taps what shows the given text, as a finger would: the nearest view around the text that listens for clicks. */
    static void tap(Activity activity, String shown) {
        tap(activity.getWindow().getDecorView(), shown, text(activity));
    }

    /** Taps what the latest dialog shows with the given text (a button, a row). */
    static void tapDialog(String shown) {
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown, "(dialog)");
    }

    private static void tap(View root, String shown, String screen) {
        View view = shows(root, shown);
        if (view == null) {
            throw new AssertionError("nothing shows " + shown + "; screen:\n" + screen);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
    }

    private static View shows(View view, String shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(shown)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shows(((ViewGroup) view).getChildAt(i), shown);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        tap(appointments, visit);
        Activity detail = next(appointments, hosting(epic.mychart.android.library.appointments.FutureAppointmentFragment.class));
        assertTrue(text(detail), waitFor(detail, text -> text.startsWith(visit + "\n")));
        return detail;
    }

    /**
     * The next screen of the given type the app started from this one (waiting up to ten seconds), started. Starts of other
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

    /** The next intent the app started that the test accepts (waiting up to ten seconds), as next(from, type) passes others over. */
    Intent nextIntent(Activity from, Predicate<Intent> wanted) throws Exception {
        for (int i = 0; i < 200; i++) {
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
}
