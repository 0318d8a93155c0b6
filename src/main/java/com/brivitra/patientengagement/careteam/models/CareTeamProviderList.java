package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Represents a list of care team providers.  The visible list can be filtered and sorted by various options.
 */
public class CareTeamProviderList {
    /**
     * Whether or not outpatient providers that have not messaged should be included in the visible list (if set to true).
     * Note: This property only applies to outpatient provider lists.
     */
    private boolean includeOutpatient = false;

    /**
     * When set to false, the visible list of an encounter-specific listing only includes providers that come from
     * structured data or are in the room.  When set to true, the visible list includes all of those providers.
     */
    private boolean filterEnabled = false;

    /**
     * The providers for the patient
     */
    private final IListableProvider[] providers;

    /**
     * The list of providers that are not in the other providers list
     */
    private ArrayList<IListableProvider> allProviders = new ArrayList<>();

    /**
     * The list of encounter specific providers that were added by RTLS or that have a current encounter without coming from structured data
     */
    private ArrayList<IListableProvider> otherProviders = new ArrayList<>();

    /**
     * The filtered and sorted list of providers taken from allProviders
     */
    private ArrayList<IListableProvider> visibleProviders = new ArrayList<>();

    /**
     *  The list of encounter specific providers who are pinned.
     */
    private ArrayList<IListableProvider> pinnedProviders = new ArrayList<>();

    /**
     * The selected sort option
     */
    private ProviderSortOption sortOption;

    CareTeamProviderList(Context context, IListableProvider[] providers) {
        if (providers == null) {
            this.providers = new IListableProvider[0];
        } else {
            this.providers = providers;
        }

        // Only the first element is checked; every element is then cast to
        // EncounterSpecificListableProvider, so a mixed array throws ClassCastException in this
        // loop.
        if (this.providers.length > 0 && this.providers[0] instanceof EncounterSpecificListableProvider) {
            for (IListableProvider listableProvider: this.providers) {
                EncounterSpecificListableProvider esProvider = (EncounterSpecificListableProvider) listableProvider;

                // A provider with a current encounter counts as in the room only when it did not
                // come from structured data; structured-data providers stay in allProviders even
                // with an encounter.
                boolean hasInRoomEncounter = !esProvider.isFromStructuredData() && esProvider.getCurrentEncounter() != null;
                if (esProvider.isAddedViaRtls() || hasInRoomEncounter) {
                    otherProviders.add(listableProvider);
                } else {
                    allProviders.add(listableProvider);
                }

                // Pinning is checked separately from the split above, so a pinned provider also
                // sits in allProviders or otherProviders; excludePinned removes the duplicate when
                // showing the list.
                if (esProvider.isFeatured()) {
                    pinnedProviders.add(listableProvider);
                }
            }
        } else {
            // Copied into a new ArrayList because Arrays.asList returns a fixed-size view backed
            // by the array.
            allProviders = new ArrayList<>(Arrays.asList(this.providers));
        }

        ArrayList<ProviderSortOption> loadedSortOptions = loadSortOptions(context);
        if (loadedSortOptions.size() > 0) {
            // The first option from the list is the default sort.
            sortOption = loadedSortOptions.get(0);
        } else {
            // set the sort option to a no-op since we have no options
            sortOption = new ProviderSortOption(0, "", new Comparator<IListableProvider>() {
                @Override
                public int compare(IListableProvider lhs, IListableProvider rhs) {
                    return 0;
                }
            });
        }

        // Must run after sortOption is set, because refresh sorts with sortOption.comparator.
        refresh();
    }

