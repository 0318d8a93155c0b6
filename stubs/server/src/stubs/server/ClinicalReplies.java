/* Server replacement (stubs/): the test results, health summary, tracking and medications calls and pages. */
package stubs.server;

final class ClinicalReplies extends Replies {
    ClinicalReplies(PortalServer server) {
        super(server);
    }
}
