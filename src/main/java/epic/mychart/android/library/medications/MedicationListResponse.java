/*
 * Parses the GetMedications XML response into medications, groups of medications per organization,
 * and a "possibly filtered" flag. parseFromXml walks the children of the given element. It sends
 * each start tag, by its lowercased local name, to one of two parsers, and the H2G session feature
 * decides which one for the whole parse. The H2G parser reads CommunityMedication groups and
 * stamps each group's medications with that group's OrganizationInfo. The other parser reads a
 * flat Medication list and the possiblyfiltered flag. Elements that neither switch names are
 * ignored.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response for the GetMedications web service call.
 */
public class MedicationListResponse implements XmlParsable {

    /**
     * Stays null until a medications element is parsed, and is never set by the H2G path. Callers
     * must handle null.
     */
    private ItemList<Medication> medications;
    /**
     * Final and created empty, so it is never null. Setting it replaces the contents in place.
     */
    private final List<CommunityMedication> communityMedications;
    private boolean possiblyFiltered;

    public MedicationListResponse() {
        this.communityMedications = new ArrayList<>();
    }

    /**
     * The organization-stamping loop sits outside the switch, so it runs after every start tag.
     * Repeating it only sets the same OrganizationInfo again.
     */
    private void parseCommunityMedications(XmlPullParser parser, String localName) throws XmlPullParserException, IOException {
        switch (localName) {
            case "communitymedications":
                setCommunityMedications(XmlUtil.parseCustomObjectListFromParser(parser, "CommunityMedication", "CommunityMedications", CommunityMedication.class).getItems());
                break;
        }
        if (getCommunityMedications() != null) {
            OrganizationInfo info;
            List<Medication> derivedMeds;
            for (CommunityMedication communityMedication : getCommunityMedications()) {
                info = communityMedication.getOrganizationInfo();
                // Groups without a medication list are skipped. Their organization is still
                // listed, but nothing is stamped.
                if (communityMedication.getMedications() != null) {
                    derivedMeds = communityMedication.getMedications();
                    for (Medication med : derivedMeds) {
                        med.setOrganization(info);
                    }
                }
            }
        }
    }

    private void parseMedications(XmlPullParser parser, String localName) throws XmlPullParserException, IOException {
        // Skip unused elements.
        switch (localName) {
            case "possiblyfiltered":
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text, including an empty element, gives false.
                setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                break;
            case "medications":
                setMedications(XmlUtil.parseCustomObjectListFromParser(parser, "Medication", "Medications", Medication.class));
                break;
        }
    }

    public List<CommunityMedication> getCommunityMedications() {
        return communityMedications;
    }

    public ItemList<Medication> getMedications() {
        return this.medications;
    }

    public boolean isPossiblyFiltered() {
        return possiblyFiltered;
    }

    /**
     * Clears and then copies, keeping the same list instance. A null argument makes addAll throw
     * after the old contents are already cleared.
     */
    public void setCommunityMedications(List<CommunityMedication> ehrMedicationList) {
        this.communityMedications.clear();
        communityMedications.addAll(ehrMedicationList);
    }

    public void setPossiblyFiltered(boolean possiblyFiltered) {
        this.possiblyFiltered = possiblyFiltered;
    }

    public void setMedications(ItemList<Medication> medications) {
        this.medications = medications;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseFromXml(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        String localName;

        // Moves past the opening tag of elementName, so the loop sees only its children.
        int innerType = parser.next();

        // Read once per parse, so all children of one response take the same path.
        boolean h2gEnabled = SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED);

        // Stops at the end tag of elementName. Nested elements are consumed by the element-list
        // parsers they are routed to.
        while (XmlUtil.isInsideElement(parser, innerType, elementName)) {
            if (innerType == XmlPullParser.START_TAG) {
                // local name is needed for switch for localized elements.
                localName = StringUtil.toLowerCase(XmlUtil.getLocalName(parser));

                if (h2gEnabled) {
                    parseCommunityMedications(parser, localName);
                } else {
                    parseMedications(parser, localName);
                }
            }

            innerType = parser.next();
        }
    }
}
