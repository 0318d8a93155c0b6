/*
 * An alert for new messages that exposes a message ID, a subject and a provider name.
 */
package epic.mychart.android.library.api.alerts;

/**
 * New messages.
 */
public interface IWPNewMessagesAlert extends IWPAlert {
    String getMessageId();

    String getMessageSubject();

    String getProviderName();
}
