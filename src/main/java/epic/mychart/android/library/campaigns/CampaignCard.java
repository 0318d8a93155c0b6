package epic.mychart.android.library.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.images.ImageSource;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementation of the content of a campaign.
 */
public class CampaignCard implements IParcelable, ImageSource {

    private String title = "";
    private String text = "";
    private String imageUrl = "";
    private String campaignId = "";
    private List<CampaignButton> buttons = new ArrayList<>();

    // This flag indicates if the campaign was already scheduled for the user
    private boolean wasScheduled;
    // This flag indicates if the campaign was already requested by the user
    private boolean wasRequested;
    // This indicates when the action link was last clicked
    private Date lastClickedDate;

    public CampaignCard() {}

    /**
     * Gets the title for the card.
     *
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets the text for the card.
     *
     * @return The text.
     */
    public String getText() {
        return text;
    }

    /**
     * Gets the URL of the image that should be shown.
     *
     * @return The image URL.
     */
    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Gets the campaign ID
     *
     * @return The campaign ID
     */
    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Gets the last clicked date
     *
     * @return The last date the action link was clicked
     */
    public Date getLastClickedDate() {
        return lastClickedDate;
    }

    /**
     * Gets the list of buttons associated with this campaign.
     *
     * @return The buttons.
     */
    public List<CampaignButton> getButtons() {
        return buttons;
    }

    /**
     * Gets the first button of this campaign whose action button type is not NONE.
     *
     * @return The action button (if any). Can be null when no action button is specified.
     */
    public CampaignButton getActionButton() {
        // Buttons whose action type is null also count as not NONE and can be returned here.
        for (CampaignButton button : getButtons()) {
            if (button.getActionType() != CampaignButton.ActionButtonType.NONE) {
                return button;
            }
        }

        return null;
    }

    /**
     * Gets the first button of this campaign whose info button type is not NONE.
     *
     * @return The info button (if any). Can be null when no info button is specified.
     */
    public CampaignButton getInfoButton() {
        for (CampaignButton button : getButtons()) {
            if (button.getInfoType() != CampaignButton.InfoButtonType.NONE) {
                return button;
            }
        }

        return null;
    }

    /**
     * This flag indicates if this campaign was already scheduled for this user.
     *
     * @return true if was scheduled, false otherwise
     */
    public boolean isWasScheduled() {
        return wasScheduled;
    }

    /**
     * Sets the flag to denote that this campaign was already scheduled for the user.
     */
    public void setWasScheduled(boolean wasScheduled) {
        this.wasScheduled = wasScheduled;
    }

    /**
     * This flag indicates if this campaign was already requested for this user.
     *
     * @return true if was requested, false otherwise
     */
    public boolean isWasRequested() {
        return wasRequested;
    }

    /**
     * Sets the flag to denote that this campaign was already requested by the user.
     */
    public void setWasRequested(boolean wasRequested) {
        this.wasRequested = wasRequested;
    }

    /**
     * Creates the image cache key from the campaignId instead of the image URL.
     * @return The cached image key
     */
    @Override
    public String getImageKey() {
        // Keyed by campaign ID, so two cards with the same ID share one cached image even if their
        // image URLs differ.
        return ImageCache.makeKey(getCampaignId());
    }

    /**
     * True only when the first action button schedules and the campaign was already requested or
     * scheduled.
     */
    public boolean hasSchedulingAction() {
        CampaignButton actionButton = getActionButton();
        if (actionButton != null && actionButton.getActionType() != null) {
            switch (actionButton.getActionType()) {
                case SCHEDULING:
                    return isWasRequested() || isWasScheduled();
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Checks if the action link has been clicked
     */
    public boolean hasClickedHyperlink() {
        CampaignButton actionButton = getActionButton();
        if (actionButton != null && actionButton.getActionType() != null) {
            switch (actionButton.getActionType()) {
                case HYPERLINK:
                    return getLastClickedDate() != null;
                default:
                    return false;
            }
        }

        return false;
    }

// region Parcelable implementation

    /**
     * Parcelable Handler for the campaign
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<CampaignCard> CREATOR = new Parcelable.Creator<CampaignCard>() {
        @Override
        public CampaignCard createFromParcel(Parcel source) {
            return new CampaignCard(source);
        }

        @Override
        public CampaignCard[] newArray(int size) {
            return new CampaignCard[size];
        }
    };
// endregion

// region XML Parsing
    @Override
    public void parseFromXml(XmlPullParser parser, String rootName) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, rootName)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtil.getLocalName(parser);

                switch (StringUtil.toLowerCase(name)) {
                    case "title":
                        setTitle(parser.nextText());
                        break;
                    case "text":
                        setText(parser.nextText());
                        break;
                    case "imageurl":
                        setImageUrl(parser.nextText());
                        break;
                    case "campaignid":
                        setCampaignId(parser.nextText());
                        break;
                    case "buttons":
                        // Cleared first so a repeated Buttons element replaces the list rather
                        // than appending to it; a null parse result leaves it empty.
                        buttons.clear();
                        ItemList<CampaignButton> parsedButtons = XmlUtil.parseCustomObjectListFromParser(parser, "CampaignButton", "Buttons", CampaignButton.class);
                        if (parsedButtons != null) {
                            buttons.addAll(parsedButtons.getList());
                        }
                        break;
                    case "wasscheduled":
                        setWasScheduled(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "wasrequested":
                        setWasRequested(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "actionlinklastclickeddate":
                        // A date that fails to parse leaves whatever DateUtil.parseDate returns,
                        // and hasClickedHyperlink depends on it being null.
                        setLastClickedDate(DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                }
            }
            event = parser.next();
        }
    }
// endregion

    private void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    private void setText(String text) {
        this.text = text;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public void setLastClickedDate(Date lastClickedDate) {
        this.lastClickedDate = lastClickedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(imageUrl);
        dest.writeString(campaignId);
        // readList in CampaignCard(Parcel) relies on each button being Parcelable and on
        // CampaignButton's class loader.
        dest.writeList(buttons);
        dest.writeBooleanArray(new boolean[] { wasScheduled, wasRequested});
        // -1 encodes a null date; the reader treats any value of 0 or less as null, so a date at
        // the epoch itself does not survive the round trip.
        dest.writeLong(lastClickedDate == null ? -1 : lastClickedDate.getTime());
    }

    public CampaignCard(Parcel in) {
        this.title = in.readString();
        this.text = in.readString();
        this.imageUrl = in.readString();
        this.campaignId = in.readString();
        // Reads into the list created by the field initializer, which runs before this constructor
        // body.
        in.readList(this.buttons, CampaignButton.class.getClassLoader());

        // The array must have exactly the two entries written by writeToParcel, or
        // readBooleanArray fails.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        this.wasScheduled = booleans[0];
        this.wasRequested = booleans[1];

        long dateMillis = in.readLong();
        if (dateMillis > 0) {
            this.lastClickedDate = new Date(dateMillis);
        }
    }
}
