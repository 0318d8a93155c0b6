package epic.mychart.android.library.api.alerts;

/**
 * Tasks on the to-do list are due.
 */
public interface IWPTodoTasksAlert extends IWPAlert {}
