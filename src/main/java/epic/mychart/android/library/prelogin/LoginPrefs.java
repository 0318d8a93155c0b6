/*
 * Stores login settings in PreferenceStore. Web server org IDs are kept under one key as a single
 * string, with a caret after each ID. The secondary login method is kept as an int.
 * addWebServerOrgId appends an ID unless it is already present, and saveWebServers replaces the
 * whole list. Terms acceptance is read from the session's terms status, not from preferences.
 */
package epic.mychart.android.library.prelogin;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

public final class LoginPrefs {
    static void saveServer(WebServer webServer) {
        if (webServer != null) {
            addWebServerOrgId(webServer.getOrgId());
        }
    }

    public static void addWebServerOrgId(String orgId) {
        if (!StringUtil.isNullOrEmpty(orgId)) {
            String webServers = PreferenceStore.getString("Preference_Webservers", "");
            // With a stored value of "a^b^", adding "b" leaves the string unchanged and adding "c"
            // gives "a^b^c^". The caret is escaped because the separator is passed as a regex.
            if (!StringUtil.containsToken(webServers, "\\^", orgId, true)) {
                webServers = webServers + orgId + '^';
            }
            PreferenceStore.putString("Preference_Webservers", webServers);
        }
    }

    static void clearSecondaryLoginMethod() {
        PreferenceStore.remove("secondaryLoginMethod");
    }

    static List<String> getWebServerOrgIds() {
        // Every stored ID ends with a caret, so splitting leaves an empty piece after the last
        // caret; splitNonEmpty keeps such pieces out of the list.
        return StringUtils.splitNonEmpty(getWebServerPrefString(), '^');
    }

    static String getWebServerPrefString() {
        return PreferenceStore.getString("Preference_Webservers", "");
    }

    static LoginActivity.SecondaryLoginMethod getSecondaryLoginMethod() {
        // The value defaults to 0 when nothing is stored, for example after
        // clearSecondaryLoginMethod.
        return LoginActivity.SecondaryLoginMethod.toSecondaryLoginMethod(PreferenceStore.getInt("secondaryLoginMethod", 0));
    }

    public static boolean needsTermsAcceptance() {
        TermsConditionsEnum termsStatus = SessionStore.getTermsConditionsStatus();
        // Only these three statuses require acceptance; every other status returns false.
        switch (termsStatus) {
            case PROXYDISCLAIMERONLY:
            case NEWTERMS:
            case UPDATEDTERMS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Overwrites the stored list with exactly these servers' org IDs, in order, each followed by a
     * caret. An empty list stores an empty string. Unlike addWebServerOrgId, duplicates and empty
     * IDs are written as they are.
     */
    static void saveWebServers(List<WebServer> list) {
        StringBuilder sb = new StringBuilder();
        for (WebServer webServer : list) {
            sb.append(webServer.getOrgId());
            sb.append('^');
        }
        PreferenceStore.putString("Preference_Webservers", sb.toString());
    }

    static void setSecondaryLoginMethod(LoginActivity.SecondaryLoginMethod secondaryLoginMethod) {
        PreferenceStore.putInt("secondaryLoginMethod", secondaryLoginMethod.getIntValue());
    }
}
