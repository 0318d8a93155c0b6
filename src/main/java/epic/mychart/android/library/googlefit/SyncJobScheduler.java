package epic.mychart.android.library.googlefit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.DeviceUtil2;

import java.util.concurrent.TimeUnit;

/**
 * Manages the scheduling of automatic Google Fit syncs using Android 21+ job api.
 */
public final class SyncJobScheduler
{
	private final JobScheduler jobScheduler;
	private Context context;
	/**
	 * A single fixed job id, so at most one sync job exists at a time, shared across all users and
	 * orgs.
	 */
	static final int jobId = 993314966;
	
	public SyncJobScheduler(Context context) {
		this.context = context;
		this.jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}
	
	/**
	 * Updates the server url in the pending job for the given org id.
	 * @param context Used to get schedule for job
	 * @param orgId ID of the organization for accessing server
	 * @param serverUrl server url associated with organization
	 */
	public static void updateServerUrl(Context context, String orgId, String serverUrl) {
		if (StringUtils.isBlank(orgId) || StringUtils.isBlank(serverUrl)) {
			// Bail out if there's nothing to do.
			return;
		}
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() == jobId) {
				PersistableBundle extras = jobInfo.getExtras();
				// Only the first job with the matching id is checked, and the url is rescheduled
				// only when the stored org matches exactly.
				if (!extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", "").equals(orgId)) {
					// Bail out, because this was a different org.
					return;
				}

				String jobUrl = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", "");
				if (jobUrl.equals(serverUrl)) {
					// Bail out, because the urls match.
					return;
				}

				SyncJobScheduler syncJobScheduler = new SyncJobScheduler(context);
				extras.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", serverUrl);
				// Rescheduling cancels the current job and clears the access token for its linked
				// id.
				syncJobScheduler.scheduleJob(syncJobScheduler.isWifiOnly(), extras);
			}
		}
	}
	
	private String getPendingString(String statParameter) {
		// Returns empty for a job that belongs to another org or user, so that user's tokens are
		// never exposed.
		if (!isConfiguredForCurrentUser()) {
			return "";
		}
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() == jobId) {
				PersistableBundle extras = jobInfo.getExtras();
				return extras.getString(statParameter, "");
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the enabled or disabled automatic sync rows of the pending job.
	 * @param supported true to return the enabled rows, false to return the disabled rows
	 * @return the requested automatic sync rows, or null if there are none.
	 */
	private int[] getPendingRowTypes(boolean supported) {
		if (!isConfiguredForCurrentUser()) {
			return null;
		}
		String statParameter = (supported) ? "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows"
				: "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows";
		
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() != jobId) {
				continue;
			}
			PersistableBundle extras = jobInfo.getExtras();
			int[] rowTypes = extras.getIntArray(statParameter);
			return (rowTypes == null || rowTypes.length == 0) ? null : rowTypes;
		}
		return null;
	}
	
	private boolean orgMatches(String orgId1, String orgId2) {
		// Start with the full org id string...
		String orgIdPart1 = orgId1;
		// ...and the hyphen, if it exists...
		int hyphenIndex = orgIdPart1.indexOf('-');
		// Only the part before the first hyphen is compared. For example, "123-A" matches "123-B".
		if (hyphenIndex > -1) {
			// Get everything up to the hyphen.
			orgIdPart1 = orgIdPart1.substring(0, hyphenIndex);
		}

		// Repeat for the second parameter.
		String orgIdPart2 = orgId2;
		hyphenIndex = orgIdPart2.indexOf('-');
		if (hyphenIndex > -1) {
			orgIdPart2 = orgIdPart2.substring(0, hyphenIndex);
		}

		// Finally, compare the two sides.
		return orgIdPart2.equals(orgIdPart1);
	}
	
	public void cancelSync() {
		String linkedId = getLinkedId();
		if (hasPendingJob()) {
			jobScheduler.cancel(jobId);
		}
		// The token is cleared even when no job exists. It is cleared for the linked id read from
		// the job, which is empty if the job belongs to another user.
		DeviceUtil2.clearAccessToken(linkedId);
	}
	
	public int[] getDisabledRows() {
		return getPendingRowTypes(false);
	}
	
	public int[] getEnabledRows() {
		return getPendingRowTypes(true);
	}
	
	public String getLinkedId() {
		return getPendingString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid");
	}
	
	public String getRefreshToken() {
		return getPendingString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken");
	}
	
	/**
	 * Checks whether the pending job is configured for the current user.
	 *
	 * @return Returns true if the job is still configured for the current user, or false if not or there is no job at all.
	 */
	public boolean isConfiguredForCurrentUser() {
		return matchesPendingJob(CustomStrings.getOrgId(), ServiceLocator.getLocalWprId());
	}
	
	public boolean hasPendingJob() {
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() == jobId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines whether the organization id and wpr id match the pending job.
	 *
	 * @param orgId   the organization ID to be matched with the pending job
	 * @param localWprId the local WPR id to be matched with the pending job
	 * @return Returns true if both parameters match the pending job, otherwise false.
	 */
	public boolean matchesPendingJob(String orgId, String localWprId) {
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() == jobId) {
				PersistableBundle extras = jobInfo.getExtras();

				// Compare the org.
				String pendingOrgId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", "");
				boolean sameOrg = orgMatches(pendingOrgId, orgId);

				// Compare the wprId
				String pendingWprId = extras.getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", "");
				boolean sameWprId = pendingWprId.equals(localWprId);

				// If both matched, we're good!
				if (sameOrg && sameWprId) {
					return true;
				}
			}
		}

		// No pending job matched.
		return false;
	}
	
	public boolean isSyncScheduled() {
		return hasPendingJob();
	}
	
	boolean isWifiOnly() {
		if (!isConfiguredForCurrentUser()) {
			return true;
		}
		for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
			if (jobInfo.getId() != jobId) {
				continue;
			}
			PersistableBundle extras = jobInfo.getExtras();
			// A missing flag reads as 1, so the default is Wi-Fi only, the same as when there is
			// no job.
			int wifiOnly = extras.getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1);
			return wifiOnly != 0;
		}
		return true;
	}
	
	/**
	 * Schedules a job using Android Job api.
	 *
	 * @param wifiOnly true if sync only run with Wi-Fi. Otherwise, false (any connection is allowed)
	 * @param bundle A PersistableBundle contains parameters used to make request to GoogleFit
	 */
	void scheduleJob(boolean wifiOnly, PersistableBundle bundle) {
		ComponentName serviceName = new ComponentName(context, GoogleFitSyncService.class);
		JobInfo.Builder builder = new JobInfo.Builder(SyncJobScheduler.jobId, serviceName)
			.setRequiredNetworkType(getNetworkType(wifiOnly)) // NETWORK_TYPE_ANY or NETWORK_TYPE_UNMETERED
			.setRequiresCharging(false) // default
			.setRequiresDeviceIdle(false) // default
			.setPersisted(true) // survives reboot with RECEIVE_BOOT_COMPLETED set
			.setPeriodic(TimeUnit.MINUTES.toMillis(30))
			.setExtras(bundle);

		// The old job must be cancelled before schedule() runs; cancelling afterwards would remove
		// the new job, since both use the same id.
		if (hasPendingJob()) {
			cancelSync();
		}
		jobScheduler.schedule(builder.build());
	}
	
	private int getNetworkType(final boolean wifiOnly) {
		return wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
	}
}
