/*
 * Callback telling a permission request whether the user agreed to or skipped the disclosures.
 */
package com.brivitra.patientengagement.core.permissions

interface IOnProminentDisclosuresCompleted {
    fun onDeclined()
    fun onAccepted()
}
