/* Server replacement (stubs/): the login, organisations, session and app-settings calls and pages. */
package stubs.server;

final class LoginReplies extends Replies {
    LoginReplies(PortalServer server) {
        super(server);
    }
}
