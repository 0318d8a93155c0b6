package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of items parsed from a web service response, with the response's metadata
 * (e.g. LoadMoreDAT), its properties (e.g. Status) and any additional responses (e.g. UseNewLoginPage).
 */
public class ItemList<T> {

    private final List<T> mItems;
    private HashMap<String, String> mMetadata;
    private final HashMap<String, String> mProperties = new HashMap<>();
    private final HashMap<String, String> mAdditionalResponses = new HashMap<>();

    public ItemList() {
        mItems = new ArrayList<>();
    }

    public ItemList(int capacity) {
        mItems = new ArrayList<>(capacity);
    }

    public ItemList(List<T> items) {
        mItems = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return mItems;
    }

    public List<T> getList() {
        return mItems;
    }

    public List<T> getObjects() {
        return mItems;
    }

    public void setItems(List<T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void add(T item) {
        mItems.add(item);
    }

    public int size() {
        return mItems.size();
    }

    public int getCount() {
        return mItems.size();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public boolean hasItems() {
        return !mItems.isEmpty();
    }

    public boolean hasContent() {
        return !mItems.isEmpty();
    }

    public boolean hasRecipients() {
        return !mItems.isEmpty();
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public HashMap<String, String> getMetadata() {
        return mMetadata;
    }

    public void setMetadata(HashMap<String, String> metadata) {
        mMetadata = metadata;
    }

    public void putMetadata(String key, String value) {
        if (mMetadata == null) {
            mMetadata = new HashMap<>();
        }
        mMetadata.put(key, value);
    }

    public HashMap<String, String> getProperties() {
        return mProperties;
    }

    public HashMap<String, String> getAdditionalResponses() {
        return mAdditionalResponses;
    }
}
