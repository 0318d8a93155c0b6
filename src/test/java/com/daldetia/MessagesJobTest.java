/*
 * Drives the message screens after logging in as one user, from a home screen that setUp has
 * already drained of extra starts. openInbox taps the Messages quick link and asserts the inbox
 * class. Each test then waits on screen text before every tap, since lists and bodies load after
 * the tap, and checks the driver's server for what changed. The deep-link tests skip the inbox and
 * start screens through DeepLinkRouter.executeUrl with the home activity, and tearDown stops the
 * driver after each test.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;



import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.messages.WebMessageTasksActivity;

/** Messages: after logging in, the user opens the inbox from the home screen and sees the subjects of the messages the server holds; a message from a linked organisation is marked. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {
    private AppDriver mDriver;
    /**
     * Home screen of the logged-in user; one test replaces it after logging out and in again.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
        assertEquals(ComponentActivity.class, mHome.getClass());
        // Login starts the home screen twice (the login screen and the hosting application's onLoginCompleted); the second start is no part of these jobs.
        while (shadowOf(mHome).getNextStartedActivity() != null) {
            // Idling between checks lets any start posted by the last one reach the queue and be
            // drained too.
            AppDriver.idle();
        }
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    private Activity openInbox() throws Exception {
        // The quick link's label must be on screen before it is looked up.
        assertTrue(AppDriver.waitFor(mHome, text -> text.contains("Messages")));
        AppDriver.click(AppDriver.quickLink(mHome.getWindow().getDecorView(), "Messages"));
        Activity inbox = mDriver.next(mHome);
        assertEquals(MessagesActivity.class, inbox.getClass());
        return inbox;
    }

    private static boolean shownUnread(Activity inbox, String subject) {
        // Finds the row showing the subject and reads its unread marker; a hidden or gone marker
        // counts as read.
        return AppDriver.tappable(inbox, subject).findViewById(R.id.wp_unread_view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void inboxListsTheSubjectsOfTheUsersMessages() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready") && text.contains("Flu shot reminder")));
        String screen = AppDriver.text(inbox);
        // The first message must be listed above the second.
        assertTrue(screen.indexOf("Your lab results are ready") < screen.indexOf("Flu shot reminder"));
        assertTrue(screen.contains("Priya Raman, MD"));
        // Sent messages and another person's message stay out of this user's inbox.
        assertFalse(screen.contains("Question about my prescription"));
        assertFalse(screen.contains("Well-child visit summary"));
    }

    @Test
    public void readingAnUnreadMessageShowsItsBodyAndMarksItRead() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        assertTrue(shownUnread(inbox, "Your lab results are ready"));
        assertFalse(shownUnread(inbox, "Flu shot reminder"));
        // The attachment icon shows on the row before the message is opened.
        assertEquals(View.VISIBLE, AppDriver.tappable(inbox, "Your lab results are ready").findViewById(R.id.wp_attachment_icon_view).getVisibility());

        AppDriver.clickText(inbox, "Your lab results are ready");
        // The body opens within the inbox activity, not as a new screen.
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Your cholesterol panel is back and looks normal.")));
        // Opening the message marks it read on the server, which reports TRUE for it.
        assertEquals(Boolean.TRUE, mDriver.server.data().messageRead("M1001"));
        AppDriver.clickText(inbox, "Load attachments (1)");
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Lipid panel report")));
        View attachment = (View) AppDriver.labelled(inbox.getWindow().getDecorView(), "Lipid panel report").getParent();
        // Waits until the attachment's row has been laid out wider than 1 px.
        assertTrue(AppDriver.waitFor(inbox, text -> attachment.getWidth() > 1));

        // Back leaves the body for the list in the same activity, whose row must now show as read.
        inbox.onBackPressed();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Flu shot reminder")));
        assertFalse(shownUnread(inbox, "Your lab results are ready"));
        // A new inbox reloads from the server, so the read state must hold there as well.
        Activity reopened = openInbox();
        assertTrue(AppDriver.waitFor(reopened, text -> text.contains("Your lab results are ready")));
        assertFalse(shownUnread(reopened, "Your lab results are ready"));
    }

    @Test
    public void sentFolderListsTheMessagesThePatientSent() throws Exception {
        Activity inbox = openInbox();
        // The switch to the Sent folder stays within the inbox activity.
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Sent Messages")));
        AppDriver.clickText(inbox, "Sent Messages");
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Question about my prescription")));
        // Inbox messages must not be listed in the Sent folder.
        assertFalse(AppDriver.text(inbox), AppDriver.text(inbox).contains("Your lab results are ready"));

        AppDriver.clickText(inbox, "Question about my prescription");
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Should I keep taking the same dose?")));
        assertTrue(AppDriver.text(inbox).contains("Priya Raman, MD"));
    }

    @Test
    public void deletingAReadMessageRemovesItFromTheServerAndTheList() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Flu shot reminder")));
        AppDriver.clickText(inbox, "Flu shot reminder");
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Flu shots are available at the front desk")));
        // Advances the main looper's clock by one second, so work posted with a delay of up to
        // that long has run before the no-reply notice is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppDriver.text(inbox).contains("This is an automated message. You cannot reply to it."));

        // Delete comes from the options menu of the open message, and a confirmation dialog
        // follows.
        shadowOf(inbox).clickMenuItem(R.id.MessageBodyMenu_Delete);
        assertTrue(AppDriver.waitForDialog(text -> text.contains("Delete this message?")));
        // The positive button confirms the delete.
        AppDriver.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready") && !text.contains("Flu shot reminder")));
        // A deleted message is gone from the server, which reports null for it rather than FALSE.
        assertNull(mDriver.server.data().messageRead("M1002"));

        Activity reopened = openInbox();
        assertTrue(AppDriver.waitFor(reopened, text -> text.contains("Your lab results are ready")));
        assertFalse(AppDriver.text(reopened).contains("Flu shot reminder"));
    }

    @Test
    public void anUnreadMessageCannotBeDeleted() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        // A long press on an unread row asks to delete it; the dialog refuses, and the message
        // stays unread on the server.
        AppDriver.tappable(inbox, "Your lab results are ready").performLongClick();
        assertTrue(AppDriver.waitForDialog(text -> text.contains("This message cannot be deleted.") && text.contains("You can't delete a message you haven't read.")));
        assertEquals(Boolean.FALSE, mDriver.server.data().messageRead("M1001"));
    }

    @Test
    public void newMessageOpensTheComposePageOnce() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        AppDriver.clickText(inbox, "New message");
        Activity compose = mDriver.next(inbox);
        assertEquals(ComposeActivity.class, compose.getClass());
        String page = mDriver.webPage(compose);
        assertTrue(page, page.contains("New message from Jane Doe to Priya Raman, MD (Primary Care Provider)."));
        // The compose page may be fetched only once: a second request with the same token must
        // fail with IOException, and reaching fail means it did not.
        try {
            mDriver.webPageAgain(compose);
            fail("the page's token was used twice");
        } catch (IOException expected) {
        }
    }

    @Test
    public void newMessageNamesAProviderWithoutARoleWithoutBrackets() throws Exception {
        // Logging out and in again brings up the person chooser, so the test can switch to another
        // person whose inbox and provider differ.
        Activity login = mDriver.logOut(mHome);
        AppDriver.logIn(login, "jdoe", "Spring2026!");
        mHome = mDriver.next(login);
        assertTrue(AppDriver.waitFor(mHome, text -> text.contains("Choose someone to begin") && text.contains("Sam Doe")));
        AppDriver.choosePerson(mHome, "Sam Doe");
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Well-child visit summary")));
        AppDriver.clickText(inbox, "New message");
        // The expected screen class is given to next here.
        Activity compose = mDriver.next(inbox, ComposeActivity.class);
        String page = mDriver.webPage(compose);
        // This provider has no role, so the text ends with the name and a full stop, with no
        // bracketed role.
        assertTrue(page, page.contains("New message from Sam Doe to Rafael Dunn, NP."));
    }

    @Test
    public void replyOpensTheConversationWhereTheServerAllowsIt() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        AppDriver.clickText(inbox, "Your lab results are ready");
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your cholesterol panel is back and looks normal.")));
        AppDriver.clickText(inbox, "Reply");
        Activity reply = mDriver.next(inbox);
        assertEquals(ComposeActivity.class, reply.getClass());
        String page = mDriver.webPage(reply);
        // The page escapes the quotes around the subject as &quot; and quotes the start of the
        // original message.
        assertTrue(page, page.contains("Reply from Jane Doe to Priya Raman, MD about &quot;Your lab results are ready&quot;. Priya Raman, MD wrote: Your cholesterol panel"));
    }

    @Test
    public void aMessageTaskOpensItsQuestionnairePage() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        // The task message sits further down the list and shows only after scrolling to the end.
        AppDriver.scrollToEnd(inbox);
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Before your annual physical")));
        AppDriver.clickText(inbox, "Before your annual physical");
        // Opening the message shows its task link, which opens in a screen of its own.
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Pre-visit questionnaire")));
        AppDriver.clickText(inbox, "Pre-visit questionnaire");
        Activity task = mDriver.next(inbox);
        assertEquals(WebMessageTasksActivity.class, task.getClass());
        String page = mDriver.webPage(task);
        assertTrue(page, page.contains("Pre-visit questionnaire for Jane Doe, from the message &quot;Before your annual physical&quot;."));
    }

    @Test
    public void aBillingQuestionLinkOpensTheBillingCustomerServicePage() throws Exception {
        // The link carries the account ID and its source as query values; the compose page must
        // show that account's amount due and the organisation's customer service.
        DeepLinkRouter.executeUrl(mHome, "epichttp://billingcustomerservice?messageinfo=G5001&from=billing");
        Activity compose = mDriver.next(mHome);
        assertEquals(ComposeActivity.class, compose.getClass());
        String page = mDriver.webPage(compose);
        assertTrue(page, page.contains("Billing question from Jane Doe about Hospital account G5001 (amount due $145.50), to Northwind Health customer service."));
    }

    @Test
    public void aLinkedMessageShowsOnceAfterTheDeviceTurns() throws Exception {
        // A deep link with the message's ID opens the message screen straight from home.
        DeepLinkRouter.executeUrl(mHome, "epichttp://messages?mid=M1002");
        Activity message = mDriver.next(mHome);
        assertEquals(MessagesActivity.class, message.getClass());
        assertTrue(AppDriver.text(message), AppDriver.waitFor(message, text -> text.contains("Flu shots are available at the front desk")));
        // rotate gives the activity that stands after the turn, and it must show the body again.
        Activity turned = mDriver.rotate(message);
        assertTrue(AppDriver.text(turned), AppDriver.waitFor(turned, text -> text.contains("Flu shots are available at the front desk")));
        String screen = AppDriver.text(turned);
        // The first and last positions of the body text match only when it shows once; a turn that
        // added a second copy would make them differ.
        assertEquals(screen, screen.indexOf("Flu shots are available"), screen.lastIndexOf("Flu shots are available"));
    }

    @Test
    public void aMessageFromALinkedOrganisationSaysWhereItWasReceivedFrom() throws Exception {
        Activity inbox = openInbox();
        assertTrue(AppDriver.waitFor(inbox, text -> text.contains("Your lab results are ready")));
        AppDriver.scrollToEnd(inbox);
        assertTrue(AppDriver.text(inbox), AppDriver.waitFor(inbox, text -> text.contains("Your allergy test at Lakeside") && text.contains("Before your annual physical")));
        // The linked organisation is given in a content description, not in shown text, so the
        // wait looks it up with described and a failure message lists the descriptions.
        assertTrue(AppDriver.descriptions(inbox), AppDriver.waitFor(inbox, text -> AppDriver.described(AppDriver.rowShowing(inbox, "Your allergy test at Lakeside"), "Received from Lakeside Clinics") != null));
        // A message from the user's own organisation shows no external-data icon.
        assertFalse(AppDriver.seen(AppDriver.rowShowing(inbox, "Before your annual physical").findViewById(R.id.wp_external_data_icon)));
    }
}
