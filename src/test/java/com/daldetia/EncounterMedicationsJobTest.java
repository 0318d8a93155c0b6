package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encounter medications: from the hub of a patient's hospital stay, Medications lists the stay's scheduled medications with dose, route and frequency, and those given as needed below their own heading. */
@RunWith(RobolectricTestRunner.class)
public class EncounterMedicationsJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAs("rgray", "Ward2026!", "Ruth Gray");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void theStaysMedicationsShowScheduledAndAsNeededApart() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Medications");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Ceftriaxone 1 g injection\n1 g Intravenous Every 24 hours\n"
                + "Insulin lispro injection\n4 units Subcutaneous Before meals\n"
                + "As needed\nAcetaminophen 500 mg tablet\n1000 mg By mouth Every 6 hours as needed for fever\n")));
    }

    /** A medication hidden from Ruth's three proxies says so under its card; a tap lists them. */
    @Test
    public void aMedicationHiddenFromProxiesNamesThemAndATapListsThem() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Medications");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Lorazepam 0.5 mg tablet\n0.5 mg By mouth Every 8 hours as needed for anxiety\n"
                + "Hidden from Tom Gray and 2 others\n")));
        assertFalse(AppDriver.text(hub), AppDriver.text(hub).contains("Insulin lispro injection\n4 units Subcutaneous Before meals\nHidden"));
        AppDriver.clickText(hub, "Hidden from Tom Gray and 2 others");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Hidden medications") && dialog.contains("Tom Gray\nLucy Gray\nBen Gray")));
    }

    /** Scrolling down the stay's list, a card that comes in for a medication without education shows no education of another's. */
    @Test
    public void aCardScrolledInShowsNoEducationOfAnother() throws Exception {
        Activity hub = mDriver.openEncounterHub(mHome);
        AppDriver.clickText(hub.findViewById(com.brivitra.patientengagement.mychartnow.R.id.wp_mychart_now_activity_list), "Medications");
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> text.contains("Ceftriaxone 1 g injection")));
        RecyclerView list = hub.findViewById(com.brivitra.patientengagement.medications.R.id.wp_recyclerview);
        assertTrue(AppDriver.text(hub), AppDriver.waitFor(hub, text -> {
            list.scrollBy(0, 100);
            return text.contains("Calcium carbonate chewable tablet\n500 mg By mouth Every 4 hours as needed for heartburn\n") && !list.canScrollVertically(1);
        }));
        assertFalse(AppDriver.descriptions(hub), AppDriver.descriptions(hub).contains("Learn more about this medication"));
    }
}
