/*
 * Server replacement (stubs/): one area's calls and web pages. PortalServer asks each area in turn; an area
 * answers the calls and page modes it knows and null for the others.
 */
package stubs.server;

abstract class Replies {
    final PortalServer mServer;
    final PortalData mData;

    Replies(PortalServer server) {
        mServer = server;
        mData = server.data();
    }

    /** The reply to an authenticated call (method: the command's last segment, lower case), or null when it is not this area's. */
    PortalServer.Reply reply(PortalServer.Call call, String method) throws Exception {
        return null;
    }

    /**
     * The reply to a request that carries no portal session (a device's upload, or a service outside the portal
     * that the server replacement serves in its place), or null when it is not this area's.
     */
    PortalServer.Reply outside(PortalServer.Call call, java.util.List<String> segments, String authorization) throws Exception {
        return null;
    }

    /** The text of a page the login screen opens before anyone logs in (sign-up, recovery, help) for the call's organisation, or null when it is not this area's. */
    String preLoginPage(PortalServer.Call call, String name) {
        return null;
    }

    /**
     * The text of the portal page a web mode opens for the call's patient, or null when the mode is not this area's; the mode comes in
     * lower case, and for a handleepichttp page as the feature its epichttp link names.
     */
    String page(PortalServer.Call call, String mode) {
        return null;
    }

    /** The reply to a request a served page makes (a form it posts, a link it follows) under /org/web/name, or null when it is not this area's. */
    PortalServer.Reply web(PortalServer.Call call, String name) {
        return null;
    }
}
