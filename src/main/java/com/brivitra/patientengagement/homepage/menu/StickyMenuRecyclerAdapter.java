/*
 * Builds StickyHeaderAdapter sections for the menu: one section per menu group when browsing, or a
 * single section of search results under a count or no-results header. Each section binds its
 * header through MenuHeaderView and its rows through MenuRowView. A row click logs a MENU_SELECTED
 * audit event with the section's search text and then forwards the item to the
 * ExploreMoreListener. View type ints map to a private enum: header 0, row 1.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.stickyheader.StickyHeaderAdapter;
import com.brivitra.patientengagement.homepage.ExploreMoreListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuSearchItem;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickyMenuRecyclerAdapter extends StickyHeaderAdapter
{
    private ExploreMoreListener actionHandler;
    private IPEPerson person;

    /*package*/ StickyMenuRecyclerAdapter(Context context, ExploreMoreListener actionHandler, IPEPerson ipePerson)
    {
        super(context);

        this.actionHandler = actionHandler;
        this.person = ipePerson;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes from a section's getHeaderViewType or getDataItemViewType; any other
        // value maps to UNKNOWN, falls through the switch and throws.
        MenuViewType menuViewType = MenuViewType.fromViewId(viewType);
        switch(menuViewType)
        {
            case HEADER:
                return new MenuViewHolder(inflater.inflate(R.layout.wp_hmp_menu_header, parent, false));
            case ROW:
                return new MenuViewHolder(inflater.inflate(R.layout.wp_hmp_menu_row, parent, false));
        }

        throw new RuntimeException("Invalid Menu View Type");
    }

    @Override
    protected View createHeaderView(Context context)
    {
        // Separate header view, inflated without a parent, used for the pinned sticky header.
        return LayoutInflater.from(context).inflate(R.layout.wp_hmp_menu_header, null, false);
    }

    public void showSearchResults(Context context, List<SearchResult> results, String searchText)
    {
        String noResultsHeaderText;
        List<MenuRowView.RowItem> rows;

        // With 3 results, 3 is both the plural selector and the format argument. Null or empty
        // results give the no-results text and null rows, so the count is 0 but the header still
        // shows.
        if(results != null && results.size() != 0)
        {
            noResultsHeaderText = context.getResources().getQuantityString(R.plurals.wp_home_menu_search_results_found, results.size(), results.size());
            // The rows are copied so the section does not share the caller's list.
            rows = new ArrayList<>(results);
        }
        else
        {
            noResultsHeaderText = context.getResources().getString(R.string.wp_home_menu_search_no_results_found);
            rows = null;
        }

        final String headerText = noResultsHeaderText;

        // Replaces all sections with one; the lambda supplies the header text, and searchText is
        // kept for row-click audits.
        setSections(Collections.<Section>singletonList(new MenuSection(() -> wrapText(headerText), rows, actionHandler, person, searchText)));
    }

    /**
     * Expects a non-null list whose groups have non-null item arrays, as MenuView supplies.
     */
    void setMenuGroups(List<MenuGroup> groups)
    {
        List<Section> sections = new ArrayList<>();
        for(MenuGroup group : groups)
        {
            List<MenuRowView.RowItem> rows = new ArrayList<>();
            for (final HomeMenuItem item : group.getMenuItems())
            {
                // Adapts each item to a row with no sub-text and no matched description, so browse
                // clicks audit a null description.
                rows.add(new MenuRowView.RowItem()
                {
                    @Override
                    public HomeMenuItem getFeature()
                    {
                        return item;
                    }

                    @Override
                    public IImageDataSource getIcon(Context context)
                    {
                        return getFeature().getIcon(context);
                    }

                    @Override
                    public CharSequence getDisplayText()
                    {
                        return getFeature().getDisplayText();
                    }

                    @Override
                    public CharSequence getSubDisplayText()
                    {
                        return null;
                    }

                    @Override
                    public String getMatchedDescription()
                    {
                        return null;
                    }
                });
            }
            // The group itself serves as the header item, and the search text defaults to "".
            sections.add(new MenuSection(group, rows, actionHandler, person));
        }

        setSections(sections);
    }

    /**
     * Header clicks have no effect.
     */
    @Override
    protected void onHeaderClick(int position, View view)
    {

    }

    public static class MenuSection extends StickyHeaderAdapter.Section {

        private MenuHeaderView.HeaderItem header;
        private List<MenuRowView.RowItem> rows;
        private ExploreMoreListener actionHandler;
        private IPEPerson person;
        private String searchText;

        /**
         * Browse-mode constructor; it records an empty search text.
         */
        MenuSection(MenuHeaderView.HeaderItem header, List<MenuRowView.RowItem> rows, ExploreMoreListener actionHandler, IPEPerson ipePerson)
        {
            this(header, rows, actionHandler, ipePerson, "");
        }

        MenuSection(MenuHeaderView.HeaderItem header, List<MenuRowView.RowItem> rows, ExploreMoreListener actionHandler, IPEPerson ipePerson, String searchText) {
            this.header = header;
            this.rows = rows;
            this.actionHandler = actionHandler;
            this.person = ipePerson;
            this.searchText = searchText;
        }

        @Override
        public void onHeaderAttached(View headerView) {
            super.onHeaderAttached(headerView);
            // The pinned sticky header is bound the same way as the inline header.
            if(headerView instanceof  MenuHeaderView) {
                ((MenuHeaderView)headerView).bind(this.header, this.person);
            }
        }

        @Override
        public boolean hasHeader()
        {
            return true;
        }

        @Override
        public boolean showsHeaderWhenEmpty()
        {
            // Keeps the no-results header visible when the rows are null.
            return true;
        }

        @Override
        public int getHeaderViewType()
        {
            return MenuViewType.HEADER.getViewId();
        }

        @Override
        public int getDataCount()
        {
            // Null rows, as in the no-results case, count as zero items.
            if(rows != null)
            {
                return rows.size();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int getDataItemViewType(int position)
        {
            return MenuViewType.ROW.getViewId();
        }

        @Override
        public void bindHeader(RecyclerView.ViewHolder holder)
        {
            super.bindHeader(holder);
            View view = holder.itemView;
            if(view instanceof MenuHeaderView)
            {
                ((MenuHeaderView) view).bind(header, person);
            }
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, final int position)
        {
            if(holder.itemView instanceof MenuRowView)
            {
                // The last-row flag is true only at count minus one, for example position 4 of 5.
                final MenuRowView.RowItem row = rows.get(position);
                ((MenuRowView) holder.itemView).bind(row, position == getDataCount() - 1, person);
                // The listener is set again on every bind because holders are recycled, so it
                // always captures the row now at this position.
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Records the feature ID and the matched description, which is null for
                        // browse rows.
                        HomePageMenuSearchItem menuSearchItem = new HomePageMenuSearchItem(row.getFeature().getId(), row.getMatchedDescription());
                        HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.MENU_SELECTED, searchText,  menuSearchItem));
                        // Forwards the click only after the audit event has been logged, passing
                        // null as the second argument.
                        actionHandler.onMenuAction(v.getContext(), null, row.getFeature());
                    }
                });
            }
        }
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        MenuViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * The IDs must match what the sections report as view types; UNKNOWN, at -1, catches any
     * unmatched value.
     */
    private enum MenuViewType {
        UNKNOWN(-1),
        HEADER(0),
        ROW(1);

        private int _viewId;

        private MenuViewType(int viewId) {
            this._viewId = viewId;
        }

        /**
         * Scans all three values in a linear search.
         */
        public static MenuViewType fromViewId(int viewId) {
            for (MenuViewType menuType : MenuViewType.values()) {
                if (menuType.getViewId() == viewId) {
                    return menuType;
                }
            }
            return UNKNOWN;
        }

        public int getViewId() {
            return _viewId;
        }
    }

    /**
     * Returns the text unchanged, typed as a CharSequence for the header lambda.
     */
    private static CharSequence wrapText(String text)
    {
        return text;
    }

}
