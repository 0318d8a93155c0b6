/*
 * Gson-mapped reply listing active and failed links; either list is null when absent.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

data class LinkedAccountsResponse(
        @SerializedName("ActiveLinks")
        val activeLinks: List<ActiveLink>?,
        @SerializedName("FailedLinks")
        val failedLinks: List<FailedLink>?
)
