/*
 * Base for view models that expose one list section through sectionChanges, with subclasses
 * filling it in loadAppointment. clearSection puts an existing section back into a loading state
 * with no rows and no footer, then sets the same mutated instance again so observers see the
 * change; with no section yet it does nothing. The header text is left as it was.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;

import java.util.ArrayList;
import java.util.List;

/**
    * A view model for an entity that represents an indexed list of rows.
    */
public abstract class RowListViewModel<RowViewModelType> {
    public final PEChangeObservable<Section<RowViewModelType>> sectionChanges = new PEChangeObservable<>(null);

    public void clearSection() {
        Section<RowViewModelType> section = sectionChanges.getValue();
        if (section == null) return;

        section.setLoading(true);
        section.setFooterText(null);
        // A fresh list replaces the rows rather than emptying the old one, so a list earlier
        // returned by getRows keeps its contents.
        section.setRows(new ArrayList<RowViewModelType>());
        sectionChanges.setValue(section);
    }

    public abstract void loadAppointment(Appointment appointment);

    public static final class Section<RowViewModelType> {
        private List<RowViewModelType> rows = new ArrayList<>();
        private LocalizedText headerText;
        private LocalizedText footerText;
        private boolean loading;

        public List<RowViewModelType> getRows() {
            return rows;
        }

        public String getFooterText(Context context) {
            return footerText == null ? null : footerText.getString(context);
        }

        public String getHeaderText(Context context) {
            return headerText == null ? null : headerText.getString(context);
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public void setRows(List<RowViewModelType> rows) {
            this.rows = rows;
        }

        public void setFooterText(LocalizedText footerText) {
            this.footerText = footerText;
        }

        public void setHeaderText(LocalizedText headerText) {
            this.headerText = headerText;
        }
    }
}
