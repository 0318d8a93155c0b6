/*
 * Layout attribute values map to these constants by position, so order matters.
 */
package com.brivitra.patientengagement.core.ui.buttons;

/**
 * Whether a button's icon sits beside or above its text. The order matches the buttonOrientation XML enum.
 */
public enum ButtonOrientation {
    HORIZONTAL,
    VERTICAL
}