    /**
     * Refreshes the visibleProviders list based on the includeOutpatient and filterEnabled properties.
     */
    public void refresh() {
        // Cleared first because the filtered branches append to the existing list.
        visibleProviders.clear();

        // The encounter branch is checked first, so includeOutpatient has no effect on an
        // encounter-specific list.
        if (this.isEncounterSpecificListing() && ! this.isFilterEnabled()) {
            // Encounter-specific providers should only show if:
            // 1. The provider comes from structured data, or
            // 2. The provider is in the room
            for (IListableProvider provider: allProviders) {
                if (provider instanceof EncounterSpecificListableProvider) {
                    EncounterSpecificListableProvider esProvider = (EncounterSpecificListableProvider) provider;
                    if (esProvider.isFromStructuredData() || esProvider.isThereNow()) {
                        visibleProviders.add(provider);
                    }
                } else {
                    visibleProviders.add(provider);
                }
            }

        } else if (this.isOutpatientListing() && ! this.isIncludeOutpatient()) {
            // Outpatient providers that have not messaged are hidden unless includeOutpatient is set.

            for (IListableProvider provider: allProviders) {
                if (provider instanceof OutpatientProvider) {
                    OutpatientProvider outpatientProvider = (OutpatientProvider) provider;
                    if (! outpatientProvider.isCareTeamHidden()) {
                        visibleProviders.add(provider);
                    }
                } else {
                    // We'll just allow all other providers through as well (this shouldn't happen).
                    visibleProviders.add(provider);
                }
            }
        } else {
            // Show everything.
            visibleProviders = new ArrayList<>(allProviders);
        }

        // All three lists are re-sorted on every refresh, so a new sort option also reorders the
        // pinned and other lists.
        Collections.sort(visibleProviders, sortOption.comparator);
        Collections.sort(otherProviders, sortOption.comparator);
        Collections.sort(pinnedProviders, sortOption.comparator);
    }

