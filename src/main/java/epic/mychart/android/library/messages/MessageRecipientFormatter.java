/*
 * Joins recipient names with ", " and skips null recipients and empty names.
 */
package epic.mychart.android.library.messages;

import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Joins the names of a message's recipients for display.
 */
final class MessageRecipientFormatter {

    private MessageRecipientFormatter() {
    }

    static String formatNames(List<MessageRecipient> recipients) {
        StringBuilder builder = new StringBuilder();
        if (recipients != null) {
            for (MessageRecipient recipient : recipients) {
                // For example, names "Ann", empty and "Bo" give "Ann, Bo", and a null list gives
                // an empty string.
                if (recipient == null || StringUtil.isNullOrEmpty(recipient.getName())) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(recipient.getName());
            }
        }
        return builder.toString();
    }
}
