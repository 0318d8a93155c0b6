/*
 * Any new constant must be added at the same position in the XML.
 */
package com.brivitra.patientengagement.core.ui.buttons;

/**
 * The kind of control a {@link CoreButton} announces to accessibility services. The order matches the
 * controlTypeOverride XML enum.
 */
public enum ControlType {
    BUTTON,
    LINK
}
