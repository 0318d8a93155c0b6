/*
 * Lists the presentation styles a component host can choose between when it shows a fragment.
 */
package com.brivitra.patientengagement.core.component;

/**
 * How a {@link IComponentHost} presents a fragment supplied by a component.
 */
public enum NavigationType {
    DRILLDOWN,
    NEW_WORKFLOW,
    REPLACEMENT,
    ALERT,
    INFORMATION_POPOVER
}
