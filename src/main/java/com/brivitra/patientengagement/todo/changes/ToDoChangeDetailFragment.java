/*
 * Shows the details of one to-do change: its reason text, a row for each message-sent action and a
 * row for each task the change added. onCreateView reads the change from the arguments written by
 * newInstance and tints the section headings with the current theme. It then fills the message
 * container and the task container, in that order. A message row can open a deep link for
 * messaging the provider, and that link reads the patient context from the same arguments.
 */
package com.brivitra.patientengagement.todo.changes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.EscalationProvider;
import com.brivitra.patientengagement.todo.models.MessageSentChangeAction;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChangeAction;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoChangeAction;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToDoChangeDetailFragment extends Fragment {

    /**
     * Returns the patient context stored by newInstance, or null when there are no arguments or
     * the key is absent.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        } else {
            return null;
        }
    }

    /**
     * Stores the change, the patient context and the viewed flag in the arguments bundle so they
     * survive fragment recreation. The keys must match those read in onCreateView and
     * getPatientContext.
     */
    public static ToDoChangeDetailFragment newInstance(PatientContext patientContext, ToDoChange change, boolean isViewedByUser) {
        ToDoChangeDetailFragment fragment = new ToDoChangeDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoChangeDetailFragment.toDoChange", change);
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDoChangeDetailFragment.viewedByUser", isViewedByUser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one row for each MessageSentChangeAction, in the order they appear in the change's
     * action list; other action types are skipped.
     */
    private void addMessageSentActions(View viewRoot, ToDoChange change) {
        List<MessageSentChangeAction> actions = new ArrayList<>();
        for (ToDoChangeAction action : change.getActions()) {
            if (action instanceof MessageSentChangeAction) {
                actions.add((MessageSentChangeAction) action);
            }
        }

        LinearLayout messageContainer = (LinearLayout) viewRoot.findViewById(R.id.wp_todo_change_detail_message_sent_container);
        for (final MessageSentChangeAction action : actions) {
            // Inflated with no parent, so the XML layout attributes of the root are not applied;
            // the row is attached by addView at the end of the loop.
            LinearLayout messageDetailView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_todo_changes_details_message_action, null);
            TextView sent = (TextView) messageDetailView.findViewById(R.id.wp_todo_change_detail_message_sent);
            // A sent message shows the recipient's role, a provider card and possibly a send
            // button. An unsent message goes to the else branch and names the clinic instead.
            if (action.getMessageSent()) {
                String name = action.getEscalationProvider().getRoleLabel(getContext()).toString();
                // If there is no role string associated with the message, then default text will be used
                if (StringUtils.isBlank(name)) {
                    name = getContext().getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_message);
                }
                sent.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_recipient, name));

                final EscalationProvider provider = action.getEscalationProvider();
                // The MyChartRef component API builds the provider card from the escalation
                // provider's fields, and the card is then placed in the recipient frame.
                View view = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).createLoginView(getContext(),
                        provider.getObjectId(),
                        provider.getName(),
                        provider.getPhotoUrl(),
                        provider.getDisplayLabel(),
                        provider.getOocEndDate(),
                        provider.canMessage(),
                        false,
                        provider.hasPhotoOnBlob(),
                        provider.isPcpFlag(),
                        provider.getPcpType(),
                        provider.isSchedulable(),
                        provider.getRoleLabel(getContext()).toString(),
                        provider.getSpecialtyLabel().toString());
                FrameLayout recipientContainer = (FrameLayout) messageDetailView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame);
                recipientContainer.addView(view);

                TextView sendButton = (TextView) messageDetailView.findViewById(R.id.wp_todo_message_button);
                // The button is shown only for providers that can be messaged and are not
                // schedulable; in every other case it is hidden.
                if (provider.canMessage() && !provider.isSchedulable()) {
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Generate navigate to link for this provider
                            Gson gson = new Gson();
                            // The provider is sent to the target screen as JSON, URL-encoded into
                            // the "provider" query parameter. If encoding throws, the map stays
                            // empty and the link carries no provider.
                            String serializedProvider = gson.toJson(provider);

                            HashMap<String, String> queryParams = new HashMap<>();
                            try {
                                queryParams.put("provider", URLEncoder.encode(serializedProvider, "UTF-8"));
                            } catch (UnsupportedEncodingException ex) {
                                // No support for UTF-8 encoding
                            }
                            IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                            if (deepLinkAPI != null) {
                                // Pass the patient's WPRID so the link opens for the right patient
                                Map<DeepLinkParam, Object> parameters = new HashMap<>();
                                // Without a known patient, the WprId parameter is left out and the
                                // link gets an empty parameter map.
                                if (getPatientContext() != null && getPatientContext().getPatient() != null) {
                                    parameters.put(DeepLinkParam.WprId, getPatientContext().getPatient().getWPRID());
                                }
                                // Ask the link to switch to that patient's context
                                Set<DeepLinkOption> options = new HashSet<>();
                                options.add(DeepLinkOption.SwitchPersonContext);

                                // This call sits inside the null check, so a click does nothing
                                // when the deep link component is unavailable.
                                deepLinkAPI.navigateToLink(getActivity(),
                                        deepLinkAPI.createDeepLink(DeepLinkFeatureIdentifier.MEDICAL_ADVICE, queryParams).getUrl(),
                                        parameters,
                                        options);
                            }
                        }
                    });
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            } else {
                // For an unsent message, the recipient area is hidden and only the clinic text is
                // shown.
                View recipientView = messageDetailView.findViewById(R.id.wp_todo_change_detail_message_sent_recipient);
                recipientView.setVisibility(View.GONE);
                sent.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_clinic));
            }
            messageContainer.addView(messageDetailView);
        }
    }

    /**
     * Gathers the tasks of every TasksAddedChangeAction into one flat list, skipping actions whose
     * task list is null, then adds one row for each task.
     */
    private void addTaskActions(View viewRoot, ToDoChange change) {
        List<Task> tasks = new ArrayList<>();
        for (ToDoChangeAction action : change.getActions()) {
            if (action instanceof TasksAddedChangeAction){
                TasksAddedChangeAction tasksAdded = (TasksAddedChangeAction) action;
                if (tasksAdded.getTasks() != null){
                    tasks.addAll(tasksAdded.getTasks());
                }
            }
        }
        LinearLayout taskContainer = (LinearLayout) viewRoot.findViewById(R.id.wp_todo_change_detail_task_container);
        // With no tasks, both the section header and its container are hidden, so no empty section
        // is left on screen.
        if (tasks.size() == 0){
            View tasksHeaderView = viewRoot.findViewById(R.id.wp_todo_change_detail_tasks);
            tasksHeaderView.setVisibility(View.GONE);
            taskContainer.setVisibility(View.GONE);
        } else {
            for (Task task : tasks) {
                // Each task gets its own renderer, built with the container's context.
                ChangeRenderer<Task> renderer = new TaskChangeRenderer(taskContainer.getContext());
                renderer.setModel(task);
                taskContainer.addView(renderer.getView());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.wp_todo_changes_detail_fragment, container, false);
        // Both values keep these defaults when there are no arguments, which leads to the null
        // return below.
        ToDoChange change = null;
        boolean isViewedByUser = false;
        if (getArguments() != null) {
            change = getArguments().getParcelable("ToDoChangeDetailFragment.toDoChange");
            isViewedByUser = getArguments().getBoolean("ToDoChangeDetailFragment.viewedByUser");
        }
        // Without a change there is nothing to show, so no view is returned and the inflated
        // layout is dropped.
        if (change == null) {
            return null;
        }
        // Only the two section headings are tinted; without a current theme they keep their layout
        // colors.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            TextView whyChangeView = (TextView) viewRoot.findViewById(R.id.wp_todo_change_why_change);
            whyChangeView.setTextColor(color);
            TextView nextStepsView = (TextView) viewRoot.findViewById(R.id.wp_todo_change_next_steps);
            nextStepsView.setTextColor(color);
        }

        TextView reasonText = (TextView) viewRoot.findViewById(R.id.wp_todo_change_detail_why_the_change_details);
        reasonText.setText(change.getReasonText());

        // Message rows are added before task rows, and each helper fills its own container in the
        // inflated layout.
        addMessageSentActions(viewRoot, change);
        addTaskActions(viewRoot, change);
        return viewRoot;
    }
}
