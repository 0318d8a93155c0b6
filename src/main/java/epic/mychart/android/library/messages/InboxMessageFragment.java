/*
 * Shows one inbox message and drives what a patient can do with it: reply, delete, and open the
 * tasks attached to it. The factories put either the message or its id into the arguments, and
 * onCreate reads the id form back. Replying goes through ReplyClickListener and
 * ReplyServiceCallback, which share the replyInProgress flag and call back into startReplyCompose
 * and showReplyUnavailable. Reply and task screens are started for a result, and
 * onPostLoginActivityResult then reloads the message or turns reply off, depending on which
 * request code comes back.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment that displays the body of a message from the inbox
 */
public class InboxMessageFragment extends MessageFragment {
    /**
     * Set by ReplyClickListener before a reply check starts and cleared by every
     * ReplyServiceCallback outcome, so a second tap while a check is pending does nothing.
     */
    final AtomicBoolean replyInProgress = new AtomicBoolean();
    /**
     * Host activity callback, assigned in onAttach and set back to null in onDetach.
     */
    private MessageActionListener listener;
    protected View tasksSection;
    protected TextView linkText;
    /**
     * Holds the message's read state when the view was created. While it is false, each
     * displayMessageBody call refreshes alerts for all patients and notifies the listener.
     */
    private boolean disableReply;
    protected LinearLayout tasksContainer;

