/*
 * Maps the JSON field Success to a mutable boolean through Gson.
 */
package com.brivitra.patientengagement.homepage.audit

import com.google.gson.annotations.SerializedName

data class HomePageMenuAuditResponse(
    @field:SerializedName("Success")
    var success: Boolean
)
