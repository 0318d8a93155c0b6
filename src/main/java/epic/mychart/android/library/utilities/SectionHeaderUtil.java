/*
 * Inflates the shared section header row, sets its text, applies the header style from DensityUtil
 * and adds the row to a container. addHeader is insertHeader at the container's current end.
 */
package epic.mychart.android.library.utilities;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * Adds section header rows to lists built by hand.
 */
public final class SectionHeaderUtil {

    private SectionHeaderUtil() {
    }

    /**
     * Adds a header with the text at the end of the container.
     *
     * @return the header's text view
     */
    public static TextView addHeader(LayoutInflater inflater, ViewGroup container, int textResId) {
        return insertHeader(inflater, container, textResId, container.getChildCount());
    }

    /**
     * Inserts a header with the text at the given position of the container.
     *
     * @return the header's text view
     */
    public static TextView insertHeader(LayoutInflater inflater, ViewGroup container, int textResId, int index) {
        // attachToRoot is false so the row gets layout params from the container, but the code
        // adds it itself below at the chosen position.
        TextView header = (TextView) inflater.inflate(R.layout.wp_section_header_row, container, false);
        header.setText(textResId);
        DensityUtil.styleHeaderText(header);
        // The index is capped at the child count: index 10 in a container with 3 children adds the
        // row at 3, the end. A negative index such as -1 passes through, and addView treats -1 as
        // the end.
        container.addView(header, Math.min(index, container.getChildCount()));
        return header;
    }
}
