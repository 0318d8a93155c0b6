/*
 * A callback pair for one request: onSuccess gets the response and may throw, and onError gets the
 * ServiceError.
 */
package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.ServiceError;

/**
 * Receives the outcome of a {@link CustomAsyncTask}.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response) throws Throwable;

    void onError(ServiceError error);
}
