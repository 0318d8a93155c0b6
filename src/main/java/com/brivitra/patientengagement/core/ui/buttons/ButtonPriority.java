/*
 * Keep the constant order in step with the layout attribute values.
 */
package com.brivitra.patientengagement.core.ui.buttons;

/**
 * How prominent a button is. The order matches the buttonPriority XML enum.
 */
public enum ButtonPriority {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
