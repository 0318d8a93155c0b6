/*
 * Holds barcode images as lists of raw byte arrays, one list for test results and one for
 * vaccines, plus a learn-more link. fetchBarcodes builds the request that returns this type, and
 * decodeBitmap turns one byte array from either list into an Android Bitmap.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidDocumentServiceFactory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BarcodeData implements Serializable {
    @SerializedName("LearnMoreLink")
    private ResourceLink learnMoreLink;
    @SerializedName("TestResultsBarcodes")
    private List<byte[]> testResultsBarcodes;
    @SerializedName("VaccineBarcodes")
    private List<byte[]> vaccineBarcodes;

    /**
     * Decodes the whole array from offset 0 with no density scaling, so the bitmap keeps the
     * encoded pixel size, and with dithering off. RGB_565 uses 2 bytes per pixel and drops alpha,
     * so a 300x300 image takes 180,000 bytes.
     */
    public static Bitmap decodeBitmap(byte[] barcodeImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
		options.inScaled = false;
        return BitmapFactory.decodeByteArray(barcodeImage, 0, barcodeImage.length, options);
    }

    /**
     * Delegates to the shared CovidDocumentServiceFactory instance. The second factory argument is
     * always true, and every other parameter passes through unchanged.
     */
    public static WebService<BarcodeData> fetchBarcodes(PatientContext patientContext, boolean hasUserActivity , String barcodeWidth, boolean useSqlCache, String requestTag) {
        // The barcode width travels as a string.
        return CovidDocumentServiceFactory.getInstance().createBarcodesRequest(patientContext, true, hasUserActivity, barcodeWidth, useSqlCache, requestTag);
    }

    public ResourceLink getLearnMoreLink() {
        return learnMoreLink;
    }

    public List<byte[]> getTestResultsBarcodes() {
        return testResultsBarcodes;
    }

    public List<byte[]> getVaccineBarcodes() {
        return vaccineBarcodes;
    }
}
