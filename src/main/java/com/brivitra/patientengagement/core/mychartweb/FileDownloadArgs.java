/*
 * Carries what a web page's download needs (URI, user agent, content disposition, MIME type and
 * length) and turns it into a DownloadManager request. It is Parcelable so it can travel inside
 * Bundles, such as the arguments of ExternalJumpDialogFragment. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.OrganizationContext;

public class FileDownloadArgs implements Parcelable {
    private Uri uri;
    private String userAgent;
    private String contentDisposition;
    private String mimeType;
    private long contentLength;

    public FileDownloadArgs(Uri uri, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.uri = uri;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }

    /**
     * The request runs outside the WebView, so the WebView's cookies for this URI are copied into
     * a cookie header, and the same user agent is sent, so the server sees the same session.
     */
    public DownloadManager.Request createDownloadRequest(Context context, OrganizationContext organizationContext) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(uri.toString()));
        request.addRequestHeader("User-Agent", userAgent);
        // The notification stays visible during the download and remains after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The description naming the organization's brand is added only when an organization is
        // known. Otherwise the request has none.
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            request.setDescription(context.getString(R.string.wp_core_mychartweb_download_description, organizationContext.getOrganization().getMyChartBrandName()));
        }
        // The notification title is a file name guessed from the URL, the Content-Disposition
        // header and the MIME type.
        request.setTitle(URLUtil.guessFileName(uri.toString(), contentDisposition, mimeType));
        request.setMimeType(mimeType);
        return request;
    }

    //
    // Parcelable Implementation
    //

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here (uri, userAgent, contentDisposition, mimeType, contentLength) must match
        // the reads in the Parcel constructor.
        parcel.writeParcelable(uri, i);
        parcel.writeString(userAgent);
        parcel.writeString(contentDisposition);
        parcel.writeString(mimeType);
        parcel.writeLong(contentLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads fields in exactly the order writeToParcel wrote them. Any reordering would shift every
     * later value.
     */
    private FileDownloadArgs(Parcel parcel) {
        uri = parcel.readParcelable(Uri.class.getClassLoader());
        userAgent = parcel.readString();
        contentDisposition = parcel.readString();
        mimeType = parcel.readString();
        contentLength = parcel.readLong();
    }

    public static final Creator<FileDownloadArgs> CREATOR = new Creator<FileDownloadArgs>() {
        @Override
        public FileDownloadArgs createFromParcel(Parcel parcel) {
            return new FileDownloadArgs(parcel);
        }

        @Override
        public FileDownloadArgs[] newArray(int i) {
            return new FileDownloadArgs[i];
        }
    };
}
