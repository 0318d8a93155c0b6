/*
 * Checks that ResponseParser.parseCustomObjectList reads phonebook XML into one WebServer per
 * WebServer element, with defaults for missing tags. It also checks that getCustomServerTypeForUrl
 * sorts a typed-in address into phonebook, web server or none.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import epic.mychart.android.library.utilities.ResponseParser;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Test
    public void phonebookEntriesAreReadOnePerServerWithTheirOptions() {
        String phonebook = "<Phonebook>"
                + "<WebServer><OrgID>101</OrgID><country>CA</country><name>North Clinic</name>"
                + "<locations>Madison , Verona</locations><url>https://north.example/portal/</url>"
                + "<ArrayOfOptions><Option><key>USENEWHOMEPAGE</key><value>true</value></Option>"
                + "<Option><key>SUPPORTPHONENUMBER</key><value>555-0100</value></Option></ArrayOfOptions>"
                + "<WebsiteName>North Portal</WebsiteName><hasPreloginBuild>TRUE</hasPreloginBuild></WebServer>"
                + "<WebServer><OrgID>202</OrgID><name>South Clinic</name><url>https://south.example/portal</url>"
                + "<ArrayOfOptions><Option><key>USENEWHOMEPAGE</key><value></value></Option></ArrayOfOptions>"
                + "</WebServer>"
                + "</Phonebook>";

        List<WebServer> servers = ResponseParser.parseCustomObjectList(phonebook, "WebServer", WebServer.class).getItems();

        assertEquals(2, servers.size());
        WebServer north = servers.get(0);
        assertEquals("101", north.getOrgId());
        assertEquals("North Clinic", north.getName());
        assertEquals("CA", north.getCountry());
        // The trailing slash of the url is expected to be dropped.
        assertEquals("https://north.example/portal", north.getUrl());
        // The locations text is split on commas and each part trimmed, so "Madison , Verona" gives
        // two clean names.
        assertArrayEquals(new String[]{"Madison", "Verona"}, north.getLocationsArray());
        assertTrue(north.isUseNewHomepage());
        assertEquals("555-0100", north.getOptions().get("SUPPORTPHONENUMBER"));
        // The tags after the options block still belong to the same server.
        assertEquals("North Portal", north.getWebsiteName());
        // hasPreloginBuild is expected to accept the upper-case TRUE.
        assertTrue(north.hasPreloginBuild());

        WebServer south = servers.get(1);
        assertEquals("202", south.getOrgId());
        assertEquals("South Clinic", south.getName());
        // No country tag is given, so the country is expected to default to US.
        assertEquals("US", south.getCountry());
        // An empty USENEWHOMEPAGE value counts as false.
        assertFalse(south.isUseNewHomepage());
        assertFalse(south.getOptions().containsKey("SUPPORTPHONENUMBER"));
        // A missing hasPreloginBuild tag gives false.
        assertFalse(south.hasPreloginBuild());
    }

    @Test
    public void customServerUrlEndingInXmlIsAPhonebookAndAnyOtherIsAWebServer() {
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK,
                WebServer.getCustomServerTypeForUrl("https://host.example/lists/phonebook.XML?v=2"));
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER,
                WebServer.getCustomServerTypeForUrl("https://host.example/portal"));
        // A bare host with no path still counts as a web server.
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER,
                WebServer.getCustomServerTypeForUrl("https://host.example"));
        // An address of only a space gives none.
        assertEquals(WebServer.CustomServerType.CUSTOM_SERVER_NONE,
                WebServer.getCustomServerTypeForUrl(" "));
    }
}
