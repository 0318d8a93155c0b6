/*
 * Shows one message folder as a paged, swipeable list and starts composing new messages. onCreate
 * reads the folder from the arguments, onCreateView binds the views, and onViewCreated builds the
 * adapter and then calls refreshMessages for the first page. Both refreshMessages and loadMessages
 * feed results into appendMessages, which updates the paging state, adds a null footer entry and
 * refreshes the visible views. The messages list is shared with the adapter through pager, so
 * every change to it is followed by an adapter notification. Compose actions open a type chooser,
 * an organization picker or the compose screen, depending on session access.
 */
package epic.mychart.android.library.messages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityManager;
import epic.mychart.android.library.community.OrganizationPickerDialog;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedcontrol.OrganizationDataSourceDialog;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;

public class MessageListFragment extends MyChartFragment {
    /**
     * Holds the loaded messages and, when present, one trailing null that stands for the list
     * footer; the adapter reads this same list through pager.
     */
    private final List<Message> messages = new ArrayList<>();
    private GrowableRecyclerView recyclerView;
    private MessageListAdapter messageAdapter;
    private View loadingView;
    private BottomButton newMessageButton;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Set from server metadata in appendMessages; it decides whether another page is requested and
     * whether the footer entry is added.
     */
    private boolean hasMore;
    /**
     * Paging cursor taken from the "PositionInfo" metadata when H2G is off; refreshMessages sends
     * null instead to ask for the first page.
     */
    private String positionInfo;
    /**
     * Guards against overlapping requests; it is set before each request and cleared in
     * appendMessages or in the error callbacks.
     */
    private boolean loading;
    private AlertDialog composeDialog;
    private MessageService.MessageFolder folder;
    /**
     * Paging state used when H2G is enabled; appendMessages replaces its contents wholesale on
     * each page.
     */
    private final List<IncrementalLoadingTracker> loadingTrackers = new ArrayList<>();
    /**
     * pager shares the messages and loadingTrackers list instances, so additions to them are
     * visible to it; positionInfo and hasMore are still null and false when this runs, so
     * appendMessages pushes their later values through setters.
     */
    private final MessageListResult pager = new MessageListResult(messages, positionInfo, hasMore, loadingTrackers);
    /**
     * Organizations reported back as errors by the latest load; they drive the error banner and
     * the data source popup.
     */
    private final List<OrganizationInfo> organizations = new ArrayList<>();
    private TextView errorBanner;
    private LinearLayout errorBannerContainer;
    private View communityLoadingView;

