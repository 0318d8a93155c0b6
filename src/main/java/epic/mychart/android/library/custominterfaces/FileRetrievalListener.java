/*
 * Reports the retrieved AttachmentFile, an IOException on failure, or the file whose retrieval was
 * cancelled.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.AttachmentFile;

public interface FileRetrievalListener {
    void onFileRetrieved(AttachmentFile file);

    void onRetrievalFailed(IOException e);

    void onRetrievalCancelled(AttachmentFile file);
}
