/*
 * writeBody declares no checked exception, so an implementation must handle stream errors itself.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.OutputStream;

/**
 * Writes the body of a request straight into the connection's stream.
 */
public interface RequestBodyWriter {
    void writeBody(OutputStream stream);
}
