/*
 * Writes PDF bytes to a new file in the app cache and builds an intent that opens this viewer on
 * it, with the file path and the screen options as extras. showFile overrides the media viewer
 * base's hook and renders every page once, at the full screen width, into a bitmap. The bitmaps go
 * into a vertical list inside a scroll view. The open renderer is kept in a field so that
 * onDestroy can close it, and a failure to open the file shows an error message and ends the
 * screen.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import epic.mychart.android.library.R;

/**
 * Shows the pages of a PDF document.
 */
public class PdfViewerActivity extends MediaViewerActivity {

    /**
     * Set only in showFile, and stays null if the PdfRenderer constructor throws, which is why
     * onDestroy checks it before closing.
     */
    private PdfRenderer mRenderer;

    /**
     * @return a new empty file in the cache to write a PDF to
     */
    public static File createTempPdfFile(Context context) throws IOException {
        return File.createTempFile("document", ".pdf", context.getCacheDir());
    }

    /**
     * @param data the PDF document
     * @param title the title of the screen
     * @param allowSave true to let the user save the document to the device
     * @param allowShare true to let the user share the document
     * @param documentId the ID of the document, for the audit of its viewing
     * @return the intent, or null when the document could not be written to the cache
     */
    public static Intent createIntent(Context context, byte[] data, String title, boolean allowSave, boolean allowShare, String documentId) {
        File file;
        try {
            // File.createTempFile gives each call a file with a unique name, so two documents
            // opened in turn never overwrite one another.
            file = createTempPdfFile(context);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (IOException e) {
            // A failure to create or write the file yields null rather than an intent, so callers
            // must check the result before starting the activity.
            return null;
        }
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
        intent.putExtra(EXTRA_TITLE, title);
        // The title also serves as the file name used when the document is saved.
        intent.putExtra(EXTRA_FILE_NAME, title);
        intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
        intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        return intent;
    }

    @Override
    protected void showFile(File file) {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        setContentView(scrollView);

        try {
            mRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < mRenderer.getPageCount(); i++) {
                // The try-with-resources block closes each page before the next one is opened,
                // because the renderer allows only one open page at a time.
                try (PdfRenderer.Page page = mRenderer.openPage(i)) {
                    // Keeps the page's aspect ratio at the screen width: a 612 by 792 page on a
                    // 1080-pixel-wide screen gives 1080 * 792 / 612 = 1397.6, truncated to 1397
                    // pixels. The float cast keeps the division from being done in integers.
                    int height = (int) ((float) width * page.getHeight() / page.getWidth());
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Areas the page does not paint would stay transparent in the new bitmap, so
                    // it is filled white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView pageView = new ImageView(this);
                    pageView.setAdjustViewBounds(true);
                    pageView.setImageBitmap(bitmap);
                    pages.addView(pageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (IOException | SecurityException e) {
            // SecurityException is caught along with IOException because the renderer throws it
            // for password-protected documents.
            Toast.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mRenderer != null) {
            mRenderer.close();
        }
        super.onDestroy();
    }
}
