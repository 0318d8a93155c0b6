/*
 * Searches the home-page menu as the user types and reports ranked results to a callback. Each
 * text change cancels any queued search and queues a new one, so only the last edit in a quick
 * burst is searched. A run normalizes the query, rates every menu item against its display text
 * and then its synonyms, builds highlighted SearchResult entries, sorts them, logs an audit event
 * and hands the list to the listener. Menu groups and the listener must be set first: without
 * groups the listener receives null, and without a listener no result is delivered.
 */
package com.brivitra.patientengagement.homepage.menu;

import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEvent;
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuItem;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchRating;
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MenuSearcher is a TextWatcher in charge of performing the menu search when integrated to a menu search field.
 */
public class MenuSearcher implements TextWatcher {

    /**
     * Stays null until setMenuGroups is called; searchItems returns null while it is null.
     */
    private List<MenuGroup> menuGroups;
    /**
     * Built with no Looper argument, so it uses the Looper of the thread that creates the
     * searcher, and queued searches run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The last queued search, kept so the next keystroke can cancel it.
     */
    private Runnable pendingSearch;
    private SearchCallback listener;

    /**
     * Set by suppressAudit and cleared at the end of every queued run, so it covers only the next
     * search.
     */
    private boolean auditSuppressed = false;

    /**
     * Rates one item and returns the rating with the text that matched: the display text or one
     * synonym. A match at index 0 returns at once; other matches keep scanning. For example, "pay"
     * against "Bill Pay" is found at index 5 after a space and rates WORD_IN_ITEM, while "Pay
     * Bills" returns START_OF_ITEM.
     */
    private androidx.core.util.Pair<SearchRating, String> matchItem(MenuItem menuItem, String searchString){
        SearchRating searchRating = SearchRating.NO_MATCH;
        // Hyphens become spaces on both sides, so "follow-up" and "follow up" match each other.
        String normalizedSearchString = searchString.replace("-", " ").toLowerCase();
        String normalizedDisplayText = stripAccents(menuItem.getDisplayText()).replace("-", " ").toLowerCase();
        String matchingFieldString = "";
        int searchLength = searchString.length();
        int matchIndex = normalizedDisplayText.indexOf(normalizedSearchString);
        while (matchIndex != -1) {
            matchingFieldString = menuItem.getDisplayText();
            if (matchIndex == 0) {
                // STARTS WITH SEARCH TERM
                return new androidx.core.util.Pair<>(SearchRating.START_OF_ITEM, matchingFieldString);
            }
            // Safe because the index-0 case has already returned.
            char c = normalizedDisplayText.charAt(matchIndex - 1);
            if (c == ' ') {
                // TERM STARTS A WORD
                searchRating = SearchRating.WORD_IN_ITEM;
            } else if (searchRating == SearchRating.NO_MATCH) {
                // TERM IS PART OF A WORD IN NAME
                searchRating = SearchRating.TEXT_IN_ITEM;
            }
            // Resumes after this match, so overlapping matches are skipped.
            matchIndex = normalizedDisplayText.indexOf(normalizedSearchString, matchIndex + searchLength);
        }
        // CHECK SYNONYMS
        String[] synonyms = menuItem.getSynonyms();
        // A display-text rating found above is returned unchanged when there are no synonyms.
        if(synonyms == null) {
            // ITEM HAS NO SYNS TO CHECK FOR MATCH
            return new androidx.core.util.Pair<>(searchRating, matchingFieldString);
        }
        for (String syn : synonyms) {
            String normalizedSynonym = stripAccents(syn).replace("-", " ").toLowerCase();
            matchIndex = normalizedSynonym.indexOf(normalizedSearchString);
            while (matchIndex != -1) {
                if (matchIndex == 0) {
                    // STARTS WITH SEARCH TERM
                    return new androidx.core.util.Pair<>(SearchRating.START_OF_SYNONYM, syn);
                } else {
                    char c = normalizedSynonym.charAt(matchIndex - 1);
                    // A word-start synonym match replaces an earlier rating only when that
                    // rating's value is larger than WORD_IN_SYNONYM's.
                    if (c == ' ' && (searchRating == SearchRating.NO_MATCH || searchRating.getValue() > SearchRating.WORD_IN_SYNONYM.getValue())) {
                        // TERM STARTS A WORD
                        searchRating = SearchRating.WORD_IN_SYNONYM;
                        matchingFieldString = syn;
                    } else if (searchRating == SearchRating.NO_MATCH) {
                        // TERM IS PART OF A WORD
                        searchRating = SearchRating.TEXT_IN_SYNONYM;
                        matchingFieldString = syn;
                    }
                    matchIndex = normalizedSynonym.indexOf(normalizedSearchString, matchIndex + searchLength);
                }
            }
        }
        return new androidx.core.util.Pair<>(searchRating, matchingFieldString);
    }