    /**
     * Stores the folder's int value under the same key that onCreate reads back, so both places
     * must keep that key string identical.
     */
    public static MessageListFragment newInstance(MessageService.MessageFolder messageFolder) {
        MessageListFragment fragment = new MessageListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(".messages.MessageService#KEY_MESSAGE_FOLDER", messageFolder.getValue());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * True when either compose path is available; onComposeClicked repeats the same two checks to
     * pick which path to take.
     */
    public static boolean canCompose() {
        boolean hasCustomerService = BaseFeatureType.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        boolean canMedicalAdvise = SessionStore.hasAccessKey("MEDICALADVICE");
        return canMedicalAdvise || hasCustomerService;
    }

    private boolean isListEmpty() {
        // A list holding only the footer null counts as empty; for example [null] after an empty
        // page with MEDICALADVICE access still shows the empty view.
        return messages.isEmpty() || messages.size() == 1 && messages.get(0) == null;
    }

    /**
     * Requests the next page with the current cursor and trackers; each result is appended after
     * the footer entry has been removed.
     */
    private void loadMessages() {
        // Repeated onLoadMore triggers while a request is in flight are dropped here.
        if (loading) {
            return;
        }

        loading = true;
        MessageService.getMessageList(positionInfo, loadingTrackers, folder, new MessageService.MessageListListener() {
            @Override
            public void onMessages(@NonNull ItemList<Message> itemList, @Nullable List<IncrementalLoadingTracker> trackers, @Nullable List<OrganizationInfo> errors) {
                // If there is a "Load More" list item inserted here, delete it.
                if (messages.get(messages.size() - 1) == null) {
                    // Dropping the footer first keeps the null only at the end of the list;
                    // appendMessages adds it back if it is still needed.
                    messages.remove(messages.size() - 1);
                }

                // Load the errors and create the error banner
                organizations.clear();
                // The organization list is replaced with this page's errors alone, so the banner
                // reflects the latest response.
                if (errors != null && !errors.isEmpty()) {
                    organizations.addAll(errors);
                }
                appendMessages(itemList, trackers);
                // Pages keep loading one after another until 25 entries are reached; with pages of
                // 10 the size goes 11, 21, then 31 (each including the footer), so three pages
                // load before it stops.
                if (canLoadMore()) {
                    loadMessages();
                }
            }

            @Override
            public void onError(@NonNull ServiceError error) {
                // Clearing loading lets a later scroll to the bottom retry the request.
                DensityUtil.onLoadError(recyclerView);
                loading = false;
            }
        });
    }

    /**
     * Shared by the refresh and load-more paths; callers clear or trim the list first, and this
     * method adds the items, updates the paging state and ends the load.
     */
    private void appendMessages(ItemList<Message> itemList, List<IncrementalLoadingTracker> trackers) {
        // set the MessageFolder type so tapping a cell later still knows what folder it is from
        for (Message message : itemList.getItems()) {
            message.setFolder(folder);
        }

        // Appending keeps earlier pages in place, so the list grows in server order.
        messages.addAll(itemList.getItems());
        // If H2G is enabled we need to populate our incremental loading trackers for paging.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            // Load the incremental loading trackers and always overwrite them
            loadingTrackers.clear();
            loadingTrackers.addAll(trackers);
            pager.setLoadingTrackers(loadingTrackers);
            // Boolean.valueOf yields false for a missing key or for any text other than "true"
            // (case-insensitive), which ends paging.
            hasMore = Boolean.valueOf(itemList.getMetadata().get(MessageService.KEY_LOAD_MORE_FOR_ALL_ORGS));
        } else {
            // The cursor is kept both in the field, for the next loadMessages request, and in
            // pager.
            positionInfo = itemList.getMetadata().get("PositionInfo");
            pager.setPositionInfo(positionInfo);
            hasMore = Boolean.valueOf(itemList.getMetadata().get("LoadMore"));
        }
        // insert a null object to represent the list footer
        pager.setHasMore(hasMore);
        // The footer entry is added when more pages exist, and also when the user has
        // MEDICALADVICE access even if hasMore is false.
        if (hasMore || SessionStore.hasAccessKey("MEDICALADVICE")) {
            messages.add(null);
        }
        // A full refresh is used because this step may both add items and add back the footer.
        messageAdapter.notifyDataSetChanged();
        // loading is cleared before updateViewState so the state it shows is final.
        loading = false;
        updateViewState();
    }

    private boolean canLoadMore() {
        // The 25 limit counts the footer null as well, since messages.size() includes it.
        return hasMore && (messages.size() < 25);
    }

