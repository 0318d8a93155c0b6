/*
 * Wraps a new-messages alert: the constructor copies the subject, provider name and message ID out
 * of the source alert's info, and the other methods answer the alert interface from those fields.
 * The count inherited from the base alert drives both the launch target and the plural form of the
 * display text. With a count of one, the launch target is that message's detail deep link, and
 * otherwise it is the message list. The text falls back to a shorter wording when the subject or
 * the provider is missing.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPNewMessagesAlert;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;

/**
 * An alert for new, unread messages.
 */
public class NewMessagesAlert extends BaseAlert implements IWPNewMessagesAlert {
    private String messageSubject;
    private String providerName;
    private String messageId;

    public NewMessagesAlert(DummyAlert alert) {
        super(alert);

        messageSubject = alert.getAlertInfo().getSubject();
        providerName = alert.getAlertInfo().getProviderName();
        // The KEY entry of the alert info is taken as the message ID, which getLaunchIntent sends
        // as the messageid deep-link parameter.
        messageId = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
    }

    @Override
    public Intent getLaunchIntent(Context context) {
        // If we have just one, open that specific message up.
        if (getCount() == 1) {
            // These are the query parameters for the single-message deep link; isencrypted is
            // always the string false, as produced by Boolean.toString.
            HashMap<String, String> params = new HashMap<>();
            params.put("messageid", getMessageId());
            params.put("isencrypted", Boolean.toString(false));
            return DeepLinkRouter.createUrlIntent(DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.MESSAGE_DETAILS, params), context);
        }

        // If we have multiple, open the list view.
        return DeepLinkRouter.createUrlIntent(DeepLinkRouter.buildUrl("epichttp://", DeepLinkFeatureIdentifier.MESSAGES, null), context);
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    protected boolean isEnabledForFeature() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public Bitmap getIcon() {
        return BaseFeatureType.MESSAGES_LIST.getBitmap();
    }

    @Override
    public int getIconResId() {return R.drawable.branding_springboard_messages;}

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // If we're missing any required strings, used the simple one.
        if (StringUtil.isNullOrEmpty(getMessageSubject()) || StringUtil.isNullOrEmpty(getProviderName())) {
            if (SessionUtil.shouldShowPatientName(getPatient())) {
                // getQuantityString uses count twice: the first picks the plural form, e.g. one
                // versus other for 1 or 3 messages, and the last is a format argument so the
                // number shows in the text; the nickname fills the first slot.
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt_2010, count, getPatient().getNickname(), count);
            }

            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_2010, count, count);
        }

        // If we have all of the needed strings, use the better one.
        if (SessionUtil.shouldShowPatientName(getPatient())) {
            // Argument order must match the placeholders of the plural resource: nickname,
            // provider, subject, then count.
            return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage_pt, count, getPatient().getNickname(), getProviderName(), getMessageSubject(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alerts_newmessage, count, getProviderName(), getMessageSubject(), count);
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getMessageSubject() {
        return messageSubject;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }
}
