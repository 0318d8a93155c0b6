/*
 * Loads one education book (an EducationChapter) from the education web service, either for an
 * encounter or for a patient, and hands it out through a LiveData that the caller observes. The
 * first call to getForEncounter or getForPatient creates that LiveData and starts the request.
 * Every later call, with any arguments and through either method, returns the same LiveData
 * without loading again. A result arrives through postValue, and a failure goes to the listener
 * set with setErrorListener; a failure that arrives while no listener is set is dropped.
 */
package com.brivitra.patientengagement.education.book;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationServices;
import com.brivitra.patientengagement.education.models.BookResponse;
import com.brivitra.patientengagement.education.models.EducationChapter;

public class BookViewModel extends ViewModel {
    /**
     * Created lazily by whichever getter runs first and shared by both load paths; once it is
     * non-null, no further request is started.
     */
    private MutableLiveData<EducationChapter> bookResult;
    private ErrorListener errorListener;

    private void loadForEncounter(String id, EncounterContext encounterContext) {
        IPEEncounter encounter = encounterContext.getEncounter();
        // With no encounter in the context no request is made, so the LiveData never gets a value
        // and no error is reported.
        if (encounter == null) {
            return;
        }
        EducationServices.getWebService().getBookForEncounter(id, encounterContext, encounter.getIdentifier(), encounter.getIdentifierType())
                .setCompleteListener(new OnWebServiceCompleteListener<BookResponse>() {
                    @Override
                    public void onWebServiceComplete(BookResponse response) {
                        // postValue rather than setValue lets this callback run off the main
                        // thread; observers receive the book later on the main thread.
                        bookResult.postValue(response.getBook());
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).run();
    }

    private void loadForPatient(String id, PatientContext patientContext) {
        EducationServices.getWebService().getBookForPatient(id, patientContext)
                .setCompleteListener(new OnWebServiceCompleteListener<BookResponse>() {
                    @Override
                    public void onWebServiceComplete(BookResponse response) {
                        bookResult.postValue(response.getBook());
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }).run();
    }

    MutableLiveData<EducationChapter> getForEncounter(String id, EncounterContext encounterContext) {
        // The check ignores id and context, so a second call with a different id returns the
        // LiveData of the first request rather than loading the new book.
        if (bookResult == null) {
            bookResult = new MutableLiveData<>();
            loadForEncounter(id, encounterContext);
        }
        return bookResult;
    }

    MutableLiveData<EducationChapter> getForPatient(String id, PatientContext patientContext) {
        if (bookResult == null) {
            bookResult = new MutableLiveData<>();
            loadForPatient(id, patientContext);
        }
        return bookResult;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Lets the owning screen learn about failed requests; it is package-private, so only classes
     * in this package can implement it.
     */
    interface ErrorListener {
        void onError(WebServiceFailedException t);
    }
}
