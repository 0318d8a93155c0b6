package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts message task pages, such as questionnaires and scheduling tickets, in a web view.
 */

public class WebMessageTasksActivity extends JavaScriptWebViewActivity {

    protected String mode = null;
    private static final String SCREEN_SCHEDULE_TICKET = "Ticket";
    private static final String SCREEN_QUESTIONNAIRE = "Questionnaire";
    private static final String SCREEN_HISTORY_QUESTIONNAIRE = "HistoryQuestionnaire";

    // Keys
    private static final String MODE_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#modekey";
    private static final String MESSAGE_ID_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#messageidkey";
    private static final String TASK_ID_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#taskidkey";
    private static final String ORG_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#orgkey";

    /**
     * Returns a new intent for creating an instance of the {@code WebMessageTasksActivity} class.
     *
     * @param context The context in which the new instance of this object is going to live.
     * @param mode The name of the page that will be used as query params
     * @param messageId The message id
     * @param taskId the task id associated with the message
     */
    public static Intent createIntent(final Context context, final String mode, final String messageId, final String taskId, final OrganizationInfo info) {
        // Returns null when there is no context, so callers must check for null before starting
        // the activity.
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, WebMessageTasksActivity.class);
        intent.putExtra(MODE_KEY, mode);
        intent.putExtra(MESSAGE_ID_KEY, messageId);
        intent.putExtra(TASK_ID_KEY, taskId);
        intent.putExtra(ORG_KEY, info);

        return intent;
    }

    /**
     * The type of 'Save' button at the top right of the page
     * @param mode The name of the page that will be used as query params
     * @return 0 for none, 1 for save, 2 for submit
     */
    protected int getModeType(String mode) {
        // Matching is case-insensitive; a null mode throws here, so callers must not pass null.
        if (mode.equalsIgnoreCase(SCREEN_QUESTIONNAIRE) || mode.equalsIgnoreCase(SCREEN_HISTORY_QUESTIONNAIRE)) {
            return 2;
        }
        else if (mode.equalsIgnoreCase(SCREEN_SCHEDULE_TICKET)){
            return 1;
        }
        return 0;
    }

    /**
     * The title of the page
     * @param mode The name of the page that will be used as query params
     * @return the feature name for the page, or an empty string
     */
    protected String getModeTitle(String mode) {
        if(mode.equalsIgnoreCase(SCREEN_QUESTIONNAIRE)
                || mode.equalsIgnoreCase(SCREEN_HISTORY_QUESTIONNAIRE)) {
            return BaseFeatureType.QUESTIONNAIRES.getName(this);
        }
        else if (mode.equalsIgnoreCase(SCREEN_SCHEDULE_TICKET)){
            return BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }
        // An unknown mode produces an empty title rather than an error.
        return "";
    }

    @Override
    protected void returnToHome() {
        // Back walks the web history first and logs out only when no history remains.
        if (webView.canGoBack()) {
            webView.goBack();
            // Clears the flag so the next back press is handled again.
            backPressHandled.set(false);
        } else {
            logout();
        }
    }

    @Override
    protected void handleWorkflowParam(String state) {
        super.handleWorkflowParam(state);

        // Questionnaire pages finish with a success result on any workflow parameter; ticket pages
        // stay open.
        if(mode.equalsIgnoreCase(SCREEN_QUESTIONNAIRE)
                || mode.equalsIgnoreCase(SCREEN_HISTORY_QUESTIONNAIRE)) {

            finishWithResult(true);
        }
    }

    @Override
    protected void initializeViews() {
        setTitle(title);
    }

    @Override
    protected void goBackInWebView() {
        dismissPopups();
    }

    /**
     * Loads the view with the intent and sets the query parameters
     * @param intent The intent containing query parameters
     */
    @Override
    protected void onLoadIntent(Intent intent) {
        super.onLoadIntent(intent);

        mode = intent.getStringExtra(MODE_KEY);
        String messageId = intent.getStringExtra(MESSAGE_ID_KEY);
        String taskId = intent.getStringExtra(TASK_ID_KEY);
        organizationInfo = intent.getParcelableExtra(ORG_KEY);

        // Falls back to a blank organization, treated as non-external, so the later URL call never
        // sees a null.
        if (organizationInfo == null) {
            organizationInfo = new OrganizationInfo("", "", false);
        }

        // getModeType and getModeTitle run before the blank check, so a null mode is passed as
        // empty to let the server error show.
        buttonType = getModeType(mode == null ? "" : mode);
        title = getModeTitle(mode == null ? "" : mode);

        loadingContainer = findViewById(R.id.Loading_Container);
        if (StringUtils.isBlank(mode)) {
            showServerError();
        }
        else {
            List<Parameter> parameters = new ArrayList<>();
            // Null or empty ids are left out of the URL instead of being sent as empty values.
            if (!StringUtil.isNullOrEmpty(messageId)) {
                parameters.add(new Parameter("mid", messageId));
            }
            if (!StringUtil.isNullOrEmpty(taskId)) {
                parameters.add(new Parameter("task", taskId));
            }

            loadUrlWithSession(mode, parameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
        }
    }
}
