/*
 * Builds the Now web service requests for loading Now info and activity lists. A single lazily
 * created instance forwards each public call to a private NowWebService implementation. Each
 * request is created through WebServiceRequestFactory with a shared version and a service path,
 * then filled in with query parameters. Callers receive the IWebService objects and run them
 * themselves.
 */
package com.brivitra.patientengagement.mychartnow;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceRequestFactory;
import com.brivitra.patientengagement.mychartnow.models.ActivitiesResponse;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Sends the Now requests of {@link NowWebService} to the server.
 */
public class MyChartNowServiceProvider {
    /**
     * Service version passed with every request this class builds.
     */
    private static final String VERSION = "2019";

    private static MyChartNowServiceProvider instance;

    private final NowWebService webService = new DefaultNowWebService();

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MyChartNowServiceProvider getInstance() {
        if (instance == null) {
            instance = new MyChartNowServiceProvider();
        }
        return instance;
    }

    /**
     * Same instance as getInstance, under another name.
     */
    public static MyChartNowServiceProvider getWebService() {
        return getInstance();
    }

    /**
     * Same instance as getInstance, under another name.
     */
    public static MyChartNowServiceProvider getService() {
        return getInstance();
    }

    public IWebService<NowInfo> loadNowInfo(PatientContext patientContext, boolean isEmbedded) {
        return webService.loadNowInfo(patientContext, isEmbedded);
    }

    public IWebService<ActivitiesResponse> getActivities(String id, EncounterContext encounterContext, String csn, String feedActivity) {
        return webService.loadActivityList(id, encounterContext, csn, feedActivity);
    }

    /**
     * Issues exactly the same LoadActivityList request as getActivities. The caller reads the
     * count from ActivitiesResponse.getBadgeCount.
     */
    public IWebService<ActivitiesResponse> getBadgeCount(String id, EncounterContext encounterContext, String csn, String feedActivity) {
        return webService.loadActivityList(id, encounterContext, csn, feedActivity);
    }

    /**
     * Request builder behind the provider. It uses the patient context for Now info and the
     * encounter context for activity lists.
     */
    private static class DefaultNowWebService implements NowWebService {

        @Override
        public IWebService<NowInfo> loadNowInfo(PatientContext patientContext, boolean isEmbedded) {
            // Sends isEmbedded as the only parameter and maps the response to NowInfo.
            return WebServiceRequestFactory.createService(patientContext, VERSION, "Now/LoadNowInfo", NowInfo.class)
                    .addParameter("isEmbedded", isEmbedded);
        }

        @Override
        public IWebService<ActivitiesResponse> loadActivityList(String id, EncounterContext encounterContext, String csn, String feedActivity) {
            // All three string arguments are added as parameters as given. The encounter context,
            // not a patient context, scopes the request.
            return WebServiceRequestFactory.createService(encounterContext, VERSION, "Now/LoadActivityList", ActivitiesResponse.class)
                    .addParameter("id", id)
                    .addParameter("csn", csn)
                    .addParameter("feedActivity", feedActivity);
        }
    }
}
