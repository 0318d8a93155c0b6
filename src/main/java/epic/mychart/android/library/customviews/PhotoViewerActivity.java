/*
 * Builds intents that open this viewer on an image file already on disk, and shows that file
 * scaled to fit the screen in showFile. The two factories differ only in whether the saved file
 * name is given apart from the screen title.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a photo.
 */
public class PhotoViewerActivity extends MediaViewerActivity {

    /**
     * @param filePath the path of the image file
     * @param allowSave true to let the user save the photo to the device
     * @param allowShare true to let the user share the photo
     * @param documentId the ID of the document, for the audit of its viewing
     * @param fileName the name to save the photo under
     * @param title the title of the screen
     */
    public static Intent createIntentWithOptions(Context context, String filePath, boolean allowSave, boolean allowShare, String documentId, String fileName, String title) {
        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_ALLOW_SAVE, allowSave);
        intent.putExtra(EXTRA_ALLOW_SHARE, allowShare);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * @param title the title of the screen, also the name to save the photo under
     */
    public static Intent createIntentWithDownload(Context context, String filePath, boolean allowSave, boolean allowShare, String documentId, String title) {
        // Passes the title twice, so the screen title and the saved file name are the same.
        return createIntentWithOptions(context, filePath, allowSave, allowShare, documentId, title, title);
    }

    @Override
    protected void showFile(File file) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The whole file is decoded at full size in one call. If it cannot be decoded, decodeFile
        // returns null and the view stays empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        setContentView(imageView);
    }
}
