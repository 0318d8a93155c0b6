package com.brivitra.patientengagement.authentication.login.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.brivitra.patientengagement.authentication.login.fragments.AddOrgFragment;
import com.brivitra.patientengagement.authentication.login.fragments.OrgFragment;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the Organization View Pager used on the Orgs page.
 */
 public class OrgViewPagerAdapter extends FragmentStateAdapter {
    private List<OrganizationLogin> _orgs = null;
    /**
     * Ids only grow and are never removed, so an organization keeps its id across setOrgs calls
     * and stale fragments can be detected.
     */
    private final Map<String, Long> _orgIds = new HashMap<>(); // Map from orgId to the associated id for the FragmentStateAdapter
    private boolean _showAddOrg;

    public OrgViewPagerAdapter(Fragment fragment, boolean showAddOrg) {
        super(fragment);
        _showAddOrg = showAddOrg;
    }

    /**
     * Find the id to associate with a given Organization. Try and find the id associated with the current Org ID, but
     * create a new one for any previously unseen Org.
     */
    private long getIdForOrg(OrganizationLogin org) {
        if (_orgIds.containsKey(org.getOrgId())) { // If this Org already has an ID, return it
            return _orgIds.get(org.getOrgId());
        } else { // Otherwise, find a new ID and return it
            // The new id is one past the largest existing id, e.g. existing ids 0 and 3 give 4;
            // the first organization gets 0.
            long maxOrgId = 0;
            for (String existingOrgId : _orgIds.keySet()) {
                if (_orgIds.get(existingOrgId) >= maxOrgId) {
                    maxOrgId = _orgIds.get(existingOrgId) + 1;
                }
            }

            _orgIds.put(org.getOrgId(), maxOrgId);
            return maxOrgId;
        }
    }

    @Override
    public boolean containsItem(long itemId) {
        String orgId = null;
        for (String k : _orgIds.keySet()) {
            // Compares unboxed longs, so ids match by value.
            if (_orgIds.get(k) == itemId) {
                orgId = k;
            }
        }

        // An id is kept only while its organization is still in the current list, letting the
        // adapter drop fragments for removed organizations.
        if (orgId != null && _orgs != null) {
            for (OrganizationLogin org : _orgs) {
                if (StringUtils.areEqual(org.getOrgId(), orgId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @NonNull
    @Override
    public Fragment createFragment(int pos) {
        OrganizationLogin org = getOrgAtPosition(pos);

        // Fragment cannot be null, so return blank AddOrgFragment if the org is null (aka we're at the last position and showAddOrg is true)
        if (org == null) {
            return new AddOrgFragment();
        } else {
            // Position 0 is flagged so the first organization's page can be treated differently.
            return OrgFragment.getInstance(org, pos == 0);
        }
    }

    @Override
    public int getItemCount() {
        if (_orgs == null) {
            // With no organizations, only the add page can exist.
            return _showAddOrg ? 1 : 0;
        } else {
            return _orgs.size() + (_showAddOrg ? 1 : 0);
        }
    }

    @Override
    public long getItemId(int position) {
        OrganizationLogin org = getOrgAtPosition(position);

        // return -1 for a null org, which happens for the position past the end of the list when _showAddOrg is true
        if (org == null) {
            // The add page always uses -1, which never collides with organization ids since those
            // start at 0; containsItem returns false for it.
            return -1;
        } else {
            return getIdForOrg(org);
        }
    }

    @Nullable
    public OrganizationLogin getOrgAtPosition(int pos) {
        if (_orgs == null) {
            return null;
        } else if (pos < _orgs.size()) {
            return _orgs.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Returns the index in the page of the given Organization
     * @param orgId The organization ID to return a position for
     * @return The index in the page of the provided organization. -1 if it can't be found.
     */
    public int getPositionOfOrg(String orgId) {
        if (_orgs == null) {
            return -1;
        }

        for (int i = 0; i < _orgs.size(); i++) {
            // Throws if an organization in the list has a null id.
            if (_orgs.get(i).getOrgId().equals(orgId)) {
                return i;
            }
        }

        return -1;
    }

    public void setOrgs(List<OrganizationLogin> orgs) {
        _orgs = orgs;
        notifyDataSetChanged();
    }

    public void setShowAddOrg(boolean showAddOrg) {
        // Does not notify the adapter; call setOrgs or notify afterwards so the page count
        // updates.
        _showAddOrg = showAddOrg;
    }
}
