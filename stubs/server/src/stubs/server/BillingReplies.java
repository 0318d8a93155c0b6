/* Server replacement (stubs/): the billing and account settings calls and pages. */
package stubs.server;

final class BillingReplies extends Replies {
    BillingReplies(PortalServer server) {
        super(server);
    }
}
