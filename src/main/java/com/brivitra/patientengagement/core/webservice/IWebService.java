package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * A request to a web service, configured through chained setters and started with {@link #run()}.
 */
public interface IWebService<T> {

    IWebService<T> setUrl(String url);

    IWebService<T> setUserAgent(String userAgent);

    IWebService<T> setAuthorization(String authorization);

    IWebService<T> addHeader(String name, String value);

    IWebService<T> addParameter(String name, Object value);

    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    IWebService<T> setCompleteListener(OnWebServiceCompleteListener<T> completeListener);

    IWebService<T> setErrorListener(OnWebServiceErrorListener errorListener);

    void run();
}