    /**
     * Creates an inbox fragment for a message
     * @param message The message to display
     * @return an inbox fragment
     */
    public static InboxMessageFragment newInstance(@NonNull Message message) {
        InboxMessageFragment fragment = new InboxMessageFragment();
        Bundle arguments = new Bundle();
        // Only the message is stored, so onCreate finds no id key and sets messageId to null and
        // forceRefresh to false for this form.
        arguments.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Creates an inbox fragment from a message id
     * @param messageId The message id
     * @param encrypted whether the messageId is encrypted
     * @return an inbox fragment
     */
    public static InboxMessageFragment newInstance(@NonNull String messageId,
                                                   boolean encrypted, String organizationId) {
        InboxMessageFragment fragment = new InboxMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putString(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        arguments.putBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", encrypted);
        // Blank organization ids are left out, so onCreate's containsKey check leaves
        // organizationId unchanged instead of storing blank text.
        if (!StringUtils.isBlank(organizationId)) {
            arguments.putString(".messages.MessageService#KEY_ORG_ID_", organizationId);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement MessageActionListener; attaching to any other context
        // fails at once with IllegalArgumentException.
        if (context instanceof MessageFragment.MessageActionListener) {
            listener = (MessageFragment.MessageActionListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " +
                    MessageFragment.MessageActionListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The folder is fixed to the inbox before the arguments are read, whichever factory built
        // the fragment.
        folder = MessageService.MessageFolder.INBOX;
        Bundle arguments = getArguments();
        if (arguments != null) {
            messageId = arguments.getString(".messages.MessageService#KEY_MESSAGE_ID");
            // The encrypted flag from the id factory is stored as forceRefresh; it reads as false
            // when the key is absent.
            forceRefresh = arguments.getBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED");
            if (arguments.containsKey(".messages.MessageService#KEY_ORG_ID_")) {
                organizationId = arguments.getString(".messages.MessageService#KEY_ORG_ID_");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // These request codes match the ones this class starts: 1 for scheduling tasks and 2 for
        // questionnaire tasks (from getTaskRequestCode), and 3 for the reply compose screen.
        switch (requestCode) {
            case 2:
            case 1:
                // return from the web messages, notify the fragment that the data might
                // have changed
                if (resultCode == Activity.RESULT_OK) {
                    if (replyButton != null) {
                        // hide the reply button
                        replyButton.setVisibility(View.INVISIBLE);
                    }
                    // The body and reply button stay hidden while loadMessage fetches the changed
                    // message, so the old content is not shown during the reload.
                    bodyScrollView.setVisibility(View.INVISIBLE);
                    // refresh the message (since it was just modified in app)
                    loadMessage();
                }
                break;
            case 3:
                // Only a cancelled compose result whose data sets the should-disable-reply extra
                // turns reply off; any other compose result leaves the message as it was.
                if (resultCode == Activity.RESULT_CANCELED && data != null) {
                    if (data.getBooleanExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", false)) {
                        // Marking the message unrepliable first means later onBodyDisplayed calls
                        // also take the unavailable branch.
                        message.setCanBeReplied(false);
                        showReplyUnavailable(message);
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // displayMessageBody, hideTasks and showTasks use these three views without null checks.
        tasksSection = rootView.findViewById(R.id.MessageBody_Links);
        linkText = rootView.findViewById(R.id.MessageBody_LinkText);
        tasksContainer = rootView.findViewById(R.id.wp_Messagebody_Tasks_Container);
        if (message != null) {
            // When there is no message yet, as with the id-only factory, disableReply keeps its
            // default of false.
            disableReply = message.isRead();
        }
    }

    @Override
    protected void displayMessageBody() {
        super.displayMessageBody();
        // Show tasks if we have them, otherwise fall back to less functional hyperlink text
        if (LoginTokenManager.isMobileOptimizedWebAvailable()) {
            List<MessageTask> tasks = message.getMessageTasks();
            if (!tasks.isEmpty()) {
                showTasks(message);
            } else {
                hideTasks();
            }
        } else if (message.isHasIncompleteTask()) {
            tasksSection.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.VISIBLE);
            linkText.setText(R.string.wp_messagebody_hastask);
        } else {
            hideTasks();
        }

        if (!disableReply) {
            AlertManager.getInstance().refreshAllPatients(getContext());
            listener.onMessageDeleted(message);
        }

        // Starts as true, so a message with no tasks counts as all complete: the empty loop is
        // skipped and onMessageRead is called. With tasks [done, pending], the loop stops at the
        // pending task and no read notification is sent.
        boolean allTasksCompleted = true;
        for (MessageTask task : message.getMessageTasks()) {
            if (!task.isCompleted()) {
                allTasksCompleted = false;
                break;
            }
        }

        if (allTasksCompleted) {
            listener.onMessageRead(message);
        }
    }

    @Override
    protected void onBodyDisplayed() {
        // enable reply button if message ok to reply to
        final Message message = this.message;
        // For an external organization under H2G, a reply needs both the session's permission for
        // external actions and the message's own reply flag; in every other case the reply flag
        // alone decides.
        if (SessionStore.has2017Feature(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal()) {
            if (SessionStore.allowsExternalActions() && message.isCanBeReplied()) {
                showReplyButton(message);
            } else {
                showReplyUnavailable(message);
            }
        } else if (message.isCanBeReplied()) {
            showReplyButton(message);
        } else {
            showReplyUnavailable(message);
        }
    }

    @Override
    protected void deleteMessage(Message message) {
        // Delete the message
            MessageService.confirmDelete(getContext(), message, MessageService.MessageFolder.INBOX, new MessageService.DeleteListener() {
                @Override
                public void onDeleted(String messageId) {
                    // if no backstack, just close.
                    if (getFragmentManager().getBackStackEntryCount() == 0) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return;
                    }
                    listener.onFolderChanged(InboxMessageFragment.this.message, MessageService.MessageFolder.INBOX);
                    getFragmentManager().popBackStack();
                }

                @Override
                public void onError(ServiceError error) {
                    // Do nothing, there isn't an issue with the user trying to delete the message a 2nd time.
                }
            });
    }

    /**
     * Maps the message's no-reply reason to display text. Known reasons pick a string resource;
     * any other reason uses the server note, falling back to the generic text when the note is
     * blank. Example: an expired message returns the expired string, while an unlisted reason with
     * the note "Office closed" returns that note unchanged.
     */
    String getCannotReplyReason(Message message) {
        String reasonText = null;
        int messageResource = 0;

        switch (message.getNoReplyReason()) {
            case kNoReplyReasonWebMessage:
                messageResource = R.string.wp_messagebody_cannotReplyReasonWebMessage;
                break;
            case kNoReplyReasonAutomatedMessage:
                messageResource = R.string.wp_messagebody_cannotReplyAutomatedMessage;
                break;
            case kNoReplyReasonMarkedNoReply:
                messageResource = R.string.wp_messagebody_cannotReplyMarkedNoReply;
                break;
            case kNoReplyReasonExpired:
                messageResource = R.string.wp_messagebody_cannotReplyReasonExpired;
                break;
            case kNoReplyReasonMaintenance:
                messageResource = R.string.wp_messagebody_cannotReplyMaintenance;
                break;
            case kNoReplyReasonCrossDeployment:
            case kNoReplyReasonClosedEncounter:
                messageResource = R.string.wp_messagebody_cannotReplyGenericMessage;
                break;
            default:
                reasonText = message.getNote();
                // A resource id of 0 keeps the server-supplied text in reasonText.
                messageResource = StringUtils.isBlank(reasonText) ?
                        R.string.wp_messagebody_cannotReplyGenericMessage : 0;
                break;
        }

        // getString needs an attached context. Without one, a listed reason returns null, and a
        // blank note is returned as it is.
        if(messageResource != 0 && getContext() != null) {
            reasonText = getString(messageResource);
        }

        return reasonText;
    }

    /**
     * Retrieves the name of a questionnaire based on a |MessageTask|'s type
     * @param task The task to retrieve the name for
     * @return A string indicating the questionnaire representing |task|, otherwise null
     */
    private String getTaskQuestionnaireName(MessageTask task) {
        // Type 2 maps to Questionnaire and type 3 to HistoryQuestionnaire; every other type,
        // including scheduling type 1, gives null.
        int type = task.getType();
        String name = null;

        switch(type) {
            case 2:
                name = "Questionnaire";
                break;
            case 3:
                name = "HistoryQuestionnaire";
                break;
        }

        return name;
    }

    /**
     * Retrieves the request code associated with a |MessageTask|'s type
     * @param task The task to retrieve the request code for
     * @return A request code to use when opening |task|, otherwise 0
     */
    private int getTaskRequestCode(MessageTask task) {
        // Type 1 gets request code 1 and types 2 and 3 get 2, the codes onPostLoginActivityResult
        // reloads on. Any other type gives 0, which startTaskActivity treats as a failure.
        int type = task.getType();
        int requestCode = 0;

        switch(type) {
            case 1:
                requestCode = 1;
                break;
            case 2:
            case 3:
                requestCode = 2;
        }

        return requestCode;
    }

    /**
     * Determines whether a task is available based on what features are available
     * to this organization.
     * @param task The task to check
     * @return True if this task is available, otherwise false
     */
    private boolean isTaskAvailable(MessageTask task) {
        // Scheduling tasks are available only when MSGAPPT is on and MOBSCHED is off. Each
        // questionnaire type needs its own web feature, and any other type, such as -1, is never
        // available.
        int type = task.getType();
        boolean isAvailable = false;

        switch(type) {
            case 1:
                isAvailable = SessionStore.hasWebFeature("MSGAPPT")
                        && !SessionStore.hasWebFeature("MOBSCHED");
                break;
            case 2:
                isAvailable = SessionStore.hasWebFeature("GENERALQUESTIONNAIRE");
                break;
            case 3:
                isAvailable = SessionStore.hasWebFeature("HISTORYQUESTIONNAIRE");
                break;
        }

        return isAvailable;
    }

    private void hideTasks() {
        tasksSection.setVisibility(View.GONE);
    }

    /**
     * Opens the compose screen to reply to the message
     */
    void startReplyCompose(Message message) {
        // The reply is addressed to the original sender as the single provider. It carries the
        // original body, subject, formatted sent date and viewers for the compose screen.
        ArrayList<Object> providers = new ArrayList<>(1);
        providers.add(message.getFrom());
        ArrayList<Object> viewers = new ArrayList<>(message.getMessageViewers());
        Intent intent = new Intent(getContext(), ComposeActivity.class);
        intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeReply.toString());
        intent.putExtra("fromActivity", 1);
        intent.putExtra("extras_body", message.getBody());
        intent.putExtra("extras_providers", providers);
        intent.putExtra("extras_to_name", MessageRecipientFormatter.formatNames(message.getRecipients()));
        intent.putExtra("extras_subject", message.getSubject());
        intent.putExtra("extras_datesent", DateUtil.formatDate(getContext(), message.getDate(), DateUtil.DateFormatType.DATETIME));
        intent.putExtra("extras_original", message.getObjectId());
        intent.putExtra("extras_allow_attachments", message.isAllowAttachmentsForReply());
        intent.putExtra("extras_viewers", viewers);
        intent.putExtra("extras_msgOrganization", message.getOrganization());
        intent.putExtra("extras_viewers_userwpr", message.getUserWpr());
        intent.putExtra("extras_viewers_patientwpr", message.getPatientWpr());
        // The original message type is optional and is added only when present.
        if (message.getMessageType() != null) {
            intent.putExtra("extras_original_message_type", message.getMessageType().getValue());
        }
        // Request code 3 routes the compose result to the reply branch of
        // onPostLoginActivityResult.
        startActivityForResult(intent, 3);
    }

    private void showReplyButton(final Message message) {
        // Returns without any change when the layout has no reply button.
        if (replyButton == null) {
            return;
        }

        replyButton.setVisibility(View.VISIBLE);
        // Each call installs a new listener bound to this message, replacing the previous one.
        replyButton.setOnClickListener(new ReplyClickListener(this, message));
    }

    protected void showReplyUnavailable(final Message message) {
        if (replyButton == null) {
            return;
        }

        // The button is set to gone rather than invisible, so it takes no layout space once reply
        // is unavailable.
        replyButton.setVisibility(View.GONE);

        final View contentView = getView();
        if (contentView != null) {
            // Show the reason after a short delay
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                public void run() {
                    Snackbar snackbar = Snackbar.make(contentView,
                            getCannotReplyReason(message), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                }
            }, 500);
        }
    }

    private void startTaskActivity(MessageTask task, OrganizationInfo organizationInfo) {
        Intent intent;
        String name;
        int requestCode;
        Context context = getContext();

        // Scheduling tasks use the ticket-based scheduling intent when the task has a ticket id
        // and ticket scheduling is enabled, and the message-based intent otherwise. All other
        // types open the web task screen named by getTaskQuestionnaireName.
        if (task.getType() == 1) {
            if (task.getTicketId() != null &&
                    SessionStore.has2017Feature(AuthenticateResponse.Available2017Features.TICKET_SCHEDULING)) {
                intent = WebSchedulingActivity.createIntentWithOrg(context, task.getTicketId(), message.getObjectId(),
                        task.getObjectId(), organizationInfo);
            } else {
                intent = WebSchedulingActivity.createMessageIntent(context, message.getObjectId(),
                        task.getObjectId(), organizationInfo);
            }
        } else {
            name = getTaskQuestionnaireName(task);
            intent = WebMessageTasksActivity.createIntent(context, name, message.getObjectId(),
                    task.getObjectId(), organizationInfo);
        }

        requestCode = getTaskRequestCode(task);

        // A missing intent or a zero request code shows the generic server error instead of
        // launching. For example, a task whose type is outside 1 to 3 gets request code 0 here.
        if (intent == null || requestCode == 0) {
            View view = getView();
            if (view != null) {
                Snackbar.make(view,
                        getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Rebuilds the task rows for the message. Tasks are sorted into four groups and shown in the
     * order scheduling, questionnaire, completed, unavailable, keeping their original order within
     * each group. Example: [history questionnaire done, scheduling pending, questionnaire whose
     * feature is off] displays as scheduling pending, then the finished history questionnaire,
     * then the unavailable questionnaire.
     */
    private void showTasks(final Message message) {
        tasksSection.setVisibility(View.VISIBLE);
        tasksSection.findViewById(R.id.wp_Messagebody_Tasks_Header).setVisibility(View.VISIBLE);
        tasksContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Existing rows are removed first, so a repeated display does not add a second copy of
        // every task.
        tasksContainer.removeAllViews();

        List<MessageTask> orderedTasks = new ArrayList<>();
        List<MessageTask> completedTasks = new ArrayList<>();
        List<MessageTask> unavailableTasks = new ArrayList<>();
        List<MessageTask> schedulingTasks = new ArrayList<>();
        List<MessageTask> questionnaireTasks = new ArrayList<>();

        // Bucket tasks
        for (MessageTask task : message.getMessageTasks()) {
            boolean isTaskCompleted = task.isCompleted();
            if (isTaskCompleted) {
                completedTasks.add(task);
            } else {
                boolean isTaskAvailable = isTaskAvailable(task);
                int taskType = task.getType();

                // A task of type -1 goes to the unavailable group along with tasks whose feature
                // check fails.
                if (!isTaskAvailable || taskType == -1) {
                    unavailableTasks.add(task);
                } else {
                    if (taskType == 1) {
                        schedulingTasks.add(task);
                    } else {
                        questionnaireTasks.add(task);
                    }
                }
            }
        }

        // Reorder tasks
        orderedTasks.addAll(schedulingTasks);
        orderedTasks.addAll(questionnaireTasks);
        orderedTasks.addAll(completedTasks);
        orderedTasks.addAll(unavailableTasks);

        for (final MessageTask task : orderedTasks) {
            // Availability, completion and type are read once per row and captured by the click
            // handler below, so each row acts on the state it was drawn with.
            final boolean isAvailable = isTaskAvailable(task);
            final boolean isCompleted = task.isCompleted();
            final int taskType = task.getType();
            int iconResourceId = -1;
            int iconColorResourceId = -1;
            int buttonTextResourceId = 0;
            boolean tint = false;

            View view = inflater.inflate(R.layout.wp_msg_task_row, tasksContainer, false);

            TextView taskName = view.findViewById(R.id.wp_MessageTask_Name);
            String name = task.getName();

            // An incomplete task that is not available shows generic unavailable text chosen by
            // its type, in the unavailable color, in place of its own name.
            if (!isAvailable && !isCompleted) {
                int nameResourceId = taskType == 1 ?
                        R.string.wp_messagebody_tasks_unavailable_scheduling :
                        R.string.wp_messagebody_tasks_unavailable_questionnaire;

                taskName.setText(nameResourceId);
                taskName.setTextColor(ColorUtil2.getColor(getResources(),
                        R.color.wp_message_task_unavailable));
            } else {
                taskName.setText(name);
            }

            // Every branch sets an icon, so iconResourceId never stays -1. Only actionable tasks
            // get a button label and a theme tint.
            if (isCompleted) {
                iconResourceId = R.drawable.wp_messagetask_complete;
            } else {
                if (isAvailable && taskType != -1) {
                    if (taskType == 1) {
                        iconResourceId = R.drawable.wp_messagetask_appointment;
                        buttonTextResourceId = R.string.wp_message_tasks_schedule;
                    } else {
                        iconResourceId = R.drawable.wp_messagetask_questionnaire;
                        buttonTextResourceId = R.string.wp_message_tasks_answer;
                    }
                    tint = true;
                } else {
                    iconResourceId = R.drawable.wp_messagetask_unavailable;
                }
            }

            // Disable icon and button text color to convey that action is not allowed
            if (SessionStore.has2017Feature(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal() && !SessionStore.allowsExternalActions()) {
                tint = false;
                iconColorResourceId = R.color.wp_DisabledButtonColor;
            }

            final ImageView iconView = view.findViewById(R.id.wp_message_task_icon);

            if (tint) {
                // A tinted row fetches the drawable and tints it with the current theme before
                // setting it; an untinted row sets the resource directly.
                Drawable icon = getContext().getDrawable(iconResourceId);
                UiUtil.tintDrawableWithTheme(getContext(), icon);
                iconView.setImageDrawable(icon);
            } else {
                iconView.setImageResource(iconResourceId);
            }

            // Only actionable rows have a label. Its color is the disabled color when one was set
            // above, otherwise the theme's tint color, and it keeps the layout's color when there
            // is no theme.
            if (buttonTextResourceId != 0) {
                TextView taskButtonActionText = view.findViewById(R.id.wp_message_task_button_text);
                taskButtonActionText.setText(buttonTextResourceId);
                if (iconColorResourceId != -1) {
                    taskButtonActionText.setTextColor(ColorUtil2.getColor(getResources(), iconColorResourceId));
                } else {
                    IPETheme theme = ContextProvider.getCurrentTheme();
                    if (theme != null) {
                        taskButtonActionText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                    }
                }
                taskButtonActionText.setVisibility(View.VISIBLE);
            }

            tasksContainer.addView(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View layout) {
                    // Checks run in order: the external-action block first, then completed tasks,
                    // then actionable tasks that start their screen; anything left shows the
                    // unavailable alert.
                    if (SessionStore.has2017Feature(AuthenticateResponse.Available2017Features.H2G_ENABLED) && message.getOrganization().isExternal() && !SessionStore.allowsExternalActions()) {
                        AlertDialogs.showMessage(getContext(),
                                getString(R.string.wp_messagebody_external_task_body, message.getOrganization().getOrganizationName()));
                    } else if (isCompleted) {
                        Snackbar.make(layout,
                                R.string.wp_messagebody_tasks_completed,
                                Snackbar.LENGTH_SHORT).show();
                    } else if (isAvailable && taskType != -1) {
                        startTaskActivity(task, message.getOrganization());
                    } else {
                        AlertDialogs.showAlert(getContext(), R.string.wp_messagebody_unavailable_alert_title,
                                R.string.wp_messagebody_tasks_unavailable);
                    }
                }
            });
        }
    }
}
