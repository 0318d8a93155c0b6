/*
 * Extends the encounter-specific provider with list flags read from JSON (featured and its
 * priority, there-now, added via RTLS, from structured data, and the current encounter) and builds
 * the four sort options for the care team list. Each option pairs a menu item ID and a localized
 * label with a comparator. Every comparator applies compareFeatured first, then its own keys, and
 * ends on the name so that ties fall back to alphabetical order. The extra fields are parceled
 * after everything the parent writes, and the Parcel constructor reads them back in that same
 * order.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.careteam.R;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * EncounterSpecificListableProvider is used to pull contextual information about
 * a care team member.
 */
public class EncounterSpecificListableProvider extends EncounterSpecificProviderBase implements IListableProvider {

    /**
     * featurePriority only matters when featured is true, and then a lower number sorts earlier.
     */
    @SerializedName("IsFeatured")
    private final boolean featured;
    @SerializedName("FeaturePriority")
    private final int featurePriority;
    @SerializedName("IsThereNow")
    private final boolean thereNow;
    @SerializedName("WasAddedViaRTLS")
    private final boolean addedViaRtls;
    @SerializedName("IsFromStructuredData")
    private final boolean fromStructuredData;
    @SerializedName("CurrentEncounterID")
    private final String currentEncounter;

    /**
     * Puts featured providers ahead of the rest. Between two featured providers it orders by
     * priority difference, so priorities 2 and 5 give -3 and the priority-2 provider comes first.
     * It returns 0 when neither is featured, which lets the caller fall through to its own keys.
     */
    private int compareFeatured(EncounterSpecificListableProvider other){
        if (featured && other.featured) {
            return featurePriority - other.featurePriority;
        } else if (featured) {
            return -1;
        } else if (other.featured) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean isFeatured(){
        return featured;
    }

    boolean isThereNow() {
        return thereNow;
    }

    boolean isAddedViaRtls() {
        return addedViaRtls;
    }

    boolean isFromStructuredData() {
        return fromStructuredData;
    }

    /**
     * The encounter the provider is with the patient in now, or null.
     */
    String getCurrentEncounter() {
        return currentEncounter;
    }

    @Override
    public ArrayList<CareTeamProviderList.ProviderSortOption> getSortOptions(final Context context) {
        ArrayList<CareTeamProviderList.ProviderSortOption> options = new ArrayList<>();
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_recency_item,
                context.getResources().getString(R.string.wp_care_team_sorting_recency_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider prov1, IListableProvider prov2) {
                        // Recency order: featured first, then current members ahead of non-current
                        // ones, then the newest start instant first, then name.
                        if (prov1 instanceof EncounterSpecificListableProvider && prov2 instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider enProv1 = (EncounterSpecificListableProvider) prov1;
                            EncounterSpecificListableProvider enProv2 = (EncounterSpecificListableProvider) prov2;
                            int featuredCompare = enProv1.compareFeatured(enProv2);
                            if (featuredCompare != 0) {
                                return featuredCompare;
                            } else if (enProv1.isCurrent() && !enProv2.isCurrent()) {
                                return -1;
                            } else if (!enProv1.isCurrent() && enProv2.isCurrent()) {
                                return 1;
                            } else {
                                // A missing start instant becomes the earliest possible Date, so
                                // providers with no start sort after every dated one under the
                                // reversed comparison below.
                                Date dateA =
                                        enProv1.getStartInstant() != null ?
                                        enProv1.getStartInstant() : new Date(Long.MIN_VALUE);
                                Date dateB =
                                        enProv2.getStartInstant() != null ?
                                        enProv2.getStartInstant() : new Date(Long.MIN_VALUE);
                                // The arguments are reversed (B against A) to sort in descending
                                // order: a start of March 5 comes before a start of March 1.
                                int secondaryInstantCompare = dateB.compareTo(dateA);
                                if (secondaryInstantCompare != 0) {
                                    return secondaryInstantCompare;
                                }
                                return enProv1.getName().compareTo(enProv2.getName());
                            }
                        }
                        return 0;
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_name_item,
                context.getResources().getString(R.string.wp_care_team_sorting_name_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider prov1, IListableProvider prov2) {
                        // Name order: featured providers first, then an ascending String.compareTo
                        // on the null-safe name, which is case-sensitive.
                        if (prov1 instanceof EncounterSpecificListableProvider && prov2 instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider enProv1 = (EncounterSpecificListableProvider) prov1;
                            EncounterSpecificListableProvider enProv2 = (EncounterSpecificListableProvider) prov2;
                            int featuredCompare = enProv1.compareFeatured(enProv2);
                            if (featuredCompare != 0) {
                                return featuredCompare;
                            } else {
                                return enProv1.getName().compareTo(enProv2.getName());
                            }
                        }
                        return 0;
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(
                R.id.wp_careteam_providerlist_filter_menu_sortby_role_item,
                context.getResources().getString(R.string.wp_care_team_sorting_role_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider prov1, IListableProvider prov2) {
                        if (prov1 instanceof EncounterSpecificListableProvider && prov2 instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider enProv1 = (EncounterSpecificListableProvider) prov1;
                            EncounterSpecificListableProvider enProv2 = (EncounterSpecificListableProvider) prov2;
                            int featuredCompare = enProv1.compareFeatured(enProv2);
                            if (featuredCompare != 0) {
                                return featuredCompare;
                            } else {
                                // Compares the full role text built by getRoleText, including the
                                // attending and admitting wording and the organization's
                                // separator, so the order depends on the locale strings.
                                int roleCompare = enProv1.getRoleText(context).compareTo(enProv2.getRoleText(context));
                                if (roleCompare != 0) {
                                    return roleCompare;
                                }

                                return enProv1.getName().compareTo(enProv2.getName());
                            }
                        }
                        return 0;
                    }
                }
        ));
        options.add(new CareTeamProviderList.ProviderSortOption(R.id.wp_careteam_providerlist_filter_menu_sortby_most_recently_visited_item,
                context.getResources().getString(R.string.wp_care_team_sorting_most_recently_visited_option),
                new Comparator<IListableProvider>() {
                    @Override
                    public int compare(IListableProvider prov1, IListableProvider prov2) {
                        // Most-recently-visited order: featured first, then the latest
                        // last-in-room time first, with never-visited providers last, then name.
                        // Unlike recency, this order ignores current membership.
                        if (prov1 instanceof EncounterSpecificListableProvider && prov2 instanceof EncounterSpecificListableProvider) {
                            EncounterSpecificListableProvider enProv1 = (EncounterSpecificListableProvider) prov1;
                            EncounterSpecificListableProvider enProv2 = (EncounterSpecificListableProvider) prov2;

                            int featuredCompare = enProv1.compareFeatured(enProv2);
                            if (featuredCompare != 0) {
                                return featuredCompare;
                            } else {
                                // As with the start instant, a null last-in-room time becomes the
                                // minimum Date so the descending comparison pushes it to the end.
                                Date dateA =
                                        enProv1.getLastInRoom() != null ?
                                                enProv1.getLastInRoom() : new Date(Long.MIN_VALUE);
                                Date dateB =
                                        enProv2.getLastInRoom() != null ?
                                                enProv2.getLastInRoom() : new Date(Long.MIN_VALUE);
                                int secondaryInstantCompare = dateB.compareTo(dateA);
                                if (secondaryInstantCompare != 0) {
                                    return secondaryInstantCompare;
                                }
                                return enProv1.getName().compareTo(enProv2.getName());
                            }
                        }
                        return 0;
                    }
                }
        ));
        return options;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent fields must be written first because the Parcel constructor calls super(in)
        // before reading these six values in the same order.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeInt(featurePriority);
        dest.writeByte((byte) (thereNow ? 1 : 0));
        dest.writeByte((byte) (addedViaRtls ? 1 : 0));
        dest.writeByte((byte) (fromStructuredData ? 1 : 0));
        dest.writeString(currentEncounter);
    }

    /**
     * Reads the parent's fields through super(in), then the list flags in the order writeToParcel
     * wrote them.
     */
    EncounterSpecificListableProvider(Parcel in) {
        super(in);
        featured = in.readByte() != 0;
        featurePriority = in.readInt();
        thereNow = in.readByte() != 0;
        addedViaRtls = in.readByte() != 0;
        fromStructuredData = in.readByte() != 0;
        currentEncounter = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an instance of this exact class. A subclass parceled through its own writeToParcel
     * has to be read with its own CREATOR, because this one would stop before the subclass fields.
     */
    public static final Creator<EncounterSpecificListableProvider> CREATOR = new Creator<EncounterSpecificListableProvider>() {
        @Override
        public EncounterSpecificListableProvider createFromParcel(Parcel in) {
            return new EncounterSpecificListableProvider(in);
        }

        @Override
        public EncounterSpecificListableProvider[] newArray(int size) {
            return new EncounterSpecificListableProvider[size];
        }
    };
}
