package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Appointments: after logging in, the user opens the appointments list and sees the visits the server has for them. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAsJaneDoe();
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    @Test
    public void appointmentsListShowsTheUpcomingVisits() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.APPOINTMENTS_LIST));
        Activity appointments = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, appointments.getClass());
        boolean shown = AppDriver.waitFor(appointments, text -> text.contains("Annual Physical") && text.contains("Priya Raman, MD"));
        String text = AppDriver.text(appointments);
        assertTrue(text, shown);
        LocalDate visit = LocalDate.now().plusDays(9);
        assertTrue(text, text.contains(visit.getMonth().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase(Locale.US) + "\n" + visit.getDayOfMonth() + "\n"));
        assertTrue(text, text.contains("Dermatology Follow-Up") && text.contains("Shelbyville Dermatology"));
        assertFalse(text, text.contains("Eye Exam") || text.contains("Well Child Visit"));
    }
}
