/* Server replacement (stubs/): what a test reads off the server's billing and account data after the app wrote to it. */
package stubs.server;

public final class BillingRecords {
    private final PortalData mData;

    public BillingRecords(PortalServer server) {
        mData = server.data();
    }

    private PortalData.User user(String username) {
        for (PortalData.User user : mData.users) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        throw new IllegalArgumentException("no user " + username);
    }

    /** Whether the named user's patients have a statement with this bill number that is marked viewed. */
    public boolean statementViewed(String username, String billNumber) {
        for (PortalData.Patient patient : user(username).patients) {
            for (PortalData.BillingAccount account : patient.billingAccounts) {
                for (PortalData.Statement statement : account.statements) {
                    if (statement.billNumber.equals(billNumber)) {
                        return statement.viewed;
                    }
                }
            }
        }
        return false;
    }

    /** The named user's own paperless billing: status (0 not signed up, 1 signed up, 2 declined), email, and the notices chosen. */
    public String paperless(String username) {
        PortalData.Paperless paperless = PortalServer.self(user(username)).paperless;
        return paperless.status + " " + paperless.email + " email:" + paperless.emailNotice + " text:" + paperless.textNotice;
    }

    /** The names of the devices the server holds for the user, with whether each can log in with a device token it was given. */
    public java.util.List<String> devices(String username) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (PortalData.Device device : user(username).devices) {
            names.add(device.name);
        }
        return names;
    }

    /** How many device tokens (passcode or biometric logins) the server has given the user. */
    public int deviceTokens(String username) {
        return user(username).deviceTokens.size();
    }

    /** Whether the user has opted in to two-step verification. */
    public boolean twoFactor(String username) {
        return user(username).twoFactor;
    }

    /** The email and mobile number the user's notifications go to. */
    public String contact(String username) {
        return user(username).email + " " + user(username).phone;
    }

    /** What the server keeps of a person's personalisation: nickname, colour index, and whether a photo is set. */
    public String personalization(String username, String accountId) {
        for (PortalData.Patient patient : user(username).patients) {
            if (patient.accountId.equals(accountId)) {
                return patient.displayName + " " + patient.colorIndex + " photo:" + (patient.photo != null);
            }
        }
        return null;
    }
}
