/*
 * Walks the children of a message settings response, handing a settings element to a nested
 * MessageSettingsParser2 and keeping the medical advice header text. Call parseFromXml before
 * reading the getters.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser that parses message configuration settings
 */
public class MessageSettingsParser implements XmlParsable {
    // region Public Properties

    /**
     * @return The medical advice header.
     */
    public String getMedicalAdviceHeader() {
        return medicalAdviceHeader;
    }

    public MessageSettingsParser2 getSettings () {
        return settings;
    }

    // endregion

    // region Member Variables

    private MessageSettingsParser2 settings = new MessageSettingsParser2();
    /**
     * Stays empty unless a medicaladviceheader element is found; a repeated element overwrites the
     * earlier text.
     */
    private String medicalAdviceHeader = "";

    // endregion

    //region XmlParsable

    @Override
    public void parseFromXml(XmlPullParser xml, String namespace) throws
            XmlPullParserException, IOException {
        for (int type = xml.next(); XmlUtil.shouldContinue(xml, type, namespace); type = xml.next()) {
            if(type == XmlPullParser.START_TAG) {
                switch (StringUtil.toLowerCase(XmlUtil.getTagName(xml))) {
                    case "settings":
                        // The nested parser consumes the settings element, with Settings as its
                        // namespace argument. Tag names are lowercased before matching, so case
                        // does not matter.
                        settings.parseFromXml(xml, "Settings");
                        break;
                    case "medicaladviceheader":
                        medicalAdviceHeader = xml.nextText();
                        break;
                }
            }
        }
    }
    //endregion
}
