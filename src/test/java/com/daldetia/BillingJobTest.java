package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** Billing: after logging in, the user opens billing and the page the server opens shows their accounts and what is due. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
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
    public void billingShowsTheAccountsAndAmountDue() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.BILLING_ACCOUNTS_LIST));
        Activity billing = mDriver.next(mHome);
        assertEquals(ComponentActivity.class, billing.getClass());
        String page = mDriver.webPage(billing);
        assertTrue(page, page.contains("Hospital account G5001 (guarantor Jane Doe): amount due $145.50"));
        assertTrue(page, page.contains("Professional account G5002 (guarantor Jane Doe): amount due $60.25"));
        assertTrue(page, page.contains("Total amount due: $205.75"));
    }
}
