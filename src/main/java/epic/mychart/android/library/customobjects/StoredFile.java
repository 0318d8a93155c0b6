package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * A file the app keeps in one of its file folders, shared with other apps through the app's
 * file provider.
 */
public class StoredFile implements Serializable {

    private final FileUtil.FileType mFileType;
    private final String mName;
    private final String mExtension;
    private final String mPath;

    /**
     * Names a new file of the given type and extension; the file is created when written.
     */
    public StoredFile(Context context, FileUtil.FileType fileType, String extension) {
        mFileType = fileType;
        mExtension = extension == null ? "" : extension;
        mName = UUID.randomUUID().toString() + (mExtension.length() > 0 ? "." + mExtension : "");
        mPath = FileUtil.getFileInDir(context, fileType, mName).getAbsolutePath();
    }

    /**
     * Copies the content at the URI into a new stored file.
     *
     * @return the stored file, or null if the content could not be read
     */
    public static StoredFile fromUri(Context context, FileUtil.FileType fileType, Uri uri) {
        if (uri == null) {
            return null;
        }
        String mimeType = context.getContentResolver().getType(uri);
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        StoredFile file = new StoredFile(context, fileType, extension);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file.getFile(context));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return file;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public File getFile(Context context) {
        return new File(mPath);
    }

    public String getFilePath() {
        return mPath;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getName() {
        return mName;
    }

    /**
     * @return the content URI other apps can read the file through
     */
    public Uri getUri(Context context) {
        return FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), getFile(context));
    }

    /**
     * @return true when the file has been written
     */
    public boolean isAvailable() {
        return new File(mPath).exists();
    }

    /**
     * @return true when the file exists and has content
     */
    public boolean isValid() {
        return new File(mPath).length() > 0;
    }
}
