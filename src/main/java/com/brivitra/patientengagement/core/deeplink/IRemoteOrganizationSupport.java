/*
 * Implementing screens report support as true unless they override the default method.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * A feature screen that can show data from a remote (community) organization.
 */
public interface IRemoteOrganizationSupport {

    default boolean supportsRemoteOrganizations() {
        return true;
    }
}
