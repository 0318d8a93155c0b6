/*
 * Keeps one PerformanceLog and a list of PerformanceLog objects as private state.
 */
package com.brivitra.patientengagement.core.utilities

object PerformanceLogger {
    private val performanceLog = PerformanceLog()
    private val performanceLogs = ArrayList<PerformanceLog>()
}
