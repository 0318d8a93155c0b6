/* Server replacement (stubs/): the care team, education, questionnaires, infection control, inpatient and encounter calls and pages. */
package stubs.server;

final class CareReplies extends Replies {
    CareReplies(PortalServer server) {
        super(server);
    }
}
