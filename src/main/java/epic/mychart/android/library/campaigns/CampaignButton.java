package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a button on a campaign card.
 */
public class CampaignButton implements IParcelable {

    private String label = "";
    private String tooltip = "";
    private String destinationUrl = ""; // Hyperlink to launch
    private ActionButtonType actionType;

    private InfoButtonType infoType;
    /**
     * -1 marks "no numeric reason for visit"; getRfvId treats it as absent, so a
     * real code of -1 would never be shown.
     */
    private int schedulingReasonForVisit = -1;
    private String schedulingWorkflow = "";
    private String campaignSchedulingReasonForVisit = "";

    public CampaignButton() {}

    /**
     * Gets the label that should be displayed on the button in the UI.
     *
     * @return The label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the destination URL if this button has the {@link ActionButtonType} of HYPERLINK.
     *
     * @return The destination URL.
     */
    public String getDestinationUrl() {
        return destinationUrl;
    }

    /**
     * Gets the type of action that should be performed when the user clicks this button.
     *
     * @return The action button type.
     */
    public ActionButtonType getActionType() {
        return actionType;
    }

    /**
     * Gets the type of info that should be shown when the user clicks this button.
     *
     * @return The info button type.
     */
    public InfoButtonType getInfoType() {
        return infoType;
    }

    /**
     * Gets the reason for visit that should be used for scheduling this request.
     *
     * @return The reason for visit.
     */
    public String getRfvId() {
        // The campaign-level string wins over the numeric code; with neither set the result is an
        // empty string, never null.
        String displayRfv = "";
        if (!StringUtil.isNullOrEmpty(campaignSchedulingReasonForVisit)) {
            displayRfv = campaignSchedulingReasonForVisit;
        } else if (schedulingReasonForVisit != -1) {
            displayRfv = String.valueOf(schedulingReasonForVisit);
        }

        return displayRfv;
    }

    /**
     * Gets the workflow type that should be used for scheduling this request.
     *
     * @return The workflow type.
     */
    public String getWorkflow() {
        return schedulingWorkflow;
    }

// region Button Types

    /**
     * This determines what kind of action should be performed when the user interacts
     * with the button.
     */
    public enum ActionButtonType {
        /**
         * No action should occur.
         */
        NONE(0),

        /**
         * Open the hyperlink specified in {@link CampaignButton#getDestinationUrl()}.
         */
        HYPERLINK(1),

        /**
         * Launch the scheduling flow using the reason for visit in {@link CampaignButton#getRfvId()}
         * and the workflow type in {@link CampaignButton#getWorkflow()}.
         */
        SCHEDULING(2);

        private int _value;
        ActionButtonType(int value) { _value = value; }

        public int getValue() { return _value; }
        /**
         * Returns null for any value not listed, so an unknown code from XML or a parcel leaves
         * the type null rather than NONE.
         */
        public static ActionButtonType toActionButtonType(int value)
        {
            for (ActionButtonType buttonType : ActionButtonType.values())
            {
                if (buttonType.getValue() == value)
                    return buttonType;
            }
            return null;
        }
    }

    /**
     * The type of info that should be shown when the user interacts with a button.
     */
    public enum InfoButtonType {
        /**
         * No info will be displayed.
         */
        NONE(0),

        /**
         * Open the URL in {@link CampaignButton#getDestinationUrl()}.
         */
        HYPERLINK(1),

        /**
         * Show the info as a popup.
         */
        POPUP(2);

        private int _value;
        InfoButtonType(int value) { _value = value; }

        public int getValue() { return _value; }
        public static InfoButtonType toInfoButtonType(int value)
        {
            for (InfoButtonType buttonType : InfoButtonType.values())
            {
                if (buttonType.getValue() == value)
                    return buttonType;
            }
            return null;
        }
    }
// endregion

// region Parcelable Implementation
    /**
    * Parcelable Handler for the campaign button
    */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<CampaignButton> CREATOR = new Parcelable.Creator<CampaignButton>() {
        @Override
        public CampaignButton createFromParcel(Parcel source) {
            return new CampaignButton(source);
        }

        @Override
        public CampaignButton[] newArray(int size) {
            return new CampaignButton[size];
        }
    };
// endregion

// region XML Parsing
    @Override
    public void parseFromXml(XmlPullParser parser, String rootName) throws XmlPullParserException, IOException {
        // Reads until the parser leaves the rootName element; unknown child tags are skipped
        // without being consumed.
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, rootName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);

