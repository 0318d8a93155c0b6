package epic.mychart.android.library.api.alerts;

/**
 * Questionnaires are waiting to be filled in.
 */
public interface IWPQuestionnaireRemindersAlert extends IWPAlert {}
