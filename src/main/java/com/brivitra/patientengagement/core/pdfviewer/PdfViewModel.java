package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the PDF file across configuration changes. The value is null on any failure, and the
 * cached file is deleted when the model is cleared.
 */
public class PdfViewModel extends ViewModel {

    private MutableLiveData<File> pdfFile = new MutableLiveData<File>();

    private PdfDownload downloadTask;
    private Uri sourceUri;

    MutableLiveData<File> getPdfFile() {
        return pdfFile;
    }

    void setPdfSource(Uri sourceUri, Context context) {
        // The value was set or possibly invalidated at some point, but now we no longer have a valid file and we haven't started a new download.
        // This occurs because the download temp file was previously deleted
        if (pdfFile.getValue() != null && !pdfFile.getValue().exists() && downloadTask == null) {
            pdfFile.postValue(null);
            this.sourceUri = null;
        }
        if (sourceUri == null) {
            this.sourceUri = null;
            if (pdfFile.getValue() != null) {
                pdfFile.postValue(null);
            }
        } else if (!sourceUri.equals(this.sourceUri)) {
            this.sourceUri = sourceUri;
            if ("file".equals(sourceUri.getScheme()) && sourceUri.getPath() != null) {
                File file = new File(sourceUri.getPath());
                pdfFile.postValue(file);
            } else if ("http".equals(sourceUri.getScheme()) || "https".equals(sourceUri.getScheme())) {
                startDownload(sourceUri, context);
            } else {
                pdfFile.postValue(null);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Only a downloaded file is deleted; a file from the caller's file URI is left in place.
        if (sourceUri == null || !"file".equals(sourceUri.getScheme())) {
            deleteCachedFile();
        }
    }

    void deleteCachedFile() {
        File file = pdfFile.getValue();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private void startDownload(Uri uri, Context context) {
        downloadTask = new PdfDownload(this, FileUtil.getOrCreateDir(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE));
        URL toDownload;
        try {
            toDownload = new URL(uri.toString());
            downloadTask.execute(toDownload);
        } catch (MalformedURLException e) {
            // An unparseable URL is reported like a failed download, with a null value.
            downloadTask = null;
            pdfFile.postValue(null);
        }
    }

    /**
     * Writes the stream to a new "PDF_" temp file in the directory given. It returns null on any
     * exception, possibly leaving a partial file. The input stream is never closed here.
     */
    static Uri copyToTempFile(InputStream input, File destinationFile) {
        BufferedOutputStream bos = null;
        Uri uri = null;
        try {
            byte[] buffer = new byte[16384];
            int bytesRead;
            File tempFile = File.createTempFile("PDF_", null, destinationFile);
            bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            while ((bytesRead = input.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.flush();
            uri = Uri.fromFile(tempFile);
        } catch (Exception e) {
            // Doesn't matter what the cause is, if we can't write this pdf, we won't display it.
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // Doesn't matter what the cause is if we can't close this stream, nothing we can do.
                }
            }
        }
        return uri;
    }

    private static class PdfDownload extends AsyncTask<URL, Void, File> {

        private File cacheDir;
        private PdfViewModel viewModel;

        PdfDownload(PdfViewModel viewModel, File destinationFile) {
            this.viewModel = viewModel;
            cacheDir = destinationFile;
        }

        @Override
        protected File doInBackground(URL... pdfs) {
            if (pdfs.length == 0) {
                return null;
            }

            HttpURLConnection connection = null;
            URL pdfUrl = pdfs[0];

            Uri uri = null;
            try {
                connection = (HttpURLConnection) pdfUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                uri = copyToTempFile(connection.getInputStream(), cacheDir);
            } catch (IOException e) {
                // A failed download leaves no file to display.
            } finally {
                if (connection != null) {
                    try {
                        // getInputStream may throw again after a failed connection; that is
                        // ignored so that disconnect still runs.
                        connection.getInputStream().close();
                    } catch (IOException e) {
                        // Doesn't matter what the cause is if we can't close this stream, nothing we can do.
                    }
                    connection.disconnect();
                }
            }

            if (uri != null && uri.getPath() != null) {
                return new File(uri.getPath());
            }

            return null;
        }

        @Override
        protected void onPostExecute(File pdfFile) {
            if (viewModel != null) {
                // Clearing the task before posting the value lets setPdfSource tell a finished
                // download from one still running.
                viewModel.downloadTask = null;
                viewModel.getPdfFile().postValue(pdfFile);
            }
        }
    }
}
