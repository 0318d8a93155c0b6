package epic.mychart.android.library.customobjects;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * An {@link ItemList} of parcelable items that can be written to and read from a Bundle.
 */
public class ParcelableItemList<T extends Parcelable> extends ItemList<T> {

    private static final String ITEMS_KEY = "items";

    public ParcelableItemList() {
        super();
    }

    public ParcelableItemList(int capacity) {
        super(capacity);
    }

    public ParcelableItemList(Bundle bundle) {
        super();
        if (bundle != null) {
            ArrayList<T> items = bundle.getParcelableArrayList(ITEMS_KEY);
            setItems(items);
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ITEMS_KEY, new ArrayList<>(getItems()));
        return bundle;
    }
}
