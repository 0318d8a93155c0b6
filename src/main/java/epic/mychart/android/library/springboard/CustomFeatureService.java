/*
 * Fetches custom features and custom links from the server and requests extensible link URLs,
 * reporting results through listener callbacks. Each call builds a CustomAsyncTask whose
 * ResponseCallback parses the XML reply and forwards it to the listener; with a null listener
 * nothing is delivered. Feature and link lists are requested with the platform string "Android"
 * and the current locale. Extensible link requests build a SOAP body from the feature, context
 * parameters, organization and current theme colors, then post it with the patient's index in the
 * session store.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The service handler to fetch the custom feature objects from the server.
 */
public final class CustomFeatureService {

    /**
     * On success, features whose isValid returns false are removed before the listener sees the
     * list. On error, the ServiceError is passed on unchanged.
     */
    static void fetchCustomFeatures(final CustomFeatureListener listener){
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    listener.onFeaturesFailed(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                //Parse the XML response
                ItemList<CustomFeature> list = XmlUtil.parseCustomObjectList(response, "Feature",
                        CustomFeature.class);

                // Remove the features that are not usable.
                for (int i = list.getItems().size() - 1; i >= 0 ; i--) {
                    // The loop counts down from the last index, so removing item i leaves the
                    // lower indices still to be checked in place; counting upward would skip the
                    // item after each removal.
                    if (!list.getItems().get(i).isValid()) {
                        list.getItems().remove(i);
                    }
                }

                if (listener != null) {
                    listener.onFeaturesLoaded(list);
                }
            }
        });

        // A null or empty locale string is replaced with "default", so the second request
        // parameter is never blank.
        String locale = LocaleUtil.getLocaleString();
        if (StringUtil.isNullOrEmpty(locale)) {
            locale = "default";
        }

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);
        task.getWithParams("customFeatures", -1, new String[]{"Android", locale});
    }

    /**
     * Unlike fetchCustomFeatures, this reads "Link" elements, keeps every parsed entry without an
     * isValid filter, and uses the 2017 service namespace instead of 2014.
     */
    public static void fetchCustomLinks(final CustomLinkListener listener) {
        CustomAsyncTask task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    listener.onLinksFailed(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // Parse the XML response
                ItemList<CustomFeature> list = XmlUtil.parseCustomObjectList(response, "Link",
                        CustomFeature.class);

                if (listener != null) {
                    listener.onLinksLoaded(list);
                }
            }
        });

        String locale = LocaleUtil.getLocaleString();
        if (StringUtil.isNullOrEmpty(locale)) {
            locale = "default";
        }

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        task.getWithParams("customLinks", -1, new String[]{"Android", locale});
    }

	/**
	 * Requests an extensible link for the current patient.
	 */
	static void fetchExtensibleLink(Context context, CustomFeature feature, ExtensibleLinkListener listener, List<FdiParameter> parameters, OrganizationInfo organization) {
		// Uses the session's current patient. The parameters and listener arguments appear in a
		// different order in requestExtensibleLink's signature.
		requestExtensibleLink(context, SessionStore.getCurrentPatientAccess(), feature, parameters, listener, organization);
	}

    /**
     * Returns the task to the caller. If building the request throws an IOException, the listener
     * receives a ServiceError wrapping it, and the returned task was never posted.
     */
    public static AsyncTask requestExtensibleLink(Context context, IWPPatient patient, CustomFeature feature, List<FdiParameter> parameters,
                                                  final ExtensibleLinkListener listener, OrganizationInfo organization) {
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError error) {
                if (listener != null) {
                    listener.onFailGetExtensibleLink(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // Parsing is skipped when there is no listener. A response with a null or empty
                // URL is reported as a failure with an empty ServiceError, so onGetExtensibleLink
                // only sees responses that carry a URL.
                if (listener != null) {
                    GetExtensibleLinkResponse linkResponse = XmlUtil.parseSingleObject(response, "GetExtensibleLinkResponse", GetExtensibleLinkResponse.class);
                    if (!StringUtil.isNullOrEmpty(linkResponse.getUrl())) {
                        listener.onGetExtensibleLink(linkResponse);
                    } else {
                        listener.onFailGetExtensibleLink(new ServiceError());
                    }
                }
            }
        });
        customAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try {
            // When the index is -1, the path gets a "-1/" prefix; any other index uses the bare
            // path. In both cases the same index is also passed to postWithTimeout.
            int patIndex = SessionStore.indexOfPatient(patient);
            String endpoint = (patIndex == -1) ? "-1/Extensibility/GetExtensibleLink" : "Extensibility/GetExtensibleLink";
            String request = buildExtensibleLinkRequest(context, feature, parameters, organization);
            customAsyncTask.postWithTimeout(endpoint, request, patIndex);
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailGetExtensibleLink(new ServiceError(e));
            }
        }
        return customAsyncTask;
    }

    /**
     * Each map entry becomes an FdiParameter with type "1", the key as its name and the value as
     * its value, in the map's iteration order. A null or empty map becomes a null list, which the
     * request builder writes as an empty ContextDictionary.
     */
    public static AsyncTask requestExtensibleLinkWithContext(Context context, IWPPatient patient, CustomFeature feature, Map<String, String> contextMap,
                                                  final ExtensibleLinkListener listener, OrganizationInfo organization) {
        //Convert map to parameter list
        final List<FdiParameter> parameterList;
        if (contextMap == null || contextMap.isEmpty()) {
            parameterList = null;
        } else {
            parameterList = new ArrayList<>();
            for (Object entryObj : contextMap.entrySet()) {
                Map.Entry entry = (Map.Entry)entryObj;

                //Key = name, Value = value
                FdiParameter parameter = new FdiParameter("1", (String)entry.getKey(), (String)entry.getValue());
                parameterList.add(parameter);
            }
        }

        return requestExtensibleLink(context, patient, feature, parameterList, listener, organization);
    }

    /**
     * Elements appear in the body in call order. Each startElement must be closed by its matching
     * endElement before the enclosing element is closed.
     */
    private static String buildExtensibleLinkRequest(Context context, CustomFeature feature, List<FdiParameter> parameters, OrganizationInfo organization) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2016_Service);
        builder.begin();

        //Add request (shared)
        builder.startElement("GetExtensibleLinkRequest");
        builder.addElement("fdiID", feature.getFdiId());
        // fdiIDType and serverUniqueID are sent as empty elements on every request.
        builder.addElement("fdiIDType", "");
        builder.addElement("serverUniqueID", "");

        //Begin params
        builder.startElement("ContextDictionary");
        // With null parameters the ContextDictionary element is still written, just with no
        // ContextItem children.
        if(parameters != null){
            for (FdiParameter parameter : parameters) {
                builder.startElement("ContextItem");
                builder.addElement("Type", parameter.getType());
                builder.addElement("Name", parameter.getName());
                builder.addElement("Value", parameter.getValue());
                builder.addElement("IsEncrypted", Boolean.toString(parameter.isEncrypted()));
                builder.endElement("ContextItem");
            }
        }
        //End params
        builder.endElement("ContextDictionary");

        //External patient
        if (organization != null && organization.isExternal() && organization.getOrganizationId() != null) {
            builder.addElement("IsExternal", "true");
            builder.addElement("OrgID", organization.getOrganizationId());
        }

        //Encrypted query string
        builder.addElement("FDIIDEncrypted", Boolean.toString(feature.isFdiEnabled()));

        //Custom tile properties
        if (!StringUtil.isNullOrEmpty(feature.getSubtitle())) builder.addElement("NowEncounterCSN", feature.getSubtitle());
        // Like the subtitle line above, each of these elements is written only when its feature
        // field is non-null and non-empty. A missing field leaves the element out instead of
        // sending it blank.
        if (!StringUtil.isNullOrEmpty(feature.getCategory())) builder.addElement("NowEncounterUCI", feature.getCategory());
        if (!StringUtil.isNullOrEmpty(feature.getDisplayName())) builder.addElement("DocumentID", feature.getDisplayName());
        if (!StringUtil.isNullOrEmpty(feature.getTileTitle())) builder.addElement("ltkID", feature.getTileTitle());
        if (!StringUtil.isNullOrEmpty(feature.getTileSubtitle())) builder.addElement("ordID", feature.getTileSubtitle());

        //Add theme properties
        IPETheme theme = ContextProvider.getCurrentTheme();
        // A current theme and a Context are both required; if either is missing, the whole
        // SmartStyleProperties block is left out. ColorHighlight and ColorSuccess both take the
        // positive background color, and the remaining entries are fixed values.
        if (theme != null && context != null) {
            builder.startElement("SmartStyleProperties");
            builder.addElement("ColorBackground", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR)));
            builder.addElement("ColorError", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR)));
            builder.addElement("ColorHighlight", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR)));
            builder.addElement("ColorModalBackdrop", "#ffffff"); //Default
            builder.addElement("ColorSuccess", toHexColor(theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR)));
            builder.addElement("ColorText", "#000000"); //Default
            builder.addElement("DimBorderRadius", "6px"); //Default
            builder.addElement("DimFontSize", "17px"); //Default
            builder.addElement("DimSpacingSize", "8px"); //Default
            builder.addElement("FontFamilyBody", "Source Sans Pro, Roboto"); //Default
            builder.addElement("FontFamilyHeading", "Source Sans Pro, Roboto"); //Default
            builder.endElement("SmartStyleProperties");
        }

        //End request
        builder.endElement("GetExtensibleLinkRequest");

        builder.finish();

        return builder.toString();
    }

    /**
     * Masks off the alpha byte and prints six uppercase hex digits. For example, 0xFF3366CC
     * becomes "#3366CC" and 0x000000FF becomes "#0000FF".
     */
    private static String toHexColor(int colorInt) {
        return String.format("#%06X", (0xFFFFFF & colorInt));
    }

    /**
     * onGetExtensibleLink receives only responses with a non-empty URL. Server errors, empty URLs
     * and an IOException while building the request all go to onFailGetExtensibleLink.
     */
    public interface ExtensibleLinkListener {
        void onGetExtensibleLink(GetExtensibleLinkResponse linkResponse);
        void onFailGetExtensibleLink(ServiceError error);
    }

    interface CustomFeatureListener {
        void onFeaturesLoaded(ItemList<CustomFeature> features);
        void onFeaturesFailed(ServiceError error);
    }

    public interface CustomLinkListener {
        void onLinksLoaded(ItemList<CustomFeature> links);
        void onLinksFailed(ServiceError error);
    }
}
