/*
 * Checks two questionnaire paths against the test server. The first launches the questionnaires
 * feature from the springboard and reads the web page it loads. The second builds a questionnaire
 * intent through the component API registry and follows its web view from first load to
 * completion. setUp logs in before each test and keeps the home activity in mHome, which both
 * tests launch from.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;

/**
 * Questionnaires: the questionnaires page lists what the patient has to fill in; an assigned questionnaire opens
 * (as the to-do list opens it) on its page with a one-use token, and finishing it closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnairesJobTest {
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
    public void questionnairesPageListsTheAssignedQuestionnaires() throws Exception {
        // The launch intent is started from home, so mDriver.next finds the activity it opened and
        // webPage reads what that activity loaded.
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.QUESTIONNAIRES));
        String page = mDriver.webPage(mDriver.next(mHome));
        // Matching stops at "(due " so the check does not depend on which due date is shown.
        assertTrue(page, page.contains("Questionnaires for Jane Doe: Blood Pressure Check-In (due "));
        assertTrue(page, page.contains("Annual Health Questionnaire (due "));
    }

    @Test
    public void anAssignedQuestionnaireOpensWithAOneUseTokenAndFinishes() throws Exception {
        // The bridge is fetched from the provider singleton by key and interface, so the intent
        // comes from the component API instead of a screen tap.
        IQuestionnairesBridgingComponentAPI bridge = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.QuestionnairesBridging, IQuestionnairesBridgingComponentAPI.class);
        // The returned intent must resolve to the questionnaire web view activity, which the next
        // line checks by class.
        Activity questionnaire = mDriver.start(bridge.createQuestionnaireIntent(null, mHome, "QN300", "T1001", "1767225600"));
        assertEquals(PatientAssignedQuestionnaireWebViewActivity.class, questionnaire.getClass());
        String page = mDriver.webPage(questionnaire);
        assertTrue(page, page.contains("Blood Pressure Check-In. 1. How many days this week did you take your blood pressure medicine?"));

        WebView web = questionnaire.findViewById(epic.mychart.android.library.R.id.wp_javascript_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // Fetching the loaded URL a second time must fail. For an HTTP error status, openStream
        // throws an IOException whose message carries the status, here 403. Reaching the throw
        // inside the try means the token opened the page twice.
        try (java.io.InputStream again = new java.net.URL(url).openStream()) {
            throw new AssertionError("the token opened the page twice");
        } catch (java.io.IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("403"));
        }

        // Reporting a page finished at the URL with qtnStatus=finished appended triggers the
        // client's completion handling. After the looper idles, the activity must be finishing
        // with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "&qtnStatus=finished");
        AppDriver.idle();
        assertTrue(questionnaire.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(questionnaire).getResultCode());
    }
}
