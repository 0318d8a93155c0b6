package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;

/*
 * Encapsulates all context information
 */
public class ContextProvider {
    /**
     * These maps are keyed by the cached model objects themselves, so lookups depend on those
     * objects' equals and hashCode and on callers passing back the instances returned by the find
     * methods.
     */
    private HashMap<IPEOrganization, List<IPEUser>> usersByOrganization = new HashMap<>();
    private HashMap<IPEUser, List<IPEPatient>> patientsByUser = new HashMap<>();
    private HashMap<IPEPatient, List<IPEEncounter>> encountersByPatient = new HashMap<>();
    private IPEOrganization selectedOrganization;
    /**
     * Eagerly created, so getInstance never returns null.
     */
    private static final ContextProvider instance = new ContextProvider();

    /**
     * Don't allow users to construct instances of this class, control it with the getInstance method
     */
    private ContextProvider() {
    }

    /**
     * Singleton access method
     * @return The instance of the context provider
     */
    public static ContextProvider getInstance() {
        return instance;
    }

    /**
     * Utility method for directly accessing the currently selected theme
     * @return The currently selected theme
     */
    public static IPETheme getCurrentTheme() {
        // Each step calls createOrganizationContext again, building a fresh OrganizationContext
        // and repeating the cache lookup every time.
        if (ContextProvider.getInstance() == null) { return null; }
        if (ContextProvider.getInstance().createOrganizationContext() == null) { return null; }
        if (ContextProvider.getInstance().createOrganizationContext().getOrganization() == null) { return null; }

        return ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
    }

    /**
     * Resets the cache to a blank slate
     */
    public void reset() {
        // Clearing the selected organization alone would already make every find method return
        // null, since all lookups start from findOrganization; the maps are cleared as well so
        // stale entries are not kept alive.
        this.selectedOrganization = null;
        this.usersByOrganization.clear();
        this.patientsByUser.clear();
        this.encountersByPatient.clear();
    }

    /**
     * Factory method to construct a BedsideContext
     * @param organization The organization to associate with the patient context
     * @param user The user to associate with the patient context
     * @param patient The patient to associate with the patient context
     * @param encounter The encounter to associate with the bedside context
     * @return A new BedsideContext or null if all the inputs are not valid + found in the cache
     */
    public BedsideContext createBedsideContext(IPEOrganization organization, IPEUser user, IPEPatient patient, IPEEncounter encounter) {
        // Only this overload checks for null; createBedsideContextById dereferences organization,
        // user and patient directly.
        if (organization == null || user == null || patient == null || encounter == null) { return null; }

        return createBedsideContextById(organization, user, patient, encounter.getIdentifier());
    }

    /**
     * Factory method to construct a BedsideContext
     * @param organization The organization to associate with the patient context
     * @param user The user to associate with the patient context
     * @param patient The patient to associate with the patient context
     * @param encounterIdentifier The encounter to associate with the bedside context
     * @return A new BedsideContext or null if all the inputs are not valid + found in the cache
     */
    public BedsideContext createBedsideContextById(IPEOrganization organization, IPEUser user, IPEPatient patient, String encounterIdentifier) {
        // Each level is looked up by identifier under the one above, so a context is only built
        // when the whole organization, user, patient and encounter chain is present in the cache.
        IPEOrganization foundOrganization = findOrganization(organization.getIdentifier());
        if (foundOrganization == null) { return null; }
        IPEUser foundUser = findUser(foundOrganization.getIdentifier(), user.getIdentifier());
        if (foundUser == null) { return null; }
        IPEPatient foundPatient = findPatient(foundOrganization.getIdentifier(), foundUser.getIdentifier(), patient.getIdentifier());
        if (foundPatient == null) { return null; }
        IPEEncounter encounter = findEncounter(foundOrganization.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier(), encounterIdentifier);
        if (encounter == null) { return null; }

        return new BedsideContext(foundOrganization.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier(), encounter.getIdentifier());
    }

    /**
     * Factory method to construct a OrganizationContext
     * @return A new OrganizationContext
     */
    public OrganizationContext createOrganizationContext() {
        // Returns null until setOrganization has been called with a non-null organization.
        if (selectedOrganization == null) { return null; }

        return new OrganizationContext(selectedOrganization.getIdentifier());
    }

    /**
     * Factory method to construct a PatientContext
     * @param organization The organization to associate with the patient context
     * @param user The user to associate with the patient context
     * @param patient The patient to associate with the patient context
     * @return A new PatientContext or null if all the inputs are not valid + found in the cache
     */
    public PatientContext createPatientContext(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null || patient == null) { return null; }

