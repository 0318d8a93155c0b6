package com.daldetia;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

@RunWith(RobolectricTestRunner.class)
public class ToDoProbeTest {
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

    static void dump(android.view.View v, String ind) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "")
            + (v instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() != null ? " items=" + ((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount() : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void probe() throws Exception {
        for (String url : new String[] {"epichttp://todo?overdue=true", "epichttp://todo?tab=changes", "epichttp://todochangedetails?changeId=C3001&changeDAT=2026-12-11"}) {
            Object r = epic.mychart.android.library.general.DeepLinkRouter.executeUrl(mHome, url);
            System.out.println("URL " + url + " -> " + r);
            Activity a = mDriver.next(mHome);
            AppDriver.waitFor(a, text -> false);
            System.out.println("SCREEN " + url + "\n" + AppDriver.text(a));
            if (url.contains("changedetails")) System.out.println("PAGE " + mDriver.webPage(a));
        }
    }
}