                // Tag names are matched case-insensitively by lowering them before the switch.
                switch (StringUtil.toLowerCase(name)) {
                    case "label":
                        setLabel(parser.nextText());
                        break;
                    case "tooltip":
                        setTooltip(parser.nextText());
                        break;
                    case "destinationurl":
                        setDestinationUrl(parser.nextText());
                        break;
                    case "infotype":
                        // A non-numeric value falls back to NONE, but a numeric value with no
                        // matching constant becomes null.
                        try {
                            setInfoType(InfoButtonType.toInfoButtonType(Integer.valueOf(parser.nextText())));
                        } catch (NumberFormatException e) {
                            setInfoType(InfoButtonType.NONE);
                        }
                        break;
                    case "actiontype":
                        try {
                            setActionType(ActionButtonType.toActionButtonType(Integer.valueOf(parser.nextText())));
                        } catch (NumberFormatException e) {
                            setActionType(ActionButtonType.NONE);
                        }
                        break;
                    case "campaignschedulingreasonforvisit":
                        setCampaignSchedulingReasonForVisit(parser.nextText());
                        break;
                    case "schedulingreasonforvisit":
                        // An empty value keeps the previous code, -1 by default; a non-numeric
                        // value throws NumberFormatException out of the parse, since it is not
                        // caught here.
                        final String labelCode = parser.nextText();
                        if (!StringUtil.isNullOrEmpty(labelCode)) {
                            setSchedulingReasonForVisit(Integer.parseInt(labelCode));
                        }
                        break;
                    case "schedulingworkflow":
                        setSchedulingWorkflow(parser.nextText());
                        break;
                }
            }
            event = parser.next();
        }
    }
// endregion

    private void setActionType(ActionButtonType actionType) {
        this.actionType = actionType;
    }

    private void setCampaignSchedulingReasonForVisit(String campaignSchedulingReasonForVisit) {
        this.campaignSchedulingReasonForVisit = campaignSchedulingReasonForVisit;
    }

    private void setDestinationUrl(String destinationUrl) {
        this.destinationUrl = destinationUrl;
    }

    private void setInfoType(InfoButtonType infoType) {
        this.infoType = infoType;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    private void setSchedulingReasonForVisit(int schedulingReasonForVisit) {
        this.schedulingReasonForVisit = schedulingReasonForVisit;
    }

    private void setSchedulingWorkflow(String schedulingWorkflow) {
        this.schedulingWorkflow = schedulingWorkflow;
    }

    private void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in CampaignButton(Parcel) must match this write order exactly, field for
        // field.
        dest.writeString(label);
        dest.writeString(tooltip);
        dest.writeString(destinationUrl);
        // A null type is written as 0, so after a parcel round trip it comes back as NONE instead
        // of null.
        dest.writeInt(actionType == null ? 0 : actionType.getValue());
        dest.writeInt(infoType == null ? 0 : infoType.getValue());
        dest.writeInt(schedulingReasonForVisit);
        dest.writeString(schedulingWorkflow);
        dest.writeString(campaignSchedulingReasonForVisit);
    }

    /**
     * Reads fields in the same order as writeToParcel; reordering either side corrupts every later
     * field.
     */
    public CampaignButton(Parcel in) {
        this.label = in.readString();
        this.tooltip = in.readString();
        this.destinationUrl = in.readString();
        this.actionType = ActionButtonType.toActionButtonType(in.readInt());
        this.infoType = InfoButtonType.toInfoButtonType(in.readInt());
        this.schedulingReasonForVisit = in.readInt();
        this.schedulingWorkflow = in.readString();
        this.campaignSchedulingReasonForVisit = in.readString();
    }
}
