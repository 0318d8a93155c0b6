package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * Strings kept under integer keys.
 */
public class SparseStringArray implements Parcelable {

    private final SparseArray<String> mValues = new SparseArray<>();

    public SparseStringArray() {
    }

    protected SparseStringArray(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            mValues.put(key, in.readString());
        }
    }

    public String get(int key) {
        return mValues.get(key);
    }

    public void put(int key, String value) {
        mValues.put(key, value);
    }

    public int size() {
        return mValues.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValues.size());
        for (int i = 0; i < mValues.size(); i++) {
            dest.writeInt(mValues.keyAt(i));
            dest.writeString(mValues.valueAt(i));
        }
    }

    public static final Parcelable.Creator<SparseStringArray> CREATOR = new Parcelable.Creator<SparseStringArray>() {
        @Override
        public SparseStringArray createFromParcel(Parcel source) {
            return new SparseStringArray(source);
        }

        @Override
        public SparseStringArray[] newArray(int size) {
            return new SparseStringArray[size];
        }
    };
}
