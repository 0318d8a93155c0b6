package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView[] web = new WebView[1];
        boolean loaded = AppDriver.waitFor(billing, text -> (web[0] = webView(billing.getWindow().getDecorView())) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null && shadowOf(web[0]).getLastLoadedUrl().startsWith(mDriver.server.baseUrl()));
        assertTrue(AppDriver.text(billing), loaded);
        String page;
        try (InputStream in = new URL(shadowOf(web[0]).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Hospital account G5001 (guarantor Jane Doe): amount due $145.50"));
        assertTrue(page, page.contains("Professional account G5002 (guarantor Jane Doe): amount due $60.25"));
        assertTrue(page, page.contains("Total amount due: $205.75"));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
