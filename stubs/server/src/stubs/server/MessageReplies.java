/* Server replacement (stubs/): the messages, documents, letters, orders, insurance, sharing and other web features calls and pages. */
package stubs.server;

final class MessageReplies extends Replies {
    MessageReplies(PortalServer server) {
        super(server);
    }
}
