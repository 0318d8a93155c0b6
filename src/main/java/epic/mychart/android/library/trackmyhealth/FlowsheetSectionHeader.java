/*
 * Flowsheet subtype that holds only a title string, set once at construction and read through
 * getTitle.
 */
package epic.mychart.android.library.trackmyhealth;

import androidx.annotation.NonNull;

class FlowsheetSectionHeader extends Flowsheet {
    public FlowsheetSectionHeader(@NonNull String title) {
        this.title = title;
    }
    private final String title;

    public String getTitle() {
        return title;
    }
}
