package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomNavigationView;
import com.brivitra.patientengagement.core.ui.INavigationItemClickListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for hosting the message tabs, containing a message list fragment for each folder.
 * Each message list fragment is added to the list container. Whenever the user switches between
 * tabs, one transaction shows the selected fragment and hides the other one.
 */
public class MessagesTabbarFragment extends MyChartFragment implements INavigationItemClickListener {

    /**
     * The folder currently in front; setFolder returns early when asked for this same folder, so
     * no transaction is issued.
     */
    private MessageService.MessageFolder m_currentFolder;
    /**
     * Sum of NEW_MESSAGE alert counts for the current patient, lowered by one each time
     * markMessageRead marks an inbox message read.
     */
    private int unreadCount;

    // Key for saving whether the ask question screen was already shown.
    private static String showedAskedQuestionKey = "SHOWED_ASKED_QUESTION";
    private boolean hasShownAskedQuestion = false;

    private View bottomNavigationLayout;
    private BottomNavigationView bottomNavigation;

    private OnFolderSelectedListener folderListener;

    // Fragments for tabbar views
    private MessageListFragment inboxFragment;
    private MessageListFragment sentFragment;
    private MessageListFragment noListFragment;

    public MessagesTabbarFragment() {
        // Required empty public constructor
    }

    public interface OnFolderSelectedListener {
        void onFolderChanged(MessageService.MessageFolder folder);
    }

    /**
     * If the ask question argument is set for this fragment, attempt to show the ask question screen.
     * Will only be shown once by hasShownAskedQuestion flag.
     */
    private void maybeShowAskedQuestion(Bundle arguments, MessageListFragment messageList) {
        // Only a present EXTRA_ASK_QUESTION argument can trigger compose; an absent one, or a null
        // bundle, just sets the flag so later resumes skip this check.
        if (arguments != null && arguments.containsKey(MessagesActivity.EXTRA_ASK_QUESTION) && !hasShownAskedQuestion) {
            if (arguments.getBoolean(MessagesActivity.EXTRA_ASK_QUESTION, false) && !hasShownAskedQuestion) {
                messageList.onComposeClicked(getContext());
                hasShownAskedQuestion = true;
            }
            // Returns even when the argument is false, leaving the flag unset; it stays false
            // until a resume where compose opens.
            return;
        }

        hasShownAskedQuestion = true;
    }

    /**
     * Changes between inbox and sent tabs.
     *
     * @param folder The folder to bring to the front. Sets this as the current folder.
     */
    private void setFolder(MessageService.MessageFolder folder) {
        if (m_currentFolder == folder) {
            return;
        }
        // One transaction shows the chosen list and hides the other, so only one list is visible
        // at a time.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Only INBOX and SENT switch lists; any other folder only updates m_currentFolder.
        if (folder == MessageService.MessageFolder.INBOX) {
            ft.show(inboxFragment).hide(sentFragment).commit();
        } else if (folder == MessageService.MessageFolder.SENT) {
            ft.show(sentFragment).hide(inboxFragment).commit();
        }

        m_currentFolder = folder;

    }

    /**
     * Recounts from the alert store instead of trusting the running total, then writes the result
     * to the inbox tab badge.
     */
    private void updateUnreadCount() {
        List<BaseAlert> alertList = AlertManager.getInstance().getAlertsForPatient(SessionStore.getCurrentPatientAccess());
        unreadCount = 0;
        for (BaseAlert a : alertList) {
            if (a.getAlertType().equals(AlertType.NEW_MESSAGE)) {
                // Adds each alert's count rather than one per alert, so an alert for three new
                // messages adds 3.
                unreadCount += a.getCount();
            }
        }
        bottomNavigation.setItemBadgeCount(MessageService.MessageFolder.INBOX.getValue(), unreadCount);
    }

    /**
     * Callback from BottomNavigationView.
     */
    @Override
    public void onItemSelected(int itemId) {
        // Item ids are folder values, as set when the navigation items are built, so the id maps
        // back to the folder.
        MessageService.MessageFolder folder = MessageService.MessageFolder.getEnum(itemId);

        if (folder == MessageService.MessageFolder.INBOX) {
            setFolder(MessageService.MessageFolder.INBOX);
        } else if (folder == MessageService.MessageFolder.SENT) {
            setFolder(MessageService.MessageFolder.SENT);
        }

        // The host is notified of every click, including one on the folder already in front.
        folderListener.onFolderChanged(folder);
    }

    public void refreshMessage(Message msg, MessageService.MessageFolder fromFolder) {
        if (fromFolder == MessageService.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.removeMessage(msg);
        }
        if (fromFolder == MessageService.MessageFolder.SENT && sentFragment != null) {
            sentFragment.removeMessage(msg);
        }

    }

    public boolean hasShownAskedQuestion() {
        return hasShownAskedQuestion;
    }

