package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * Defines public methods for creating org popups.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {
    /**
     * Creates an organization popup to be displayed
     *
     * @param orgs - list of organization info objects
     * @param selectionText - text displayed at top of popup
     * @param allowSelection - whether selection is allowed
     * @return DialogFragment - configured popup window
     */
    DialogFragment createOrgPopup(List<PEOrganizationInfo> orgs, String selectionText, boolean allowSelection);

    /**
     * Creates an organization selection popup.
     *
     * @param orgs - list of organization info objects
     * @param selectionText - text displayed at top of popup
     * @return DialogFragment - configured popup window
     */
    DialogFragment createOrgSelectionPopup(List<PEOrganizationInfo> orgs, String selectionText);
}