    /**
     * Builds the adapter and wires menu taps, paging and swipe handling; it must run before any
     * load, because appendMessages notifies messageAdapter.
     */
    private void setUpRecyclerView() {
        messageAdapter = new MessageListAdapter(getContext(), pager, folder, new MessageService.MessageMenuListener() {
            @Override
            public void onMenuClick(Message message, View view) {
                FragmentActivity activity = getActivity();
                // The indexOf check ignores taps on messages that have left the list since their
                // cell was bound.
                if (activity instanceof MessagesActivity
                        && messages.indexOf(message) >= 0) {
                    ((MessagesActivity) activity).showMessageDetails(folder, message, view);
                }
            }

            @Override
            public void onMenuAction(Message message, MessageViewHolder viewHolder) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MessageService.MessageSelectionListener
                    && messages.indexOf(message) >= 0){
                    ((MessageService.MessageSelectionListener)activity).onSelect(message, folder, viewHolder);
                }
            }
        });
        recyclerView.setAdapter(messageAdapter);
        // Swipe-to-refresh is enabled only at the top, so scrolling mid-list cannot start a
        // refresh; onLoadMore goes through loadMessages, whose loading flag absorbs repeated
        // triggers.
        recyclerView.setPagingListener(new GrowableRecyclerView.PagingListener() {
            @Override
            public void onScrolledAwayFromTop() {
                swipeRefresh.setEnabled(false);
            }

            @Override
            public void onLoadMore() {
                loadMessages();
            }

            @Override
            public void onScrolledToTop() {
                swipeRefresh.setEnabled(true);
            }
        });

        // Allows swipes left and right and no dragging, since onMove always returns false.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MessageService.MessageSelectionListener
                    && viewHolder instanceof MessageViewHolder) {
                    // The adapter position indexes messages directly because the adapter and the
                    // fragment share the same list.
                    int position = viewHolder.getAdapterPosition();
                    ((MessageService.MessageSelectionListener)activity).onSelect(messages.get(position), folder, (MessageViewHolder)viewHolder);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder, float dX, float dY,
                          int actionState, boolean isCurrentlyActive) {
                // Only MessageViewHolder cells are drawn here, and only their cell root is moved;
                // a left swipe (negative dX) passes true to setUnread and a right swipe passes
                // false, while dX of 0 leaves the state unchanged.
                if (viewHolder instanceof MessageViewHolder) {
                    if (dX != 0) {
                        ((MessageViewHolder)viewHolder).setUnread(dX < 0);
                    }
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(
                            c, recyclerView, ((MessageViewHolder)viewHolder).getCellRoot(),
                            dX, dY, actionState, isCurrentlyActive);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * For NO_LIST no request is made; updateViewState hides the spinner and keeps the empty view
     * hidden.
     */
    public void refreshMessages() {
        if (folder == MessageService.MessageFolder.NO_LIST) {
            updateViewState();
            return;
        }

        // Paging in the view is reset before the first page is requested again.
        recyclerView.resetPaging();
        loading = true;
        // Null cursor and trackers ask for the first page, and the result replaces the whole list.
        MessageService.getMessageList(null /*no position info*/, null, folder, new MessageService.MessageListListener() {
            @Override
            public void onMessages(@NonNull ItemList<Message> itemList, @Nullable List<IncrementalLoadingTracker> trackers, @Nullable List<OrganizationInfo> errors) {
                // We need to reset the list of messages since we are refreshing
                messages.clear();
                // Load the errors and create the error banner
                organizations.clear();
                if (errors != null && !errors.isEmpty()) {
                    organizations.addAll(errors);
                }

                appendMessages(itemList, trackers);
                if (canLoadMore()) {
                    loadMessages();
                }
            }

            @Override
            public void onError(@NonNull ServiceError error) {
                // Dismissing the alert finishes the activity, so a failed refresh closes the
                // screen; the positive click does nothing because dismissal handles it.
                loading = false;
                AlertDialogs.showAlertFromResources(getContext(), 0, R.string.wp_generic_servererror, 0,
                        new AlertDialogs.OkListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
            }
        });
    }

    /**
     * Found through indexOf, so matching depends on Message.equals; a message that is not in the
     * list is ignored.
     */
    public void removeMessage(Message message) {
        int index = messages.indexOf(message);
        if (index >= 0) {
            messages.remove(index);
            messageAdapter.notifyItemRemoved(index);
        }
    }

    /**
     * Updates the stored instance and redraws only that row; a message that is not in the list is
     * ignored.
     */
    public void markMessageRead(Message message) {
        int index = messages.indexOf(message);
        if (index >= 0) {
            messages.get(index).setRead(true);
            messageAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Same lookup as markMessageRead, but it clears the flag.
     */
    public void unflagMessage(Message message) {
        int index = messages.indexOf(message);
        if (index >= 0) {
            messages.get(index).setFlagged(false);
            messageAdapter.notifyItemChanged(index);
        }
    }

    public void refreshMessageItem(Message message, MessageViewHolder viewHolder) {
        // The swiped cell is moved back to rest first, even when the message is no longer in the
        // list.
        viewHolder.resetCellPosition();
        int index = messages.indexOf(message);
        if (index >= 0) {
            messageAdapter.notifyItemRemoved(index);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * typeIndex follows the order of composeTypes in showComposeTypeDialog: 0 is medical advice
     * and 1 is customer service; any other index does nothing.
     */
    private void onComposeTypeSelected(Context context, DialogInterface dialog, int typeIndex) {
        switch (typeIndex) {
            case 0: {
                // With H2G actions, medical advice goes through the organization picker instead of
                // opening compose directly.
                if (SessionStore.hasH2GActions()) {
                    startMedicalAdviceCompose();
                } else {
                    startActivity(ComposeActivity.createTypedIntent(context,
                        Message.MessageType.kMessageTypeMedicalAdvice));
                }
                break;
            }
            case 1: {
                startActivity(ComposeActivity.createTypedIntent(context, Message.MessageType.kMessageTypeCustomerService));
                break;
            }
        }
    }

    private void onComposeCancelled(DialogInterface dialog, int id) {
        // Uses the composeDialog field, which showComposeTypeDialog sets before the dialog can be
        // shown.
        composeDialog.cancel();
    }

    /**
     * Offers both compose types; it is reached only when both medical advice and customer service
     * are available.
     */
    public void showComposeTypeDialog(Context context) {
        final CharSequence[] composeTypes = {
                CustomStrings.getString(context, CustomStrings.StringType.MED_ADVICE_TYPE),
                CustomStrings.getString(context, CustomStrings.StringType.CUST_SVC_TYPE) };

        composeDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.wp_message_type_title);
        builder.setItems(composeTypes, (dialog, typeIndex) -> onComposeTypeSelected(context, dialog, typeIndex));
        builder.setNegativeButton(R.string.wp_generic_cancel,
                (dialog, id) -> onComposeCancelled(dialog, id));

        composeDialog = builder.create();
        composeDialog.show();
    }

    /**
     * When neither access exists nothing happens; onCreateView already hides the button in that
     * case through canCompose.
     */
    public void onComposeClicked(Context context) {
        boolean hasCustomerService = BaseFeatureType.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        boolean canMedicalAdvise = SessionStore.hasAccessKey("MEDICALADVICE");

        // 1. Has Customer Service and Med Advice
        if (canMedicalAdvise && hasCustomerService) {
            // show alert with MedAdvice/CustomerService options
            showComposeTypeDialog(context);
        }
        // 2. Has Customer Service and NOT Med Advice
        else if (hasCustomerService){
            startActivity(ComposeActivity.createTypedIntent(context, Message.MessageType.kMessageTypeCustomerService));
        }
        // 3. Has Med Advice and NOT Customer Service
        else if (canMedicalAdvise) {
            if (SessionStore.hasH2GActions()) {
                startMedicalAdviceCompose();
            } else {
                startActivity(ComposeActivity.createTypedIntent(context,
                    Message.MessageType.kMessageTypeMedicalAdvice));
            }
        }
    }

    private void onNewMessageClicked(View v) {
        Context context = getContext();
        onComposeClicked(context);
    }

    /**
     * When the arguments lack the key the folder defaults to INBOX; with no arguments at all,
     * folder stays null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            int mFolder = arguments.getInt(".messages.MessageService#KEY_MESSAGE_FOLDER",
                    MessageService.MessageFolder.INBOX.getValue());
            folder = MessageService.MessageFolder.getEnum(mFolder);
            // The SENT folder listens for the message-sent broadcast so the list refreshes after
            // composing; onDestroy unregisters it under the same condition.
            if (folder == MessageService.MessageFolder.SENT) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(sentReceiver,
                        new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (folder == MessageService.MessageFolder.SENT) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sentReceiver);
        }
    }

    // Start the community picker pop-up and then start the medical advice compose screen.
    public void startMedicalAdviceCompose() {
        // The loading overlay is hidden again in both branches of onOrganizationsLoaded.
        communityLoadingView.setVisibility(View.VISIBLE);
        CommunityManager.fetchOrganizations(new CommunityManager.OrganizationsCallback() {
            @Override
            public void onOrganizationsLoaded(List<OrganizationInfo> orgs) {
                // With zero or one organization, compose opens directly without an organization;
                // with more, the picker opens compose for the chosen one and then dismisses
                // itself.
                if (orgs.size() <= 1) {
                    startActivity(ComposeActivity.createTypedIntent(getContext(), Message.MessageType.kMessageTypeMedicalAdvice));
                } else {
                    final OrganizationPickerDialog newOrganizationDialog = OrganizationPickerDialog.newInstance(orgs, getString(R.string.wp_msg_organization_select));
                    newOrganizationDialog.setListener(new OrganizationPickerDialog.OrganizationPickerListener() {
                        @Override
                        public void onOrganizationSelected(OrganizationInfo org) {
                            startActivity(ComposeActivity.createOrganizationIntent(getContext(), Message.MessageType.kMessageTypeMedicalAdvice, org));
                            newOrganizationDialog.dismiss();
                        }
                    });
                    newOrganizationDialog.show(getActivity().getSupportFragmentManager(), "OrganizationInfoFragment");
                }
                communityLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // On failure an alert is shown, and dismissing it finishes the activity.
                AlertDialogs.showAlertFromResources(getContext(), 0, R.string.wp_generic_servererror, 0,
                        new AlertDialogs.OkListener() {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                            }

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });
            }

        }, "51");
    }

    /**
     * Lists the organizations from the latest error response in a popup.
     */
    private void showOrganizationInfo(View v) {
        String title = getString(R.string.wp_community_msg_popup_title);
        OrganizationDataSourceDialog dataSourceDialog = OrganizationDataSourceDialog.newInstance(organizations, title);
        dataSourceDialog.show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Called from updateViewState after each load; with errors present it shows the banner and
     * makes it open showOrganizationInfo.
     */
    private void updateErrorBanner() {
        // Don't set anything if there are no error objects.
        if (organizations.isEmpty()) {
            return;
        }

        errorBannerContainer.setVisibility(View.VISIBLE);
        errorBanner.setText(getString(R.string.wp_community_msg_error));
        errorBannerContainer.setOnClickListener(v -> MessageListFragment.this.showOrganizationInfo(v));

        // If we are right-to-left we need to set the gravity and text alignment.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            errorBanner.setGravity(Gravity.END);
            errorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /**
     * Registered only for the SENT folder in onCreate; each broadcast reloads the list from the
     * first page.
     */
    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshMessages();
        }
    };

    /**
     * Binds the views used by the rest of the fragment; the list itself is filled later, in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_msg_list_fragment, container, false);
        loadingView = root.findViewById(R.id.wp_messages_Loading);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.wp_messages_root);
        recyclerView = (GrowableRecyclerView) root.findViewById(R.id.wp_Messages);
        emptyView = (TextView) root.findViewById(R.id.wp_Messages_Empty);
        errorBannerContainer = (LinearLayout) root.findViewById(R.id.wp_msg_h2g_error_banner_container);
        errorBanner = (TextView) root.findViewById(R.id.wp_msg_h2g_error_banner);
        newMessageButton = (BottomButton) root.findViewById(R.id.wp_message_new);
        communityLoadingView = root.findViewById(R.id.wp_community_list_loading);
        swipeRefresh.setOnRefreshListener(this::refreshMessages);
        // The compose button is shown only when canCompose is true, and it is linked to the
        // recycler view.
        if (canCompose()) {
            newMessageButton.setVisibility(View.VISIBLE);
            newMessageButton.setRecyclerView(recyclerView);
            newMessageButton.setOnClickListener(MessageListFragment.this::onNewMessageClicked);
        }
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // Refresh spinner colors come from the current theme's tint when a theme is set.
        if (currentTheme != null) {
            swipeRefresh.setColorSchemeColors(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before refreshMessages, because appendMessages calls
        // notifyDataSetChanged on it.
        setUpRecyclerView();
        refreshMessages();
    }

    /**
     * Hides the loading views and the refresh spinner, then shows either the list or the empty
     * view, with the empty view kept hidden for NO_LIST.
     */
    protected void updateViewState() {
        loadingView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
        if (isListEmpty()) {
            swipeRefresh.setVisibility(View.GONE);
            //Hide the empty view when displaying the sent message where we don't render any message
            if(folder == MessageService.MessageFolder.NO_LIST) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        updateErrorBanner();
    }
}
