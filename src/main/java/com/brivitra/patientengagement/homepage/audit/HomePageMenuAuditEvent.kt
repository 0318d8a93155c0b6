package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

/**
 * Field names in the serialized body come from the annotation values; the query term is cut to 500
 * characters at construction.
 */
data class HomePageMenuAuditEvent(
    val _action: MenuActionType,
    @field:SerializedName("QueryTerm")
    var _queryTerm: String = ""
) {
    @SerializedName("PatientIndex")
    var _patientIndex: Int = 0

    @SerializedName("MatchedMenus")
    val _matchedItems = ArrayList<HomePageMenuSearchItem>()

    @SerializedName("CurrentMenuAction")
    val _actionValue: Int = _action.value

    /**
     * The value numbers are the wire codes for CurrentMenuAction; reordering entries is harmless,
     * but changing a number changes the audit payload.
     */
    enum class MenuActionType private constructor(
        val value: Int,
        val didChangeMenuState: Boolean
    ) {
        MENU_OPEN(0, true),
        MENU_CLOSED(1, false),
        INPUT_ENTERED(2, true),
        INPUT_DELETED(3, true),
        INPUT_CLEARED(4, true),
        MENU_SCROLLED(5, false),
        MENU_SELECTED(6, false);
    }

    @SerializedName("MenuStateChanged")
    val _menuStateChanged: Boolean = _action.didChangeMenuState

    @SerializedName("EventTime")
    val _eventTime: Long = System.currentTimeMillis()
    @SerializedName("Locale")
    val _locale: String = LocaleUtil.getMyChartLocale().toString()

    @SerializedName("SelectedMenu")
    var _selectedMenu: HomePageMenuSearchItem? = null

    init {
        // Runs after the property initializers, so the list is always empty when a secondary
        // constructor starts adding to it.
        _matchedItems.clear()
        // Limit the query term to 500 characters
        _queryTerm = _queryTerm.take(500)
    }

    /**
     * Constructor for creating a home page menu audit event from a selected menu item.
     * This constructor is used when a menu item is selected.
     * @param action The type of menu action being logged.
     * @param queryTerm The search term that was used to find the selected menu item.
     * @param selectedItem The menu item that was selected.
     */
    constructor(action: MenuActionType, queryTerm: String, selectedItem: HomePageMenuSearchItem) : this(action, queryTerm) {
        // Initialize the selected menu item
        this._selectedMenu = selectedItem
    }

    /**
     * Constructor for creating a home page menu audit event from a list of search results.
     * This constructor is used when search results are available.
     * @param action The type of menu action being logged.
     * @param queryTerm The search term used to find the selected menu item.
     * @param searchResults The list of search results returned from whichever API call has occurred. May be null.
     */
    constructor(action: MenuActionType, queryTerm: String, searchResults: List<SearchResult>?) : this(action, queryTerm) {

        // A null result list leaves the matched menus empty.
        if (searchResults != null) {
            for (searchResult in searchResults) {
                val searchItem = HomePageMenuSearchItem.getSearchItemFromSearchResult(searchResult)
                if (searchItem == null) {
                    // Stops at the first result without a usable feature id, so later valid
                    // results are dropped too; a list whose first entry lacks an id records
                    // nothing.
                    break
                } else {
                    _matchedItems.add(searchItem)
                }
            }
        }
    }

    /**
     * These two actions force the pending batch to be sent immediately.
     */
    fun isTerminatingAction(): Boolean {
        return this._action == MenuActionType.MENU_CLOSED || this._action == MenuActionType.MENU_SELECTED
    }

}
