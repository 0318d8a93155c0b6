/*
 * Lets a caller refer to a patient by position, through one int getter.
 */
package com.brivitra.patientengagement.core.session;

/**
 * A patient known by its index among the user's patient accesses.
 */
public interface IPEPatientIndex {

    int getPatientIndex();
}
