/*
 * Holds one patient's access record for the portal: identifiers, display names, admission and
 * emergency-department flags, access status and dates, feature information and a photo. Instances
 * come either from Gson, through the no-argument constructor and the SerializedName keys, or from
 * an AuthenticateResponse, which copies the fields it offers and sets fixed defaults for the rest.
 * Apart from the lazily built Base64 photo, the fields are only read after construction, since the
 * class has no setters.
 */
package com.brivitra.patientengagement.authentication.login.models;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

/// <summary>
/// Represents a patient's access to the patient portal
/// </summary>
public class PatientAccess {
    @SerializedName("InternalPatientID")
    private String _internalPatientID;
    /**
     * Stays 1 when the JSON has no ColorIndex, because Gson uses the public no-argument
     * constructor, which runs this initializer.
     */
    @SerializedName("ColorIndex")
    private int _colorIndex = 1;
    @SerializedName("AccountID")
    private String _accountID;
    @SerializedName("AllowedServiceAreas")
    private String[] _allowedServiceAreas;
    @SerializedName("FeatureInformation")
    private AccessInformation _featureInformation;
    @SerializedName("HomeURL")
    private String _homeURL;
    @SerializedName("IsAdmitted")
    private boolean _isAdmitted;
    @SerializedName("IsInED")
    private boolean _isInED;
    @SerializedName("Name")
    private String _name;
    @SerializedName("LegalName")
    private String _legalName;
    @SerializedName("DisplayName")
    private String _displayName;
    @SerializedName("Photo")
    private byte[] _photo;
    private String _base64Photo; //lazily encoded from _photo
    @SerializedName("LaunchedForThisContext")
    private boolean _launchedForThisContext;
    @SerializedName("IsSelfProxy")
    private boolean _isSelfProxy;
    @SerializedName("NeedsDataFromHomeDeployment")
    private boolean _needsDataFromHomeDeployment;
    @SerializedName("Status")
    private String _status;
    @SerializedName("TillDate")
    private String _tillDate;
    @SerializedName("TillDateISO")
    private String _tillDateISO;
    @SerializedName("NowContextID")
    private String _nowContextID;
    @SerializedName("IsCareCompanionEnrolled")
    private boolean _isCareCompanionEnrolled;

    public PatientAccess(){
        //Needed for deserializing
    }

    public String getInternalPatientID() {
        return _internalPatientID;
    }

    //region getters
    public String getAccountID() {
        return _accountID;
    }
    public String[] getAllowedServiceAreas(){
        return _allowedServiceAreas;
    }
    public int getColorIndex() {
        return _colorIndex;
    }
    public String getDisplayName() {
        return _displayName;
    }
    public AccessInformation getFeatureInformation(){
        return _featureInformation;
    }
    public String getHomeURL(){
        return _homeURL;
    }
    public String getLegalName() {
        return _legalName;
    }
    public String getName(){
        return _name;
    }
    public String getNowContextID() { return _nowContextID; }
    public byte[] getPhoto(){
        return _photo;
    }
    public String getPhotoBase64() {
        // Lazily encode the photo on first request.
        if (_base64Photo != null) {
            return _base64Photo;
        }
        // Base64.DEFAULT wraps output lines and ends with a newline. When there is no photo an
        // empty string is cached, so later calls return it at once without checking the photo
        // again.
        if (getPhoto() != null) {
            _base64Photo = Base64.encodeToString(getPhoto(), Base64.DEFAULT);
        } else{
            _base64Photo = "";
        }
        return _base64Photo;
    }
    public String getStatus() {
        return _status;
    }
    public String getTillDate(){
        return _tillDate;
    }
    public String getTillDateISO(){
        return _tillDateISO;
    }
    public boolean isAdmitted() {
        return _isAdmitted;
    }
    public boolean isCareCompanionEnrolled() {
        return _isCareCompanionEnrolled;
    }
    public boolean isInED() {
        return _isInED;
    }
    public boolean isLaunchedForThisContext() {
        return _launchedForThisContext;
    }
    public boolean isNeedsDataFromHomeDeployment() {
        return _needsDataFromHomeDeployment;
    }
    public boolean isSelfProxy() {
        return _isSelfProxy;
    }
    //endregion

    public PatientAccess(AuthenticateResponse authenticateResponse){
        // Copies identity, feature, admission and display data from the login response;
        // InternalPatientID, LaunchedForThisContext and IsSelfProxy are not set here, so they stay
        // null or false.
        _accountID = authenticateResponse.getAccountID();
        _featureInformation = authenticateResponse.getFeatureInformation();
        _homeURL = authenticateResponse.getHomeUrl();
        _isAdmitted = authenticateResponse.isAdmitted();
        _isInED = authenticateResponse.isInED();
        _name = authenticateResponse.getName();
        _legalName = authenticateResponse.getLegalName();
        // These values are fixed rather than taken from the response: no home-deployment data is
        // flagged as needed, the status is "active" and both till dates are null.
        _needsDataFromHomeDeployment = false;
        _status = "active";
        _tillDate = null;
        _tillDateISO = null;
        _photo = authenticateResponse.getPhoto();
        _displayName = authenticateResponse.getDisplayName();
        _allowedServiceAreas = authenticateResponse.getAllowedServiceAreas();
        _nowContextID = authenticateResponse.getNowContextID();
        _isCareCompanionEnrolled = authenticateResponse.isCareCompanionEnrolled();
        // The response's color index replaces the default of 1 set on the field.
        _colorIndex = authenticateResponse.getColorIndex();

    }
}
