/*
 * Callbacks for the result of loading a PDF: one when it loads, and one when it fails with one of
 * three error codes.
 */
package com.brivitra.patientengagement.pdfviewer.pdf;

public interface IOnPdfLoadListener {

    enum PdfErrorCode {
        LOAD_FAILED,
        DOWNLOAD_FAILED,
        VERSION_NOT_SUPPORTED
    }

    void onLoaded();

    void onError(PdfErrorCode errorCode);
}
