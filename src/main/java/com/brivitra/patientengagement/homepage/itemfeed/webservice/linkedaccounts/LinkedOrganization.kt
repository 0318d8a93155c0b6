/*
 * Extends PEOrganizationInfo with a location id and a fallback location id, both read by Gson. The
 * feed matches accounts by comparing their chart id with ceLocationId.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.google.gson.annotations.SerializedName

class LinkedOrganization : PEOrganizationInfo()  {

    @SerializedName("CELocationId")
    var ceLocationId: String? = null

    @SerializedName("FallbackCELocationId")
    var fallbackCeLocationId: String? = null

    // equals/hashCode compare only the location ids, not the PEOrganizationInfo fields.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkedOrganization) return false

        if (ceLocationId != other.ceLocationId) return false
        if (fallbackCeLocationId != other.fallbackCeLocationId) return false

        return true
    }

    override fun hashCode(): Int {
        // Precondition: both ids are non-null, since each !! throws NullPointerException on null.
        // With non-null ids, equal objects get equal hashes.
        var result = ceLocationId!!.hashCode()
        result = 31 * result + fallbackCeLocationId!!.hashCode()
        return result
    }

    override fun toString(): String {
        return "LinkedOrganization(ceLocationId=$ceLocationId, fallbackCELocationId=$fallbackCeLocationId)"
    }
}
