/*
 * Walks the children of the current XML element, handing an attachment settings element to its own
 * parser and keeping the text of a medical advice header. Call parseFromXml before reading either
 * getter.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser that parses attachment settings
 */
public class AttachmentSettingsParser implements XmlParsable {
    // region Public Properties

    public AttachmentSettings getAttachmentSettings () {
        return attachmentSettings;
    }

    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    // endregion

    // region Member Variables

    private AttachmentSettings attachmentSettings = new AttachmentSettings();
    /**
     * Stays empty when the response has no medical advice header element; a repeated element
     * overwrites the earlier text.
     */
    private String medicalAdviceHeader = "";

    // endregion

    // region XmlParsable

    @Override
    public void parseFromXml(XmlPullParser xml, String namespace)
            throws XmlPullParserException, IOException {
        for (int type = xml.next(); XmlUtil.shouldContinue(xml, type, namespace); type = xml.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Tag names are lowercased before matching, so element names match regardless of
                // case; unrecognized tags are skipped.
                switch (StringUtil.toLowerCase(XmlUtil.getTagName(xml))) {
                    case "attachmentsettings":
                        // The nested settings object consumes this element's contents, with
                        // Settings passed as its namespace argument.
                        attachmentSettings.parseFromXml(xml, "Settings");
                        break;
                    case "medicaladviceheader":
                        medicalAdviceHeader = xml.nextText();
                        break;
                }
            }
        }
    }

    // endregion
}
