/*
 * Writes a web service request as XML through the platform XmlSerializer into a Writer, which is a
 * StringWriter unless setWriter replaces it. The order of calls is: setWriter if wanted,
 * startDocument (or let the first startElement start it), paired start and end element calls with
 * writeElement for leaf values, endDocument, then build or toString to read the text. The first
 * element declares the builder's namespace as the default and binds the prefix "i" to the
 * schema-instance namespace, which nil values use. Most public methods are aliases that only
 * forward to startDocument, endDocument, startElement, endElement or writeElement.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Builds the XML body of a web service request. The first element written is the request's root
 * and carries the namespace of the web services version the builder was made for.
 */
public class SoapRequestBuilder {

    /**
     * Bound to the prefix "i" on the first element, so nil values come out as i:nil="true".
     */
    private static final String NIL_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Quality on the 0–100 scale of Bitmap.compress; it is used only when writeImageContent is
     * asked to compress.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * The namespace that the single-argument startElement and endElement use to qualify every
     * element.
     */
    private final CustomAsyncTask.Namespace mNamespace;
    private final XmlSerializer mSerializer;
    private Writer mWriter;
    /**
     * Set by the first startElement, so the prefix declarations are made once, on the root element
     * only.
     */
    private boolean mRootWritten;
    /**
     * Lets startElement start the document on its own when startDocument was never called.
     */
    private boolean mDocumentStarted;

    public SoapRequestBuilder(CustomAsyncTask.Namespace namespace) {
        mNamespace = namespace;
        mSerializer = Xml.newSerializer();
        mWriter = new StringWriter();
    }

    /**
     * Writes the request to the writer instead of a string. Call before the document is begun.
     */
    public void setWriter(Writer writer) {
        mWriter = writer;
    }

    //region Document
    public void startDocument() throws IOException {
        // The serializer takes hold of mWriter here, so setWriter has to come before this call; a
        // later setWriter changes only what toString reads, not where output goes.
        mSerializer.setOutput(mWriter);
        // No standalone value is given, so the XML declaration has no standalone attribute.
        mSerializer.startDocument("UTF-8", null);
        mDocumentStarted = true;
    }

    /**
     * This method and the seven below it only call startDocument.
     */
    public void beginDocument() throws IOException {
        startDocument();
    }

    public void writeStartDocument() throws IOException {
        startDocument();
    }

    public void startEnvelope() throws IOException {
        startDocument();
    }

    public void beginEnvelope() throws IOException {
        startDocument();
    }

    public void begin() throws IOException {
        startDocument();
    }

    public void start() throws IOException {
        startDocument();
    }

    public void startRequest() throws IOException {
        startDocument();
    }

    public void beginRequest() throws IOException {
        startDocument();
    }

    public void endDocument() throws IOException {
        // The serializer closes any start tags still open before the writer is flushed, so the
        // text is complete even if some end calls were skipped.
        mSerializer.endDocument();
        mWriter.flush();
    }

    /**
     * This method and the four below it only call endDocument.
     */
    public void writeEndDocument() throws IOException {
        endDocument();
    }

    public void endEnvelope() throws IOException {
        endDocument();
    }

    public void end() throws IOException {
        endDocument();
    }

    public void finish() throws IOException {
        endDocument();
    }

    public void endRequest() throws IOException {
        endDocument();
    }
    //endregion

    //region Elements
    public void startElement(String name) throws IOException {
        if (!mDocumentStarted) {
            startDocument();
        }
        if (!mRootWritten) {
            // A prefix set here applies to the next startTag, so both declarations appear on the
            // root element and hold for the whole document.
            mSerializer.setPrefix("", XmlUtil.getNamespaceUrn(mNamespace));
            mSerializer.setPrefix("i", NIL_NAMESPACE);
            mRootWritten = true;
        }
        // The default prefix maps to this namespace, so the element is written with no prefix.
        mSerializer.startTag(XmlUtil.getNamespaceUrn(mNamespace), name);
    }

    public void startElement(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        if (!mDocumentStarted) {
            startDocument();
        }
        // Unlike the single-argument overload, this rebinds the default namespace on every call,
        // so this element and everything nested in it belong to the given namespace.
        mSerializer.setPrefix("", XmlUtil.getNamespaceUrn(namespace));
        if (!mRootWritten) {
            mSerializer.setPrefix("i", NIL_NAMESPACE);
            mRootWritten = true;
        }
        mSerializer.startTag(XmlUtil.getNamespaceUrn(namespace), name);
    }

