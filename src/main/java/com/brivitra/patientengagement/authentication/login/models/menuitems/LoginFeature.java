package com.brivitra.patientengagement.authentication.login.models.menuitems;

import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;

/**
 * An object which represents the {@link Feature} model that's used in the Login models, but with a transient
 * {@link LocalImageDataSource} embedded inside of it.
 */
@SuppressWarnings("unused")
public class LoginFeature extends LoginMenuItem {

    /**
     * Marked transient so Gson and Java serialization skip it; only the icon URL inherited from
     * LoginMenuItem survives a round trip.
     */
    private transient LocalImageDataSource _icon;

    /**
     * Creates a new instance of LoginFeature with the given {@link Feature} and {@code languageTag}
     *
     * @param feature     The feature
     * @param languageTag The languageTag tag representing the language string to grab
     */
    public LoginFeature(Feature feature, String languageTag) {
        // All menu fields come from the base constructor; the icon starts null and must be
        // supplied through setIcon.
        super(feature, languageTag);
    }

    /**
     * A transient {@link LocalImageDataSource} representing the image to render for this feature. The instance will be
     * null after serialization and deserialization. Care must be taken to re-set the icon if further image loading is
     * needed.
     *
     * @return The transient {@link LocalImageDataSource} representing the icon to be used as an image when displaying
     * this feature to the user.
     * @see #setIcon(LocalImageDataSource)
     */
    public LocalImageDataSource getIcon() {
        return _icon;
    }

    /**
     * Sets the transient {@link LocalImageDataSource} representing the image to render for this feature.
     *
     * @param icon The image
     */
    public void setIcon(LocalImageDataSource icon) {
        _icon = icon;
    }

    /**
     * No-argument constructor for deserialization; every field stays null until set.
     */
    public LoginFeature() {
    }
}
