package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.homepage.HealthSummaryIcons;
import com.brivitra.patientengagement.homepage.menu.IHomeMenuItem;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

/**
 * Represents a search result. Contains and knows how to display the search result's feature along with a rating it
 * received.
 */
public class SearchResult implements MenuRowView.RowItem, Comparable<SearchResult> {
    /**
     * The feature this result points to; its id alone decides equality.
     */
    private IHomeMenuItem _feature;

    /**
     * The rating this result received.
     */
    private SearchRating _rating;

    /**
     * The text displayed for this result.
     */
    private CharSequence _displayText;
    /**
    The descriptor for this result's icon
     */
    private String _iconDescriptor;
    /**
     * The text sub-displayed for this result.
     */
    private CharSequence _subDisplayText;
    /**
     * The text matched during this result's search.
     */
    private String _matchedDescription;

    /**
     * Instantiates a SearchResult with its feature.
     * @param feature Feature associated with this result.
     */
    public SearchResult(IHomeMenuItem feature) {
        _feature = feature;
    }

    /**
     * Instantiates a SearchResult with all of its properties.
     * @param feature Feature associated with this result.
     * @param rating Rating this result received.
     * @param displayText Text displayed for this result.
     * @param subDisplayText Text sub-displayed for this result.
     * @param iconDescriptor Descriptor for this result's icon.
     * @param matchedDescription Text matched during this result's search.
     */
    public SearchResult(IHomeMenuItem feature, SearchRating rating, CharSequence displayText, CharSequence subDisplayText, String iconDescriptor, String matchedDescription) {
        _feature = feature;
        _rating = rating;
        _displayText = displayText;
        _iconDescriptor = iconDescriptor;
        _subDisplayText = subDisplayText;
        _matchedDescription = matchedDescription;
    }

    @Override
    public IHomeMenuItem getFeature() {
        return _feature;
    }

    public SearchRating getRating() {
        return _rating;
    }

    @Override
    public CharSequence getDisplayText() {
        return _displayText;
    }

    @Override
    public String getMatchedDescription() {
        return _matchedDescription;
    }

    @Override
    public IImageDataSource getIcon(Context context) {
        return HealthSummaryIcons.createHealthSummaryIcon(context, _iconDescriptor);
    }

    @Override
    public CharSequence getSubDisplayText() {
        return _subDisplayText;
    }

    /**
     * Orders results by rating only, so results with equal ratings compare as equal even when
     * their features differ; throws if either rating is null.
     */
    @Override
    public int compareTo(SearchResult other) {
        return _rating.compareTo(other.getRating());
    }

    /**
     * Two results are equal when their features share an id, regardless of rating or text, so
     * duplicates of one feature collapse in equality checks.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SearchResult)) {
            return false;
        }
        SearchResult otherSearchResult = (SearchResult)other;
        // hashCode is not overridden alongside this, so hash-based collections may still keep
        // equal results apart.
        return _feature.getId().equals(otherSearchResult.getFeature().getId());
    }
}
