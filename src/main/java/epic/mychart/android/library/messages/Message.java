/*
 * Holds one patient message and its sender, recipient, viewers, tasks and attachments. It is
 * filled either by parseFromXml, which walks one XML element and fills fields from child tags, or
 * by the Parcel constructor, which reads back exactly what writeToParcel wrote. The two parcel
 * methods share a strict field order. The image getters pick the sender or the recipient depending
 * on the folder set by setFolder. The folder is not written to the parcel, so a rebuilt copy has
 * no folder and uses the recipient. Equality and hashing look only at objectId.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as its own image source by forwarding image key, URL, id and blob flag to whichever party
 * the folder selects, so callers can treat a message like a person with a photo.
 */
public class Message implements IParcelable, ImageSource2
{
    /**
     * Indicates which folder this message is in.  Inbox messages take their contact info from the sender,
     * all others from the recipient.
     */
    private MessageService.MessageFolder folder;

    //region Fields
    private String objectId;
    /**
     * Recipient of the message; it supplies the image data for every folder except the inbox and
     * is the only entry returned by getRecipients.
     */
    private MessageRecipient to;
    /**
     * Sender of the message; it supplies the image data when the folder is the inbox, and
     * setOrganization copies the organization onto it.
     */
    private MessageRecipient from;
    private String subject;
    private String body;
    private String name;
    private String note;
    private String htmlBody;
    private Date date;
    private boolean read;
    private boolean canBeReplied;
    private MessageType messageType;
    /**
     * Starts non-null so getOrganization has a value before any XML or parcel data arrives; the
     * parcel constructor also replaces a null organization with a fresh one.
     */
    private OrganizationInfo organization = new OrganizationInfo();
    private int attachmentCount;
    /**
     * Starts as UNSPECIFIED rather than null because writeToParcel calls getType() on it without a
     * null check.
     */
    private GetMessageViewersResponse.MessageViewerSetting viewerSetting = GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED;
    /**
     * Same rule as the viewer setting: writeToParcel calls getType() on it directly, so it must
     * stay non-null.
     */
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED;

    private boolean allowAttachmentsForReply;
    private boolean hasIncompleteTask;
    private boolean hasAttachments;
    /**
     * Starts as unspecified, and parseFromXml swaps any null left by an unmatched code back to
     * unspecified.
     */
    private NoReplyReason noReplyReason = NoReplyReason.kNoReplyReasonUnspecified;
    /**
     * Not read from XML here; it is kept only through parcelling, as are extraTextB and flagged.
     */
    private String extraTextA;     //Only carried through the parcel
    private String extraTextB;
    private boolean flagged = false;
    /**
     * Empty by default so getUserWpr returns an empty string, not null, when the XML has no such
     * tag.
     */
    private String userWpr = "";
    private String patientWpr = "";

    //region Lists
    private final List<MessageViewer> messageViewers = new ArrayList<>();
    private final List<MessageTask> messageTasks = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    //endregion Lists
    //endregion Fields

    public Message()
    {
    }

    //region Getters and Setters
    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public MessageRecipient getTo()
    {
        return to;
    }

    public void setTo(MessageRecipient to)
    {
        this.to = to;
    }

    public MessageRecipient getFrom()
    {
        return from;
    }

