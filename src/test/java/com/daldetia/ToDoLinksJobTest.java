/*
 * Robolectric tests for the to-do's questionnaires, deep links, link tasks and the web to-do.
 * Links go through DeepLinkRouter from home, and openLink passes over any account-settings screen
 * started along the way. Web pages are read back through mDriver.webPage. Each test logs in
 * itself, so mHome is set per test and different accounts can be used. The overdue test polls a
 * RecyclerView found by visibleList, scrolling it in the same predicate.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;

/**
 * To-do questionnaires and links: a questionnaire task and an anytime questionnaire open their page with a valid token;
 * the overdue, changes, single-task and change-detail links open what they name; a link task opens its page, and an
 * organisation with the mobile web to-do opens the to-do as its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoLinksJobTest {
    private AppDriver mDriver;
    /**
     * Assigned by each test's own login, not by setUp.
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

    /** Opens the link from home; the screen it opens, passing over the account settings that the to-do opens to offer a passcode each time its changes load (ToDoChangesFragment.onChangesLoaded) while none is set. */
    private Activity openLink(String url) throws Exception {
        // The router must report that it ran the link before the opened screen is fetched.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, DeepLinkRouter.executeUrl(mHome, url));
        return mDriver.next(mHome, ToDoLinksJobTest::notAccountSettings);
    }

    private static boolean notAccountSettings(Intent started) {
        // Intents without an explicit component pass the filter. Only intents naming
        // AccountSettingsActivity are skipped.
        return started.getComponent() == null || !started.getComponent().getClassName().equals(AccountSettingsActivity.class.getName());
    }

    @Test
    public void questionnaireTasksOpenTheirPage() throws Exception {
        mHome = mDriver.logInAsJaneDoe();
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Asthma check-in")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Asthma check-in"));
        // The questionnaire opens as its own web-view activity, found by class among those started
        // from To Do.
        Activity questionnaire = mDriver.next(toDo, PatientAssignedQuestionnaireWebViewActivity.class);
        String page = mDriver.webPage(questionnaire);
        assertTrue(page, page.contains("Asthma check-in: 1. How often did you use your rescue inhaler this week? 2. Did you wake up at night coughing?"));

        AppDriver.click((View) AppDriver.labelled(toDo.getWindow().getDecorView(), "More").getParent());
        // The More menu's entry lists the questionnaires that can be answered at any time.
        AppDriver.click(AppDriver.rowShowing(toDo, "Answer a questionnaire"));
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Symptom diary") && text.contains("Sleep check")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Sleep check"));
        page = mDriver.webPage(mDriver.next(toDo, PatientAssignedQuestionnaireWebViewActivity.class));
        assertTrue(page, page.contains("Sleep check: 1. How many hours did you sleep?"));
    }

    @Test
    public void linksOpenTheOverdueListTheChangesTabATaskAndAChange() throws Exception {
        mHome = mDriver.logInAsJaneDoe();
        Activity overdue = openLink("epichttp://todo?overdue=true");
        assertTrue(AppDriver.waitFor(overdue, text -> text.contains("Overdue tasks")));
        RecyclerView list = visibleList(overdue.getWindow().getDecorView());
        // On each poll, while the last adapter position has no view, the list is scrolled to the
        // end and the poll fails. Once the end is laid out, the list must hold the blood pressure
        // task with a Done button.
        assertTrue(AppDriver.text(overdue), AppDriver.waitFor(overdue, text -> list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1) == null
                ? scrollToEnd(list) : AppDriver.rowShowing(list, "Take blood pressure reading") != null
                && AppDriver.labelled(list, "Done") != null));
        // This task is due today but not overdue, so it is absent from the overdue list.
        assertTrue(AppDriver.rowShowing(list, "Walk for 30 minutes") == null);

        Activity changes = openLink("epichttp://todo?tab=changes");
        assertTrue(AppDriver.text(changes), AppDriver.waitFor(changes, text -> text.contains("New tasks were added to your list")));

        // ltkid names the task and ltkinst today's instance in ISO date form. The link opens To
        // Do, which then starts the questionnaire, hence the second next call from it.
        Activity task = openLink("epichttp://todo?ltkid=T1005&ltkinst=" + java.time.LocalDate.now());
        String page = mDriver.webPage(mDriver.next(task, ToDoLinksJobTest::notAccountSettings));
        assertTrue(page, page.contains("Asthma check-in: 1."));

        // The change is unviewed before its link is opened. Opening it through the link must mark
        // it viewed.
        assertFalse(mDriver.server.data().toDoChangeViewed("C3001"));
        // changeDAT is the change's date, three days back, in ISO form.
        page = mDriver.webPage(openLink("epichttp://todochangedetails?changeId=C3001&changeDAT=" + java.time.LocalDate.now().minusDays(3)));
        assertTrue(page, page.contains("Tasks added: Take blood pressure reading, Refill inhaler."));
        assertTrue(mDriver.server.data().toDoChangeViewed("C3001"));
    }

    @Test
    public void aLinkTaskOpensItsPage() throws Exception {
        // A different account whose list holds a link task.
        mHome = mDriver.logInAs("mlee", "Harbor2026!", "Maya Lee");
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        Activity toDo = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(toDo, text -> text.contains("Watch the inhaler video\n3:00 PM")));
        AppDriver.click(AppDriver.rowShowing(toDo, "Watch the inhaler video"));
        String page = mDriver.webPage(toDo);
        // The link task's page shows its title, its text and its web address.
        assertTrue(page, page.contains("Watch the inhaler video: How to use your spacer. https://northwind.example/videos/inhaler-spacer"));
    }

    @Test
    public void withTheMobileWebToDoTheToDoOpensAsItsPage() throws Exception {
        // This organisation uses the mobile web to-do, so launching To Do starts a page instead of
        // the native list.
        mHome = mDriver.logInAs("Riverbend Health", "kmoore", "River2026!", "Kay Moore");
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.TODO));
        String page = mDriver.webPage(mDriver.next(mHome));
        assertTrue(page, page.contains("Due today: Check your blood sugar at 07:30."));
    }

    /**
     * Always returns false, so a polling predicate can scroll and keep waiting until the end of
     * the list is laid out.
     */
    private static boolean scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return false;
    }

    /**
     * Searches depth-first and skips any view that is not VISIBLE, together with its whole
     * subtree. A RecyclerView found inside a view wins over the view itself, and among siblings
     * the last one with a hit wins. Returns null when none is visible.
     */
    private static RecyclerView visibleList(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        RecyclerView found = null;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            RecyclerView inChild = visibleList(((android.view.ViewGroup) view).getChildAt(i));
            found = inChild != null ? inChild : found;
        }
        return found != null ? found : view instanceof RecyclerView ? (RecyclerView) view : null;
    }
}
