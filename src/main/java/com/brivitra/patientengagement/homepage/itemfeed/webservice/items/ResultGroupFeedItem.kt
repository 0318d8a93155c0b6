/*
 * Gson-mapped feed item that carries the display texts of a result group and picks the layout that
 * renders it.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

data class ResultGroupFeedItem(

    @SerializedName("TitleDisplayText") val titleDisplayText: String? = null,
    @SerializedName("ResultGroupDetailsText") val resultGroupDetailsText: String? = null,
    @SerializedName("NewCommentText") val newCommentText: String? = null

): FeedItem() {

    /**
     * Negates StringUtils.isBlank on newCommentText, so the comment text shows only when that
     * check finds content.
     */
    fun shouldShowNewCommentText() = !StringUtils.isBlank(newCommentText)

    override fun getViewHolderLayoutId() = R.layout.wp_hmp_feed_result_group
}