        IPEOrganization org = findOrganization(organization.getIdentifier());
        if (org == null) { return null; }
        IPEUser foundUser = findUser(org.getIdentifier(), user.getIdentifier());
        if (foundUser == null) { return null; }
        IPEPerson foundPatient = findPatient(org.getIdentifier(), foundUser.getIdentifier(), patient.getIdentifier());
        if (foundPatient == null) { return null; }

        return new PatientContext(org.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier());
    }

    /**
     * Factory method to construct a UserContext
     * @param organization The organization to associate with the user context
     * @param user The user to associate with the user context
     * @return A new UserContext or null if all the inputs are not valid + found in the cache
     */
    public UserContext createUserContext(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) { return null; }

        IPEOrganization ipeOrganization = findOrganization(organization.getIdentifier());
        if (ipeOrganization == null) { return null; }
        IPEUser userById = findUser(ipeOrganization.getIdentifier(), user.getIdentifier());
        if (userById == null) { return null; }

        return new UserContext(ipeOrganization.getIdentifier(), userById.getIdentifier());
    }

    /**
     * Retrieve an encounter from the cache
     * @param organizationIdentifier The identifier of the organization the encounter is associated with
     * @param userIdentifier The identifier of the user the encounter is associated with
     * @param patientIdentifier The identifier of the patient the encounter is associated with
     * @param encounterIdentifier The identifier of the encounter to match against
     * @return The matching encounter or null if all the inputs are not valid + found in the cache
     */
    IPEEncounter findEncounter(String organizationIdentifier, String userIdentifier, String patientIdentifier, String encounterIdentifier) {
        // Resolves the organization, user and patient again from identifiers; any miss yields null
        // from findEncounters and so a null result here.
        List<IPEEncounter> encounters = findEncounters(
                findOrganization(organizationIdentifier),
                findUser(organizationIdentifier, userIdentifier),
                findPatient(organizationIdentifier, userIdentifier, patientIdentifier));

        if (encounters != null) {
            for (IPEEncounter encounter : encounters) {
                if (StringUtils.areEqual(encounter.getIdentifier(), encounterIdentifier)) {
                    return encounter;
                }
            }
        }

        return null;
    }

    /**
     * Retrieve the encounters from the cache
     * @param organization The organization to find the encounters by
     * @param user The user to find the encounters by
     * @param patient The patient to find the encounters by
     * @return A list of encounters matching the parameters, null if no encounters match
     */
    List<IPEEncounter> findEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient) {
        if (organization == null || user == null || patient == null) { return null; }

        IPEOrganization cachedOrg = findOrganization(organization.getIdentifier());
        if (cachedOrg == null) { return null; }
        IPEUser cachedUser = findUser(cachedOrg.getIdentifier(), user.getIdentifier());
        if (cachedUser == null) { return null; }
        // Uses the caller's user identifier rather than cachedUser's; both match because findUser
        // matched on that identifier.
        IPEPatient cachedPatient = findPatient(cachedOrg.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
        if (cachedPatient == null) { return null; }

        // Null when no encounters were ever set for this patient, or the last setEncounters call
        // passed null.
        return encountersByPatient.get(cachedPatient);
    }

    /**
     * Retrieves an organization from the cache
     * @param organizationIdentifier The matcher criteria for an organizaiton
     * @return The organization matching the parameters in the cache
     */
    IPEOrganization findOrganization(String organizationIdentifier) {
        // Only one organization is cached at a time; any other identifier misses.
        if (selectedOrganization == null) {
            return null;
        }

        // A null identifier matches only when the selected organization's identifier is also null,
        // per StringUtils.areEqual.
        if (StringUtils.areEqual(organizationIdentifier, this.selectedOrganization.getIdentifier())) {
            return selectedOrganization;
        }
        return null;
    }

    /**
     * Retrieve a patient from the cache
     * @param organizationIdentifier The identifier of the organization the patient is associated with
     * @param userIdentifier The identifier of the user the patient is associated with
     * @param patientIdentifier The identifier of the patient to match against
     * @return The matching patient or null if all the inputs are not valid + found in the cache
     */
    IPEPatient findPatient(String organizationIdentifier, String userIdentifier, String patientIdentifier) {
        List<IPEPatient> patients = findPatients(
            findOrganization(organizationIdentifier),
            findUser(organizationIdentifier, userIdentifier));

        if (patients != null) {
            // Returns the first patient with a matching identifier, so duplicates in the list
            // after it are never returned.
            for (IPEPatient patient : patients) {
                if (StringUtils.areEqual(patient.getIdentifier(), patientIdentifier)) {
                    return patient;
                }
            }
        }

        return null;
    }

    /**
     * Uses the parameters supplied to find a list of patients in the cache
     * @param organization The organization to find the patients by
     * @param user The user to find the patients by
     * @return A list of patients
     */
    List<IPEPatient> findPatients(IPEOrganization organization, IPEUser user) {
        if (organization == null || user == null) { return null; }

        IPEOrganization cachedOrg = findOrganization(organization.getIdentifier());
        if (cachedOrg == null) { return null; }
        IPEUser cachedUser = findUser(cachedOrg.getIdentifier(), user.getIdentifier());
        if (cachedUser == null) { return null; }

        return patientsByUser.get(cachedUser);
    }

    /**
     * Uses the parameters supplied to find a user in the cache
     * @param organizationIdentifier The matcher criteria for an organization
     * @param userIdentifier The matcher criteria for the user
     * @return The user matching the parameters in the cache
     */
    IPEUser findUser(String organizationIdentifier, String userIdentifier) {
        IPEOrganization organization = findOrganization(organizationIdentifier);
        // A null user identifier is rejected here, unlike the patient and encounter lookups which
        // pass null on to StringUtils.areEqual.
        if (organization == null || userIdentifier == null) { return null; }

        if (!usersByOrganization.containsKey(organization) || usersByOrganization.get(organization) == null) { return null; }

        // First match wins when several users share an identifier.
        for (IPEUser user : usersByOrganization.get(organization)) {
            if (StringUtils.areEqual(user.getIdentifier(), userIdentifier)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Finds the users in the cache with the dependent organization context
     * @param organization The organization the users are associated with
     * @return The users matching the parameters in the cache
     */
    List<IPEUser> findUsers(IPEOrganization organization) {
        if (organization == null) { return null; }
        IPEOrganization org = findOrganization(organization.getIdentifier());
        if (org != null) {
            return usersByOrganization.get(org);
        }

        return null;
    }

    /**
     * Sets the list of encounters in the cache after finding the correct patient by identifiers using the supplied model objects
     * @param organization The organization the patient is associated with
     * @param user The user the patient is associated with
     * @param patient The patient to match against
     * @param encounters The list of encounters to cache
     */
    public void setEncounters(IPEOrganization organization, IPEUser user, IPEPatient patient, List<IPEEncounter> encounters) {
        if (organization == null || user == null || patient == null) { return; }

        IPEOrganization org = findOrganization(organization.getIdentifier());
        if (org == null) { return; }
        IPEUser foundUser = findUser(organization.getIdentifier(), user.getIdentifier());
        if (foundUser == null) { return; }
        IPEPatient cachedPatient = findPatient(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
        if (cachedPatient == null) { return; }

        // The remove is followed by a put when encounters is non-null, so passing null clears the
        // patient's entry rather than storing null.
        if (encountersByPatient.containsKey(cachedPatient)) {
            encountersByPatient.remove(cachedPatient);
        }

        // The list is stored as given, so later changes the caller makes to it are seen by the
        // cache.
        if (encounters != null) {
            encountersByPatient.put(cachedPatient, encounters);
        }
    }

    /**
     * Sets the organization in the cache
     * @param organization The organization to cache
     */
    public void setOrganization(IPEOrganization organization) {
        // Does not clear the user, patient or encounter maps; entries tied to a previous
        // organization stay until reset, but are unreachable because lookups go through this
        // organization.
        this.selectedOrganization = organization;
    }

    /**
     * Sets the list of patients in the cache after finding the correct user by identifiers using the supplied model objects
     * @param organization The organization the user is associated with
     * @param user The user to match against
     * @param patients The list of patients to cache
     */
    public void setPatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients) {
        if (organization == null || user == null) { return; }

        IPEOrganization org = findOrganization(organization.getIdentifier());
        if (org == null) { return; }
        IPEUser foundUser = findUser(organization.getIdentifier(), user.getIdentifier());
        if (foundUser == null) { return; }

        // Passing null patients removes the user's entry; a non-null list replaces it.
        if (patientsByUser.containsKey(foundUser)) {
            patientsByUser.remove(foundUser);
        }

        if (patients != null) {
            patientsByUser.put(foundUser, patients);
        }
    }

    /**
     * Sets the list of users in the cache after finding the correct organization by identifiers using the supplied model objects
     * @param organization The organization to match against
     * @param users The list of users to cache
     */
    public void setUsers(IPEOrganization organization, List<IPEUser> users) {
        if (organization == null) { return; }
        // Users can only be set for the currently selected organization; any other organization is
        // ignored silently.
        IPEOrganization org = findOrganization(organization.getIdentifier());

        if (org != null) {
            if (usersByOrganization.containsKey(org)) {
                usersByOrganization.remove(org);
            }

            if (users != null) {
                this.usersByOrganization.put(org, users);
            }
        }
    }
}
