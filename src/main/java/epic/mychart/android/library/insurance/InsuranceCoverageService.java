/*
 * Wraps two insurance service calls, the coverage list and the ID card, as static methods. Each
 * one builds a new CustomAsyncTask, sets its MyChart_2014_Service namespace and starts a request
 * with a timeout. The task's ResponseCallback only forwards onSuccess and onError to the caller's
 * interface, so results arrive through the callback and never as a return value.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;

import java.util.Objects;

public class InsuranceCoverageService {
    public interface CoveragesCallback {
        void onSuccess(CoverageList coverages);
        void onError(ServiceError error);
    }

    public interface IdCardCallback {
        void onSuccess(CoverageHtml coverageHtml);
        void onError(ServiceError error);
    }

    public static void getCoverages(CoveragesCallback callback) {
        // A null callback throws NullPointerException here, before any request starts.
        Objects.requireNonNull(callback, "Callback interface is a required parameter.");

        CustomAsyncTask<CoverageList> task = new CustomAsyncTask<>(new ResponseCallback<CoverageList>() {
            @Override
            public void onError(ServiceError serviceError) {
                callback.onError(serviceError);
            }

            @Override
            public void onSuccess(CoverageList coverageList) {
                callback.onSuccess(coverageList);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        // The arguments are the service path, the request parameters (none here), the class the
        // reply is read into, a response name and the local user index.
        task.getObjectWithTimeout("insurance/getcoverages",
                null,
                CoverageList.class,
                "CoveragesResponse",
                ServiceLocator.getLocalUserIndex());
    }

    public static void getIdCard(String coverageId, IdCardCallback callback) {
        // Unlike getCoverages, a null callback here makes the call a silent no-op.
        if(callback == null) {
            return;
        }

        CustomAsyncTask<CoverageHtml> task = new CustomAsyncTask<>(new ResponseCallback<CoverageHtml>() {
            @Override
            public void onError(ServiceError serviceError) {
                callback.onError(serviceError);
            }

            @Override
            public void onSuccess(CoverageHtml coverageHtml) {
                callback.onSuccess(coverageHtml);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        // The coverage id is sent as the only request parameter.
        task.getObjectWithTimeout("insurance/getidcard",
                new String[] { coverageId },
                CoverageHtml.class,
                "IDCardResponse",
                ServiceLocator.getLocalUserIndex());
    }
}