    /**
     * NFD splits accented letters into base letter plus combining mark, and the regex then drops
     * every non-ASCII character: "café" becomes "cafe", and a query written wholly in a non-Latin
     * script becomes empty.
     */
    private String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[^\\p{ASCII}]", "");
        return s;
    }

    /**
     * Marks each non-overlapping match of the term with a yellow background, using the same hyphen
     * and case folding as matchItem. Blank text yields an empty string; a blank term yields the
     * text with no highlight.
     */
    public CharSequence highlightMatches(String string, String matchTerm) {
        if(StringUtils.isBlank(string)) {
            return "";
        }
        Spannable output = new SpannableString(string);
        String testString = string.replace("-", " ").toLowerCase();
        if(StringUtils.isBlank(matchTerm)) {
            return output;
        }
        String normalizedMatchTerm = matchTerm.replace("-", " ").toLowerCase();
        boolean stillSearching = true;
        int index = 0;
        while (stillSearching) {
            // Searches the folded copy, but the span goes on the original text; both copies have
            // the same length, so the positions line up.
            index = testString.indexOf(normalizedMatchTerm, index);
            if (index != -1) {
                output.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + matchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index += matchTerm.length();
            } else {
                stillSearching = false;
            }
        }
        return output;
    }

    /**
     * Returns null when the query is blank, is emptied by stripping accents, or holds only hyphens
     * and spaces, so "--" becomes "  " and searches nothing.
     */
    public List<SearchResult> search(String searchQuery) {
        if (StringUtils.isBlank(searchQuery)) {
            return null;
        }
        String st = stripAccents(searchQuery.trim()); //remove leading/trailing spaces
        if (StringUtils.isBlank(st)){
            return null;
        }
        if (StringUtils.isBlank(st.replace("-", " "))){
            return null;
        }
        return searchItems(st);
    }

    /**
     * Expects a query that search has already trimmed and stripped of accents, since matchItem
     * strips accents only from the item text.
     */
    public List<SearchResult> searchItems(String string) {
        if(menuGroups == null){
            return null;
        }

        List<SearchResult> searchResults = new ArrayList<>();
        for (MenuGroup group : menuGroups) {
            for(MenuItem menuItem : group.getMenuItems()) {
                // Skips an item that is already in the results under SearchResult equality, which
                // covers items listed in more than one group.
                if(searchResults.contains(new SearchResult(menuItem))){
                    continue;
                }

                androidx.core.util.Pair<SearchRating, String> matchResult = matchItem(menuItem, string);
                SearchRating rating = matchResult.first;
                String matchingString = matchResult.second;
                if(rating == SearchRating.NO_MATCH){
                    continue;
                }

                CharSequence highlightedMatch = highlightMatches(matchingString, string);
                // Odd rating values are display-text matches and even values are synonym matches.
                // A synonym match shows the plain display text and puts the highlighted synonym in
                // the second slot.
                if (rating.getValue() % 2 != 0) {
                    // MATCH IN MENU ITEM NAME
                    searchResults.add(new SearchResult(menuItem, rating, highlightedMatch, null, menuItem.getIconDescriptor(), matchingString));
                } else {
                    // MATCH IN MENU ITEM SYNONYM
                    searchResults.add(new SearchResult(menuItem, rating, menuItem.getDisplayText(), highlightedMatch, menuItem.getIconDescriptor(), matchingString));
                }
            }
        }

        // Orders by SearchResult's own comparison.
        Collections.sort(searchResults);
        return searchResults;
    }

    public void setMenuGroups(List<MenuGroup> groups){
        menuGroups = groups;
    }

    void setListener(SearchCallback searchListener) {
        listener = searchListener;
    }

    /**
     * Call when search results should not be audit logged.
     */
    public void suppressAudit() {
        // Cleared again after the next queued run, so it must be called before each change that
        // should not be audited.
        auditSuppressed = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        // Cancels the previous keystroke's search, so only the newest text is searched.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        // Captures this call's text and counts; the run checks the listener only when it fires,
        // not when it is queued.
        pendingSearch = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (StringUtils.isBlank(text)) {
                        if (!auditSuppressed) {
                            HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(HomePageMenuAuditEvent.MenuActionType.INPUT_CLEARED, ""));
                        }
                        listener.onResults(null);

                    } else {
                        List<SearchResult> searchResults = search(text.toString());
                        // count minus before is positive when characters were added: typing "b"
                        // after "a" gives count 1, before 0, so INPUT_ENTERED; a backspace gives
                        // INPUT_DELETED.
                        HomePageMenuAuditEvent.MenuActionType menuActionType =
                                count - before > 0 ? HomePageMenuAuditEvent.MenuActionType.INPUT_ENTERED
                                        : HomePageMenuAuditEvent.MenuActionType.INPUT_DELETED;
                        HomePageMenuAuditEventUtils.INSTANCE.logEvent(new HomePageMenuAuditEvent(menuActionType, text.toString(), searchResults));

                        listener.onResults(searchResults);
                    }
                }

                // Reset even when no listener is set, so the suppression is used up by this run.
                auditSuppressed = false;
            }
        };

        // Clearing the field posts with no delay so results disappear at once, while typing waits
        // 200 ms and lets the next keystroke cancel the pending search.
        if (StringUtils.isBlank(text)) {
            handler.post(pendingSearch);
        } else {
            handler.postDelayed(pendingSearch, 200);
        }
    }
    /**
     * Receives null when the field is cleared or the query is blank, and otherwise the sorted
     * results, which may be empty.
     */
    public interface SearchCallback {
        void onResults(List<SearchResult> searchResults);
    }
}
