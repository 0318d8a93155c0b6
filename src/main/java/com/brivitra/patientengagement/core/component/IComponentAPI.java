package com.brivitra.patientengagement.core.component;

/**
 * Marker for the public API of a component, registered with the {@link ComponentAPIProvider}.
 */
public interface IComponentAPI {
}
