/*
 * Wraps a list of phonebook entries and a from-cache flag; both are fixed at construction.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The phonebook entries the hosting application loaded, and whether they came from its cache.
 */
public class LoadPhonebookEntriesResponse {

    private final List<IAuthenticationComponentAPI.IPhonebookEntry> _phonebookEntries;
    private final boolean _retrievedFromCache;

    public LoadPhonebookEntriesResponse(List<? extends IAuthenticationComponentAPI.IPhonebookEntry> phonebookEntries, boolean retrievedFromCache) {
        // The entries are copied into a new list, so later changes to the caller's list do not
        // show here; a null argument becomes an empty list, so getPhonebookEntries never returns
        // null.
        _phonebookEntries = phonebookEntries != null ? new ArrayList<>(phonebookEntries) : new ArrayList<>();
        _retrievedFromCache = retrievedFromCache;
    }

    public List<IAuthenticationComponentAPI.IPhonebookEntry> getPhonebookEntries() {
        return _phonebookEntries;
    }

    public boolean getRetrievedFromCache() {
        return _retrievedFromCache;
    }
}