    public void setFrom(MessageRecipient from)
    {
        this.from = from;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    void setCanBeReplied(boolean isCanBeReplied)
    {
        canBeReplied = isCanBeReplied;
    }

    boolean isCanBeReplied()
    {
        return canBeReplied;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getNote()
    {
        return note;
    }

    public void setRead(boolean isRead)
    {
        read = isRead;
    }

    public boolean isRead()
    {
        return read;
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Takes the raw text and stores whatever DateUtil.parseDate returns for it.
     */
    public void setDate(String date)
    {
        Date dateObj = DateUtil.parseDate(date);
        this.date = dateObj;
    }

    public String getHtmlBody()
    {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody)
    {
        this.htmlBody = htmlBody;
    }

    @Override
    public OrganizationInfo getOrganization()
    {
        return organization;
    }

    /**
     * Only a sender already present at call time gets the new organization; a sender set later
     * through setFrom keeps its own. In XML order this means an orgInfo element before the From
     * element does not reach that sender.
     */
    public void setOrganization(OrganizationInfo organization)
    {
        this.organization = organization;
        if(getFrom() != null)
        {
            this.getFrom().setOrganization(getOrganization());
        }
    }

    public MessageType getMessageType()
    {
        return messageType;
    }

    /**
     * Count as reported by the server tag, kept apart from the attachments list, so the two can
     * differ.
     */
    int getAttachmentCount(){return attachmentCount;}

    boolean isAllowAttachmentsForReply(){ return allowAttachmentsForReply; }

    private void setAllowAttachmentsForReply(boolean allowAttachmentsForReply)
    {
        this.allowAttachmentsForReply = allowAttachmentsForReply;
    }

    boolean isHasIncompleteTask()
    {
        return hasIncompleteTask;
    }

    void setHasIncompleteTask(boolean hasIncompleteTask)
    {
        this.hasIncompleteTask = hasIncompleteTask;
    }

    boolean isHasAttachments()
    {
        return hasAttachments;
    }

    private void setHasAttachments(boolean hasAttachments)
    {
        this.hasAttachments = hasAttachments;
    }

    NoReplyReason getNoReplyReason()
    {
        return noReplyReason;
    }

    private void setNoReplyReason(NoReplyReason noReplyReason)
    {
        this.noReplyReason = noReplyReason;
    }

    List<MessageViewer> getMessageViewers()
    {
        return messageViewers;
    }

    public List<MessageTask> getMessageTasks()
    {
        return messageTasks;
    }

    List<Attachment> getAttachments()
    {
        return attachments;
    }

    void setAttachments(List<Attachment> attachmentList)
    {
        attachments.clear();
        // Clears first so the call replaces rather than appends; the caller's list is copied
        // element by element, and later changes to it do not affect this message.
        attachments.addAll(attachmentList);
    }

    void setFolder(MessageService.MessageFolder folder)
    {
        this.folder = folder;
    }

    @Override
    public String getImageKey()
    {
        // Inbox messages show the sender; every other folder, including a null folder after
        // parcelling, shows the recipient. The chosen party must be non-null because its getter is
        // called directly.
        if (folder == MessageService.MessageFolder.INBOX)
        {
            return getFrom().getImageKey();
        }
        else
        {
            return getTo().getImageKey();
        }
    }

    @Override
    public String getImageUrl()
    {
        if (folder == MessageService.MessageFolder.INBOX)
        {
            return getFrom().getImageUrl();
        }
        else
        {
            return getTo().getImageUrl();
        }
    }

    @Override
    public String getSerId()
    {
        if (folder == MessageService.MessageFolder.INBOX)
        {
            return getFrom().getSerId();
        }
        else
        {
            return getTo().getSerId();
        }
    }

    @Override
    public boolean hasPhotoOnBlob()
    {
        if (folder == MessageService.MessageFolder.INBOX)
        {
            return getFrom().hasPhotoOnBlob();
        }
        else
        {
            return getTo().hasPhotoOnBlob();
        }
    }

    /**
     * Builds a new list on each call holding zero or one entry: the recipient if set, never the
     * sender.
     */
    List<MessageRecipient> getRecipients()
    {
        List<MessageRecipient> recipients = new ArrayList<>();
        if (to != null)
        {
            recipients.add(to);
        }
        return recipients;
    }

    void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public GetMessageViewersResponse.MessageViewerSetting getViewerSetting()
    {
        return viewerSetting;
    }

    public String getUserWpr()
    {
        return userWpr;
    }

    public String getPatientWpr()
    {
        return patientWpr;
    }

    //endregion Getters and Setters

    //region Parcelable
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
    {
        @Override
        public Message createFromParcel(Parcel in)
        {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size)
        {
            return new Message[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Six flags are packed into one array; the indexes used here must match the ones the
        // Parcel constructor unpacks.
        boolean [] booleans = new boolean[6];

        dest.writeString(this.objectId);
        dest.writeString(this.extraTextA);
        dest.writeParcelable(this.to, flags);
        dest.writeParcelable(this.from, flags);
        dest.writeString(this.subject);
        dest.writeString(this.extraTextB);
        dest.writeString(this.body);
        dest.writeString(this.htmlBody);
        // A null date is written as 0 and the reader turns 0 back into null, so a date of exactly
        // 0 milliseconds also reads back as null.
        dest.writeLong(this.date == null ? 0L : this.date.getTime());

        booleans[0] = read;
        booleans[1] = canBeReplied;
        booleans[2] = allowAttachmentsForReply;
        booleans[3] = hasIncompleteTask;
        booleans[4] = hasAttachments;
        booleans[5] = flagged;
        dest.writeBooleanArray(booleans);

        dest.writeString(note);
        // A null reason is written as 0. No constant has id 0, so getEnum(0) returns null on the
        // reading side and null survives the round trip.
        dest.writeInt(noReplyReason == null ? 0 : noReplyReason.getValue());
        dest.writeList(messageViewers);
        dest.writeList(messageTasks);
        dest.writeList(attachments);
        // A null type is written as 0, which MessageType.getEnum also maps back to null, since no
        // type uses 0.
        dest.writeInt(this.messageType != null ? this.messageType.getValue() : 0);
        dest.writeString(name);
        // The organization may be null here if setOrganization(null) was called; the reader then
        // builds a default one marked as not external.
        dest.writeParcelable(this.organization, flags);
        dest.writeInt(this.attachmentCount);
        dest.writeInt(this.viewerSetting.getType());
        dest.writeInt(this.confidentialitySetting.getType());
        dest.writeString(this.userWpr);
        dest.writeString(this.patientWpr);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a field on one side only shifts every later value into the wrong field.
     */
    public Message(Parcel in)
    {
        boolean[] booleans;

        this.objectId = in.readString();
        this.extraTextA = in.readString();
        this.to = in.readParcelable(MessageRecipient.class.getClassLoader());
        this.from = in.readParcelable(MessageRecipient.class.getClassLoader());
        this.subject = in.readString();
        this.extraTextB = in.readString();
        this.body = in.readString();
        this.htmlBody = in.readString();

        // 0 stands for a missing date
        long dateLong = in.readLong();
        if (dateLong != 0L)
        {
            this.date = new Date(dateLong);
        }
        else
        {
            this.date = null;
        }

        booleans = new boolean[6];
        in.readBooleanArray(booleans);

        read = booleans[0];
        canBeReplied = booleans[1];
        allowAttachmentsForReply = booleans[2];
        hasIncompleteTask = booleans[3];
        hasAttachments = booleans[4];
        flagged = booleans[5];

        this.note = in.readString();
        this.noReplyReason = NoReplyReason.getEnum(in.readInt());
        // readList appends into the final lists, which are still empty at this point, so the
        // result matches the written contents.
        in.readList(this.messageViewers, MessageViewer.class.getClassLoader());
        in.readList(this.messageTasks, MessageTask.class.getClassLoader());
        in.readList(this.attachments, Attachment.class.getClassLoader());
        this.messageType = MessageType.getEnum(in.readInt());
        this.name = in.readString();

        // Assigns and tests in one step: a null organization from the parcel is replaced so
        // getOrganization never returns null after unparcelling.
        if ((this.organization = in.readParcelable(OrganizationInfo.class.getClassLoader())) == null)
        {
            this.organization = new OrganizationInfo();
            this.organization.setIsExternal("false");
        }

        this.attachmentCount = in.readInt();
        this.viewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(in.readInt());
        this.confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        this.userWpr = in.readString();
        this.patientWpr = in.readString();
    }
    //endregion Parcelable

    //region equals(), hashcode()
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Message))
        {
            return false;
        }
        Message other = (Message)o;
        if (this.objectId == null)
        {
            if (other.objectId != null)
            {
                return false;
            }
        }
        else if (!this.objectId.equals(other.objectId))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only objectId, matching equals; a null id hashes to 31, and any other id to 31 plus
        // that string's hash.
        return 31 + (this.objectId == null ? 0 : this.objectId.hashCode());
    }
    //endregion equals(), hashcode()

    //region Nested Classes
    public enum NoReplyReason
    {
        kNoReplyReasonUnspecified(-1),
        kNoReplyReasonWebMessage(87),
        kNoReplyReasonAutomatedMessage(88),
        kNoReplyReasonMarkedNoReply(89),
        kNoReplyReasonExpired(90),
        kNoReplyReasonCrossDeployment(91),
        kNoReplyReasonClosedEncounter(92),
        kNoReplyReasonMaintenance(93);

        private final int id;

        NoReplyReason(int id)
        {
            this.id = id;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 0 or 94, gives null rather
         * than the unspecified constant.
         */
        public static NoReplyReason getEnum(int value)
        {
            for (NoReplyReason object : NoReplyReason.values())
            {
                if (object.getValue() == value)
                {
                    return object;
                }
            }

            return null;
        }

        public int getValue()
        {
            return id;
        }
    }
    //endregion Nested Classes

    @Override
    public void parseFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (XmlUtil.isInsideElement(parser, event, endTag)) {
            // Find the start tag
            if (event == XmlPullParser.START_TAG) {
                switch (XmlUtil.getLocalName(parser).toLowerCase(Locale.US)) {
                    case "objectid":
                        setObjectId(parser.nextText());
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "orginfo":
                        OrganizationInfo organizationInfo = new OrganizationInfo();
                        // The nested parser consumes events through its own closing tag, so the
                        // outer loop resumes just after the orgInfo element instead of seeing its
                        // children.
                        organizationInfo.parseFromXml(parser, "orgInfo");
                        setOrganization(organizationInfo);
                        break;
                    case "messagetype":
                        try {
                            // A non-numeric or empty value throws NumberFormatException and leaves
                            // the type null, as does a number with no matching constant, such as
                            // 21.
                            messageType = MessageType.getEnum(Integer.valueOf(parser.nextText()));
                        }
                        catch (NumberFormatException e) {
                            messageType = null;
                        }
                        break;
                    case "date":
                        setDate(parser.nextText());
                        break;
                    case "canbereplied":
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text, including empty, gives false.
                        setCanBeReplied(Boolean.valueOf(parser.nextText()));
                        break;
                    case "read":
                        setRead(Boolean.valueOf(parser.nextText()));
                        break;
                    case "from":
                        MessageRecipient patient = new MessageRecipient();
                        // The sender parser consumes through the matching From end tag, so its
                        // inner tags such as a name are not seen by this switch.
                        patient.parseFromXml(parser, "From");
                        setFrom(patient);
                        break;
                    case "body":
                        setBody(StringUtil.cleanText(parser.nextText()));
                        break;
                    case "subject":
                        setSubject(parser.nextText());
                        break;
                    case "to":
                        MessageRecipient provider = new MessageRecipient();
                        provider.parseFromXml(parser, "To");
                        setTo(provider);
                        break;
                    case "allowattachmentsforreply":
                        setAllowAttachmentsForReply(Boolean.valueOf(parser.nextText()));
                        break;
                    case "attachmentcount":
                        try {
                            // For example "3" gives 3, while "" or "three" throw and fall back to
                            // 0.
                            attachmentCount = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException e) {
                            attachmentCount = 0;
                        }
                        break;
                    case "htmlbody":
                        setHtmlBody(parser.nextText());
                        break;
                    case "note":
                        setNote(parser.nextText());
                        break;
                    case "hasattachments":
                        setHasAttachments(Boolean.valueOf(parser.nextText()));
                        break;
                    case "hasincompletetask":
                        setHasIncompleteTask(Boolean.valueOf(parser.nextText()));
                        break;
                    case "note_id":
                        try {
                            // "89" maps to kNoReplyReasonMarkedNoReply; "abc" throws and becomes
                            // unspecified right here; "0" parses but matches nothing, leaving null
                            // until the check after the loop.
                            setNoReplyReason(NoReplyReason.getEnum(Integer.valueOf(parser.nextText())));
                        }
                        catch (NumberFormatException e) {
                            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
                        }
                        break;
                    case "userwpr":
                        userWpr = parser.nextText();
                        break;
                    case "patientwpr":
                        patientWpr = parser.nextText();
                        break;
                    case "confidentialmessagingsetting":
                        // The text is reduced to 1 for "true" and 0 for anything else before
                        // conversion, so only those two codes reach toConfidentialitySetting from
                        // XML.
                        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(Boolean.parseBoolean(parser.nextText()) ? 1 : 0);
                        break;
                    case "showviewerssetting":
                        // Same reduction as the confidentiality tag: "true" passes 1, any other
                        // text passes 0.
                        viewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(Boolean.parseBoolean(parser.nextText()) ? 1 : 0);
                        break;
                    case "messageviewer":
                        MessageViewer messageViewer = new MessageViewer();
                        messageViewer.parseFromXml(parser, "MessageViewer");
                        // Each repeated MessageViewer element adds one more entry; nothing removes
                        // duplicates.
                        messageViewers.add(messageViewer);
                        break;
                    case "messagetask":
                        MessageTask messageTask = new MessageTask();
                        messageTask.parseFromXml(parser, "MessageTask");
                        messageTasks.add(messageTask);
                        break;
                    case "attachment":
                        Attachment attachment = new Attachment();
                        attachment.parseFromXml(parser, "Attachment");
                        attachments.add(attachment);
                        break;
                }
            }
            // Advancing after every event, including the end of a nested element, is what moves
            // the loop forward; without it the same event would be examined forever.
            event = parser.next();
        }

        // an unknown note_id leaves no reason, so fall back to unspecified
        if (getNoReplyReason() == null) {
            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
        }
    }

    /**
     * Kinds of message, each paired with the integer code read from the messagetype tag and
     * written to the parcel. The codes are not contiguous: 21, 23 and 24 have no constant.
     */
    public enum MessageType
    {
        kMessageTypeReply(-1),
        kMessageTypeMedicalAdvice(11),
        kMessageTypeAppointmentRequest(12),
        kMessageTypeAppointmentCancel(13),
        kMessageTypeCustomerService(14),
        kMessageTypeHMSchedule(15),
        kMessageTypeMedsRenewal(16),
        kMessageTypeDemographicsUpdate(17),
        kMessageTypeReferralRequest(18),
        kMessageTypeCreditCardPayment(19),
        kMessageTypePreferencesUpdate(20),
        kMessageTypeHistoryQuestionnaire(22),
        kMessageTypeEvisit(25);

        private final int _value;

        MessageType(int value)
        {
            _value = value;
        }

        /**
         * Linear scan returning the first constant with the given code, or null when none matches.
         * For example, 0 or 21 gives null, which callers store as a missing type.
         */
        public static MessageType getEnum(int value)
        {
            for (MessageType enumValue : MessageType.values())
            {
                //noinspection ConstantConditions
                if (enumValue.getValue() == value)
                {
                    return enumValue;
                }
            }

            return null;
        }

        public int getValue()
        {
            return _value;
        }
    }
}
