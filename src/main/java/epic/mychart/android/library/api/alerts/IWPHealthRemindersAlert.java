/*
 * An alert for a due health reminder; it exposes the reminder's name.
 */
package epic.mychart.android.library.api.alerts;

/**
 * A health reminder is due.
 */
public interface IWPHealthRemindersAlert extends IWPAlert {
    String getHealthReminderName();
}
