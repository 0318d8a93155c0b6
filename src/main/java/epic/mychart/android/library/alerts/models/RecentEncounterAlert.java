/*
 * A clickable alert about a past visit that opens the appointments list. At construction it reads
 * the visit date, visitDat and provider name from the DummyAlert's info. Its text shows the
 * formatted date and, when the session calls for it, the patient's nickname, using plain strings
 * rather than plurals.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Tells the user that information from a recent visit is ready to review. The visit is known by
 * its DAT so that an alert the user has already seen is not shown again.
 */
public class RecentEncounterAlert extends BaseAlert {

    /**
     * Null when createOrNull could not build a date from the alert.
     */
    private AlertFormattedDate visitDate;
    private String visitDat;
    private String providerName;

    public RecentEncounterAlert(Context appContext, DummyAlert dummyAlert) {
        super(dummyAlert);
        visitDate = AlertFormattedDate.createOrNull(appContext, dummyAlert, true);
        // visitDat comes from the KEY entry of the alert info and is exposed through getVisitDAT.
        visitDat = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        providerName = dummyAlert.getAlertInfo().getProviderName();
    }

    public String getVisitDAT() {
        return visitDat;
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.APPOINTMENTS_LIST);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        // A missing date becomes an empty string, so the message still formats, with nothing where
        // the date would go.
        String date = visitDate != null ? visitDate.getFormattedDate() : "";
        // Unlike the count-based alerts, these are plain strings with no quantity. The nickname is
        // added only when shouldShowPatientName allows.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getString(R.string.wp_alerts_recentencounter_pt, getPatient().getNickname(), date);
        }
        return context.getString(R.string.wp_alerts_recentencounter, date);
    }
}
