package com.brivitra.patientengagement.core.utilities

/**
 * Returns false if any of the statements is false, otherwise null.
 */
fun checkAllTrue(vararg statements: Boolean): Boolean? {
    // Every element must be true for the result to be null; any single false yields false, and an
    // empty argument list yields null.
    return if (statements.all { it }) {
        null
    } else {
        false
    }
}
