/*
 * Static factory that turns a format enum into a new processor instance. WebServiceRequestFactory
 * uses it to give each WebService a way to write its request and read its response. Every call
 * builds a fresh object, so no processor is shared between two services.
 */
package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

/**
 * Creates the request and response processors for each request and response format.
 */
public class WebProcessorProvider {

    private WebProcessorProvider() {
    }

    /**
     * Get yields a GetRequestProcessor, and JSON falls through to the default
     * JsonRequestProcessor. A null format throws NullPointerException from the enum switch.
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat format) {
        switch (format) {
            case Get:
                return new GetRequestProcessor();
            case JSON:
            default:
                return new JsonRequestProcessor();
        }
    }

    /**
     * Same as the three-argument form, passing no UserContext.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass) {
        return getResponseProcessor(format, responseClass, null);
    }

    /**
     * JSON is the only constant, so every call yields a MyChartJsonResponseProcessor built from
     * the response class and the possibly null context.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass, UserContext context) {
        switch (format) {
            case JSON:
            default:
                return new MyChartJsonResponseProcessor<>(responseClass, context);
        }
    }
}
