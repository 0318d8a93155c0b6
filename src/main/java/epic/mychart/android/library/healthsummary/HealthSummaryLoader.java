/*
 * Static entry points that fetch each health summary list and report the result through a callback
 * interface for each type. When the server has the H2G_ENABLED feature, allergies and health
 * issues are fetched by posting a SOAP request built here to the 2016 service. Their XML reply is
 * then parsed, and the reply's organizations and community flag are passed along. Otherwise those
 * two, and immunizations always, use the plain list call, which reports no organizations.
 * Screenings go through the screenings web service with a patient context. Each callback is
 * null-checked, so a null callback still sends the request but reports nothing.
 */
package epic.mychart.android.library.healthsummary;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.screenings.ScreeningsWebService;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.List;

public final class HealthSummaryLoader {

    public interface AllergiesCallback {
        void onSuccess(List<Allergy> allergies, List<OrganizationInfo> organizations, boolean communityEnabled);
        void onError(ServiceError error);
    }

    public static void getAllergies(final AllergiesCallback callback) {
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            final CustomAsyncTask<CareTeamResponse> task = new CustomAsyncTask<>(new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onError(ServiceError error) {
                    if (callback != null) callback.onError(error);
                }

                @Override
                public void onSuccess(CareTeamResponse allergyResponse) {
                    // The reply's XML is parsed as a single object under the root element
                    // GetAllergiesResponse; the parser's allergy list is what the caller receives.
                    AllergyXmlParser allergyXmlParser = XmlUtil.parseSingleObject(allergyResponse.getResponseXml(), "GetAllergiesResponse", AllergyXmlParser.class);
                    if (callback != null) {
                        callback.onSuccess(allergyXmlParser.getAllergies(), allergyResponse.getOrganizations(), allergyResponse.isCommunityEnabled());
                    }
                }
            });
            // Same namespace that buildAllergiesRequest writes into the request body.
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            try {
                // Set before posting so the reply is read as a CareTeamResponse, which carries the
                // XML plus the organizations and community flag.
                task.setResponseType(CareTeamResponse.class);
                // Called with (false, true), which writes addPatientEntered "false", showExternal
                // "true" and loadCachedH2GData "true".
                String soapRequest = buildAllergiesRequest(false, true);

                // Posted to the relative allergies path for the local user index; the reply
                // arrives on the callback above.
                task.postWithTimeout(
                        "ClinicalInfo/allergies",
                        soapRequest,
                        ServiceLocator.getLocalUserIndex());
            } catch (IOException ignore) {
            }
        } else {
            final CustomAsyncTask<ItemList<Allergy>> task = new CustomAsyncTask<>(new ResponseCallback<ItemList<Allergy>>() {
                @Override
                public void onError(ServiceError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(ItemList<Allergy> response) {
                    if (callback != null) {
                        // Without H2G there are no organizations and community is off. The
                        // fragment then hides the refresh banner and shows no error banner.
                        callback.onSuccess(response.getItems(), null, false);
                    }
                }
            });

            // Fetches the list at "allergies" and reads each item from an element named "Allergy".
            task.getList("allergies", null, Allergy.class, "Allergy");
        }
    }

    public interface HealthIssuesCallback {
        void onSuccess(List<HealthIssue> healthIssues, List<OrganizationInfo> organizations, boolean communityEnabled);
        void onError(ServiceError error);
    }

    public static void getHealthIssues(final HealthIssuesCallback callback) {
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            final CustomAsyncTask<CareTeamResponse> task = new CustomAsyncTask<CareTeamResponse>(new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onError(ServiceError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(CareTeamResponse response) {
                    // Same parse as for allergies, but rooted at GetCurrentHealthIssuesResponse.
                    HealthIssueXmlParser parser = XmlUtil.parseSingleObject(response.getResponseXml(),
                            "GetCurrentHealthIssuesResponse", HealthIssueXmlParser.class);
                    if (callback != null) {
                        callback.onSuccess(parser.getHealthIssues(), response.getOrganizations(), response.isCommunityEnabled());
                    }
                }
            });
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
            try {
                task.setResponseType(CareTeamResponse.class);
                // Same (false, true) flags as the allergies request, wrapped in the health-issues
                // root element.
                String soapRequest = buildHealthIssuesRequest(false, true);

                task.postWithTimeout(
                        "ClinicalInfo/currentHealthIssues",
                        soapRequest,
                        ServiceLocator.getLocalUserIndex());
            } catch (IOException ignore) {
            }
        } else {
            // Fetches "currentHealthIssues" and reads each item from a "CurrentHealthIssue"
            // element.
            new CustomAsyncTask<>(new ResponseCallback<ItemList<HealthIssue>>() {
                @Override
                public void onError(ServiceError error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(ItemList<HealthIssue> response) {
                    if (callback != null) {
                        callback.onSuccess(response.getItems(), null, false);
                    }
                }
            }).getList("currentHealthIssues", null, HealthIssue.class, "CurrentHealthIssue");
        }
    }

    public interface ImmunizationsCallback {
        void onSuccess(List<Immunization> immunizations);
        void onError(ServiceError error);
    }

    public static void getImmunizations(final ImmunizationsCallback callback) {
        // Immunizations use only the list path, so their callback carries no organizations or
        // community flag.
        new CustomAsyncTask<>(new ResponseCallback<ItemList<Immunization>>() {
            @Override
            public void onError(ServiceError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(ItemList<Immunization> response) {
                if (callback != null) {
                    callback.onSuccess(response.getItems());
                }
            }
        }).getList("immunizations", null, Immunization.class, "Immunization");
    }

    public interface ScreeningsCallback {
        void onSuccess(List<Screening> screenings);
        void onError(WebServiceFailedException error);
    }

    public static void getScreenings(final ScreeningsCallback callback) {
        // The patient context is built from the current server, user and patient access held by
        // ServiceLocator.
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(ServiceLocator.getServer(), ServiceLocator.getUser(), ServiceLocator.getCurrentPatientAccess());
        // Both listeners are attached before run(), so the result or error reaches them.
        ScreeningsWebService.getInstance()
                .getScreenings(patientContext)
                .setCompleteListener(new OnWebServiceCompleteListener<ScreeningsResponse>() {
                    @Override
                    public void onWebServiceComplete(ScreeningsResponse result) {
                        if (callback != null) {
                            callback.onSuccess(result.getScreenings());
                        }
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    }
                }).run();
    }

    /**
     * Writes addPatientEntered, showExternal and loadCachedH2GData in that order inside
     * GetAllergiesRequest, with loadCachedH2GData always "true". Boolean.toString gives the
     * lowercase text, so (false, true) yields "false", "true", "true".
     */
    private static String buildAllergiesRequest(Boolean addPatientEntered, Boolean showExternal) throws IOException {
        SoapRequestBuilder request = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        request.startDocument();
        request.startElement("GetAllergiesRequest");
        request.writeElement("addPatientEntered", addPatientEntered.toString());
        request.writeElement("showExternal", showExternal.toString());
        request.writeElement("loadCachedH2GData", Boolean.toString(true));
        request.endElement("GetAllergiesRequest");
        request.endDocument();
        return request.toString();
    }

    /**
     * Same element layout as buildAllergiesRequest, under the GetCurrentHealthIssuesRequest root.
     */
    private static String buildHealthIssuesRequest(Boolean addPatientEntered, Boolean showExternal) throws IOException  {
        SoapRequestBuilder request = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        request.startDocument();
        request.startElement("GetCurrentHealthIssuesRequest");
        request.writeElement("addPatientEntered", addPatientEntered.toString());
        request.writeElement("showExternal", showExternal.toString());
        request.writeElement("loadCachedH2GData", Boolean.toString(true));
        request.endElement("GetCurrentHealthIssuesRequest");
        request.endDocument();
        return request.toString();
    }
}
