/* Server replacement (stubs/): the account settings calls (devices, contact preferences, password, personalisation). */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

final class AccountReplies extends Replies {
    AccountReplies(PortalServer server) {
        super(server);
    }

    @Override
    PortalServer.Reply reply(PortalServer.Call call, String method) {
        switch (call.command.toLowerCase(Locale.US)) {
            case "devices/getdevices":
                return devices(call.session.user);
            case "devices/savedevice":
                return saveDevice(call);
            case "devices/adddevice":
                return addDevice(call);
            case "devices/removedevice":
                return removeDevices(call, PortalServer.param(call, "DeviceID"));
            case "devices/removealldevices":
                return removeDevices(call, null);
            case "preferences/savenotificationpreferences":
                return saveContact(call);
            case "personalize/update":
                return personalize(call);
            case "password/reset":
                return changePassword(call);
            case "preferences/getpatientpreferences":
                return PortalServer.Reply.xml("<GetPatientPreferencesResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">"
                        + PortalServer.tag("Email", call.session.user.email) + PortalServer.tag("Phone", call.session.user.phone)
                        + "</GetPatientPreferencesResponse>");
            default:
                return null;
        }
    }

    @Override
    String page(PortalServer.Call call, String mode) {
        PortalData.User user = call.session.user;
        PortalData.Patient patient = call.index < 0 ? PortalServer.self(user) : PortalServer.patient(user, call.index);
        switch (mode) {
            case "communicationpreferences":
            case "communicationpreferences/2":
                return communicationPage(user, patient);
            case "personalinformation":
                return "Personal information for " + patient.name + ": email " + user.email + ", mobile phone " + user.phone + ".";
            case "accountdeactivation":
                return "Deactivate the account " + user.username + " of " + user.name + ": you will no longer be able to log in to " + call.org.name + " with it.";
            case "managelinkeddevices": {
                StringBuilder text = new StringBuilder("Devices signed in as " + user.username + ":");
                for (PortalData.Device device : user.devices) {
                    text.append(' ').append(device.name).append(device.pnStatus == 1 ? " (notifications on)." : " (notifications off).");
                }
                return text.toString();
            }
            case "communitymanagemyaccounts":
            case "communitymanage":
            case "communitymanage/2":
            case "communitymanagelinked": {
                StringBuilder text = new StringBuilder("Accounts linked to " + patient.name + "'s record at " + call.org.name + ":");
                for (String id : patient.linkedOrganizations) {
                    text.append(' ').append(mData.organization(id).name).append('.');
                }
                return patient.linkedOrganizations.isEmpty() ? text.append(" none.").toString() : text.toString();
            }
            default:
                return null;
        }
    }

    /** The contacts messages go to and, for each topic, the ways the patient chose to hear about it. */
    private static String communicationPage(PortalData.User user, PortalData.Patient patient) {
        StringBuilder text = new StringBuilder("Communication preferences for " + patient.name + ". Email: " + user.email + ". Text messages: " + user.phone + ".");
        for (PortalData.CommunicationPreference preference : patient.communicationPreferences) {
            text.append(' ').append(preference.topic).append(": ").append(preference.methods.isEmpty() ? "none" : String.join(", ", preference.methods)).append('.');
        }
        return text.toString();
    }

    /** Keeps the email and mobile number new notifications go to; a phone number needs at least seven digits. */
    private PortalServer.Reply saveContact(PortalServer.Call call) {
        PortalData.User user = call.session.user;
        String email = PortalServer.param(call, "Email");
        String phone = PortalServer.param(call, "Phone");
        boolean phoneValid = phone == null || phone.isEmpty() || phone.replaceAll("\\D", "").length() >= 7;
        if (phoneValid) {
            user.email = email;
            user.phone = phone;
        }
        return PortalServer.Reply.xml("<SaveNotificationPreferencesResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">"
                + PortalServer.tag("IsPhoneValid", String.valueOf(phoneValid)) + PortalServer.tag("Success", String.valueOf(phoneValid))
                + PortalServer.tag("HasMismatchedEmail", "false") + PortalServer.tag("HasMismatchedPhone", "false")
                + PortalServer.tag("ContactVerificationDisabled", "true") + "</SaveNotificationPreferencesResponse>");
    }

    /** Keeps each person's nickname, colour and photo (PhotoStatus 1 a new photo, 2 removed) that the personalise screen saves. */
    private PortalServer.Reply personalize(PortalServer.Call call) {
        JsonElement items = call.params == null ? null : call.params.get("Items");
        if (items == null || !items.isJsonArray()) {
            return PortalServer.Reply.json("{\"Success\":false}");
        }
        for (JsonElement element : items.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            PortalData.Patient patient = PortalServer.patient(call.session.user, item.has("PatientIndex") ? item.get("PatientIndex").getAsInt() : -1);
            if (patient == null) {
                return PortalServer.Reply.json("{\"Success\":false}");
            }
            if (item.has("DisplayName") && !item.get("DisplayName").isJsonNull()) {
                patient.displayName = item.get("DisplayName").getAsString();
            }
            if (item.has("ColorIndex") && !item.get("ColorIndex").isJsonNull()) {
                patient.colorIndex = item.get("ColorIndex").getAsInt();
            }
            int photoStatus = item.has("PhotoStatus") && !item.get("PhotoStatus").isJsonNull() ? item.get("PhotoStatus").getAsInt() : 0;
            if (photoStatus == 1 && item.has("Photo") && !item.get("Photo").isJsonNull()) {
                patient.photo = item.get("Photo").toString();
            } else if (photoStatus == 2) {
                patient.photo = null;
            }
        }
        return PortalServer.Reply.json("{\"Success\":true}");
    }

