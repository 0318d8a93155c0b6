/*
 * Holds the login session ticket string and its encryption method, and can be passed between
 * Android components as a Parcelable. updateTicket can swap the value while the method stays
 * fixed. Parceling writes the value first and then the method's enum name, and reading expects the
 * same order.
 */
package com.brivitra.patientengagement.authentication.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.TicketEncryptionMethod;

/**
 * The session ticket the server hands out at login, with the method used to encrypt it.
 */
public class SessionTicket implements Parcelable {

    public static final Creator<SessionTicket> CREATOR = new Creator<SessionTicket>() {
        @Override
        public SessionTicket createFromParcel(Parcel in) {
            return new SessionTicket(in);
        }

        @Override
        public SessionTicket[] newArray(int size) {
            return new SessionTicket[size];
        }
    };

    /**
     * This field is not final because updateTicket replaces it.
     */
    private String _value;
    private final TicketEncryptionMethod _encryptionMethod;

    public SessionTicket(String value, TicketEncryptionMethod encryptionMethod) {
        _value = value;
        _encryptionMethod = encryptionMethod;
    }

    protected SessionTicket(Parcel in) {
        _value = in.readString();
        String method = in.readString();
        // A null method is written as a null string and read back as null; a name that matches no
        // constant makes valueOf throw.
        _encryptionMethod = method == null ? null : TicketEncryptionMethod.valueOf(method);
    }

    public String getValue() {
        return _value;
    }

    public TicketEncryptionMethod getEncryptionMethod() {
        return _encryptionMethod;
    }

    /**
     * Replaces the ticket with the refreshed one the server sent back.
     */
    public void updateTicket(String value) {
        _value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_value);
        dest.writeString(_encryptionMethod == null ? null : _encryptionMethod.name());
    }
}
