/* Server replacement (stubs/): the to-do calls and pages. */
package stubs.server;

final class ToDoReplies extends Replies {
    ToDoReplies(PortalServer server) {
        super(server);
    }
}
