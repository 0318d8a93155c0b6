/*
 * Runs the flowsheet web requests and turns their responses into callback calls. Each request
 * method wraps a ResponseCallback in a CustomAsyncTask, sets the MyChart_2014_Service namespace,
 * and starts the request against ServiceLocator's current server. The wrapper checks the response
 * and calls one method on the caller's callback. getFlowsheetInfo and getReadings first build a
 * SOAP body with SoapRequestBuilder; if that throws, they report the error through the callback
 * and return null instead of a task. Failures found in a response are passed on as onError(null),
 * so callbacks must accept a null error.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * A class containing services related to the Flowsheet family of services.
 */
final class FlowsheetService {

    /**
     * Callback for retrieving Flowsheets from the server.
     * <p/>
     * onSuccess(List<Flowsheet> available) - Retrieved Flowsheets
     * onError(ServiceError error) - Encountered error retrieving Flowsheets
     * onEmpty() - No Flowsheets available
     *
     * @see epic.mychart.android.library.customobjects.ServiceError
     */
    interface FlowsheetsCallback {
        void onSuccess(List<Flowsheet> available);
        void onError(ServiceError error);
        void onEmpty();
    }

    /**
     * Determines whether patient entered flowsheets are available.
     * <ul>
     * <li>PTENTDFLSH - setting that must be enabled.</li>
     * <li>Available2014Features.PatientEnteredFlowsheets - Determines whether the
     * server supports patient entered Flowsheets.</li>
     * </ul>
     *
     * @return Flag indicating whether Flowsheets are available
     */
    public static boolean isPatientEnteredFlowsheetsAvailable() {
        // Both the PTENTDFLSH setting and the server feature flag must be on; if either is off,
        // the result is false.
        return (ServiceLocator.isSettingEnabled("PTENTDFLSH") &&
                ServiceLocator.isFeatureAvailable(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets));
    }

