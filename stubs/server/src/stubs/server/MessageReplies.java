/* Server replacement (stubs/): the messages, documents, letters, orders, insurance, sharing and other web features calls and pages. */
package stubs.server;

import static stubs.server.PortalServer.param;
import static stubs.server.PortalServer.tag;

import java.util.Base64;
import java.nio.charset.StandardCharsets;

final class MessageReplies extends Replies {
    MessageReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        switch (method) {
            case "messagedetail":
                return messageDetail(call);
            case "getmessageattachments":
                return messageAttachments(call);
            case "checkreply":
                return checkReply(call);
            case "deletemessages":
                return deleteMessages(call);
            default:
                return null;
        }
    }

    private PortalData.Message message(PortalServer.Call call) {
        PortalData.Patient patient = PortalServer.patient(call.session.user, call.index);
        String id = param(call, "MessageID");
        if (patient == null || id == null) {
            return null;
        }
        for (PortalData.Message message : patient.messages) {
            if (message.id.equals(id.trim())) {
                return message;
            }
        }
        return null;
    }

    /** The whole message; opening an inbox message marks it read. */
    private PortalServer.Reply messageDetail(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        if ("inbox".equals(message.folder)) {
            message.read = true;
        }
        StringBuilder xml = new StringBuilder("<GetMessageDetailResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><MessageDetail>")
                .append(tag("ObjectID", message.id))
                .append(tag("Subject", message.subject))
                .append(tag("Body", message.body))
                .append(tag("Date", message.date))
                .append(tag("Read", String.valueOf(message.read)))
                .append(tag("MessageType", "11"))
                .append(tag("CanBeReplied", String.valueOf(message.canReply)))
                .append(tag("HasAttachments", String.valueOf(!message.attachments.isEmpty())))
                .append(tag("AttachmentCount", String.valueOf(message.attachments.size())));
        if (!message.canReply && "inbox".equals(message.folder)) {
            xml.append(tag("note_id", "88"));
        }
        if (message.from != null) {
            xml.append("<From>").append(tag("Name", message.from)).append("</From>");
        }
        if (message.to != null) {
            xml.append("<To>").append(tag("Name", message.to)).append("</To>");
        }
        return PortalServer.Reply.xml(xml.append("</MessageDetail><Organizations/>").append(tag("IsCommunityEnabled", "false"))
                .append("</GetMessageDetailResponse>").toString());
    }

    private PortalServer.Reply messageAttachments(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        StringBuilder xml = new StringBuilder("<GetMessageAttachmentsResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">");
        for (PortalData.Attachment attachment : message.attachments) {
            xml.append("<Attachment>")
                    .append(tag("Label", attachment.label))
                    .append(tag("FileExtension", attachment.extension))
                    .append(tag("Base64Data", Base64.getEncoder().encodeToString(attachment.text.getBytes(StandardCharsets.UTF_8))))
                    .append(tag("DcsID", attachment.id))
                    .append("</Attachment>");
        }
        return PortalServer.Reply.xml(xml.append("</GetMessageAttachmentsResponse>").toString());
    }

    /** Status 1 when the patient may still reply to the message. */
    private PortalServer.Reply checkReply(PortalServer.Call call) {
        PortalData.Message message = message(call);
        boolean allowed = message != null && message.canReply && "inbox".equals(message.folder);
        return PortalServer.Reply.xml("<CheckMessageReplyResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\">" + tag("Status", allowed ? "1" : "2")
                + "</CheckMessageReplyResponse>");
    }

    private PortalServer.Reply deleteMessages(PortalServer.Call call) {
        PortalData.Message message = message(call);
        if (message == null) {
            return PortalServer.Reply.status(400, "No such message");
        }
        PortalServer.patient(call.session.user, call.index).messages.remove(message);
        mServer.data().audit(call.session.user.username + ": deleted message " + message.id);
        return PortalServer.Reply.xml(tag("boolean", "true"));
    }
}