    static final int MIN_PASSWORD = 8;
    static final int MAX_PASSWORD = 20;

    /** Changes the password when the old one is right: status 1 done, 2 wrong old password, 3 length outside MIN to MAX, 4 not letters and digits both. */
    private PortalServer.Reply changePassword(PortalServer.Call call) {
        PortalData.User user = call.session.user;
        String newPassword = String.valueOf(PortalServer.param(call, "NewPassword"));
        int status;
        if (!user.password.equals(PortalServer.param(call, "OldPassword"))) {
            status = 2;
        } else if (newPassword.length() < MIN_PASSWORD || newPassword.length() > MAX_PASSWORD) {
            status = 3;
        } else if (!newPassword.matches(".*[A-Za-z].*") || !newPassword.matches(".*\\d.*")) {
            status = 4;
        } else {
            user.password = newPassword;
            status = 1;
        }
        return PortalServer.Reply.xml("<PasswordResetResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">" + PortalServer.tag("PasswordStatus", String.valueOf(status))
                + PortalServer.tag("MinPasswordLength", String.valueOf(MIN_PASSWORD)) + PortalServer.tag("MaxPasswordLength", String.valueOf(MAX_PASSWORD))
                + "</PasswordResetResponse>");
    }

    private static PortalData.Device device(PortalData.User user, String id) {
        for (PortalData.Device device : user.devices) {
            if (device.id.equalsIgnoreCase(id)) {
                return device;
            }
        }
        return null;
    }

    private PortalServer.Reply devices(PortalData.User user) {
        StringBuilder xml = new StringBuilder("<GetDevicesResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">");
        synchronized (user.devices) {
            for (PortalData.Device device : user.devices) {
                xml.append("<Device>").append(PortalServer.tag("DeviceID", device.id)).append(PortalServer.tag("Name", device.name))
                        .append(PortalServer.tag("PNStatus", String.valueOf(device.pnStatus)))
                        .append(PortalServer.tag("RegistrationID", device.registrationId)).append(PortalServer.tag("PushServer", device.pushServer))
                        .append("</Device>");
            }
        }
        return PortalServer.Reply.xml(xml.append("</GetDevicesResponse>").toString());
    }

    /** Keeps the device's push registration and status, adding the device when the user has not used it before. */
    private PortalServer.Reply saveDevice(PortalServer.Call call) {
        PortalData.User user = call.session.user;
        String id = PortalServer.param(call, "DeviceID");
        if (id == null || id.isEmpty()) {
            return success("SaveDeviceResponse", false);
        }
        synchronized (user.devices) {
            PortalData.Device device = device(user, id);
            if (device == null) {
                device = new PortalData.Device();
                device.id = id;
                user.devices.add(device);
            }
            device.name = PortalServer.param(call, "Name");
            device.registrationId = PortalServer.param(call, "RegistrationID");
            device.pushServer = PortalServer.param(call, "PushServer");
            String status = PortalServer.param(call, "PNStatus");
            device.pnStatus = status != null && status.matches("[0-2]") ? Integer.parseInt(status) : 0;
        }
        return success("SaveDeviceResponse", true);
    }

    /** Registers the device for passcode or biometric login (a password given with it, ClientInfo, must be the user's): a new device token the device logs in with. */
    private PortalServer.Reply addDevice(PortalServer.Call call) {
        PortalData.User user = call.session.user;
        String id = PortalServer.param(call, "DeviceID");
        String password = PortalServer.param(call, "ClientInfo");
        boolean good = (password == null || password.isEmpty() || user.password.equals(password)) && id != null && !id.isEmpty();
        String token = null;
        if (good) {
            token = mServer.data().newSecret(16);
            synchronized (user.deviceTokens) {
                user.deviceTokens.add(token);
            }
            synchronized (user.devices) {
                PortalData.Device device = device(user, id);
                if (device == null) {
                    device = new PortalData.Device();
                    device.id = id;
                    user.devices.add(device);
                }
                device.name = PortalServer.param(call, "Name");
            }
            mServer.data().audit("device added for " + user.username);
        }
        return PortalServer.Reply.xml("<AddDeviceResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">" + PortalServer.tag("Status", good ? "1" : "2")
                + PortalServer.tag("DeviceToken", token) + "</AddDeviceResponse>");
    }

    /** Removes one device of the user (or all, with no id); a device the user does not have is a failure. */
    private PortalServer.Reply removeDevices(PortalServer.Call call, String id) {
        PortalData.User user = call.session.user;
        boolean removed = true;
        synchronized (user.devices) {
            if (id == null) {
                user.devices.clear();
            } else {
                removed = user.devices.remove(device(user, id));
            }
        }
        return success(id == null ? "RemoveAllDevicesResponse" : "RemoveDeviceResponse", removed);
    }

    private static PortalServer.Reply success(String root, boolean success) {
        return PortalServer.Reply.xml("<" + root + " xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">" + PortalServer.tag("Success", String.valueOf(success))
                + "</" + root + ">");
    }
}
