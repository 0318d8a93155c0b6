/*
 * Adds a pair of calls that turn a popup host's navigation button off and back on.
 */
package com.brivitra.patientengagement.core.component;

/**
 * A {@link IComponentHost} shown as a popup, whose navigation button can be turned off.
 */
public interface IComponentHostPopup extends IComponentHost {

    void disableNavigationButton();

    void enableNavigationButton();
}
