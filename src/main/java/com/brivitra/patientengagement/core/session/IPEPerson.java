/*
 * Shared by users and patients: identity, names, colour and photo for the UI, per-type service
 * URLs, security point checks, and setters for colour index, nickname and photo.
 */
package com.brivitra.patientengagement.core.session;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A person in the session: the user who logged in or a patient the user can access.
 */
public interface IPEPerson {

    String getIdentifier();

    String getFullname();

    String getNickname();

    /**
     * The extra arguments let the nickname depend on the Context and on whether pronouns for the
     * current user are allowed.
     */
    String getNickname(Context context, boolean allowCurrentUserPronouns);

    int getColor(Context context);

    int getTextColor(Context context);

    Bitmap getPhoto(Context context);

    Bitmap getPhoto(Context context, boolean generateDefault);

    String getWebServiceUrl(UrlType urlType);

    boolean hasSecurityPoint(String securityPoint);

    void updateColorIndex(int colorIndex);

    void updateNickname(String nickname);

    void updatePhoto(Bitmap photo);
}
