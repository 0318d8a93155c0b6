package epic.mychart.android.library.todo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for completing a patient assigned questionnaire.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity {

    /**
     * Creates an Intent that can be used to start a PatientAssignedQuestionnaireWebViewActivity
     * @param context Context to create the Intent
     * @param svyQtn ID of the survey questionnaire
     * @param taskID ID of the ToDo item associated with the questionnaire
     * @param taskInstant Instant of the ToDo item for which the questionnaire is being completed
     * @return Returns an Intent that can be used to start a PatientAssignedQuestionnaireWebViewActivity
     */
    public static Intent createIntent(Context context, String svyQtn, String taskID, String taskInstant) {
        Intent intent = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);

        intent.putExtra("svyQtn", svyQtn);
        intent.putExtra("taskID", taskID);
        intent.putExtra("taskInstant", taskInstant);

        return intent;
    }

    private String surveyQuestionnaireId, taskInstant, taskId;

    @Override
    protected void processIntent(Intent intent) {
        super.processIntent(intent);

        // Set before any content is loaded so the base activity uses this button style and title
        // for the questionnaire screen.
        buttonType = 2;

        title = BaseFeatureType.QUESTIONNAIRES.getName(this);

        loadingContainer = findViewById(R.id.Loading_Container);

        surveyQuestionnaireId = intent.getStringExtra("svyQtn");
        taskId = intent.getStringExtra("taskID");
        taskInstant = intent.getStringExtra("taskInstant");

        // An empty taskInstant is allowed here, since it marks a persistent questionnaire; only
        // null is rejected.
        if (StringUtils.isBlank(surveyQuestionnaireId) || StringUtil.isNullOrEmpty(taskId) || taskInstant == null) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("mode", "questionnaire"));
        params.add(new Parameter("link", "1"));
        params.add(new Parameter("src", "list"));
        params.add(new Parameter("svyQtn", surveyQuestionnaireId));
        params.add(new Parameter("sourceActivity", "ToDo"));
        // These query parameters open the web page in questionnaire mode with the given survey ID
        // and mark the To Do list as the source.
        loadMyChartUrl("custommode", params, true);
    }

    @Override
    protected void initActionBarIcon() {
        setTitle(title);
    }

    @Override
    protected void handleWorkflowParam(String workflow) {
        // Workflow messages that arrive after the end page has been reached are ignored.
        if (!byePageReached) {
            Uri uri = Uri.parse(workflow);
            String qtnStatus = uri.getQueryParameter("qtnStatus");
            if (qtnStatus != null) {
                if (qtnStatus.equals("finished")) {
                    // This result is replaced when submitQuestionnaire sets RESULT_OK with its own
                    // result intent just below.
                    finishWithResult(true);
                    submitQuestionnaire();
                } else if (qtnStatus.equals("cancelled")) {
                    // A cancelled questionnaire ends the session and closes the screen without
                    // setting a result.
                    logout();
                    finish();
                }
            }
        }
    }

    /**
     * Performs tasks to be done after a patient assigned questionnaire is successfully submitted
     *
     * Schedules a ToDo reminder when the ToDo component is available, then returns whether the
     * questionnaire is persistent as the result and finishes.
     */
    private void submitQuestionnaire() {
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (toDoComponentAPI != null) {
            // The trailing 1 and 0 are passed through unchanged to the reminder scheduler.
            toDoComponentAPI.scheduleToDoReminder(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess()), this, taskId, taskInstant, 1, 0);
        }

        Intent resultIntent = new Intent();
        // An empty task instant is reported to the caller as a persistent questionnaire.
        resultIntent.putExtra("RESULT_EXTRA_IS_PERSISTENT_QUESTIONNAIRE", taskInstant.isEmpty());
        setResult(Activity.RESULT_OK, resultIntent);
        logout();
        finish();
    }
}
