package epic.mychart.android.library.googlefit

import android.content.Context
import epic.mychart.android.library.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.PreferenceStore
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

/**
 * Contains helper methods for logging failures to a log file on the user's phone.
 * The failure messages are only written as logs if a setting is enabled on the phone.
 */
object GoogleFitLogger {

    /**
     * Cancels syncing and reports that the user needs to re-authenticate
     */
    @JvmStatic
    fun reportReauthenticationError(context: Context, e: Exception) {
        // Cancel any future syncing
        SyncJobScheduler(context).cancelSync()

        // If Google Fit logs are enabled, report detailed error messages
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            // In debug mode the alert carries the exception text and a timestamp and is also
            // appended to the file; otherwise the user only sees a generic alert and nothing is
            // written to disk.
            val message = context.getString(R.string.wp_google_fit_reauthentication_debug_message, e.toString())
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        } else {
            val message = context.getString(R.string.wp_google_fit_reauthentication_message)
            NotificationUtil.sendTrackMyHealthAlert(context, message)
        }
    }

    /**
     * Writes an error log if there was an issue connecting to Google Fit.
     */
    @JvmStatic
    fun reportConnectionFailure(context: Context, e: Exception) {
        // If Google Fit logs are enabled, report detailed error messages
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_connection_failed_debug_message, e.toString())
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Writes an error log if the Epic file was disconnected
     */
    @JvmStatic
    fun reportEpicFileDisconnected(context: Context) {
        // If Google Fit logs are enabled, report detailed error messages
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_epic_file_disconnected_debug_message)
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Writes an error log if there was an issue with the Epic file
     */
    @JvmStatic
    fun reportEpicFileFailed(context: Context) {
        // If Google Fit logs are enabled, report detailed error messages
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_epic_file_failed_debug_message)
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Reports that the initial Google Fit connection failed.
     * Writes the exception to error logs
     */
    @JvmStatic
    fun reportInitialFailure(context: Context, e: Exception) {
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_initial_fail_debug_message, e.toString())
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Writes the exception to error logs.
     */
    @JvmStatic
    fun reportSyncError(context: Context, row: FlowsheetDataType, e: Exception) {
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_sync_error_debug_message, row.name, e.toString())
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Logs that a sync was successful but there were no values to sync
     */
    @JvmStatic
    fun logSyncSuccessNoData(context: Context) {
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_sync_success_no_data_debug_message)
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Logs that a sync was successful and data was synced
     */
    @JvmStatic
    fun logSyncSuccessWithData(context: Context) {
        if (PreferenceStore.getDefaultBoolean(MyChartManager.sPrefKeyGFitLogs)) {
            val message = context.getString(R.string.wp_google_fit_sync_success_with_data_debug_message)
            NotificationUtil.sendTrackMyHealthAlertTimestamped(context, message)
            writeLogLine(context, message)
        }
    }

    /**
     * Appends a single line to the log file.
     */
    @JvmStatic
    fun writeLogLine(context: Context, message: String) {
        // Get the external permanent directory
        val directory = FileUtil.FileType.MYCHART_EXTERNAL_PERMANENT.getPath(context)
        // Every message goes to one fixed file that is opened in append mode, so it keeps growing
        // across sessions; nothing here trims or rotates it.
        val file = File(directory, "GoogleFitLogs.txt")

        // Make sure the directory exists
        directory.mkdirs()

        // We have the file path and a message, so append to the file
        val calendar = Calendar.getInstance()
        // The timestamp uses the device's current time zone. Each line looks like "<timestamp> :
        // <message>".
        val messageTimestamp = DateUtil.formatDate(calendar.time, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES_SECONDS, calendar.timeZone)
        // use closes and flushes the writer even if write throws. Any IO exception still reaches
        // the caller, since none of the report methods catch it.
        FileOutputStream(file, true).bufferedWriter().use {
            it.write("$messageTimestamp : $message")
            it.newLine()
        }
    }
}
