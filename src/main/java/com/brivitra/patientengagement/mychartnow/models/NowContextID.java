/*
 * Enum of Now encounter kinds. Each constant carries its server value, a name string and a header
 * color resource. Lookups from server strings go through getValueFromString, which returns null on
 * no match, and callers such as NowEncounter and ItemFeedTheme map that null to None. Text getters
 * build localized strings from the constant's name, switching to proxy wording when the patient
 * context is a proxy with a nickname. Most image and animation getters return the same resource
 * for every constant.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;

/**
 * The kind of encounter Now is shown for. Each kind has its own texts, colors and images.
 */
public enum NowContextID {
    /**
     * None has an empty server value and is excluded from lookups, so it is reached only as a
     * caller's fallback.
     */
    None("", R.string.wp_now_context_none_name, R.color.wp_now_header_background_default),
    Inpatient("inpatient", R.string.wp_now_context_inpatient_name, R.color.wp_now_header_background_inpatient),
    Emergency("emergency", R.string.wp_now_context_emergency_name, R.color.wp_now_header_background_emergency),
    Outpatient("outpatient", R.string.wp_now_context_outpatient_name, R.color.wp_now_header_background_outpatient);

    private final String value;
    private final int nameResId;
    private final int headerColorResId;

    NowContextID(String value, int nameResId, int headerColorResId) {
        this.value = value;
        this.nameResId = nameResId;
        this.headerColorResId = headerColorResId;
    }

    /**
     * Case-insensitive lookup by the server value; null when nothing matches.
     */
    public static NowContextID getValueFromString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (NowContextID id : values()) {
            // Skipping None keeps an empty or whitespace value from ever matching it.
            if (id != None && id.value.equalsIgnoreCase(value.trim())) {
                return id;
            }
        }
        return null;
    }

    /**
     * Inverse of getValueFromString for non-None constants. None gives its empty value, and null
     * gives null.
     */
    public static String getStringFromValue(NowContextID id) {
        return id == null ? null : id.value;
    }

    /**
     * The server value, which is empty for None.
     */
    public String uniqueIdentifier() {
        return value;
    }

    /**
     * Proxy wording needs the proxy flag, a patient, and a non-blank nickname. Missing any of
     * these falls back to the plain text, so the callers below never format a null nickname.
     */
    private static boolean isProxy(PatientContext patientContext) {
        return patientContext != null && patientContext.isPatientProxy() && patientContext.getPatient() != null
                && !StringUtils.isBlank(patientContext.getPatient().getNickname());
    }

    /**
     * For a proxy with nickname Sam viewing an Emergency encounter, the proxy format receives Sam
     * and the Emergency name. Otherwise the result is just the name.
     */
    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        if (isProxy(patientContext)) {
            return context.getString(R.string.wp_now_context_short_description_proxy, patientContext.getPatient().getNickname(), context.getString(nameResId));
        }
        return context.getString(nameResId);
    }

    public CharSequence getActivityHeader(Context context, PatientContext patientContext) {
        if (isProxy(patientContext)) {
            return context.getString(R.string.wp_now_context_activity_header_proxy, patientContext.getPatient().getNickname());
        }
        return context.getString(R.string.wp_now_context_activity_header);
    }

    /**
     * The title embeds this constant's name string.
     */
    public CharSequence getOtherActivityListTitle(Context context) {
        return context.getString(R.string.wp_now_context_other_activity_list_title, context.getString(nameResId));
    }

    /**
     * The accessibility flag only selects which label string is used.
     */
    public CharSequence getStartDateLabel(Context context, boolean forAccessibility) {
        return context.getString(forAccessibility ? R.string.wp_now_context_start_date_label_accessibility : R.string.wp_now_context_start_date_label);
    }

    public CharSequence getEndDateLabel(Context context, boolean forAccessibility) {
        return context.getString(forAccessibility ? R.string.wp_now_context_end_date_label_accessibility : R.string.wp_now_context_end_date_label);
    }

    public int getGenericErrorMessage() {
        return R.string.wp_now_context_generic_error;
    }

    /**
     * The feature type is ignored, so every feature tab gets the constant's name.
     */
    public int getTabName(MyChartNowFeatureType featureType) {
        return nameResId;
    }

    /**
     * The feature type is ignored here as well, and the icon is the shared careteam drawable.
     */
    public int getTabIcon(MyChartNowFeatureType featureType) {
        return getIcon();
    }

    public int getIcon() {
        return R.drawable.wp_icon_careteam;
    }

    public int getHeaderIcon() {
        return R.drawable.wp_icon_careteam;
    }

    public int getStartDateIcon() {
        return R.drawable.wp_icon_clock;
    }

    public int getEndDateIcon() {
        return R.drawable.calendarwithcheckmark;
    }

    public int getFooterImageLeft() {
        return R.drawable.healthfeed_zerostateplant;
    }

    public int getFooterImageRight() {
        return R.drawable.healthfeed_zerostatesun;
    }

    public int getHeaderBackgroundAnimation() {
        return R.raw.wp_now_header_background_animation;
    }

    public int getWelcomeHeaderAnimation() {
        return R.raw.wp_now_welcome_header_animation;
    }

    /**
     * Resolves the constant's color resource into a color int using the given context.
     */
    public int getHeaderBackgroundColor(Context context) {
        return ContextCompat.getColor(context, headerColorResId);
    }

    public int getItemFeedHeaderTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.wp_now_header_text_color);
    }

    /**
     * Builds a new plain color drawable from the header color on each call.
     */
    public Drawable getItemFeedHeaderBackgroundImage(Context context) {
        return new ColorDrawable(getHeaderBackgroundColor(context));
    }

    public int getItemFeedStartBackgroundImage() {
        return R.drawable.healthfeed_zerostatekite;
    }

    public int getItemFeedEndBackgroundImage() {
        return R.drawable.healthfeed_zerostatehotairballoon;
    }

    /**
     * The unresolved resource id, for callers that resolve it themselves.
     */
    public int getHeaderColorResId() {
        return headerColorResId;
    }
}
