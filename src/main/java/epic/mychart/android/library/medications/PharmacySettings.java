package epic.mychart.android.library.medications;

import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the list of preferred pharmacies, as well as the properties that
 * indicate how we should behave with respect to pharmacy settings.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class PharmacySettings implements XmlParsable {

    private ArrayList<Pharmacy> pharmacies;

    private String mailingAddress;
    // These defaults apply when the server omits the tag.
    private boolean allowFreeTextPharmacy = true;
    private boolean includeOwningPharmacy = true;
    private boolean showPickupDateTime = true;
    private boolean integratedOnly;

    /**
     * Gets the mailing address for pharmacies.
     */
    public String getMailingAddress() {
        return mailingAddress;
    }

    /**
     * Gets the pharmacy list.
     */
    public ArrayList<Pharmacy> getPharmacies() {
        return pharmacies;
    }

    /**
     * Checks whether the pickup date and time should be shown.
     *
     * @return True if pickup date is to be shown; false if pickup time is not to be shown
     */
    public boolean isShowPickupDateTime() {
        return showPickupDateTime;
    }

    /**
     * Checks if only integrated pharmacies are allowed.
     */
    public boolean isIntegratedOnly() {
        return integratedOnly;
    }

    /**
     * Checks if a pharmacy not on the integrated list is allowed.
     */
    public boolean isAllowFreeTextPharmacy() {
        return allowFreeTextPharmacy;
    }

    /**
     * Returns true if we should add the owning pharmacy ourselves: only when the server asks for it
     * and pharmacy filtering is not available.
     *
     * @return True if we need to add the default pharmacy ourselves.
     */
    public boolean shouldIncludeOwningPharmacy() {
        // When pharmacy filtering is available, the server-requested flag is ignored.
        boolean hasPharmacyFiltering = ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.PHARMACY_FILTERING);

        // If the server is asking us to add the pharmacy, then we respect it unless we can't because there is
        // filtering.
        return includeOwningPharmacy && !hasPharmacyFiltering;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String itemTag) throws XmlPullParserException, IOException {
        // Starts after the item's start tag and reads events until the end of itemTag.
        int eventType = parser.next();
        while (XmlUtil.isInsideElement(parser, eventType, itemTag)) //loop until last xml tag
        {
            if (eventType == XmlPullParser.START_TAG) {
                // Lower-cased with Locale.US, so tag matching ignores case and does not depend on
                // the device language.
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "preferredpharmacies":
                        pharmacies = new ArrayList<>(XmlUtil.parseCustomObjectListFromParser(parser, "Pharmacy", "PreferredPharmacies", Pharmacy.class).getItems());
                        break;
                    case "mailingaddress":
                        ArrayList<String> lines = new ArrayList<>();
                        XmlUtil.collectStrings(parser, eventType, lines, "MailingAddress");
                        // Address lines are joined with newlines, e.g. ["1 Main St",
                        // "Springfield"] becomes "1 Main St\nSpringfield".
                        mailingAddress = TextUtils.join("\n", lines);
                        break;
                    case "allowfreetextpharmacy":
                        // Boolean.parseBoolean gives true only for "true" in any case; any other
                        // text gives false.
                        allowFreeTextPharmacy = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "includeowningpharmacy":
                        includeOwningPharmacy = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "integratedonly":
                        integratedOnly = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "showpickupdatetime":
                        showPickupDateTime = Boolean.parseBoolean(parser.nextText());
                    default:
                        //not a tag we need to parse
                        break;
                }
            }
            eventType = parser.next();
        }
        // After parsing, pharmacies is never null: an empty list stands in when the tag was
        // absent.
        if (pharmacies == null) {
            pharmacies = new ArrayList<>(0);
        }
    }

}
