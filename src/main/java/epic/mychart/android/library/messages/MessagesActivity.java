/*
 * Hosts the messaging screens in one fragment container: a tabbed list fragment for the inbox and
 * sent folders, and a message detail fragment stacked over it. initialize either opens one message
 * directly, when an id arrives through query parameters or intent extras, or builds a fresh list
 * fragment and passes along an ask-question flag. The list fragment and the current detail
 * fragment are kept in fields, so folder changes, read and delete callbacks, delete confirmations
 * and photo results can be routed to them. The container's bottom margin follows the app bar
 * offset so content stays above the bar.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class MessagesActivity extends TitledMyChartActivity implements MessageFragment.MessageActionListener, MessagesTabbarFragment.OnFolderSelectedListener, MessageService.MessageSelectionListener {

    /**
     * Query parameter names are matched case-insensitively in initialize; EXTRA_ASK_QUESTION is
     * both the intent extra and the list fragment argument key.
     */
    public static String MESSAGE_ID_PARAM = "mid";
    public static String ENCRYPTED_MESSAGE_ID_PARAM = "emid";
    public static String EXTRA_ASK_QUESTION = "ASK_QUESTION";

    public static Intent putAskQuestionExtra(Intent intent) {
        intent.putExtra(EXTRA_ASK_QUESTION, true);
        return intent;
    }

    /**
     * Stores the id under the same extra keys that initialize falls back to when no query
     * parameter supplies an id.
     */
    public static Intent putMessageIdExtra(Intent intent, String messageId, boolean isEncrypted) {
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isEncrypted);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_msg_main_activity;
    }

    @Override
    protected void initialize() {
        fragmentContainer = (FrameLayout) findViewById(R.id.wp_message_fragment_container);

        // The title is the inbox tab title when messaging is available, and otherwise the message
        // list feature's name.
        if (MessageService.isMessagingAvailable()) {
            setTitle(R.string.wp_messages_tabbar_inbox_title);
        } else {
            setTitle(BaseFeatureType.MESSAGES_LIST.getName(this));
        }

        String mid = null;
        String organizationId = null;
        boolean isEncrypted = false;

        Intent intent = getIntent();

        if (intent.hasExtra("queryparameters")) {
            ArrayList<Parameter> qparams = intent.getParcelableArrayListExtra("queryparameters");
            // Every parameter is checked; later matches overwrite earlier ones, and an emid match
            // also marks the id as encrypted.
            for (Parameter param : qparams) {
                if (param.getName().equalsIgnoreCase(MESSAGE_ID_PARAM)) {
                    mid = param.getValue();
                }
                if (param.getName().equalsIgnoreCase(ENCRYPTED_MESSAGE_ID_PARAM)) {
                    mid = param.getValue();
                    isEncrypted = true;
                }
                if (param.getName().equalsIgnoreCase("h2g_org_id")) {
                    organizationId = param.getValue();
                }
            }
        }

        // Extras are read only when no query parameter gave an id; both the id and its encrypted
        // flag then come from the extras.
        if (mid == null) {
            mid = intent.getStringExtra(".messages.MessageService#KEY_MESSAGE_ID");
            isEncrypted = intent.getBooleanExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", false);
        }
        if (mid != null) {
            // when there is a mid in the url, we need to show InboxMessageFragment unless a fragment was already restored;
            if (getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container) == null) {
                showMessageById(mid, isEncrypted, organizationId);
            }
        } else {
            // Without an id, any fragment restored into the container is removed and replaced by a
            // new list fragment in the same transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            boolean shownAskedQuestion = false;
            Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container);

            if (oldFragment != null) {
                ft.remove(oldFragment);
                // Reading hasShownAskedQuestion from the restored list fragment first keeps the
                // ask-question flow from being offered again after the activity is recreated.
                if (oldFragment instanceof MessagesTabbarFragment) {
                    shownAskedQuestion = ((MessagesTabbarFragment) oldFragment).hasShownAskedQuestion();
                }
            }

            listFragment = new MessagesTabbarFragment();

            // The argument is set only when the extra is true and the old fragment had not shown
            // the question yet.
            if (intent.hasExtra(EXTRA_ASK_QUESTION) && intent.getBooleanExtra(EXTRA_ASK_QUESTION, false) && !shownAskedQuestion) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(EXTRA_ASK_QUESTION, true);
                listFragment.setArguments(bundle);
            }

            if (!listFragment.isAdded()) {
                ft.add(R.id.wp_message_fragment_container, listFragment);
            }
            ft.show(listFragment);
            ft.commit();
        }
    }

    @Override
    protected boolean handleRetainedState(Object retainedState) {
        // No state is retained across configuration changes; fragments restored by the fragment
        // manager are handled in initialize instead.
        return false;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 733 with a non-null data Uri reaches the current
        // detail fragment's saveAttachment; anything else, or a missing detail fragment, is
        // ignored.
        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            Uri photoUri = null;
            if (data != null) {
                photoUri = data.getData();
            }

            if (photoUri != null) {
                if (messageFragment != null) {
                    messageFragment.saveAttachment(photoUri);
                }
            }
        }
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    /**
     * Method that takes care of the swap of fragments from the list to the details fragment.
     *
     * @param folder          Selected folder when clicking on the message.
     * @param message         The message selected by the user.
     * @param messageCellView View that contains the selected message, it is needed to perform the animation.
     */
    @SuppressWarnings("ConstantConditions")
    public void showMessageDetails(MessageService.MessageFolder folder, Message message, View messageCellView) {

        // Sent message
        if (folder == MessageService.MessageFolder.SENT) {
            // The title follows the folder only while messaging is available.
            if (MessageService.isMessagingAvailable()) {
                setTitle(R.string.wp_messages_tabbar_sent_title);
            }
            messageFragment = SentMessageFragment.newInstance(message);
        }
        // Inbox message
        else {
            if (MessageService.isMessagingAvailable()) {
                setTitle(R.string.wp_messages_tabbar_inbox_title);
            }
            messageFragment = InboxMessageFragment.newInstance(message);
        }

        // The detail slides in and returns through MessageDetailsTransition, while the list fades
        // back in over 250 ms when the back stack pops.
        messageFragment.setEnterTransition(new Slide());

        messageFragment.setSharedElementReturnTransition(new MessageDetailsTransition());
        listFragment.setReenterTransition(new Fade().setDuration(250));


        FragmentManager fm = getSupportFragmentManager();

        // The list is hidden rather than removed, and the transaction goes on the back stack, so
        // Back pops the detail and shows the same list fragment with its state. listFragment must
        // already exist, which only holds after initialize took the no-id branch.
        FragmentTransaction ft = fm.beginTransaction()
            .add(R.id.wp_message_fragment_container, messageFragment)
            .addSharedElement(messageCellView, "messageanimation")
            .hide(listFragment)
            .show(messageFragment)
            .addToBackStack("");
        ft.commit();
    }

    public void showMessageById(String mid, boolean isEncrypted, String organizationId) {
        InboxMessageFragment fragment = InboxMessageFragment.newInstance(mid, isEncrypted, organizationId);
        // Opening by id adds the inbox detail without the back stack and without hiding anything.
        getSupportFragmentManager().beginTransaction().add(R.id.wp_message_fragment_container, fragment).show(fragment).commit();
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void onFolderChanged(MessageService.MessageFolder folder) {

        // Folder changes retitle only when messaging is available; otherwise the title set in
        // initialize stays.
        if (!MessageService.isMessagingAvailable()) {
            return;
        }

        if (folder == MessageService.MessageFolder.SENT) {
            setTitle(R.string.wp_messages_tabbar_sent_title);
        } else {
            setTitle(R.string.wp_messages_tabbar_inbox_title);
        }

    }

    /**
     * Refreshes the given message in the list fragment.
     *
     * @param message     The message to refresh.
     * @param oldMailFolder The folder the message came from.
     */
    @Override
    public void onFolderChanged(Message message, MessageService.MessageFolder oldMailFolder) {
        // These list callbacks do nothing when no list fragment exists, as after opening a message
        // by id.
        if (listFragment != null) {
            listFragment.refreshMessage(message, oldMailFolder);
        }
    }

    @Override
    public void onMessageRead(Message message) {
        if (listFragment != null) {
            listFragment.unflagMessage(message);
        }
    }

    @Override
    public void onMessageDeleted(Message message) {
        if (listFragment != null) {
            listFragment.markMessageRead(message);
        }
    }

    @Override
    protected void saveState(Bundle bundle) {

    }

    @Override
    protected void restoreState(Bundle bundle) {

    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected boolean isContentLoaded() {
        return true;
    }

    @Override
    public void onSelect(final Message message, final MessageService.MessageFolder folder, final MessageViewHolder viewHolder) {
        // On a delete error the list restores the row through updateMessageState with the same
        // holder; on success the list is refreshed through onFolderChanged with the folder the
        // message came from.
        MessageService.confirmDelete(this, message, folder, new MessageService.DeleteListener() {
            @Override
            public void onError(ServiceError error) {
                if (listFragment != null) {
                    listFragment.updateMessageState(message, folder, viewHolder);
                }
            }

            @Override
            public void onDeleted(String deletedMessage) {
                onFolderChanged(message, folder);
            }
        });
    }

    /**
     * The detail fragment last shown by showMessageDetails and the list fragment created by
     * initialize; each stays null until that method runs.
     */
    private MessageFragment messageFragment;
    private MessagesTabbarFragment listFragment;

    @Override
    public void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onAppBarOffsetChanged(appBarLayout, verticalOffset);

        if (fragmentContainer != null && appBarLayout != null) {
            // Move the bottom of the frame layout up to above the top of the navbar.
            // Add the offset to move the frame layout back down when the navbar is collapsed.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            // For example, with an app bar height of 160 and an offset of -60, the bottom margin
            // is 100; when fully collapsed (offset -160) it is 0.
            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);

            fragmentContainer.requestLayout();
        }
    }

    /**
     * Found in initialize; it is null before then, which onAppBarOffsetChanged checks.
     */
    private FrameLayout fragmentContainer;

    @Override
    protected void showUnavailable() {
    }
}
