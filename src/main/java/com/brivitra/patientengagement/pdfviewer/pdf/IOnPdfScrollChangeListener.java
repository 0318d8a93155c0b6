/*
 * A single callback that receives the viewer's new vertical scroll position each time it changes.
 */
package com.brivitra.patientengagement.pdfviewer.pdf;

public interface IOnPdfScrollChangeListener {

    void onScrollChanged(int scrollY);
}