    /**
     * Indicates whether or not the current providers list model is for an outpatient provider list.  The providers
     * array must be an outpatient provider array with at least one outpatient provider.
     * @return True if the providers list is an outpatient list.  False otherwise.
     */
    public boolean isOutpatientListing() {
        // This checks the runtime array type, not the element types; an IListableProvider[]
        // holding only OutpatientProvider objects returns false. An empty array returns false.
        if (providers.length > 0 && providers instanceof OutpatientProvider[]) {
            for (IListableProvider provider: providers) {
                if (((OutpatientProvider) provider).isOutpatient()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Indicates whether or not the current providers list model is for a list of encounter specific providers.  Uses the
     * type of the non-empty providers array to determine if it is an encounter specific list or not.
     * @return True if the providers list is an encounter specific list.  False otherwise.
     */
    public boolean isEncounterSpecificListing() {
        if (providers.length > 0) {
            // Decided by the array's runtime type, so an IListableProvider[] filled with
            // encounter-specific providers is not an encounter listing.
            return providers instanceof EncounterSpecificListableProvider[];
        }
        return false;
    }

    /**
     * Excludes any pinned providers from the passed in list and returns the result.
     * @param providers The list of providers to exclude pinned providers from.
     * @return A new list of providers with the pinned providers excluded.
     */
    public ArrayList<IListableProvider> excludePinned(ArrayList<IListableProvider> providers) {
        ArrayList<IListableProvider> returnList = new ArrayList<>();
        // Membership is tested with contains, which uses equals, against a fresh copy of the
        // pinned list; the cost is about O(n·m).
        ArrayList<IListableProvider> pinnedProviders = this.getPinnedProviders();

        for (IListableProvider provider: providers) {
            if (! pinnedProviders.contains(provider)) {
                returnList.add(provider);
            }
        }

        return returnList;
    }

    // basic accessors

    /**
     * @return The list of pinned providers.
     */
    public ArrayList<IListableProvider> getPinnedProviders() {
        // Copies are returned so callers cannot change the model's internal lists.
        return new ArrayList<>(this.pinnedProviders);
    }

    /**
     * Returns a copy of the list of other providers.
     * @return The list of providers added by RTLS or with a current encounter without coming from structured data
     */
    public ArrayList<IListableProvider> getOtherProviders() {
        return new ArrayList<>(this.otherProviders);
    }

    /**
     * Returns a copy of the filtered and sorted list of visible providers.
     * @return The list of visible providers
     */
    public ArrayList<IListableProvider> getVisibleProviders() {
        return new ArrayList<>(this.visibleProviders);
    }

    /**
     * The currently selected sort option
     * @return The current sort option
     */
    public ProviderSortOption getSortOption() {
        return sortOption;
    }

    /**
     * Returns a list of available sort options for a patient.
     * @param context The context object to load the strings
     * @return A list of available sort options for a patient
     */
    public ArrayList<ProviderSortOption> loadSortOptions(Context context) {

        ArrayList<ProviderSortOption> sortOptions = new ArrayList<>();
        if (this.providers.length > 0 && (providers instanceof EncounterSpecificListableProvider[] || providers instanceof OutpatientProvider[])) {
            IListableProvider provider = this.providers[0];
            // Options come from the first provider only; all providers are taken to share one sort
            // option set. Other array types get an empty list.
            return provider.getSortOptions(context);
        }
        return sortOptions;
    }

    /**
     * Returns an array of displayable sort options.
     * @param context The context object to load the strings
     * @return An array of displayable sort options.
     */
    public ArrayList<CharSequence> getSortOptionNames(Context context) {
        ArrayList<ProviderSortOption> sortOptions = loadSortOptions(context);
        ArrayList<CharSequence> sortOptionNames = new ArrayList<>();
        for (ProviderSortOption sortOption: sortOptions) {
            sortOptionNames.add(sortOption.getLabel());
        }

        return sortOptionNames;
    }

    /**
     * Indicates whether or not the encounter-specific listing has an active (current) encounter for any of the providers on the list.
     * @return True if the response has an active encounter for at least one provider.  False otherwise.
     */
    public boolean hasActiveEncounter() {
        boolean hasActiveEncounter = false;
        for (IListableProvider provider : this.providers) {
            if (provider instanceof EncounterSpecificListableProvider) {
                if (((EncounterSpecificListableProvider) provider).getCurrentEncounter() != null) {
                    hasActiveEncounter = true;
                    break;
                }
            }
        }
        return hasActiveEncounter;
    }

    /**
     * Indicates whether or not the list model has any visible or other providers.
     * @return True if the list model has at least one provider.  False otherwise.
     */
    public boolean hasAnyProviders() {
        // Pinned providers are not counted on their own, but each one is also in the visible or
        // other list before pinned providers are excluded.
        return (getVisibleProviders().size() > 0 || getOtherProviders().size() > 0);
    }

    /**
     * Indicates whether or not we should include outpatient providers that have not messaged.
     * @param includeOutpatient True if we should include those providers.  False otherwise.
     */
    public void setIncludeOutpatient(boolean includeOutpatient) {
        this.includeOutpatient = includeOutpatient;
        this.refresh();
    }

    /**
     * Sets the filter flag for encounter-specific lists.  When false, only providers from structured data or in the
     * room are visible.
     * @param filterEnabled True to show all providers.  False to limit the visible providers
     */
    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
        this.refresh();
    }

    /**
     * Sets the sort option.
     * @param sortOption The sort option to set.
     */
    public void setSortOption(ProviderSortOption sortOption) {
        // A null option would make refresh fail when it reads sortOption.comparator.
        this.sortOption = sortOption;
        this.refresh();
    }

    /**
     * Whether an encounter-specific list holds providers that only show when the filter is
     * enabled.
     */
    public boolean hasInactiveProviders() {
        if (!isEncounterSpecificListing()) {
            return false;
        }
        for (IListableProvider provider : allProviders) {
            EncounterSpecificListableProvider esProvider = (EncounterSpecificListableProvider) provider;
            if (!esProvider.isFromStructuredData() && !esProvider.isThereNow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether an outpatient list holds providers the patient has hidden.
     */
    public boolean hasHiddenProviders() {
        if (!isOutpatientListing()) {
            return false;
        }
        for (IListableProvider provider : allProviders) {
            if (((OutpatientProvider) provider).isCareTeamHidden()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorting by the most recent visit is offered only when some provider has been in the room.
     */
    public boolean canSortByMostRecentlyVisited() {
        for (IListableProvider provider : this.providers) {
            if (provider instanceof EncounterSpecificListableProvider
                    && ((EncounterSpecificListableProvider) provider).getLastInRoom() != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isIncludeOutpatient() {
        return includeOutpatient;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    /**
     * Represents a sort option
     */
    public static class ProviderSortOption {
        private final int id;
        private final String label;
        private final Comparator<IListableProvider> comparator;

        ProviderSortOption(int id, String label, Comparator<IListableProvider> comparator) {
            this.label = label;
            this.id = id;
            this.comparator = comparator;
        }

        /**
         * Returns the id of the sort option
         * @return The id of the sort option
         */
        public int getId() {
            return id;
        }

        /**
         * Returns the label of the sort option
         * @return The label of the sort option
         */
        public String getLabel() {
            return label;
        }
    }
}
