/*
 * Gson-mapped and Parcelable encounter for Now. It supplies the IPEEncounter identifiers and web
 * service URL, plus dates, features and encounter reasons. The raw ContextID string is parsed on
 * each call into a NowContextID, with None as the fallback. Display helpers delegate to that
 * constant and to the patient context. The Parcel write and read keep a fixed field order, and
 * null dates are encoded with a sentinel long.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The encounter Now is shown for, with its activities and reasons for the visit.
 */
public class NowEncounter implements IPEEncounter, Parcelable {
    /**
     * The CSN key maps to the identifier returned by getIdentifier.
     */
    @SerializedName("CSN") private String identifier;
    @SerializedName("IdentifierType") private String identifierType;
    @SerializedName("SecondaryIdentifier") private String secondaryIdentifier;
    @SerializedName("UCI") private String uci;
    @SerializedName("Location") private String location;
    @SerializedName("ContextID") private String contextId;
    @SerializedName("InterconnectURL") private String webServiceUrl;
    @SerializedName("StartDate") private Date startDate;
    @SerializedName("EndDate") private Date endDate;
    /**
     * The two lists have no initializer, so they stay null when the JSON omits them, and their
     * getters can return null.
     */
    @SerializedName("Features") private ArrayList<Feature> features;
    @SerializedName("EncounterReasons") private ArrayList<EncounterReason> encounterReasons;

    /**
     * Package-private no-argument constructor used when the object is created from JSON.
     */
    @SuppressWarnings("unused")
    NowEncounter() {}

    @Override
    public String getIdentifier() { return identifier; }

    @Override
    public String getIdentifierType() { return identifierType; }

    @Override
    public String getSecondaryIdentifier() { return secondaryIdentifier; }

    @Override
    public String getUci() { return uci; }

    @Override
    public String getLocation() { return location; }

    /**
     * The encounter's own Interconnect URL is used for every URL type it is asked for.
     */
    @Override
    public String getWebServiceUrl(UrlType urlType) { return webServiceUrl; }

    /**
     * The alerts of the patient the encounter belongs to.
     */
    @Override
    public List<? extends IPEAlert> getAlerts(IPEPatient patient) {
        // Either a missing patient or a null alert list gives an immutable empty list.
        if (patient == null || patient.getAlerts() == null) {
            return Collections.emptyList();
        }
        return patient.getAlerts();
    }

    public String getContextId() { return contextId; }

    /**
     * Unknown or missing context ids give None.
     */
    public NowContextID getContextID() {
        // Parsed again on every call rather than cached, so it always follows the current
        // contextId.
        NowContextID id = NowContextID.getValueFromString(contextId);
        return id != null ? id : NowContextID.None;
    }

    public ArrayList<Feature> getFeatures() { return features; }

    public ArrayList<EncounterReason> getEncounterReasons() { return encounterReasons; }

    /**
     * Delegates to the context constant, including its proxy wording.
     */
    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        return getContextID().getShortDescription(context, patientContext);
    }

    /**
     * Returns the header icon, which is the same drawable for every context.
     */
    public int getIcon() {
        return getContextID().getHeaderIcon();
    }

    public CharSequence getStartDateString(Context context) {
        return formatDate(context, startDate);
    }

    public CharSequence getEndDateString(Context context) {
        return formatDate(context, endDate);
    }

    /**
     * A null date or context gives an empty string. Otherwise the date is shown in the device's
     * medium date format.
     */
    private static CharSequence formatDate(Context context, Date date) {
        if (date == null || context == null) {
            return "";
        }
        return DateFormat.getMediumDateFormat(context).format(date);
    }

    /**
     * Greets the signed-in person, or names the patient when viewing someone else's record.
     */
    public CharSequence getWelcomeGreeting(Context context, PatientContext patientContext) {
        // Returns null when there is no patient nickname, so callers must handle a missing
        // greeting. With a nickname, the proxy flag alone chooses between the two greeting
        // strings.
        if (patientContext == null || patientContext.getPatient() == null || StringUtils.isBlank(patientContext.getPatient().getNickname())) {
            return null;
        }
        if (patientContext.isPatientProxy()) {
            return context.getString(R.string.wp_now_welcome_greeting_proxy, patientContext.getPatient().getNickname());
        }
        return context.getString(R.string.wp_now_welcome_greeting, patientContext.getPatient().getNickname());
    }

    public CharSequence getWelcomeHeader(Context context, PatientContext patientContext) {
        // The header wraps the context's short description. For a proxy with a nickname, this
        // yields proxy wording inside the header.
        return context.getString(R.string.wp_now_welcome_header, getContextID().getShortDescription(context, patientContext));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly. Adding
        // a field means changing both places at the same position.
        dest.writeString(identifier);
        dest.writeString(identifierType);
        dest.writeString(secondaryIdentifier);
        dest.writeString(uci);
        dest.writeString(location);
        dest.writeString(contextId);
        dest.writeString(webServiceUrl);
        // Long.MIN_VALUE stands for a null date. A date whose time is exactly that value would
        // read back as null.
        dest.writeLong(startDate == null ? Long.MIN_VALUE : startDate.getTime());
        dest.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTime());
        // A null list is written as a marker that createTypedArrayList reads back as null, so null
        // lists survive the round trip.
        dest.writeTypedList(features);
        dest.writeTypedList(encounterReasons);
    }

    /**
     * Rebuilds the object in the same field order as writeToParcel and maps the sentinel back to a
     * null date.
     */
    private NowEncounter(Parcel in) {
        identifier = in.readString();
        identifierType = in.readString();
        secondaryIdentifier = in.readString();
        uci = in.readString();
        location = in.readString();
        contextId = in.readString();
        webServiceUrl = in.readString();
        long start = in.readLong();
        startDate = start == Long.MIN_VALUE ? null : new Date(start);
        long end = in.readLong();
        endDate = end == Long.MIN_VALUE ? null : new Date(end);
        features = in.createTypedArrayList(Feature.CREATOR);
        encounterReasons = in.createTypedArrayList(EncounterReason.CREATOR);
    }

    /**
     * Required by Parcelable so the framework can recreate encounters from a Parcel.
     */
    public static final Creator<NowEncounter> CREATOR = new Creator<NowEncounter>() {
        public NowEncounter createFromParcel(Parcel source) {
            return new NowEncounter(source);
        }

        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };
}
