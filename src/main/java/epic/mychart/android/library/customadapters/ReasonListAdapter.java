/*
 * Adds nothing to CustomListAdapter: reasons are shown by getName in single-choice rows, and the
 * constructor passes the list straight through.
 */
package epic.mychart.android.library.customadapters;

import android.content.Context;

import java.util.List;

import epic.mychart.android.library.custominterfaces.SchedulableItem;

/**
 * The single-choice list of reasons for a visit.
 *
 * @param <T> the type of the reasons
 */
public class ReasonListAdapter<T extends SchedulableItem> extends CustomListAdapter<T> {

    public ReasonListAdapter(Context context, List<T> reasons) {
        super(context, reasons);
    }
}