    public void endElement(String name) throws IOException {
        // The end tag is matched by namespace and name, so an element opened with an explicit
        // namespace has to be closed by the two-argument overload with that same namespace.
        mSerializer.endTag(XmlUtil.getNamespaceUrn(mNamespace), name);
    }

    public void endElement(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        mSerializer.endTag(XmlUtil.getNamespaceUrn(namespace), name);
    }

    /**
     * The aliases from here to closeElementWithNamespace forward to startElement or endElement
     * with the same arguments.
     */
    public void beginElement(String name) throws IOException {
        startElement(name);
    }

    public void openElement(String name) throws IOException {
        startElement(name);
    }

    public void startTag(String name) throws IOException {
        startElement(name);
    }

    public void writeStartTag(String name) throws IOException {
        startElement(name);
    }

    public void writeStartElement(String name) throws IOException {
        startElement(name);
    }

    public void beginMethod(String name) throws IOException {
        startElement(name);
    }

    public void startMethod(String name) throws IOException {
        startElement(name);
    }

    public void openElementWithNamespace(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        startElement(name, namespace);
    }

    public void closeElement(String name) throws IOException {
        endElement(name);
    }

    public void endTag(String name) throws IOException {
        endElement(name);
    }

    public void writeEndTag(String name) throws IOException {
        endElement(name);
    }

    public void writeEndElement(String name) throws IOException {
        endElement(name);
    }

    public void endMethod(String name) throws IOException {
        endElement(name);
    }

    public void closeElementWithNamespace(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        endElement(name, namespace);
    }

    /**
     * Writes an element with the value as its text; a null value is written as a nil element.
     */
    public void writeElement(String name, String value) throws IOException {
        startElement(name);
        if (value == null) {
            // The attribute must follow startTag before any text is written; a null value produces
            // an empty element carrying i:nil="true".
            mSerializer.attribute(NIL_NAMESPACE, "nil", "true");
        } else {
            mSerializer.text(value);
        }
        endElement(name);
    }

    public void writeElement(String name, String value, CustomAsyncTask.Namespace namespace) throws IOException {
        startElement(name, namespace);
        if (value == null) {
            mSerializer.attribute(NIL_NAMESPACE, "nil", "true");
        } else {
            mSerializer.text(value);
        }
        endElement(name, namespace);
    }

    /**
     * The addElement, addParam and addParameter overloads forward to writeElement unchanged.
     */
    public void addElement(String name, String value) throws IOException {
        writeElement(name, value);
    }

    public void addElement(String name, String value, CustomAsyncTask.Namespace namespace) throws IOException {
        writeElement(name, value, namespace);
    }

    public void addParam(String name, String value) throws IOException {
        writeElement(name, value);
    }

    public void addParameter(String name, String value) throws IOException {
        writeElement(name, value);
    }

    /**
     * Writes the image at the URI as Base64 text.
     *
     * @param compress true to re-encode the image as JPEG before writing it
     */
    public void writeImageContent(Context context, Uri imageUri, boolean compress) throws IOException {
        byte[] bytes;
        if (compress) {
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            // A content resolver can return a null stream; in that case the bitmap stays null and
            // the IOException below is thrown.
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (in != null) {
                in.close();
            }
            if (bitmap == null) {
                throw new IOException("Image could not be decoded");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            bytes = out.toByteArray();
        } else {
            InputStream in = context.getContentResolver().openInputStream(imageUri);
            if (in == null) {
                throw new IOException("Image could not be opened");
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until read returns -1, keeping the original file bytes
                // without decoding them.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
        }
        // NO_WRAP keeps the Base64 on a single line with no breaks; every 3 bytes become 4
        // characters, so a 300 KB image becomes about 400 KB of text.
        mSerializer.text(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
    //endregion

    public String build() {
        return toString();
    }

    @Override
    public String toString() {
        try {
            // Pushes buffered serializer output into the writer; an IOException is ignored, so the
            // text returned may stop short.
            mSerializer.flush();
        } catch (IOException ignored) {
        }
        // This is the request text only for the default StringWriter; a writer passed to setWriter
        // returns its own toString.
        return mWriter.toString();
    }
}
