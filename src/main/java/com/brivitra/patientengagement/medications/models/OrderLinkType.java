/*
 * Link types of an order group. NONE is also what LinkedMedication reports when the type is
 * absent.
 */
package com.brivitra.patientengagement.medications.models;

/**
 * How the medications of a linked order relate: take all of them (AND) or one of them (OR).
 */
public enum OrderLinkType {
    NONE,
    AND,
    OR
}
