/*
 * Subclasses load data and record progress in the protected _loadingStatus, which starts as
 * UNSPECIFIED. getLoadingStatus only reads it, and nothing here moves it to the other states.
 */
package com.brivitra.patientengagement.core.model;

import androidx.lifecycle.ViewModel;

/**
 * A view model that loads its data from the server and keeps the state of that load.
 */
public abstract class LiveModel extends ViewModel {

    public enum LoadingStatus {
        UNSPECIFIED,
        LOADING,
        SUCCESS,
        FAILURE,
        CANCELED
    }

    /**
     * A view that holds a {@link LiveModel}, so the model can be kept when the view is recreated.
     */
    public interface ILiveModelHolder {
        LiveModel getLiveModel();
    }

    protected LoadingStatus _loadingStatus = LoadingStatus.UNSPECIFIED;

    public LoadingStatus getLoadingStatus() {
        return _loadingStatus;
    }
}
