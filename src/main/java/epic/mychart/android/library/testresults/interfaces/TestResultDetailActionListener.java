/*
 * Callbacks that test result detail sections make to the screen hosting them, for taps, scan
 * loading and messages.
 */
package epic.mychart.android.library.testresults.interfaces;

import android.view.View;

import epic.mychart.android.library.testresults.TestScan;

public interface TestResultDetailActionListener {

    void onSectionHeaderTapped(View headerView);

    void onScanLoaded(TestScan pdfScan);

    void onScanLoadFailed();

    void onDetailSelected(String detailId);

    void onSendMessageTapped();

    void showMessage(String message);
}
