/*
 * A clickable, non-critical alert from a DummyAlert that opens the documents feature. Its
 * count-based text may include the patient's name.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.utilities.SessionUtil;


/**
 * Tells the user that new documents were released to them.
 */
public class NewReleasedDocumentsAlert extends BaseAlert {

    public NewReleasedDocumentsAlert(DummyAlert alert) {
        // Hands the DummyAlert to BaseAlert; no fields of this class are set.
        super(alert);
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
        return SpringboardFeatureItem.getLaunchIntent(context, BaseFeatureType.MY_DOCUMENTS);
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.MY_DOCUMENTS.getBitmap();
    }

    @Override
    public int getIconResId() {
        // The resource icon is the document center drawable, while the bitmap comes from the
        // documents feature type.
        return R.drawable.branding_springboard_document_center;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // The count selects the plural form and fills the last placeholder. For example, a count
        // of 2 prints 2, with the nickname before it when shouldShowPatientName is true.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newreleaseddocuments_pt, count, getPatient().getNickname(), count);
        }
        return context.getResources().getQuantityString(R.plurals.wp_alerts_newreleaseddocuments, count, count);
    }
}
