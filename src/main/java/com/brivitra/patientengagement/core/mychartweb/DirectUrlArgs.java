package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

public class DirectUrlArgs implements Parcelable {
    /**
     * A {@link java.util.ArrayList ArrayList} of {@link String Strings} which represent keywords or path elements that
     * identify which tokenization method will be applied to which url.
     */
    private ArrayList<String> urlList;

    /**
     * The full URL which needs to be tokenized and launched
     */
    private final String url;

    /**
     * Optional, but recommended, {@link String title} for the in-workflow sub-app (e.g. "Bill Pay")
     */
    private final String title;

    /**
     * Optional user context, for tokenizing account information from a user other than the one in the session
     * context.
     */
    private UserContext userContext;

    /**
     * Leaves title and userContext null, so the sub-app has no title and the session's own user is
     * used for tokenizing.
     */
    public DirectUrlArgs(@NonNull String url, @NonNull ArrayList<String> urlList) {
        this(url, urlList, null, null);
    }

    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public DirectUrlArgs(@NonNull String url, @NonNull ArrayList<String> urlList, @Nullable String title, @Nullable UserContext userContext) {
        this.url = url;
        this.urlList = urlList;
        this.title = title;
        this.userContext = userContext;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: url, urlList, title,
     * userContext. Changing either side alone corrupts every later field.
     */
    private DirectUrlArgs(Parcel parcel) {
        url = parcel.readString();
        ArrayList<String> urlList = new ArrayList<>();
        parcel.readStringList(urlList);

        // An empty list read from the parcel is swapped for a fresh empty list, so urlList is
        // never null after unparceling.
        if(!urlList.isEmpty()) {
            this.urlList = urlList;
        } else {
            this.urlList = new ArrayList<>();
        }

        title = parcel.readString();
        // Uses UserContext's class loader so the nested Parcelable can be found; the result may be
        // null, since the constructors accept a null userContext.
        userContext = parcel.readParcelable(UserContext.class.getClassLoader());
    }

    //
    // Parcelable Implementation
    //

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the wire format that the Parcel constructor depends on.
        parcel.writeString(url);
        parcel.writeStringList(urlList);
        parcel.writeString(title);
        parcel.writeParcelable(userContext, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DirectUrlArgs> CREATOR = new Creator<DirectUrlArgs>() {
        @Override
        public DirectUrlArgs createFromParcel(Parcel parcel) {
            return new DirectUrlArgs(parcel);
        }

        @Override
        public DirectUrlArgs[] newArray(int i) {
            return new DirectUrlArgs[i];
        }
    };
}
