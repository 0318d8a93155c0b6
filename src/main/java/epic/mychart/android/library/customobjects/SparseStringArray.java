package epic.mychart.android.library.customobjects;

import android.util.SparseArray;

/**
 * Strings kept under integer keys.
 */
public class SparseStringArray {

    private final SparseArray<String> mValues = new SparseArray<>();

    public String get(int key) {
        return mValues.get(key);
    }

    public void put(int key, String value) {
        mValues.put(key, value);
    }

    public int size() {
        return mValues.size();
    }
}
