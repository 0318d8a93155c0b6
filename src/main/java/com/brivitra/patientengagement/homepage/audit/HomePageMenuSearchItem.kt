/*
 * Turns a menu search result into a Gson-serializable pair of feature id and matched description,
 * or null when the feature is missing or its id is blank.
 */
package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

data class HomePageMenuSearchItem(
    @field:SerializedName("SearchMenuId")
    val id: String,
    @field:SerializedName("SearchMenuMatchedDescription")
    val matchedDescription: String? = ""
) {
    companion object {
        fun getSearchItemFromSearchResult(result: SearchResult): HomePageMenuSearchItem? {
            val feature = result.feature
            // A null here makes the audit event's list constructor stop collecting matches.
            return if (feature == null || StringUtils.isBlank(feature.id)) {
                null
            } else {
                HomePageMenuSearchItem(feature.id, result.matchedDescription)
            }
        }
    }
}
