package epic.mychart.android.library.healthadvisories;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class HealthAdvisoryRequests {

    /**
     * Fetches all the health advisories for the current user using the most
     * recent service available.
     *
     * @param listener Call-back that will be notified after the request completes.
     * @return AsyncTask for the service call
     */
    static CustomAsyncTask<?> fetchAdvisories(HealthAdvisoriesListener listener) {
        // Both tasks are built, but only one is started and returned; the other is never run.
        CustomAsyncTask<ItemList<HealthAdvisory>> pageService = new CustomAsyncTask<>(new HealthAdvisoryPageCallback(listener));
        CustomAsyncTask<GetHealthAdvisoriesResponse> service = new CustomAsyncTask<>(new HealthAdvisoriesCallback(listener));
        CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2013_Service;

        // When Mark Complete is available, the newer service is used, returning a response object
        // rather than a plain item list.
        if (HealthAdvisoryUtils.isMarkHmTopicCompleteAvailable()) {
            service.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            service.getObject("healthAdvisory", null, GetHealthAdvisoriesResponse.class, "GetHealthAdvisoriesResponse");
            return service;
        }

        pageService.setNamespace(namespace);
        pageService.getList("healthAdvisory", null, HealthAdvisory.class, "HealthAdvisory");
        return pageService;
    }

    /**
     * Make a request to have the Mark Complete button to work.  Upon completion, the listener
     * will be notified.
     *
     * @param topicId   the topic ID for the health advisory
     * @param listener  listener that will be notified
     * @return  AsyncTask for the service call
     */
    static CustomAsyncTask<String> markComplete(String topicId, String dateCompleted, MarkCompleteListener listener) {
        CustomAsyncTask<String> markCompleteTask = new CustomAsyncTask<String>(new MarkCompleteCallback(listener));
        markCompleteTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            String markCompleteRequest = buildMarkCompleteRequest(topicId, dateCompleted);
            // The post is tied to the local user index from ServiceLocator.
            markCompleteTask.postWithTimeout("healthAdvisory/MarkComplete", markCompleteRequest, ServiceLocator.getLocalUserIndex());
        } catch (IOException ex) {
            // A body that can't be built is reported to the listener straight away, and the task
            // is still returned without having been posted.
            if (listener != null) {
                listener.onError(new ServiceError(ex));
            }
        }

        return markCompleteTask;
    }

    /**
     * Build the request body for a Mark Complete request
     *
     * @param topicId   The topic ID of the heath maintenance item
     * @param dateCompleted Date item was completed
     * @return the XML request body
     * @throws IOException thrown if the body can't be constructed
     */
    private static String buildMarkCompleteRequest(String topicId, String dateCompleted) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.start();
        builder.startElement("MarkCompleteRequest");
        builder.addElement("TopicID", topicId);
        builder.addElement("DateCompleted", dateCompleted);
        builder.endElement("MarkCompleteRequest");
        builder.end();
        return builder.toString();
    }

    /**
     * Listener class to notify that the HM topic has been marked complete.
     */
    interface MarkCompleteListener {
        void onMarkComplete(MarkCompleteResponse markCompleteResponse);
        void onError(ServiceError error);
    }

    /**
     * Listener class to notify that the health advisories have been fetched.
     */
    interface HealthAdvisoriesListener {
        void onError(ServiceError error);
        void onLoaded(List<HealthAdvisory> advisoryList);
    }

    private static class HealthAdvisoriesCallback implements ResponseCallback<GetHealthAdvisoriesResponse> {

        private HealthAdvisoriesListener listener;

        private HealthAdvisoriesCallback(HealthAdvisoriesListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(ServiceError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onSuccess(@Nullable GetHealthAdvisoriesResponse response) {
            if (response == null) {
                // A null response goes to the listener as an error with a null ServiceError.
                onError(null);
                return;
            }

            // Unlike onError, this does not check listener for null, so a null listener fails here
            // on success.
            listener.onLoaded(response.getAdvisories());
        }
    }

    private static class HealthAdvisoryPageCallback implements ResponseCallback<ItemList<HealthAdvisory>> {

        private HealthAdvisoriesListener listener;

        private HealthAdvisoryPageCallback(HealthAdvisoriesListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(ServiceError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onSuccess(@Nullable ItemList<HealthAdvisory> response) {
            if (response == null) {
                onError(null);
                return;
            }

            // Unlike onError, this does not check listener for null, so a null listener fails here
            // on success.
            listener.onLoaded(response.getItems());
        }
    }

    private static class MarkCompleteCallback implements ResponseCallback<String> {

        private MarkCompleteListener listener;

        private MarkCompleteCallback(MarkCompleteListener listener) { this.listener = listener; }

        @Override
        public void onError(ServiceError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onSuccess(@Nullable String response) {
            MarkCompleteResponse markCompleteResponse = new MarkCompleteResponse();

            try {
                XmlPullParser parser = ResponseParser.createPullParser(response);
                markCompleteResponse.parseFromXml(parser, "MarkCompleteResponse");
            } catch (XmlPullParserException | IOException e) {
                // After a parse failure the error is reported, and onMarkComplete below is skipped.
                onError(null);
                return;
            }

            listener.onMarkComplete(markCompleteResponse);
        }
    }
}
