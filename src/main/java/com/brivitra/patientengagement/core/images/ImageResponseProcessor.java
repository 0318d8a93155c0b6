/*
 * Turns a web response stream into a sampled bitmap using BitmapUtil, optionally continuing from
 * an earlier decode result, and reports decode problems as parsing failures.
 */
package com.brivitra.patientengagement.core.images;

import android.util.Size;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

class ImageResponseProcessor implements IWebResponseProcessor<BitmapUtil.DecodedBitmap> {

    /**
     * Earlier decode result handed to BitmapUtil; it is null on a first pass.
     */
    private BitmapUtil.DecodedBitmap decodedBitmap;

    private final Size size;

    /**
     * A null size becomes 0 by 0, so getResponse always has dimensions to pass.
     */
    ImageResponseProcessor(@Nullable Size size) {
        if (size != null) {
            this.size = size;
        } else {
            this.size = new Size(0, 0);
        }
    }

    ImageResponseProcessor(@Nullable BitmapUtil.DecodedBitmap decodedBitmap, @Nullable Size size) {
        this(size);
        this.decodedBitmap = decodedBitmap;
    }

    @Override
    public String getMimeType() {
        return "image/*";
    }

    @Override
    public BitmapUtil.DecodedBitmap getResponse(InputStream response, Map<String, List<String>> headers) throws WebServiceFailedException {
        BitmapUtil.DecodedBitmap bitmap;
        try {
            // The stream is wrapped in a buffered stream of 16384 bytes before decoding.
            bitmap = BitmapUtil.decodeStreamSampled(new BufferedInputStream(response, 16384), size.getWidth(), size.getHeight(), decodedBitmap);
        } catch (Exception e) {
            // Any exception from decoding, and a null result below, both surface as
            // ResponseParsingError.
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, e);
        }
        if (bitmap == null) {
            throw new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError, "Image could not be decoded");
        }
        return bitmap;
    }
}
