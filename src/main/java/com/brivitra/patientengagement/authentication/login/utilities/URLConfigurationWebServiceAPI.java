/*
 * Fetches login configuration in two ways and hands the result to caller callbacks. loadConfigFile
 * builds a GET WebService for an XML file. The inner ConfigurationFileProcessor turns that file
 * into a LoginConfigurationFile, and both a null result and a service error are reported as
 * ILoadingListener.onFailure. loadConfigFileFromIC builds a JSON WebService against a URL derived
 * from its argument, adds optional headers and parameters, and reports a null result as a
 * ResponseParsingError. Both methods get their WebService from package-private factory methods on
 * a lazily created instance, attach listeners, then call run.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.util.Xml;

import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse;
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class URLConfigurationWebServiceAPI
{
    /**
     * Created on the first getApi call. It holds no state; it exists to serve as the outer
     * instance that the inner ConfigurationFileProcessor needs.
     */
    private static URLConfigurationWebServiceAPI _instance;

    URLConfigurationWebServiceAPI()
    {

    }
    private static URLConfigurationWebServiceAPI getApi()
    {
        if(_instance == null)
        {
            _instance = new URLConfigurationWebServiceAPI();
        }
        return _instance;
    }

    /**
     * listener must be non-null. A parse failure and a network error both reach onFailure, so
     * callers cannot tell them apart.
     */
    public static void loadConfigFile(String urlToConfigurationFile, final ILoadingListener listener)
    {
        WebService<LoginConfigurationFile> configurationWebService = getApi().getConfigFile(urlToConfigurationFile);
        configurationWebService.setCompleteListener(new OnWebServiceCompleteListener<LoginConfigurationFile>()
        {
            @Override
            public void onWebServiceComplete(LoginConfigurationFile response)
            {
                if(response == null)
                {
                    listener.onFailure();
                }
                else
                {
                    listener.onSuccess(response);
                }
            }
        });
        configurationWebService.setErrorListener(new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException error)
            {
                listener.onFailure();
            }
        });
        configurationWebService.run();
    }

    /**
     * Both listeners must be non-null: a null parsed response is routed to onErrorListener as
     * ResponseParsingError, not to the success listener.
     */
    public static void loadConfigFileFromIC(String icLoginInformationFileUrl, String organizationDomainName, final OnWebServiceCompleteListener<GetLoginInformationResponse> onLoginInformationResponseListener, final OnWebServiceErrorListener onErrorListener )
    {
        WebService<GetLoginInformationResponse> configurationWebService = getApi().getConfigFileFromIC(icLoginInformationFileUrl);
        configurationWebService.setCompleteListener(new OnWebServiceCompleteListener<GetLoginInformationResponse>()
        {
            @Override
            public void onWebServiceComplete(GetLoginInformationResponse response)
            {
                if(response == null)
                {
                    onErrorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
                }
                else
                {
                    onLoginInformationResponseListener.onWebServiceComplete(response);
                }
            }
        });
        configurationWebService.setErrorListener(new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException error)
            {
                onErrorListener.onWebServiceError(error);
            }
        });

        // The website-name header is sent only when a non-blank organization name is given.
        if(!StringUtils.isBlank(organizationDomainName))
        {
            configurationWebService.addHeader("X-Epic-WebsiteName", organizationDomainName);
        }

        // When no component API is registered under this key, the request goes out without the
        // SupportedApplications parameter and the locale header.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(myChartRefComponentAPI != null)
        {
            configurationWebService.addParameter("SupportedApplications", myChartRefComponentAPI.getApplicationKeys());
            configurationWebService.addHeader("X-Epic-Locale", myChartRefComponentAPI.getDefaultLanguageTag());
        }

        configurationWebService.run();
    }

    WebService<LoginConfigurationFile> getConfigFile(String url)
    {
        WebService<LoginConfigurationFile> service =  new WebService<>(true);

        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new GetRequestProcessor());
        service.setResponseProcessor(new ConfigurationFileProcessor());

        return service;
    }

    WebService<GetLoginInformationResponse> getConfigFileFromIC(String icLoginInformationFileUrl)
    {
        WebService<GetLoginInformationResponse> service =  new WebService<>(true);

        String constructedURL = icLoginInformationFileUrl + "_2021/getLoginInformation";

        service.setUrl(constructedURL);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new JsonRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<GetLoginInformationResponse>(GetLoginInformationResponse.class));

        return service;
    }

    /**
     * Non-static inner class, so it can only be created through an outer instance, as
     * getConfigFile does.
     */
    class ConfigurationFileProcessor implements IWebResponseProcessor<LoginConfigurationFile>
    {
        @Override
        public LoginConfigurationFile getResponse(InputStream inputStream, Map<String, List<String>> responseHeaders) throws WebServiceFailedException
        {
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are read as written, prefixes
                // included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(inputStream, null);
                // Moves to the root start tag, so parseXML begins positioned on it.
                parser.nextTag();
                LoginConfigurationFile configurationFile = new LoginConfigurationFile();
                configurationFile.parseXML(parser);
                return configurationFile;
            }
            catch(XmlPullParserException ex)
            {
                // Parse and read errors are only printed; execution falls through to return null,
                // which loadConfigFile turns into onFailure.
                ex.printStackTrace();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Closes the stream on both the success and the error path; a failure to close is
                // only printed.
                try
                {
                    inputStream.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public String getMimeType()
        {
            // Declares no MIME type for this processor.
            return null;
        }

        public void setResponseType(Class<LoginConfigurationFile> type)
        {

        }
    }

    /**
     * Receives exactly one of the two callbacks per loadConfigFile outcome reported by the
     * WebService.
     */
    public interface ILoadingListener
    {
        void onSuccess(LoginConfigurationFile configurationFile);
        void onFailure();
    }
}
