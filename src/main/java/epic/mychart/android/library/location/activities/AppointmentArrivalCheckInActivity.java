/*
 * Arrival activity for the check-in step. It carries a PatientContext and CheckInData through
 * intent extras and shows a CheckInFragment built from them, finishing when either is missing. On
 * destroy it clears AppointmentLocationManager's update-in-progress flag and marks check-in as
 * started. Backing out of the first screen notifies the registered check-in listener.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.fragments.CheckInFragment;
import epic.mychart.android.library.location.models.CheckInData;

public class AppointmentArrivalCheckInActivity extends AppointmentArrivalActivity
{
    private PatientContext patientContext;
    private CheckInData checkInData;


    /**
     * The extra keys must match those that readIntent looks for.
     */
    public static Intent createIntent(Context context, PatientContext patientContext, CheckInData checkInData)
    {
        Intent intent = new Intent(context, AppointmentArrivalCheckInActivity.class);
        intent.putExtra("patientContext", patientContext);
        intent.putExtra("checkInData", checkInData);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already run readIntent and added the fragment; a missing value,
        // including the no-intent case where readIntent never ran, ends the activity here.
        if (patientContext == null || checkInData == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Runs however the activity ends, including after the early finish in onCreate.
        super.onDestroy();
        AppointmentLocationManager.setUpdateInProgress(false);
        AppointmentLocationManager.setCheckInStarted(true);
    }

    @Override
    public Fragment createContentFragment()
    {
        return CheckInFragment.newInstance(patientContext, checkInData);
    }

    @Override
    public void readIntent(Intent intent) {
        if (intent.hasExtra("patientContext")) {
            patientContext =(PatientContext) intent.getParcelableExtra("patientContext");
        }
        if (intent.hasExtra("checkInData")) {
            checkInData = (CheckInData) intent.getParcelableExtra("checkInData");
        }
    }

    @Override
    public UserContext getUserContext() {
        // The PatientContext is returned as the UserContext, so the base class themes from the
        // patient's organization.
        return patientContext;
    }
    @Override
    public void onCheckInCancelled()
    {
        // The listener is read from AppointmentLocationManager's static state and may be null.
        AppointmentLocationManager.CheckInListener checkInListener = AppointmentLocationManager.getCheckInListener();
        if(checkInListener != null)
        {
            checkInListener.didCancelCheckInWorkflow();
        }
    }
}
