/*
 * Pairs a fake metadata row with its readings, so metadata entries reuse the reading storage of
 * ordinary rows. It only narrows the constructor to the fake row type and adds no behavior.
 */
package epic.mychart.android.library.trackmyhealth;

import androidx.annotation.NonNull;

/**
 * The row with readings of a metadata row (meal timing, VO2 max test type) that the add readings
 * screen puts under the row it describes; it is never sent to the server.
 */
final class FlowsheetFakeMetadataRowWithReadings extends FlowsheetRowWithReadings {

    FlowsheetFakeMetadataRowWithReadings(@NonNull FlowsheetFakeMetadataRow row) {
        super(row);
    }
}
