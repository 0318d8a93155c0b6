/*
 * Three photo states a person can have, which Gson reads and writes as the string code annotated
 * on each.
 */
package epic.mychart.android.library.personalize;

import com.google.gson.annotations.SerializedName;

/**
 * Whether a person has a photo, and whether the user has removed it.
 */
public enum PersonalPhotoStatus {
    @SerializedName("0")
    NO_PHOTO,
    @SerializedName("1")
    PHOTO_SET,
    @SerializedName("2")
    PHOTO_DELETED
}
