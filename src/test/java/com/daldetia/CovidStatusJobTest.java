package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivitra.patientengagement.infectioncontrol.R;

import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/** COVID-19 status: the user opens the status, sees the doses on file and how far the series is, and opens the vaccination card's barcode. */
@RunWith(RobolectricTestRunner.class)
public class CovidStatusJobTest {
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
    public void statusShowsTheDosesAndTheVaccinationBarcode() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(mHome);
        boolean shown = AppDriver.waitFor(status, text -> text.contains("In progress: 1 of 2 doses received")
                && text.contains("COVID-19 mRNA Vaccine") && text.contains("Northwind Biologics") && text.contains("NB4417"));
        String text = AppDriver.text(status);
        assertTrue(text, shown);
        assertTrue(text, text.contains("Lot number") && text.contains("Dana Ortiz, RN") && text.contains("Jane Doe"));

        AppDriver.clickText(status.getWindow().getDecorView(), "Show vaccination barcodes");
        View container = status.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        assertTrue(AppDriver.waitFor(status, screen -> barcode(container) != null));
        BitmapDrawable barcode = (BitmapDrawable) barcode(container).getDrawable();
        assertEquals(128, barcode.getBitmap().getWidth());
    }

    private static ImageView barcode(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = barcode(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
