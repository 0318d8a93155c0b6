/*
 * Carries an organization's logo URL, id and name from JSON and presents them as
 * IOrganizationInfo. Apart from those three values, every answer is fixed: the organization is
 * always external, link type and link status are 0, and there is no last refresh date (null).
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CareEverywhereInformation implements IOrganizationInfo {
    @SerializedName("OrganizationLogo")
    public String _organizationLogoUrl;

    @SerializedName("OrganizationId")
    public String _organizationId;

    @SerializedName("OrganizationName")
    public String _organizationName;

    @Override
    public boolean isExternal() {
        return true;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public String getLogoUrl() {
        return _organizationLogoUrl;
    }

    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }
}
