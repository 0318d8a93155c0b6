/*
 * Gson-mapped record of a linked organization with an active link, plus a flag for alerts. equals
 * and hashCode use both fields, so two records match only when the organization and the flag both
 * agree.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

class ActiveLink {

    /**
     * Reading this before it is set throws, and equals, hashCode and toString all read it.
     */
    @SerializedName("Organization")
    lateinit var organization: LinkedOrganization

    @SerializedName("HasAlerts")
    var hasAlerts: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveLink) return false

        if (organization != other.organization) return false
        if (hasAlerts != other.hasAlerts) return false

        return true
    }

    override fun hashCode(): Int {
        var result = organization.hashCode()
        result = 31 * result + (if (hasAlerts) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "ActiveLink(organization=$organization, hasAlerts=$hasAlerts)"
    }
}
