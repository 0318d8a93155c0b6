/*
 * Feeds web server rows to a list. The servers field is the list on display and is the caller's
 * own list, while filteredServers, kept only when filtering is enabled, is the source that every
 * search runs over. A numeric query picks servers whose locations match a table entry indexed by
 * its first two digits, and any other query ranks name matches as exact, then full word, then
 * partial. Publishing a filter result refills the displayed list in that order. Row binding, edit
 * mode and the hidden selected row are handled by one shared WebServerItemViewBinder.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customadapters.BaseListAdapter;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * ListAdapter for web servers.
 */
public class WebServerListAdapter extends BaseListAdapter<WebServer>
{

    /**
     * The very list given to the constructor, not a copy; replaceServers, moveItem and filter
     * publishing change it in place, so the caller's list changes too.
     */
    private final ArrayList<WebServer> servers;
    /**
     * A copy of the starting list, or null when not filterable; filters always search this list
     * rather than the displayed one, so making a query shorter can widen the results again.
     */
    private final ArrayList<WebServer> filteredServers;
    private final Context context;
    private final boolean filterable;
    private final WebServerItemViewBinder itemBinder;


    /**
     * When filterable is false no source copy is made, getFilter returns null and
     * setFilteredServers cannot be used.
     */
    public WebServerListAdapter(Context context, ArrayList<WebServer> webServers, boolean filterable)
    {
        super(context, R.layout.wp_web_server_list_item, webServers);
        servers = webServers;
        filteredServers = filterable ? new ArrayList<>(webServers) : null;
        this.context = context;
        this.filterable = filterable;
        itemBinder = new WebServerItemViewBinder();
    }

    /**
     * Replaces the displayed contents in place but leaves filteredServers alone, so a later filter
     * still searches the list from the constructor or from the last setFilteredServers call.
     */
    public void replaceServers(ArrayList<WebServer> webServers)
    {
        servers.clear();
        servers.addAll(webServers);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Counts the displayed list, which after filtering holds only the matches.
        return servers.size();
    }

