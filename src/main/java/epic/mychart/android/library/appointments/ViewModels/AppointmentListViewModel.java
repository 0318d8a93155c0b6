/*
 * Base view model for appointment lists, holding an observable banner section and an observable
 * list of row view models for views to bind to. Two nested abstract subclasses define how data is
 * fed in. One serves the full list and takes appointments, unactioned appointments, wait-list
 * entries, organizations and past appointments. The other serves upcoming lists, with plain and
 * animated variants.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class AppointmentListViewModel {

    /**
     * Starts as null, so hasBanner is false until a section is set.
     */
    public final PEChangeObservable<OrganizationSectionViewModel> bannerItem = new PEChangeObservable<>(null);
    public final PEListObservable<ListItemViewModel> items = new PEListObservable<>(new ArrayList<ListItemViewModel>());

    public void clearItems(){
        items.clear();
    }

    public void resetItems(){
        items.clear();
    }

    public boolean hasItems(){
        // A subclass that overrides isEnabled to return false reports no items even when the list
        // is non-empty.
        return isEnabled() && items.size() > 0;
    }

    public boolean hasBanner(){
        OrganizationSectionViewModel section = bannerItem.getValue();
        // A banner counts only when the section exists and its organization change observable
        // holds a value.
        return section != null && section.getOrganizationChange().getValue() != null;
    }

    public boolean isEnabled(){
        return true;
    }

    public <DelegateType extends AppointmentListDelegate> void setDelegate(DelegateType delegate){
    }

    public static abstract class FullAppointmentListViewModel extends AppointmentListViewModel {
        /**
         * Every list argument may be null, so implementations must cope with missing data for each
         * one.
         */
        public abstract void applyAllLists(@Nullable List<Appointment> appointments,
                                           @Nullable List<Appointment> unactionedAppointments,
                                           @Nullable List<WaitListEntry> waitListEntries,
                                           @Nullable List<OrganizationInfo> organizationInfo,
                                           @Nullable List<Appointment> pastAppointments);
    }

    public static abstract class UpcomingListViewModel extends AppointmentListViewModel {
        public abstract void applyLists(@Nullable List<Appointment> appointments,
                                        boolean isCompleted,
                                        @Nullable List<OrganizationInfo> organizationInfo);

        public abstract void applyListsAnimated(@Nullable List<Appointment> appointments,
                                                boolean isCompleted,
                                                @Nullable List<OrganizationInfo> organizationInfo);
    }

}
