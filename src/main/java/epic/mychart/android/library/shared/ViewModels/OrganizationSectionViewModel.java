/*
 * View model for an organization section header. It exposes two observables: the header text, and
 * whether any organizations exist. The organization list and the selected organization name are
 * kept only so that getPopupData can build the data for the organization dialog. Both observables
 * are filled in the constructor, so subscribers that notify on subscribe see values straight away.
 */
package epic.mychart.android.library.shared.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class OrganizationSectionViewModel implements ListItemViewModel {

    private List<OrganizationInfo> organizations;
    private LocalizedText selectedOrganization;

    /**
     * Starts as null and is replaced in the constructor. SectionHeaderView copies each new value
     * into its title.
     */
    private final PEChangeObservable<LocalizedText> organizationChange = new PEChangeObservable<>(null);
    /**
     * SectionHeaderView shows its icon and enables the click only while this is true.
     */
    private final PEChangeObservable<Boolean> hasOrganizations = new PEChangeObservable<>(null);

    public PEChangeObservable<LocalizedText> getOrganizationChange() {
        return organizationChange;
    }

    public PEChangeObservable<Boolean> getHasOrganizations() {
        return hasOrganizations;
    }

    public void setOrganization(LocalizedText organization) {
        organizationChange.setValue(organization);
    }

    public void setHasOrganizations(Boolean newValue) {
        hasOrganizations.setValue(newValue);
    }

    public OrganizationSectionViewModel(LocalizedText organization) {
        // With no list and no selection, hasOrganizations becomes false and getPopupData always
        // returns null.
        this(organization, null, null);
    }

    public OrganizationSectionViewModel(LocalizedText organization,
                                        List<OrganizationInfo> organizations,
                                        LocalizedText selectedOrganization
    ) {
        this.organizations = organizations;
        this.selectedOrganization = selectedOrganization;
        setOrganization(organization);
        // A null or empty list gives false. For example, an empty list hides the header icon,
        // while a list of two organizations shows it.
        setHasOrganizations(organizations != null && organizations.size() > 0);
    }

    public OrganizationPopupData getPopupData() {
        // Returns null unless there is a non-empty list and a selected name. For example, a list
        // of three with no selected name still gives null.
        if (organizations == null || organizations.size() == 0 || selectedOrganization == null) {
            return null;
        }
        return new OrganizationPopupData(selectedOrganization, organizations);
    }

    public static class OrganizationPopupData {

        private LocalizedText organization;
        private List<OrganizationInfo> organizations;

        public OrganizationPopupData(LocalizedText organization,
                                     List<OrganizationInfo> organizations
        ) {
            this.organization = organization;
            this.organizations = organizations;
        }

        public List<OrganizationInfo> getOrganizations() {
            return organizations;
        }

        /**
         * Expects a non-null organization, which getPopupData ensures before building this object.
         */
        public String getOrganizationName(Context ctx) {
            return organization.getString(ctx);
        }
    }

}
