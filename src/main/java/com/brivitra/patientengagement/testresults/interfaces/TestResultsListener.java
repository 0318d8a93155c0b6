package com.brivitra.patientengagement.testresults.interfaces;

import com.brivitra.patientengagement.testresults.models.TestResult;

/**
 * Gives access to receive certain notices from the test results component's list.
 */

public interface TestResultsListener {
    /**
     * Receives the text of a pre-text item the user selected; the pre-text view holder gets this
     * listener when it is bound.
     */
    void onTextSelected(String searchText);

    /**
     * Receives the result that was clicked in the list.
     */
    void onResultClicked(TestResult result);

    /**
     * Called when the list has reached the end of the list and more items need to be loaded.
     */
    void onLoadMore();
}
