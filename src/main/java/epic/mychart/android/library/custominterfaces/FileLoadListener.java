/*
 * Reports a loaded AttachmentFile, a failure with its exception, and the end of loading with the
 * file.
 */
package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.AttachmentFile;

public interface FileLoadListener {
    void onFileLoaded(AttachmentFile file);

    void onFileLoadFailed(Exception e);

    void onLoadFinished(AttachmentFile file);
}
