/*
 * Presents the patient described by an authentication response as both a patient and a
 * patient-index object for a restricted-access session. Names, flags, the context id, security
 * points and the photo come from the response, and the web service URL falls back to the phonebook
 * entry. Person colors are looked up in the theme held by the shared
 * AuthenticationSessionProvider. The account id is captured once at construction and serves as
 * both the identifier and the WPR id. Setters and update methods call ErrorUtil.throwIfUnavailable
 * instead of changing state.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.utilities.AuthenticationSessionProvider;
import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

public class RestrictedAccessPatient implements IPEPatient, IPEPatientIndex {

    private AuthenticateResponse _authResponse;
    private IAuthenticationComponentAPI.IPhonebookEntry _phonebookEntry;
    private String _wprID;
    /**
     * Cache of the decoded photo, filled lazily by getPhotoBitmap. It stays null until a non-blank
     * base64 photo decodes to a bitmap.
     */
    private Bitmap _photoBitmap;

    public RestrictedAccessPatient (AuthenticateResponse response,  IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry){
        _authResponse = response;
        _phonebookEntry = phonebookEntry;
        // The id is captured once, so getIdentifier and getWPRID both return this reference even
        // if the response's account id is later replaced.
        _wprID = response.getAccountID();
    }

    @Override
    public List<? extends IPEAlert> getAlerts() {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    /**
     * Maps the response's color index to a branded person color. Indexes 2 through 7 pick the
     * matching PERSON_COLOR constant, and any other value, such as 0, 1 or 9, falls back to
     * PERSON_COLOR_1. When the session provider holds no theme, a fixed hex color is parsed
     * instead.
     */
    @Override
    public int getColor(Context context) {
        IPETheme theme = AuthenticationSessionProvider.getInstance().getTheme();
        if (theme != null) {
            IPETheme.BrandedColor personColor;
            switch (_authResponse.getColorIndex()) {
                case 2:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_2;
                    break;
                case 3:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_3;
                    break;
                case 4:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_4;
                    break;
                case 5:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_5;
                    break;
                case 6:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_6;
                    break;
                case 7:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_7;
                    break;
                default:
                    personColor = IPETheme.BrandedColor.PERSON_COLOR_1;
                    break;
            }
            return theme.getBrandedColor(context, personColor);
        } else {
            return Color.parseColor("#258cdb");
        }
    }

    @Override
    public String getFullname() {
        // Uses the preferred name unless it is blank, and otherwise the legal name, which is
        // returned as-is even when it is blank too.
        return !StringUtils.isBlank(_authResponse.getName()) ? _authResponse.getName() : _authResponse.getLegalName();
    }

    @Override
    public String getIdentifier() {
        return _wprID;
    }

    @Override
    public String getNickname() {
        // Falls back through getFullname, so a blank display name and a blank name end at the
        // legal name.
        return !StringUtils.isBlank(_authResponse.getDisplayName()) ? _authResponse.getDisplayName() : getFullname();
    }

    @Override
    public String getNickname(Context context, boolean b) {
        ErrorUtil.throwIfUnavailable();
        return null;
    }

    @Override
    public String getNowContextId() {
        return _authResponse.getNowContextID();
    }

    @Override
    public int getPatientIndex() {
        // Only one patient is represented: index 0 when the response marks the account as a
        // patient, otherwise -1.
        return _authResponse.isPatient() ? 0 : -1;
    }

    @Override
    public Bitmap getPhoto(Context context) {
        // Defaults to the placeholder variant, so callers without a photo still get a bitmap from
        // createPlaceholderBitmap.
        return getPhoto(context, true);
    }

    @Override
    public Bitmap getPhoto(Context context, boolean placeholder) {
        if (placeholder) {
            // The placeholder is sized at 150 dp, converted to pixels and truncated to an int. It
            // is built from the cached photo (possibly null), the person color and the nickname,
            // so getColor and getNickname run on every call.
            int profileSize = (int)UiUtil.dipToPixels(context, 150.0F);
            return UiUtil.createPlaceholderBitmap(context, getPhotoBitmap(), getColor(context), getNickname(), profileSize);
        } else {
            return getPhotoBitmap();
        }
    }

    /**
     * Uses the same index mapping as getColor, but onto the PERSON_TEXT_COLOR constants, with its
     * own fixed fallback when there is no theme.
     */
    @Override
    public int getTextColor(Context context) {
        IPETheme theme = AuthenticationSessionProvider.getInstance().getTheme();
        if (theme != null) {
            IPETheme.BrandedColor personColor;
            switch (_authResponse.getColorIndex()) {
                case 2:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_2;
                    break;
                case 3:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_3;
                    break;
                case 4:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_4;
                    break;
                case 5:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_5;
                    break;
                case 6:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_6;
                    break;
                case 7:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_7;
                    break;
                default:
                    personColor = IPETheme.BrandedColor.PERSON_TEXT_COLOR_1;
                    break;
            }
            return theme.getBrandedColor(context, personColor);
        } else {
            return Color.parseColor("#3a9be5");
        }
    }

    @Override
    public String getWPRID() {
        return _wprID;
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        if (urlType == UrlType.Interconnect) {
            // Only the Interconnect URL is known: the response's home URL is used unless it is
            // blank, and then the phonebook URL. Every other URL type yields null.
            return !StringUtils.isBlank(_authResponse.getHomeUrl()) ? _authResponse.getHomeUrl() : _phonebookEntry.getUrl();
        }

        return null;
    }

    @Override
    public boolean hasSecurityPoint(String s) {
        // A security point is granted only on an exact string match in the response's enabled
        // feature list.
        return _authResponse.getFeatureInformation().getEnabledFeatures().contains(s);
    }

    @Override
    public boolean isAdmitted() {
        return _authResponse.isAdmitted();
    }

    @Override
    public boolean isInED() {
        return _authResponse.isInED();
    }

    /**
     * This restricted model is read-only, so each mutator just calls throwIfUnavailable.
     */
    @Override
    public void setNowContextId(String s) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void updateColorIndex(int i) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void updateNickname(String s) {
        ErrorUtil.throwIfUnavailable();
    }

    @Override
    public void updatePhoto(Bitmap bitmap) {
        ErrorUtil.throwIfUnavailable();
    }

    /**
     * Returns the cached bitmap when there is one; otherwise it decodes the response's base64
     * photo. Base64.decode throws IllegalArgumentException on malformed input. BitmapFactory
     * returns null for bytes it cannot decode, which leaves the cache empty, so the next call
     * decodes again.
     */
    private Bitmap getPhotoBitmap(){
        if(_photoBitmap != null)
            return _photoBitmap;

        if(!StringUtils.isBlank(_authResponse.getPhotoBase64())){
            byte[] bytes = Base64.decode(_authResponse.getPhotoBase64(), Base64.DEFAULT);
            _photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return _photoBitmap;
    }
}
