/* Server replacement (stubs/): the home page, springboard, campaigns, deep-link and push calls and pages. */
package stubs.server;

final class HomeReplies extends Replies {
    HomeReplies(PortalServer server) {
        super(server);
    }
}
