/*
 * Joins several adapters into one list, with a header row holding the section's title before each
 * adapter's rows. mTitles and mSections are parallel lists that addSection and clearSections keep
 * in step. getItem, getItemViewType and getView all map a flat position the same way. Each walks
 * the sections, subtracting every section's row count plus one for its header, until the position
 * lands on a header (zero) or inside a section.
 */
package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * A list made of titled sections, each section's rows coming from its own adapter of one view type.
 */
public class SectionedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final Context mContext;
    private final List<String> mTitles = new ArrayList<>();
    private final List<Adapter> mSections = new ArrayList<>();

    public SectionedListAdapter(Context context) {
        mContext = context;
    }

    public void addSection(String title, Adapter adapter) {
        mTitles.add(title);
        mSections.add(adapter);
    }

    public void clearSections() {
        mTitles.clear();
        mSections.clear();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : mSections) {
            // Each section adds its rows plus one header, so an empty section still shows its
            // title; sections of 2 and 0 rows give 4 positions.
            count += section.getCount() + 1;
        }
        return count;
    }

    /**
     * @return the section title for a header row, otherwise the row's item
     */
    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter section = mSections.get(i);
            if (position == 0) {
                return mTitles.get(i);
            }
            if (position <= section.getCount()) {
                return section.getItem(position - 1);
            }
            // Example: with sections of 3 and 2 rows, position 5 is past the first section's 4
            // positions, becomes 1, and maps to row 0 of the second section.
            position -= section.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Rows from every section share one type, so the list may hand a row view recycled from
        // one section to another section's getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (Adapter section : mSections) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position <= section.getCount()) {
                return TYPE_ROW;
            }
            position -= section.getCount() + 1;
        }
        // Positions past the end get IGNORE_ITEM_VIEW_TYPE, so views for them are not recycled.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked; a position past the end counts as enabled because it is not a
        // header.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter section = mSections.get(i);
            if (position == 0) {
                // A recycled header arrives as a TextView, and anything else is replaced by a
                // freshly inflated header row.
                TextView header = convertView instanceof TextView ? (TextView) convertView
                        : (TextView) LayoutInflater.from(mContext).inflate(R.layout.wp_section_header_row, parent, false);
                header.setText(mTitles.get(i));
                return header;
            }
            if (position <= section.getCount()) {
                return section.getView(position - 1, convertView, parent);
            }
            position -= section.getCount() + 1;
        }
        return null;
    }
}
