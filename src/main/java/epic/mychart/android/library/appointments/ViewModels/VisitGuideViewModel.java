/*
 * A list item for the visit guide entry that shows a default label and forwards clicks to its
 * Listener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.LocalizedText.FormattedResourceText;

public class VisitGuideViewModel implements ListItemViewModel {

    public interface Listener {
        void onClicked();
    }

    private Listener listener;
    private LocalizedText label;

    public VisitGuideViewModel(Listener listener) {
        this.listener = listener;
        // The default label is set here; setLabel can replace it, and a null label makes
        // getLabelText return null.
        setLabel(new FormattedResourceText(R.string.wp_appointments_list_view_visit_guide_label));
    }

    public void setLabel(LocalizedText label) {
        this.label = label;
    }

    public String getLabelText(Context context) {
        return label == null ? null : label.getString(context);
    }

    public void notifyClicked() {
        // With no listener, clicks are ignored.
        if (listener == null) {
            return;
        }

        listener.onClicked();
    }
}
