package com.daldetia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * A visit's details fold parts open and shut: the check-in barcode, and the details of a video visit that is part of a larger visit;
 * a panel visit's copay is paid part by part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h6000dp")
public class VisitPartsJobTest {
    private AppDriver mDriver;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mDriver = new AppDriver();
        mHome = mDriver.logInAs("aparker", "Knee2026!", "Alex Parker");
    }

    @After
    public void tearDown() {
        mDriver.stop();
    }

    /** The details of the visit the appointments list shows under this name, opened by tapping it. */
    private Activity openVisit(String visit) throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.APPOINTMENTS_LIST));
        Activity appointments = mDriver.next(mHome, AppDriver.hosting(AppointmentsFragment.class));
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, text -> text.contains(visit)));
        AppDriver.clickText(appointments, visit);
        Activity detail = mDriver.next(appointments, AppDriver.hosting(FutureAppointmentFragment.class));
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, text -> text.startsWith(visit + "\n")));
        return detail;
    }

    /** Whether the text the screen lays out under this label takes up any of the screen (a folded part takes none). */
    private static boolean onScreen(Activity activity, String label) {
        TextView view = AppDriver.labelled(activity.getWindow().getDecorView(), label);
        return view != null && view.getGlobalVisibleRect(new Rect());
    }

    @Test
    public void theBarcodeAndAVideoPartsDetailsFoldOpenAndShut() throws Exception {
        Activity therapy = openVisit("Physical Therapy");
        String text = AppDriver.text(therapy);
        assertTrue(text, text.contains("Barcode\n") && !text.contains("Show this barcode") && !text.contains("8104\n"));
        AppDriver.clickText(therapy, "Barcode");
        assertTrue(AppDriver.text(therapy), AppDriver.text(therapy).contains("Barcode\nShow this barcode at the front desk when you arrive.\n8104\n"));
        AppDriver.clickText(therapy, "Barcode");
        assertFalse(AppDriver.text(therapy), AppDriver.text(therapy).contains("8104\n"));

        Activity panel = openVisit("Knee Imaging and Review");
        text = AppDriver.text(panel);
        assertTrue(text, text.contains("MRI Knee\n8:00 AM\nAdd to calendar\nResults Review\n9:00 AM\n") && text.contains("More details\n"));
        assertFalse(onScreen(panel, "Priya Raman, MD"));
        AppDriver.clickText(panel, "More details");
        AppDriver.idleFor(500);
        assertTrue(AppDriver.text(panel), AppDriver.text(panel).contains("Hide details\n") && onScreen(panel, "Priya Raman, MD"));
        AppDriver.clickText(panel, "Hide details");
        AppDriver.idleFor(500);
        assertTrue(AppDriver.text(panel), AppDriver.text(panel).contains("More details\n") && !onScreen(panel, "Priya Raman, MD"));
    }

    /** A panel visit's copay: the dialog lists each part with its copay and the total, and a part's "Pay copay" opens that part's payment page. */
    @Test
    public void aPanelsCopayDialogListsEachPartAndPaysOne() throws Exception {
        Activity panel = openVisit("Allergy Testing and Consult");
        assertTrue(AppDriver.text(panel), AppDriver.waitFor(panel, text -> text.contains("$57.50 due\nYou paid $0.00 for this visit.\nPay copay\n")));
        AppDriver.clickText(panel, "Pay copay");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Payments\nTotal due: $57.50\nTotal paid: $0.00\n"
                + "Allergy Skin Test\nCopay due: $15.00\nPay copay\nAllergy Consult\nCopay due: $42.50\nPay copay\n")));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.clickText(AppDriver.viewShowing(dialog, CopayDetailView.class, "Allergy Consult"), "Pay copay");

        Activity payment = mDriver.next(panel, WebBillPaymentActivity.class);
        String page = mDriver.webPage(payment);
        assertTrue(page, page.contains("Copay for Allergy Consult with Lena Ortiz, MD on ") && page.contains(": $42.50 due, $0.00 paid."));
    }
}
