/*
 * PEOrganizationInfo implements this and can copy any implementation. Link status and link type
 * are raw ints.
 */
package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * An organization that data in the app can come from: the user's own or a linked community organization.
 */
public interface IOrganizationInfo {

    String getOrganizationID();

    String getOrganizationName();

    String getLogoUrl();

    int getLinkStatus();

    boolean isExternal();

    int getOrganizationLinkType();

    Date getLastRefreshDate();
}
