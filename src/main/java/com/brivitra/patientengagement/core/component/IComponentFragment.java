/*
 * Lets a host pass back presses and refresh requests to a component's fragment. Both methods have
 * defaults, so an implementer overrides only what it needs.
 */
package com.brivitra.patientengagement.core.component;

/**
 * A fragment supplied by a component and displayed by a {@link IComponentHost}.
 */
public interface IComponentFragment {

    /**
     * Handles a back press.
     *
     * @return {@code true} if the fragment handled the back press, {@code false} otherwise.
     */
    default boolean handleBackPressed() {
        return false;
    }

    /**
     * Refreshes the content of the component.
     */
    default void refreshComponent() {
    }
}
