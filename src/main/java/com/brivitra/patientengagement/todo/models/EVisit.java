/*
 * Models an e-visit request: the reason text and its id, plus five flags about responses and
 * providers. Gson maps the fields from JSON by name, and the object is carried between components
 * as a Parcelable. getEVisitStatus reduces the flags, together with a submitted flag from the
 * caller, to one EVisitStatus. @Keep marks the class and enum so they are not removed when code is
 * shrunk at build time.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class EVisit implements Parcelable {

    @SerializedName("ReasonForVisit")
    private String _reasonForVisit;

    @SerializedName("ReasonForVisitId")
    private String _reasonForVisitId;

    @SerializedName("HasUnreadResponse")
    private boolean _hasUnreadResponse;

    @SerializedName("HasResponsibleProvider")
    private boolean _hasResponsibleProvider;

    @SerializedName("HasAnyResponse")
    private boolean _hasAnyResponse;

    @SerializedName("HasDeletedResponse")
    private boolean _hasDeletedResponse;

    @SerializedName("IsProviderInitiated")
    private boolean _isProviderInitiated;

    /***
     * Returns evisit status based on states of
     * HasUnreadResponse,HasResponsibleProvider,HasAnyResponse and HasDeletedResponse
     * @param isSubmitted whether the evisit is submitted or not
     * @return returns the current status of the evisit
     */
    public EVisitStatus getEVisitStatus(boolean isSubmitted){
        // The checks run in a fixed priority: unread response, then any response, deleted
        // response, responsible provider, and finally the caller's isSubmitted flag. With unread
        // and any both true, the result is NEW_MESSAGE. With only the responsible provider set and
        // isSubmitted true, the result is UNDER_REVIEW, because the provider check comes first.
        if(_hasUnreadResponse){
            return EVisitStatus.NEW_MESSAGE;
        }else if(_hasAnyResponse){
            return EVisitStatus.READ_MESSAGE;
        }else if(_hasDeletedResponse){
            return EVisitStatus.DELETED_RESPONSE;
        }else if(_hasResponsibleProvider){
            return EVisitStatus.UNDER_REVIEW;
        }else if(isSubmitted){
            return EVisitStatus.SUBMITTED;
        }else {
            return EVisitStatus.NOT_YET_SUBMITTED;
        }
    }

    /**
     *The possible states of the eVisit request
     */
    @Keep
    public enum EVisitStatus{
        NOT_YET_SUBMITTED,
        SUBMITTED,
        UNDER_REVIEW,
        NEW_MESSAGE,
        READ_MESSAGE,
        DELETED_RESPONSE
    }

    public EVisit(){}

    public String getReasonForVisit(){ return _reasonForVisit; }
    public String getReasonForVisitId(){ return _reasonForVisitId; }
    /**
     * The getters box the primitive fields, so they never return null.
     */
    public Boolean hasAnyResponse(){ return _hasAnyResponse; }
    public Boolean hasDeletedResponse(){ return _hasDeletedResponse; }
    public Boolean hasResponsibleProvider(){ return _hasResponsibleProvider; }
    public Boolean hasUnreadResponse(){ return _hasUnreadResponse; }
    public Boolean isProviderInitiated(){ return _isProviderInitiated; }

    /**
     * The setters take Boolean and unbox it into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setHasAnyResponse(Boolean newHasAnyResponse){
        _hasAnyResponse = newHasAnyResponse;
    }
    public void setHasDeletedResponse(Boolean newHasDeletedResponse){
        _hasDeletedResponse = newHasDeletedResponse;
    }
    public void setHasResponsibleProvider(Boolean newHasResponsibleProvider){
        _hasResponsibleProvider = newHasResponsibleProvider;
    }
    public void setHasUnreadResponse(Boolean newHasUnreadResponse){
        _hasUnreadResponse = newHasUnreadResponse;
    }
    public void setIsProviderInitiated(Boolean newIsProviderInitiated){
        _isProviderInitiated = newIsProviderInitiated;
    }
    public void setReasonForVisit(String newReasonForVisit){
        _reasonForVisit = newReasonForVisit;
    }
    public void setReasonForVisitId(String newReasonForVisitId){
        _reasonForVisitId = newReasonForVisitId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written before the reason text. The flag order here (unread, responsible
        // provider, any, deleted, provider-initiated) differs from the declaration order, and the
        // parcel constructor must read in exactly this order.
        dest.writeString(_reasonForVisitId);
        dest.writeString(_reasonForVisit);
        dest.writeBooleanArray(new boolean[] {_hasUnreadResponse, _hasResponsibleProvider,
                _hasAnyResponse, _hasDeletedResponse, _isProviderInitiated});
    }

    public EVisit(Parcel in) {
        _reasonForVisitId = in.readString();
        _reasonForVisit = in.readString();

        // The array length must equal the five flags written; Parcel.readBooleanArray throws when
        // the stored length differs.
        boolean[] booleans = new boolean[5];
        in.readBooleanArray(booleans);
        _hasUnreadResponse = booleans[0];
        _hasResponsibleProvider = booleans[1];
        _hasAnyResponse = booleans[2];
        _hasDeletedResponse = booleans[3];
        _isProviderInitiated = booleans[4];
    }

    public static final Creator<EVisit> CREATOR = new Creator<EVisit>() {
        @Override
        public EVisit createFromParcel(Parcel in) {
            return new EVisit(in);
        }

        @Override
        public EVisit[] newArray(int size) {
            return new EVisit[size];
        }
    };
}
