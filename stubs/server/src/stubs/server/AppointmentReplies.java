/* Server replacement (stubs/): the appointments calls and pages. */
package stubs.server;

final class AppointmentReplies extends Replies {
    AppointmentReplies(PortalServer server) {
        super(server);
    }
}