    public void updateMessageState(Message updatedMessage, MessageService.MessageFolder fromFolder, MessageViewHolder viewHolder) {
        if (fromFolder == MessageService.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.refreshMessageItem(updatedMessage, viewHolder);
        }
        if (fromFolder == MessageService.MessageFolder.SENT && sentFragment != null) {
            sentFragment.refreshMessageItem(updatedMessage, viewHolder);
        }

    }

    /**
     * Marks the message read in the inbox list and lowers the badge by one; with no inbox list,
     * nothing changes.
     */
    public void markMessageRead(Message readMessage) {
        if (inboxFragment != null) {
            inboxFragment.markMessageRead(readMessage);
            unreadCount--;
            bottomNavigation.setItemBadgeCount(MessageService.MessageFolder.INBOX.getValue(), unreadCount);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFolderSelectedListener; any other host fails here, at
        // attach time.
        if (context instanceof OnFolderSelectedListener) {
            folderListener = (OnFolderSelectedListener) context;
        } else {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + OnFolderSelectedListener.class.getName());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_msg_tabbar_fragment, container, false);

        View messageLayout = view.findViewById(R.id.wp_message_layout_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            messageLayout.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        bottomNavigation = (BottomNavigationView) view.findViewById(R.id.wp_messages_navigation);
        bottomNavigationLayout = view.findViewById(R.id.wp_messages_bottom_navigation_layout);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not keep its activity alive.
        folderListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Compose opens from the first list that exists, checked in the order inbox, sent, then
        // the compose-only list.
        if (inboxFragment != null) {
            maybeShowAskedQuestion(getArguments(), inboxFragment);
        } else if (sentFragment != null) {
            maybeShowAskedQuestion(getArguments(), sentFragment);
        } else if (noListFragment != null) {
            maybeShowAskedQuestion(getArguments(), noListFragment);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment does not open the compose screen a second time.
        outState.putBoolean(showedAskedQuestionKey, hasShownAskedQuestion);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each list is added only when the session has its access key; sent also needs the
        // SENT_MESSAGES feature.
        if (SessionStore.hasAccessKey("INBOX")) {
            inboxFragment = MessageListFragment.newInstance(MessageService.MessageFolder.INBOX);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, inboxFragment).commit();
        }
        if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES) && SessionStore.hasAccessKey("OUTBOX")) {
            sentFragment = MessageListFragment.newInstance(MessageService.MessageFolder.SENT);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, sentFragment).commit();
        }

        // Read after the lists are added but before onResume, so a restored true flag stops
        // compose from opening again.
        hasShownAskedQuestion = savedInstanceState != null && savedInstanceState.containsKey(showedAskedQuestionKey) && savedInstanceState.getBoolean(showedAskedQuestionKey);

        // Tabs are shown only when both lists exist; setFolder makes the inbox the visible one
        // first.
        if (inboxFragment != null && sentFragment != null) {
            setFolder(MessageService.MessageFolder.INBOX);
            bottomNavigation.setListener(this);

            List<BottomNavigationView.NavigationItem> items = new ArrayList<>();

            items.add(new BottomNavigationView.NavigationItem(MessageService.MessageFolder.INBOX.getValue(), getContext().getDrawable(R.drawable.wp_inbox_messages), getString(R.string.wp_messages_tabbar_inbox_title), 0));
            items.add(new BottomNavigationView.NavigationItem(MessageService.MessageFolder.SENT.getValue(), getContext().getDrawable(R.drawable.wp_sent_messages), getString(R.string.wp_messages_tabbar_sent_title), 0));

            bottomNavigation.setItems(items, MessageService.MessageFolder.INBOX.getValue(), ContextProvider.getCurrentTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            // Must run after setItems so the inbox item exists when its badge is set.
            updateUnreadCount();
        } else if (inboxFragment != null) {
            getChildFragmentManager().beginTransaction().show(inboxFragment).commit();
            bottomNavigationLayout.setVisibility(View.GONE);
        } else if (sentFragment != null) {
            getChildFragmentManager().beginTransaction().show(sentFragment).commit();
            bottomNavigationLayout.setVisibility(View.GONE);
        } else if (MessageListFragment.canCompose()) {
            noListFragment = MessageListFragment.newInstance(MessageService.MessageFolder.NO_LIST);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, noListFragment).show(noListFragment).commit();
            bottomNavigationLayout.setVisibility(View.GONE);
        } else {
            // With no list and no compose, there is nothing to show, so the host activity closes.
            getActivity().finish();
        }

    }

    public void unflagMessage(Message message) {
        // Only the inbox list unflags the message; without one this does nothing.
        MessageListFragment listFragment = inboxFragment;
        if (listFragment != null) {
            listFragment.unflagMessage(message);
        }

    }
}
