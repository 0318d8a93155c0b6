/*
 * Flattens the titles into one row list that mixes header string ids with titles, and serves
 * RecyclerView from it. setTitles rebuilds the rows, and getItemViewType reads each row's class
 * and completion. onCreateViewHolder then picks the layout and holder, and onBindViewHolder casts
 * the row to what that holder needs. The row list is the only shared state, so every callback
 * relies on setTitles having built it.
 */
package com.brivitra.patientengagement.education.titles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.models.EducationTitle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the assigned titles, and below them the completed titles when those are shown, each
 * section under its own header.
 */
class EducationTitlesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to each title holder when it is bound.
     */
    interface OnTitleSelectedListener {
        void onTitleSelected(EducationTitle title);
    }

    /**
     * Header rows use 0, and title rows use 1 or 2 by completion; each type gets its own layout.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ASSIGNED = 1;
    private static final int VIEW_TYPE_COMPLETED = 2;

    private final OnTitleSelectedListener titleSelectedListener;
    private final IPETheme theme;

    /**
     * Each row is either a header string resource id (Integer) or an EducationTitle.
     */
    private final List<Object> rows = new ArrayList<>();

    EducationTitlesRecyclerViewAdapter(OnTitleSelectedListener titleSelectedListener, IPETheme theme) {
        this.titleSelectedListener = titleSelectedListener;
        this.theme = theme;
    }

    /**
     * Splits the titles by isTitleComplete, keeping input order within each part. A section and
     * its header are added only when the section is non-empty, and the completed section only when
     * showCompleted is true. Example: A, B (done) and C with showCompleted true give the rows
     * assigned header, A, C, completed header, B, which is five items; with false, only the first
     * three remain.
     */
    void setTitles(List<EducationTitle> titles, boolean showCompleted) {
        rows.clear();
        List<EducationTitle> assigned = new ArrayList<>();
        List<EducationTitle> completed = new ArrayList<>();
        if (titles != null) {
            for (EducationTitle title : titles) {
                if (title.isTitleComplete()) {
                    completed.add(title);
                } else {
                    assigned.add(title);
                }
            }
        }
        if (!assigned.isEmpty()) {
            rows.add(R.string.wp_education_titles_assigned_header);
            rows.addAll(assigned);
        }
        if (showCompleted && !completed.isEmpty()) {
            rows.add(R.string.wp_education_titles_completed_header);
            rows.addAll(completed);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // String resource ids autobox to Integer, which is how header rows are told apart from
        // titles.
        Object row = rows.get(position);
        if (row instanceof Integer) {
            return VIEW_TYPE_HEADER;
        }
        return ((EducationTitle) row).isTitleComplete() ? VIEW_TYPE_COMPLETED : VIEW_TYPE_ASSIGNED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // The root of the header layout must be a TextView for this cast to succeed.
                return new HeaderViewHolder((TextView) inflater.inflate(R.layout.wp_education_titles_header, parent, false), theme);
            case VIEW_TYPE_COMPLETED:
                return new TitleViewHolder(inflater.inflate(R.layout.wp_education_titles_completed_item, parent, false), theme);
            default:
                // Assigned rows are built without the theme, unlike the other two holders.
                View view = inflater.inflate(R.layout.wp_education_titles_assigned_item, parent, false);
                return new AssignedTitleViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        // Dispatches on the holder's class, which follows the view type that getItemViewType chose
        // for the same row.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((Integer) row);
        } else if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder) holder).bind((EducationTitle) row, titleSelectedListener);
        } else if (holder instanceof AssignedTitleViewHolder) {
            ((AssignedTitleViewHolder) holder).bind((EducationTitle) row, titleSelectedListener);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
