/*
 * Keys for the map of extra deep link values, whose values are untyped.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * Keys of the extra values passed along with a deep link.
 */
public enum DeepLinkParam {
    AlertProvider,
    Context,
    DataLoader,
    OrgId,
    RemoteOrgId,
    RemoteOrgImageUrl,
    RemoteOrgName,
    WprId
}
