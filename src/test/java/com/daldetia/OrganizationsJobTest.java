/*
 * Checks organisation handling in the library's server-list screens against the driver's local
 * test server: adding by search, deleting in edit mode, and loading a slow phonebook. The add test
 * moves the login pager to its last page and walks from login to preferred providers to the server
 * list. It then hands each screen's result back up with returnResult and relaunches to check that
 * the choice was saved. The delete test seeds a second organisation id through LoginPrefs before
 * launching. The slow test points the custom-server preference at a local proxy that delays the
 * driver's own phonebook by a second.
 */
package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.brivitra.patientengagement.authentication.R;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginPrefs;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.WebServerListActivity;
import epic.mychart.android.library.utilities.PreferenceStore;

/** Organisations: from the login screen's add-organisation card the user searches the server's phonebook, picks one, and finds it again on the next start. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationsJobTest {
    /**
     * Assigned first in every test so tearDown can stop it.
     */
    private AppDriver mDriver;

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void userSearchesAddsAnOrganisationAndKeepsItOnTheNextStart() throws Exception {
        mDriver = new AppDriver();
        Activity login = mDriver.openLogin("Northwind Health");
        ViewPager2 pager = login.findViewById(R.id.wp_org_pager);
        // The add card is the pager's last page, so its index is the item count minus one; with
        // two pages that is index 1. idle lets the page change settle before the text wait.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1);
        AppDriver.idle();
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Add organization")));
        AppDriver.clickText(login.getWindow().getDecorView(), "Add organization");
        Activity myOrgs = mDriver.next(login);
        assertEquals(PreferredProvidersActivity.class, myOrgs.getClass());
        // Nothing is tapped on the preferred-providers screen; the test expects it to start the
        // server list by itself.
        Activity orgs = mDriver.next(myOrgs);
        assertEquals(WebServerListActivity.class, orgs.getClass());
        assertTrue(AppDriver.waitFor(orgs, text -> text.contains("Northwind Health") && text.contains("Lakeside Clinics")));

        // Three searches run in turn. A query that matches nothing must show the empty message,
        // and the next two must each narrow the list to the second organisation alone. The
        // messages carry the whole screen text for diagnosis.
        AppDriver.type(orgs.findViewById(epic.mychart.android.library.R.id.WebServerList_Search), "zzz");
        assertTrue(AppDriver.text(orgs), AppDriver.waitFor(orgs, text -> text.contains("No organizations found.") && !text.contains("Lakeside Clinics")));
        AppDriver.type(orgs.findViewById(epic.mychart.android.library.R.id.WebServerList_Search), "71103");
        assertTrue(AppDriver.text(orgs), AppDriver.waitFor(orgs, text -> text.contains("Lakeside Clinics") && !text.contains("Northwind Health")));
        AppDriver.type(orgs.findViewById(epic.mychart.android.library.R.id.WebServerList_Search), "lake");
        assertTrue(AppDriver.waitFor(orgs, text -> text.contains("Lakeside Clinics") && !text.contains("Northwind Health") && !text.contains("No organizations found.")));
        // The picked row travels back up the stack: the server list's result goes to preferred
        // providers, which must then be finishing, and that screen's result then goes to login.
        AppDriver.clickRow(orgs, "Lakeside Clinics");
        mDriver.returnResult(orgs);
        assertTrue(myOrgs.isFinishing());
        mDriver.returnResult(myOrgs);
        assertTrue(AppDriver.text(login), AppDriver.waitFor(login, text -> text.contains("Lakeside Connect") && text.contains("Northwind Portal")));

        // A fresh launch must read the saved list back. A null peek shows that nothing further was
        // started over the relaunched login.
        Activity restarted = mDriver.launch();
        assertTrue(AppDriver.waitFor(restarted, text -> text.contains("Lakeside Connect") && text.contains("Northwind Portal")));
        assertNull(shadowOf(restarted).peekNextStartedActivity());
    }

    @Test
    public void anOrganisationDeletedInEditModeLeavesTheListAndTheSavedList() throws Exception {
        mDriver = new AppDriver();
        // This call is made only for its setup; its activity is dropped, an id is added to the
        // saved list, and the new launch reads both.
        mDriver.openLogin("Northwind Health");
        LoginPrefs.addWebServerOrgId("LKC");
        Activity login = mDriver.launch();
        assertTrue(AppDriver.waitFor(login, text -> text.contains("Lakeside Connect") && text.contains("Northwind Portal")));
        AppDriver.clickText(login, "Manage organizations");
        Activity myOrgs = mDriver.next(login);
        assertTrue(AppDriver.text(myOrgs), AppDriver.waitFor(myOrgs, text -> text.contains("Lakeside Clinics") && text.contains("Northwind Health")));
        shadowOf(myOrgs).clickMenuItem(epic.mychart.android.library.R.id.myc_preferredprovidersmenu_edit);
        AppDriver.idle();
        // Finds the row layout that shows the organisation to delete, then that row's own delete
        // button, which must be visible once edit mode is on.
        View delete = AppDriver.viewShowing(myOrgs.findViewById(epic.mychart.android.library.R.id.PreferredProviders_List), LinearLayout.class, "Lakeside Clinics")
                .findViewById(epic.mychart.android.library.R.id.WebServerListItem_Delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        AppDriver.click(delete);
        assertTrue(AppDriver.text(myOrgs), AppDriver.waitFor(myOrgs, text -> !text.contains("Lakeside Clinics") && text.contains("Northwind Health")));
        // The stored server-list preference must then equal the single remaining entry, so the
        // deletion reaches saved settings and not only the view.
        assertEquals("NWH^", PreferenceStore.getString("Preference_Webservers", ""));
    }

    @Test
    public void aPhonebookThatTakesASecondToArriveStillListsTheOrganisations() throws Exception {
        mDriver = new AppDriver();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // preference is built.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // Delays each request by one second; if the sleep is interrupted, the interrupt
                // flag is set again and the response still goes out.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] phonebook;
            // Relays the phonebook that the driver's own server provides, so only the timing
            // differs from a normal run.
            try (InputStream in = new URL(mDriver.server.baseUrl() + "/orginfo.xml").openStream()) {
                phonebook = in.readAllBytes();
            }
            // The length is known before the body is sent, so the response is sent with a fixed
            // length rather than chunked.
            exchange.sendResponseHeaders(200, phonebook.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(phonebook);
            }
        });
        slow.start();
        try {
            // commit writes synchronously, so the preference is in place before launch reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(MyChartManager.sPrefKeyCustomServerUrl, "http://127.0.0.1:" + slow.getAddress().getPort() + "/orginfo.xml").commit();
            Activity login = mDriver.launch();
            // On this start an agreement screen comes first. It must be accepted and its result
            // returned before login moves on to preferred providers and the list.
            Activity eula = mDriver.next(login);
            AppDriver.click(eula.findViewById(epic.mychart.android.library.R.id.EULA_Accept));
            mDriver.returnResult(eula);
            Activity myOrgs = mDriver.next(login);
            Activity orgs = mDriver.next(myOrgs);
            assertTrue(AppDriver.text(orgs), AppDriver.waitFor(orgs, text -> text.contains("Northwind Health") && text.contains("Lakeside Clinics")));
        } finally {
            // In finally, with no delay, so the proxy stops even when an assertion fails.
            slow.stop(0);
        }
    }
}
