/* Server replacement (stubs/): the login, organisations, session and app-settings calls and pages. */
package stubs.server;

final class LoginReplies extends Replies {
    static final int MIN_PASSWORD_LENGTH = 8;
    static final int MAX_PASSWORD_LENGTH = 32;

    LoginReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        if (call.command.equalsIgnoreCase("password/set")) {
            return setPassword(call.session.user, PortalServer.param(call, "NewPassword"));
        }
        return null;
    }

    /** An expired password replaced after login: the new one must keep the length rules and differ from the old. */
    private PortalServer.Reply setPassword(PortalData.User user, String newPassword) {
        int status;
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH || newPassword.length() > MAX_PASSWORD_LENGTH) {
            status = 3;
        } else if (newPassword.equals(user.password)) {
            status = 10;
        } else {
            user.password = newPassword;
            user.passwordExpired = false;
            mData.audit("password set for " + user.username);
            status = 1;
        }
        return PortalServer.Reply.xml("<PasswordResetResponse>" + PortalServer.tag("PasswordStatus", String.valueOf(status))
                + PortalServer.tag("MinPasswordLength", String.valueOf(MIN_PASSWORD_LENGTH))
                + PortalServer.tag("MaxPasswordLength", String.valueOf(MAX_PASSWORD_LENGTH)) + "</PasswordResetResponse>");
    }
}