    @Override
    public Filter getFilter()
    {
        if (!filterable)
        {
            return null;
        }

        // A new Filter object is built on each call; under the Android Filter contract,
        // performFiltering runs on a worker thread and publishResults runs on the UI thread.
        return new Filter()
        {
            @Override
            @SuppressWarnings("unchecked")
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // A LinkedHashSet drops duplicates and keeps insertion order, which carries the
                // rank order through to the display.
                LinkedHashSet<WebServer> filterSet = new LinkedHashSet<>();

                // A blank query restores every server in the source list.
                if (StringUtils.isBlank(constraint.toString()))
                {
                    filterSet.addAll(filteredServers);
                }
                else
                {
                    // Trimmed and upper-cased with a fixed locale so matching does not depend on
                    // the device language; searchRank receives this form of the text.
                    String filterText = constraint.toString().trim().toUpperCase(Locale.US);
                    filterByQuery(filterText, filterSet);
                }
                results.values = filterSet;
                results.count = filterSet.size();
                return results;
            }

            private void filterByQuery(String filterText, LinkedHashSet<WebServer> filterSet)
            {
                // Stays -1 when the text is not an integer or overflows int, which sends the query
                // to the rank search.
                int queryAreaCode = -1;
                try
                {
                    queryAreaCode = Integer.parseInt(filterText);
                }
                catch (NumberFormatException e)
                {
                    // We'll deal with it.
                }

                // A query of two to five characters that parses to a positive number selects by
                // location; for example, 608 gives index 60 from its first two characters. A
                // single digit, six or more characters, zero or a negative number goes to the name
                // ranking, and the two-character prefix can never exceed 99.
                if (queryAreaCode > 0 && filterText.length() > 1 && filterText.length() < 6)
                {
                    filterByState(Integer.parseInt(filterText.substring(0, 2)), filterSet);
                }
                else
                {
                    filterByRank(filterText, filterSet);
                }
            }

            // Keeps source order and adds each server at most once: the first location equal to
            // any name in the entry stops the scan for that server.
            private void filterByState(int textAreaCode, LinkedHashSet<WebServer> filterSet)
            {
                // Match servers whose locations include a state for the code's first two digits.
                String[] states = STATE_NAMES_BY_AREA_CODE[textAreaCode].split(",");
                for (WebServer server : filteredServers)
                {
                    boolean found = false;
                    // Servers without a locations array never match.
                    if (server.getLocationsArray() != null)
                    {
                        for (String location : server.getLocationsArray())
                        {
                            // Only the location is lowercased, because table names are already
                            // lowercase and are split on bare commas; the comparison is exact,
                            // with no trimming.
                            location = location.toLowerCase(Locale.US);
                            for (String state : states)
                            {
                                if (state.equals(location))
                                {
                                    filterSet.add(server);
                                    found = true;
                                    break;
                                }
                            }

                            if (found)
                            {
                                break;
                            }
                        }
                    }
                }
            }

            /**
             * Filters based on how well the server name matches the provided text.
             * @param filterText The text to filter with.
             * @param filterSet The set to add results to.
             */
            private void filterByRank(String filterText, LinkedHashSet<WebServer> filterSet)
            {
                ArrayList<WebServer> exactList = new ArrayList<>();
                ArrayList<WebServer> fullWordList = new ArrayList<>();
                ArrayList<WebServer> partialWordList = new ArrayList<>();
                // The initial NO_MATCH is overwritten for each server, and servers ranked NO_MATCH
                // fall through the switch and are left out.
                WebServer.CustomerSearchRank searchRank = WebServer.CustomerSearchRank.NO_MATCH;
                for (WebServer server : filteredServers)
                {
                    searchRank = server.searchRank(filterText);
                    switch (searchRank)
                    {
                        case EXACT_MATCH:
                            exactList.add(server);
                            break;

                        case FULL_WORD_MATCH:
                            fullWordList.add(server);
                            break;

                        case PARTIAL_WORD_MATCH:
                            partialWordList.add(server);
                            break;
                    }
                }
                // Adding the lists in this order puts exact matches first, then full-word, then
                // partial, each group in source order.
                filterSet.addAll(exactList);
                filterSet.addAll(fullWordList);
                filterSet.addAll(partialWordList);
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Clears and refills the displayed list in place; a null result leaves the list
                // empty.
                servers.clear();
                if (results != null && results.values != null)
                {
                    servers.addAll((Collection<? extends WebServer>) results.values);
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null convertView gets a freshly inflated row; a recycled one is rebound as it is,
        // relying on the holder stored in its tag.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.wp_web_server_list_item, null);
        }
        WebServer location = servers.get(position);
        bindView(position, location, convertView);

        return convertView;
    }

    /**
     * Resets the selected id to its empty starting value; this takes effect at the next bind,
     * since no change is notified here.
     */
    public void clearSelection()
    {
        itemBinder.setSelectedOrgId("");
    }

    /**
     * For example, moving 1 to 3 uses step 1 and swaps (1,2) then (2,3), so the item lands at 3
     * and the two rows after it shift up. Moving 3 to 1 swaps (3,2) then (2,1). Equal positions
     * swap nothing but still notify.
     */
    public void moveItem(int startPosition, int endPosition)
    {
        // A move that ends at index 0 is ignored whenever row 0 is pinned, under the same test the
        // binder uses.
        if (MyChartManager.isBrandedApp() && endPosition == 0)
        {
            return;
        }
        else if (!MyChartManager.isBrandedApp())
        {
            if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && endPosition == 0)
            {
                return;
            }
        }

        int step = startPosition < endPosition ? 1 : -1;
        // j equals i times step, so it runs 0, 1, 2 forward or 0, -1, -2 backward, giving one swap
        // per position of distance.
        for (int i = 0, j = 0; Math.abs(i) < Math.abs(endPosition - startPosition); j = ++i * step)
        {
            Collections.swap(servers, startPosition + j, startPosition + j + step);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the source that filters search and needs a filterable adapter, since
     * filteredServers is null otherwise; the displayed list stays the same until the next filter
     * runs.
     */
    public void setFilteredServers(Collection<? extends WebServer> servers)
    {
        filteredServers.clear();
        filteredServers.addAll(servers);
    }

    public void selectOrganization(int position)
    {
        // Position refers to the displayed, possibly filtered, list; the binder then draws the row
        // with this org id INVISIBLE.
        itemBinder.setSelectedOrgId(servers.get(position).getOrgId());
    }

    public void setEditMode(boolean editMode)
    {
        itemBinder.setEditMode(editMode);
    }

    @Override
    protected void bindView(int position, WebServer webServer, View convertView)
    {
        itemBinder.bindItem(position, convertView, webServer);

        // After binding, the pinned first row also calls notifyDataSetChanged.
        if (MyChartManager.isBrandedApp() && position == 0)
        {
            notifyDataSetChanged();
        }
        else if (!MyChartManager.isBrandedApp())
        {
            if (WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && position == 0)
            {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Indexed by the first two digits of a numeric query, 0 to 99 across its 100 entries; each
     * entry is one lowercase name, or several joined by commas with no spaces.
     */
    private static final String[] STATE_NAMES_BY_AREA_CODE = {"territories", "massachusetts", "massachusetts,rhode island", "maine,new hampshire",
            "maine", "massachusetts,vermont", "connecticut,new york", "new jersey", "new jersey", "military",
            "new york", "new york", "new york", "new york", "new york", "pennsylvania", "pennsylvania",
            "pennsylvania", "pennsylvania", "delaware,pennsylvania", "washington dc,maryland,virginia", "maryland", "virginia",
            "virginia", "virginia,west virginia", "west virginia", "west virginia", "north carolina", "north carolina",
            "south carolina", "georgia", "georgia", "florida", "florida", "florida",
            "alabama", "alabama", "tennessee", "mississippi,tennessee", "georgia,mississippi",
            "kentucky", "kentucky", "kentucky", "ohio", "ohio",
            "ohio", "indiana", "indiana", "michigan", "michigan",
            "iowa", "iowa", "iowa", "wisconsin", "wisconsin",
            "minnesota", "minnesota", "south dakota", "north dakota", "montana",
            "illinois", "illinois", "illinois", "missouri", "missouri",
            "missouri", "kansas", "kansas", "nebraska", "nebraska",
            "louisiana", "arkansas,louisiana", "arkansas", "oklahoma,texas", "oklahoma",
            "texas", "texas", "texas", "texas", "texas",
            "colorado", "colorado", "wyoming", "idaho,wyoming", "utah",
            "arizona", "arizona", "new mexico", "nevada,new mexico,texas", "nevada",
            "california", "california", "california", "california", "california",
            "california", "california,hawaii", "oregon", "washington", "alaska,washington"};
}
