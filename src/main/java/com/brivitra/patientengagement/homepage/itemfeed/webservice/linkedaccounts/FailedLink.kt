/*
 * Gson-mapped record of a linked organization whose link failed. It holds whether signup is
 * allowed there and an integer status for the user. equals, hashCode and toString cover all three
 * fields, and organization must be set before any of them is called.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

class FailedLink {

    @SerializedName("Organization")
    lateinit var organization: LinkedOrganization

    @SerializedName("IsSignupAllowed")
    var isSignupAllowed: Boolean = false

    @SerializedName("UserMyChartStatus")
    var userMyChartStatus: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FailedLink) return false

        if (organization != other.organization) return false
        if (isSignupAllowed != other.isSignupAllowed) return false
        if (userMyChartStatus != other.userMyChartStatus) return false

        return true
    }

    override fun hashCode(): Int {
        var result = organization.hashCode()
        result = 31 * result + (if (isSignupAllowed) 1 else 0)
        // Int.hashCode is the value itself. For example, with organization hash h, signup allowed
        // and status 2, the result is (31*h+1)*31+2.
        result = 31 * result + userMyChartStatus.hashCode()
        return result
    }

    override fun toString(): String {
        return "FailedLink(organization=$organization, isSignupAllowed=$isSignupAllowed, userMyChartStatus=$userMyChartStatus)"
    }
}
