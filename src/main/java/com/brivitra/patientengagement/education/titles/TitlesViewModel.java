/*
 * Caches one title-catalog LiveData per patient context and one per encounter context, and starts
 * a web service fetch the first time each context is requested. The fetch callbacks look up the
 * map entry again and post the catalog to it, or report through the single ErrorListener, which
 * the fragment sets before it requests titles. A failed fetch removes the map entry, so the next
 * request for that context starts a new fetch.
 */
package com.brivitra.patientengagement.education.titles;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationServices;
import com.brivitra.patientengagement.education.models.EducationDetail;
import com.brivitra.patientengagement.education.models.TitleCatalog;

import java.util.HashMap;
import java.util.Map;

/**
 * ViewModel for the EducationTitles fragment
 */

public class TitlesViewModel extends ViewModel {

    /**
     * Receives fetch failures. The exception is null when a fetch succeeds but its context has no
     * LiveData in the map.
     */
    public interface ErrorListener {
        void onTitlesError(WebServiceFailedException e);
    }

    /**
     * Keyed by the context objects themselves, so lookups depend on how PatientContext and
     * EncounterContext define equals and hashCode. Entries are removed only when a fetch fails.
     */
    private Map<PatientContext, MutableLiveData<TitleCatalog>> patientTitles = new HashMap<>();
    private Map<EncounterContext, MutableLiveData<TitleCatalog>> encounterTitles = new HashMap<>();

    private ErrorListener errorListener;

    /**
     * An encounter without an IPEEncounter starts no request and reports no error, so the LiveData
     * already put in the map stays empty, and later calls return that same LiveData.
     */
    private void fetchEncounterTitles(final EncounterContext encounterContext) {
        IPEEncounter ipeEncounter = encounterContext.getEncounter();
        if (ipeEncounter == null) {
            return;
        }

        EducationServices.getWebService().getEducationDetailForEncounter(
                encounterContext,
                ipeEncounter.getIdentifier(),
                ipeEncounter.getIdentifierType()
        )
                .setCompleteListener(new OnWebServiceCompleteListener<EducationDetail>() {
                    @Override
                    public void onWebServiceComplete(EducationDetail educationDetail) {
                        // The entry is read when the fetch completes, not captured earlier, so the
                        // catalog goes to whichever LiveData is mapped at that moment. postValue
                        // hands the value to the main thread, so this callback can run on any
                        // thread.
                        MutableLiveData<TitleCatalog> titles = encounterTitles.get(encounterContext);
                        if (titles != null) {
                            titles.postValue(educationDetail.getTitleCatalog());
                        } else {
                            // We have no listeners for some reason, but maybe one got set after the data fetch?
                            if (errorListener != null) {
                                errorListener.onTitlesError(null);
                            }
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // Removing the entry lets the next getEncounterTitles call for this
                        // context create a new LiveData and fetch again. Observers of the removed
                        // LiveData get nothing more from it.
                        encounterTitles.remove(encounterContext);
                        if (errorListener != null) {
                            errorListener.onTitlesError(e);
                        }
                    }
                })
                .run();
    }

    /**
     * Works like fetchEncounterTitles, but there is no encounter check, so every call starts a
     * request.
     */
    private void fetchPatientTitles(final PatientContext patientContext) {
        EducationServices.getWebService().getEducationDetailForPatient(
                "",
                patientContext
        )
                .setCompleteListener(new OnWebServiceCompleteListener<EducationDetail>() {
                    @Override
                    public void onWebServiceComplete(EducationDetail educationDetail) {
                        MutableLiveData<TitleCatalog> titles = patientTitles.get(patientContext);
                        if (titles != null) {
                            titles.postValue(educationDetail.getTitleCatalog());
                        } else {
                            // We have no listeners for some reason, but maybe one got set after the data fetch?
                            if (errorListener != null) {
                                errorListener.onTitlesError(null);
                            }
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        patientTitles.remove(patientContext);
                        if (errorListener != null) {
                            errorListener.onTitlesError(e);
                        }
                    }
                })
                .run();
    }

    /**
     * The first call for a context creates its LiveData and starts the fetch. Later calls return
     * the same instance, so no refetch happens unless the previous fetch failed.
     */
    public LiveData<TitleCatalog> getEncounterTitles(final EncounterContext encounterContext) {
        MutableLiveData<TitleCatalog> titles = encounterTitles.get(encounterContext);

        if (titles == null) {
            titles = new MutableLiveData<>();
            // The entry is stored before the fetch starts, so a completion callback that runs at
            // once still finds it.
            encounterTitles.put(encounterContext, titles);
            fetchEncounterTitles(encounterContext);
        }

        return titles;
    }

    public LiveData<TitleCatalog> getPatientTitles(final PatientContext patientContext) {
        MutableLiveData<TitleCatalog> titles = patientTitles.get(patientContext);

        // The entry is stored before fetching here too, so the completion callback can find it.
        if (titles == null) {
            titles = new MutableLiveData<>();
            patientTitles.put(patientContext, titles);
            fetchPatientTitles(patientContext);
        }

        return titles;
    }

    /**
     * Only one listener is held, and each call replaces the previous one; both fetch paths report
     * to whichever listener is set when their callback runs.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener =  listener;
    }

}
