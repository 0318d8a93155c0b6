/*
 * A new tone needs the same entry, at the same place, in the XML.
 */
package com.brivitra.patientengagement.core.ui.buttons;

/**
 * The colour family of a button. The order matches the buttonTone XML enum.
 */
public enum ButtonTone {
    POSITIVE,
    NEGATIVE,
    NEUTRAL,
    CUSTOM
}
