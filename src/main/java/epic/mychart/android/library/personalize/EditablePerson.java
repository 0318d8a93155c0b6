package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.utilities.ServiceLocator;

/**
 * Represents a person that can be edited.
 */
@SuppressWarnings("unused")
public class EditablePerson {
    @SerializedName("PatientIndex")
    private int patientIndex;
    @SerializedName("DisplayName")
    private String nickname;
    @SerializedName("ColorIndex")
    private Integer colorIndex;
    @SerializedName("Photo")
    private PhotoData photo;
    @SerializedName("PhotoStatus")
    private PersonalPhotoStatus photoStatus;

    private transient IPEPerson person;

    public EditablePerson(Context context, IPEPerson person) {
        // Persons without an index get -1, which no real list position matches.
        if (person instanceof IPEPatientIndex) {
            this.patientIndex = ((IPEPatientIndex)person).getPatientIndex();
        }
        else {
            this.patientIndex = -1;
        }

        this.person = person;

        // Determine if we have a photo already
        if (person.getPhoto(context, false) != null) {
            photoStatus = PersonalPhotoStatus.PHOTO_SET;
        }
        else {
            photoStatus = PersonalPhotoStatus.NO_PHOTO;
        }
    }

    /**
     * Tests if the colorIndex of this person has changed.
     */
    private boolean hasColorChanged(Context context) {
        // A null field means "not edited"; each getter then falls back to the backing person.
        if (colorIndex == null) {
            return false;
        }
        // Integer unboxes here because the right side is int, so this compares values, not
        // references.
        return colorIndex != ServiceLocator.getWebServer().getBrandingConfiguration().indexOfPersonColor(context, person.getColor(context));
    }

    /**
     * Tests if the nickname of this person has changed.
     */
    private boolean hasNicknameChanged() {
        if (nickname == null) {
            return false;
        }
        return !nickname.equals(person.getNickname());
    }

    /**
     * Tests if the photo of this person has changed.
     */
    private boolean hasPhotoChanged() {
        boolean hasPhoto = photo != null;
        boolean photoDeleted = photoStatus == PersonalPhotoStatus.PHOTO_DELETED;
        // Any locally set photo counts as a change, even one equal to the existing photo.
        return hasPhoto || photoDeleted;
    }

    /**
     * Applies the local changes for this person to the actual person.
     */
    public void applyChanges() {
        // Only edited fields are pushed; untouched ones stay null and are skipped.
        if (nickname != null) {
            person.updateNickname(nickname);
        }
        if (colorIndex != null) {
            person.updateColorIndex(colorIndex);
        }

        // A new photo wins over a deletion; deletePhoto clears photo so both cannot be pending at
        // once.
        if (photo != null) {
            person.updatePhoto(photo.getBitmap());
        }
        else if (photoStatus == PersonalPhotoStatus.PHOTO_DELETED) {
            person.updatePhoto(null);
        }
    }

    /**
     * Deletes the photo of this person.
     */
    public void deletePhoto() {
        this.photo = null;
        this.photoStatus = PersonalPhotoStatus.PHOTO_DELETED;
    }

    /**
     * Gets the color of this person. If changes have been made, this returns the new color.
     */
    public int getColor(Context context) {
        if (colorIndex != null) {
            return ServiceLocator.getWebServer().getBrandingConfiguration().getPersonColor(context, colorIndex);
        }
        else {
            return person.getColor(context);
        }
    }

    /**
     * Gets the nickname of this person. If changes have been made, this returns the new nickname.
     */
    public String getNickname() {
        if (nickname != null) {
            return nickname;
        }
        return person.getNickname();
    }

    /**
     * Gets the actual person that backs this EditablePerson.
     */
    public IPEPerson getPerson() {
        return person;
    }

    /**
     * Gets the photo of this person. If changes have been made, this returns the new photo.
     */
    public Bitmap getPhoto(Context context) {
        // Deletion hides any existing photo, so callers fall back to a placeholder.
        if (photoStatus == PersonalPhotoStatus.PHOTO_DELETED) {
            return null;
        }
        else if (photo != null) {
            return photo.getBitmap();
        }
        return person.getPhoto(context, false);
    }

    /**
     * Gets the photo status of this person.
     */
    public PersonalPhotoStatus getPhotoStatus() {
        return photoStatus;
    }

    /**
     * Tests if this person has any locally made changes.
     */
    public boolean hasChanges(Context context) {
        return hasNicknameChanged() || hasColorChanged(context) || hasPhotoChanged();
    }

    /**
     * Changes the colorIndex of this person locally.
     */
    public void setColorIndex(Integer colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Changes the nickname of this person locally.
     */
    public void setNickname(String displayName) {
        // Set the nick name.
        displayName = displayName.trim();
        if (StringUtils.isBlank(displayName)) {
            nickname = person.getFullname();
        }
        else {
            nickname = displayName;
        }
    }

    /**
     * Changes the photo of this person locally.
     */
    public void setPhoto(Bitmap bitmap) {
        photo = new PhotoData(bitmap);
        photoStatus = PersonalPhotoStatus.PHOTO_SET;
    }
}
