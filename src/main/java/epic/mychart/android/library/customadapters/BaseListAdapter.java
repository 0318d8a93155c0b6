/*
 * Inflates the given layout for each new row and stores the holder from createViewHolder in that
 * row's tag, while recycled rows are reused as they are. Binding then passes through bindView with
 * the row view, then bindViewHolder, and finally the four-argument bindView. A subclass can
 * therefore override whichever level gives it what it needs.
 */
package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A list adapter that inflates one layout per row and keeps a view holder in each row's tag.
 *
 * @param <T> the type of the rows' items
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

    private final int mResource;

    public BaseListAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
            // The holder is made only once per inflated row and recycled rows keep theirs, so
            // createViewHolder must not depend on the position.
            view.setTag(createViewHolder(view));
        }
        bindView(position, getItem(position), view);
        return view;
    }

    /**
     * @return the holder of the row's views, kept in the row's tag
     */
    protected Object createViewHolder(View view) {
        // With this default the holder passed down is null, so a subclass without its own holder
        // should override the three-argument bindView and use the row view instead.
        return null;
    }

    protected void bindView(int position, T item, View convertView) {
        bindViewHolder(position, item, convertView.getTag(), getContext());
    }

    protected void bindViewHolder(int position, T item, Object viewHolder, Context context) {
        bindView(position, item, viewHolder, context);
    }

    protected void bindView(int position, T item, Object viewHolder, Context context) {
    }
}
