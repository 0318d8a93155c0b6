/*
 * Builds a plain GET request for an absolute image URL through one shared instance. The request
 * carries only the user agent, and its ImageResponseProcessor, given the optional size, produces
 * the BitmapUtil.DecodedBitmap result. The caller runs the returned service.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;

/**
 * Fetches images from an absolute URL, without authorization.
 */
class URLImageWebServiceAPI {
    private static final URLImageWebServiceAPI instance = new URLImageWebServiceAPI();

    static URLImageWebServiceAPI getInstance() {
        return instance;
    }

    WebService<BitmapUtil.DecodedBitmap> getImage(String url, @Nullable Size size) {
        WebService<BitmapUtil.DecodedBitmap> service = new WebService<>(true);
        // The URL is set whole instead of being built from a session context, so no organization
        // or patient context is involved.
        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.Get));
        // A null size is passed on unchanged to ImageResponseProcessor.
        service.setResponseProcessor(new ImageResponseProcessor(size));
        return service;
    }
}
