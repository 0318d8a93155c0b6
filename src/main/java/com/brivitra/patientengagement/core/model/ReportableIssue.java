/*
 * Collects what support needs about a failed call. The organization comes from a phonebook entry
 * at construction. The URL, status code, device, app version and network type are filled in only
 * when populateDetails runs. The connection and context are transient and never parceled, so
 * populateDetails must run before the issue is parceled. A copy rebuilt from a Parcel has neither,
 * and calling populateDetails on it would refresh only the device model and OS version.
 */
package com.brivitra.patientengagement.core.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The details of a failed server call that the user can send to the organization's support.
 */
public class ReportableIssue implements Parcelable {
    private String orgId;
    private String orgName;
    /**
     * -1 means no status was read, either because no connection was given or because reading the
     * response code failed.
     */
    private int httpStatusCode = -1;
    private String url;
    private String deviceModel;
    private String osVersion;
    private String appVersion;
    private String connectionType;

    /**
     * These are not written to the Parcel, so they exist only on the object built by the public
     * constructor.
     */
    private transient HttpURLConnection connection;
    private transient Context context;

    /**
     * Any argument may be null; a null entry leaves the organization ID and name null.
     */
    public ReportableIssue(@Nullable IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, @Nullable HttpURLConnection connection, @Nullable Context context) {
        if (phonebookEntry != null) {
            orgId = phonebookEntry.getOrgId();
            orgName = phonebookEntry.getName();
        }
        this.connection = connection;
        this.context = context;
    }

    protected ReportableIssue(Parcel in) {
        orgId = in.readString();
        orgName = in.readString();
        httpStatusCode = in.readInt();
        url = in.readString();
        deviceModel = in.readString();
        osVersion = in.readString();
        appVersion = in.readString();
        connectionType = in.readString();
    }

    /**
     * Fills in the status and address of the failed call and the device, app and network details.
     */
    public void populateDetails() {
        // Without a connection, the URL stays null and the status stays -1.
        if (connection != null) {
            url = connection.getURL() != null ? connection.getURL().toString() : null;
            try {
                // getResponseCode connects and reads the response if that has not happened yet; an
                // IOException leaves the status at -1.
                httpStatusCode = connection.getResponseCode();
            } catch (IOException e) {
                httpStatusCode = -1;
            }
        }
        // Device model and OS version come from Build, so they are filled even without a context.
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        if (context != null) {
            try {
                // Any failure to look up the package info leaves the app version null instead of
                // stopping the steps that follow.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = null;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service leaves the capabilities null, and that is reported as
            // NULL below.
            NetworkCapabilities capabilities = connectivityManager == null ? null : connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                // Wi-Fi is checked before cellular, so a network with both transports reports
                // WIFI. Without a context, connectionType stays null rather than "NULL".
                connectionType = "NULL";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionType = "WIFI";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connectionType = "MOBILE";
            } else {
                connectionType = "OTHER";
            }
        }
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getUrl() {
        return url;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field.
        dest.writeString(orgId);
        dest.writeString(orgName);
        dest.writeInt(httpStatusCode);
        dest.writeString(url);
        dest.writeString(deviceModel);
        dest.writeString(osVersion);
        dest.writeString(appVersion);
        dest.writeString(connectionType);
    }

    public static final Creator<ReportableIssue> CREATOR = new Creator<ReportableIssue>() {
        @Override
        public ReportableIssue createFromParcel(Parcel in) {
            return new ReportableIssue(in);
        }

        @Override
        public ReportableIssue[] newArray(int size) {
            return new ReportableIssue[size];
        }
    };
}