    /**
     * Retrieves additional Flowsheet data from the server.
     *
     * @param flowsheetId - The EpisodeID of the Flowsheet for which to retrieve data
     * @param callback    - A callback for asynchronous execution result
     * @return AsyncTask executing this request
     */
    static AsyncTask getFlowsheetInfo(String flowsheetId, final FlowsheetInfoCallback callback) {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                // A null or empty body is treated as a failure rather than handed to the XML
                // parser.
                if (StringUtils.isNullOrEmpty(response)) {
                    callback.onError(null);
                    return;
                }

                // The response element must be named GetFlowsheetInfoResponse. Its own success
                // flag decides between onError(null) and passing on the parsed flowsheet.
                GetFlowsheetInfoResponse infoResponse = XmlUtil.parseObject(response, "GetFlowsheetInfoResponse", GetFlowsheetInfoResponse.class);
                if (!infoResponse.isSuccess()) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(infoResponse.getFlowsheet());
                }
            }
        });

        // The namespace is set before the request runs, and the request builder below uses the
        // same namespace.
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String request;

        try {
            request = buildFlowsheetInfoRequest(flowsheetId);
        }
        catch(IOException e) {
            callback.onError(new ServiceError(e));
            // Returning null means no request was started, so callers that keep the returned task
            // must allow for null.
            return null;
        }

        // The caller gets the running task back, for example so it can cancel it.
        task.executeXmlRequest("FlowsheetInfo", request, ServiceLocator.getCurrentServer());
        return task;
    }

    /**
     * Retrieve Flowsheets from the server.
     *
     * @param callback - callback for asynchronous execution result
     * @return AsyncTask executing this request
     */
    static AsyncTask getFlowsheets(final FlowsheetsCallback callback) {
        final CustomAsyncTask<ItemList<Flowsheet>> task = new CustomAsyncTask<>(new ResponseCallback<ItemList<Flowsheet>>() {
            @Override
            public void onSuccess(ItemList<Flowsheet> responses) {
                // Success needs a Status property equal to SUCCESS. A missing Status becomes an
                // empty string through nullToEmpty and so counts as an error, as does a null list.
                if (responses == null || !StringUtil.nullToEmpty(responses.getProperties().get("Status")).equals("SUCCESS")) {
                    callback.onError(null);
                    return;
                }

                List<Flowsheet> flowsheets = responses.getItems();
                // A successful response with a null or empty item list goes to onEmpty, not to
                // onSuccess with an empty list.
                if (flowsheets == null || flowsheets.isEmpty()) {
                    callback.onEmpty();
                    return;
                }
                callback.onSuccess(flowsheets);
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        // Each Flowsheet element in the response is parsed into a Flowsheet object; this request
        // sends no body.
        task.executeListRequest("Flowsheets", null, Flowsheet.class,
                "Flowsheet");
        return task;
    }

    static AsyncTask getReadings(String episodeId, Date startDate, Date endDate, final ReadingsCallback callback) {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String responseString) {
                if (StringUtils.isNullOrEmpty(responseString)) {
                    callback.onError(null);
                    return;
                }

                // Works like getFlowsheetInfo, except the whole parsed GetReadingsResponse is
                // passed on rather than one field of it.
                GetReadingsResponse response = XmlUtil.parseObject(responseString, "GetReadingsResponse", GetReadingsResponse.class);
                if (!response.isSuccess()) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        String request;

        try {
            request = buildReadingsRequest(episodeId, startDate, endDate);
        }
        catch(IOException e) {
            callback.onError(new ServiceError(e));
            return null;
        }

        // The episode and the start and end dates travel in the body built above.
        task.executeXmlRequest("Flowsheets/GetReadings", request, ServiceLocator.getCurrentServer());
        return task;
    }

    /**
     * Posts the caller's XML unchanged and returns nothing, so this request cannot be cancelled
     * through a returned task.
     */
    static void addReadings(String data, final AddReadingsCallback callback) {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String responseString) {
                // Status is read straight from the raw XML. SUCCESS and PARTIAL-SUCCESS each go to
                // their own callback; anything else, including a missing Status, goes to
                // onError(null).
                String status = StringUtil.nullToEmpty(XmlUtil.getElementValue(responseString, "Status"));
                if ("SUCCESS".equals(status)) {
                    callback.onSuccess();
                } else if ("PARTIAL-SUCCESS".equals(status)) {
                    callback.onPartialSuccess();
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError(error);
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.executeXmlRequest("Flowsheets/AddReadings", data, ServiceLocator.getCurrentServer());
    }

    interface ReadingsCallback {
        void onSuccess(GetReadingsResponse flowsheetInfo);
        void onError(ServiceError error);
    }

    /**
     * Callback for addReadings; one method is called per response.
     */
    interface AddReadingsCallback {
        void onSuccess();
        void onPartialSuccess();
        void onError(ServiceError error);
    }

    /**
     * Callback for retrieving Flowsheet info from the server.
     * <p/>
     * onSuccess(Flowsheet flowsheetInfo) - Retrieved Flowsheet info
     * onError(ServiceError error) - Encountered error retrieving Flowsheet info
     *
     * @see epic.mychart.android.library.customobjects.ServiceError
     */
    interface FlowsheetInfoCallback {
        void onSuccess(Flowsheet flowsheetInfo);
        void onError(ServiceError error);
    }

    /**
     * Builds a body that holds only the EpisodeID inside a GetFlowsheetInfoRequest element.
     * startDocument and endDocument must bracket the elements for the output string to be
     * complete.
     */
    private static String buildFlowsheetInfoRequest(String flowsheetId)
            throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);

        builder.startDocument();
        builder.startElement("GetFlowsheetInfoRequest");
        builder.addElement("EpisodeID", flowsheetId);

        builder.endElement("GetFlowsheetInfoRequest");
        builder.endDocument();
        return builder.toString();
    }

    /**
     * EpisodeID comes first, then StartInstant and EndInstant, with both instants formatted by
     * DateUtil's SERVER format and a null Context.
     */
    private static String buildReadingsRequest(String id, Date startDate, Date endDate) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);

        builder.startDocument();
        builder.startElement("GetReadingsRequest");

        builder.addElement("EpisodeID", id);
        builder.addElement("StartInstant", DateUtil.formatDate(null, startDate, DateUtil.DateFormatType.SERVER));
        builder.addElement("EndInstant", DateUtil.formatDate(null, endDate, DateUtil.DateFormatType.SERVER));

        builder.endElement("GetReadingsRequest");
        builder.endDocument();
        return builder.toString();
    }
}
