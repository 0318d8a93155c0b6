package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One tutorial step: the view to highlight, string and icon resource names looked up by name, and
 * text replacements.
 */
public class PETutorialStepUIModel implements Parcelable {

    @SerializedName("viewId")
    private String viewId;
    @SerializedName("descriptionString")
    private String descriptionKey;
    @SerializedName("descriptionStringProxy")
    private String descriptionProxy;
    @SerializedName("icon")
    private String iconName;
    private HashMap<String, CharSequence> replacements;

    //region Parcelable
    private PETutorialStepUIModel(Parcel in) {
        this.iconName = in.readString();
        this.viewId = in.readString();
        this.descriptionKey = in.readString();
        this.descriptionProxy = in.readString();
        this.replacements = in.readHashMap(PETutorialStepUIModel.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.iconName);
        dest.writeString(this.viewId);
        dest.writeString(this.descriptionKey);
        dest.writeString(this.descriptionProxy);
        dest.writeMap(this.replacements);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PETutorialStepUIModel> CREATOR = new Creator<PETutorialStepUIModel>() {
        @Override
        public PETutorialStepUIModel createFromParcel(Parcel in) {
            return new PETutorialStepUIModel(in);
        }

        @Override
        public PETutorialStepUIModel[] newArray(int size) {
            return new PETutorialStepUIModel[size];
        }
    };
    //endregion

    /**
     * Creates a deep copy of every character in the CharSequence c and returns a new CharSequence
     */
    private static CharSequence copyCharSequence(CharSequence c) {
        // A parcel round-trip copies spans too, so every inserted occurrence gets its own span
        // objects rather than sharing one.
        Parcel p = Parcel.obtain();
        Parcel p2 = Parcel.obtain();

        TextUtils.writeToParcel(c, p, 0);
        byte[] cBytes = p.marshall();
        p2.unmarshall(cBytes, 0, cBytes.length);
        p2.setDataPosition(0);

        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p2);
    }

    /**
     * Applies all replacements in a String, including the ones set on this step and the ones passed in by the host app
     * @param s String to apply replacements to
     * @return String with replacements applied
     */
    private CharSequence applyReplacements(CharSequence s) {
        // Step replacements run before the host's, so host keys also match text that step values
        // introduced.
        s = applyAllReplacements(s, this.replacements);

        s = applyAllReplacements(s, PETutorialController.getStringReplacements());

        return s;
    }

    /**
     * Takes a CharSequence and HashMap of replacement values
     * and searches for each key (String) and replaces it with
     * its corresponding value (CharSequence)
     * @param replaceString CharSequence to apply replacements to
     * @param replacementMap A hashmap of strings to search for, and what values they should be replaced with
     * @return CharSequence with replacements applied
     */
    private static CharSequence applyAllReplacements(CharSequence replaceString,
                                                     HashMap<String, CharSequence> replacementMap) {

        if (replacementMap != null
                && replacementMap.size() > 0
                && !StringUtils.isBlank(replaceString)) {

            for (Map.Entry<String, CharSequence> e : replacementMap.entrySet()) {
                String key = e.getKey();
                CharSequence replacement = e.getValue();

                if (key != null && !key.isEmpty() && replacement != null) {
                    replaceString = replaceAll(replaceString, key, replacement);
                }
            }
        }

        return replaceString;
    }

    /**
     * Replaces all instances of the given string with the replacement string
     * @param s Actual whole string
     * @param targetString String to search for and replace
     * @param replacementString String to replace with
     * @return String with replacements applied
     */
    private static CharSequence replaceAll(CharSequence s, String targetString, CharSequence replacementString) {
        String string = s.toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(s);
        int substringIndex = string.indexOf(targetString);

        // Searches again after each inserted replacement, so a replacement that contains its own key
        // is not replaced again.
        while (substringIndex > -1) {
            CharSequence replacementSequence
                    = copyCharSequence(replacementString);
            int nextSubstringIndex = substringIndex + targetString.length();
            spannable.replace(substringIndex, nextSubstringIndex, replacementSequence);

            // "inserting" nearly everywhere invalidates substringIndex because the string gets longer,
            // so we have to search through the current state of our spannable
            string = spannable.toString();
            substringIndex = string.indexOf(targetString, substringIndex + replacementSequence.length());
        }

        return spannable;
    }

    // region Getters
    @DrawableRes
    int getIconResId(Context context) {
        int resId = 0;
        if (context != null && !StringUtils.isBlank(iconName)) {
            resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()); //$NON-NLS-1$
        }
        return resId;
    }

    CharSequence getDescription(Context context, PatientContext patientContext) {
        if (context == null) {
            return "";
        }

        String _descriptionKey = descriptionKey;

        // Proxy users see the alternate string when one is given.
        if (patientContext != null && patientContext.isPatientProxy() && descriptionProxy != null) {
            _descriptionKey = descriptionProxy;
        }

        String descriptionString;
        try {
            // A missing name gives id 0, and getString(0) throws NotFoundException, which becomes
            // an empty description.
            int stringResourceId = context.getResources().getIdentifier(_descriptionKey, /*$NON-NLS-$S*/"string", context.getPackageName());
            descriptionString = context.getResources().getString(stringResourceId);
        } catch (Resources.NotFoundException nfe) {
            return "";
        }

        if (patientContext != null && patientContext.getPatient() != null) {
            // Patient-name substitution happens before the general replacements.
            descriptionString = descriptionString.replace("%%PATNAME", patientContext.getPatient().getNickname());
        }

        return applyReplacements(descriptionString);
    }

    @IdRes
    int getViewResId(Context context) {
        int resId = 0;
        if (context != null && !StringUtils.isBlank(viewId)) {
            resId = context.getResources().getIdentifier(viewId, "id", context.getPackageName()); //$NON-NLS-1$
        }
        return resId;
    }

    boolean hasView(Context context) {
        int resId = 0;
        // Like getViewResId, a null viewId gives no view.
        if (this.viewId != null && !this.viewId.isEmpty()) {
            resId = context.getResources().getIdentifier(this.viewId, "id", context.getPackageName()); //$NON-NLS-1$
        }

        return !(resId == 0);
    }
    // endregion

    void setReplacements(HashMap<String, CharSequence> replacements) {
        this.replacements = replacements;
    }
}
