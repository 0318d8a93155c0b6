/*
 * Flags collected in a deep link's option set; each one switches a behavior on when it is present.
 */
package com.brivitra.patientengagement.core.deeplink;

/**
 * Options that change how a deep link is opened.
 */
public enum DeepLinkOption {
    ExternalDeepLink,
    FromFeatureAndCodeModule,
    PreventSwitchOrgsOnLoginPage,
    RetrieveExtraDataFromServer,
    ShowAlertForMismatchedOrg,
    SuppressH2GUnsupportedAlert,
    SwitchPersonContext
}
