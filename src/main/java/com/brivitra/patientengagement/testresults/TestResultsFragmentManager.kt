/*
 * Reports that the test results web view requires login, with all other behavior inherited.
 */
package com.brivitra.patientengagement.testresults

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

internal class TestResultsFragmentManager : MyChartWebViewFragmentManager() {
    override fun isLoginRequired(): Boolean {
        return true
    }
}
