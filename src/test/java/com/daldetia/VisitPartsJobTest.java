package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebAppointmentQuestionnairesActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebPostCheckInOnlineActivity;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.QuestionnaireDetailView;
import epic.mychart.android.library.billing.WebBillPaymentActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;

/**
 * A visit's details fold parts open and shut: the check-in barcode, and the details of a video visit that is part of a larger visit;
 * a panel visit's copay is paid part by part; a visit is checked in from its Get ready, a panel's parts one by one, and a panel's
 * questionnaires are answered part by part; where the clinics use Bluetooth beacons, turning on arrival check-in asks for nearby devices;
 * an e-visit shows its status and opens its response, a visit's feature link opens its feature, and a visit with a surgery shows the surgery.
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

    /** A single visit's "Start eCheck-in" opens its eCheck-in page. */
    @Test
    public void aVisitsStartECheckInOpensItsECheckInPage() throws Exception {
        Activity visit = openVisit("Hearing Test");
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit, text -> text.contains("Start eCheck-in\n")));
        AppDriver.clickText(visit, "Start eCheck-in");
        String page = mDriver.webPage(mDriver.next(visit, WebCheckInOnlineActivity.class));
        assertTrue(page, page.contains("eCheck-in for Hearing Test with Grace Kim, PT on "));
    }

    /** A visit checked in with steps still to do: Get ready's "Finish the remaining steps" opens its after-check-in page. */
    @Test
    public void aCheckedInVisitsRemainingStepsOpenItsAfterCheckInPage() throws Exception {
        Activity visit = openVisit("Gait Assessment");
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit,
                text -> text.contains("There are a few more steps to finish before your visit.\nFinish the remaining steps\n")));
        AppDriver.clickText(visit, "Finish the remaining steps");
        String page = mDriver.webPage(mDriver.next(visit, WebPostCheckInOnlineActivity.class));
        assertTrue(page, page.contains("You are checked in for Gait Assessment with Grace Kim, PT on "));
    }

    /** A panel with one part in progress and one not started: its "Start eCheck-in" lists the parts to check in, and a part's "Start eCheck-in" opens that part's eCheck-in page. */
    @Test
    public void aPanelsECheckInDialogListsThePartsAndChecksInOne() throws Exception {
        Activity panel = openVisit("Heart Workup");
        assertTrue(AppDriver.text(panel), AppDriver.waitFor(panel, text -> text.contains("0 of 2 completed\nStart eCheck-in\n")));
        AppDriver.clickText(panel, "Start eCheck-in");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Echocardiogram\n") && dialog.contains("Treadmill Stress Test\n")
                && !dialog.contains("Cardiology Consult") && dialog.contains("0 of 2 completed")));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.clickText(AppDriver.viewShowing(dialog, EcheckinDetailView.class, "Treadmill Stress Test"), "Start eCheck-in");
        String page = mDriver.webPage(mDriver.next(panel, WebCheckInOnlineActivity.class));
        assertTrue(page, page.contains("eCheck-in for Treadmill Stress Test with Helen Cho, MD on "));
    }

    /** A panel with one part left to check in: its "Continue eCheck-in" opens that part's eCheck-in page straight away, no dialog. */
    @Test
    public void aPanelWithOnePartLeftOpensThatPartsECheckInPage() throws Exception {
        Activity panel = openVisit("Allergy Testing and Consult");
        assertTrue(AppDriver.text(panel), AppDriver.waitFor(panel, text -> text.contains("1 of 2 completed\nContinue eCheck-in\n")));
        AppDriver.clickText(panel, "Continue eCheck-in");
        String page = mDriver.webPage(mDriver.next(panel, WebCheckInOnlineActivity.class));
        assertTrue(page, page.contains("eCheck-in for Allergy Consult with Lena Ortiz, MD on "));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    /** Where the clinics use Bluetooth beacons, the arrival setup asks for nearby devices and Bluetooth, and shows them allowed once they are. */
    @Test
    public void withBeaconsTheArrivalSetupAsksForNearbyDevices() throws Exception {
        Activity visit = openVisit("Hearing Test");
        shadowOf(visit.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit, text -> text.contains("Arrival check-in\nTurn on Bluetooth and location so we can notice when you arrive and check you in.\nTurn on\n")));
        AppDriver.clickText(visit, "Turn on");
        Activity setup = mDriver.next(visit, AppointmentArrivalSetupActivity.class);
        assertTrue(AppDriver.text(setup), AppDriver.waitFor(setup, text -> text.contains("Nearby devices\nAllow nearby devices\nLearn more\n")));
        AppDriver.clickText(setup, "Allow nearby devices");
        ShadowActivity.PermissionsRequest request = shadowOf(setup).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), List.of(request.requestedPermissions));
        shadowOf(setup.getApplication()).grantPermissions(request.requestedPermissions);
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent enable = mDriver.nextIntent(setup, intent -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(setup).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(AppDriver.text(setup), AppDriver.waitFor(setup, text -> text.contains("Nearby devices\nNearby devices are allowed.\nLearn more\n") && !text.contains("Allow nearby devices")));
    }

    /** A panel's questionnaires: the dialog lists the parts that have some, and a part's row opens that part's questionnaires. */
    @Test
    public void aPanelsQuestionnaireDialogListsThePartsAndOpensOne() throws Exception {
        Activity panel = openVisit("Heart Workup");
        assertTrue(AppDriver.text(panel), AppDriver.waitFor(panel, text -> text.contains("Answer questionnaires\n")));
        AppDriver.clickText(panel, "Answer questionnaires");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Questionnaires\n") && dialog.contains("Echocardiogram\n")
                && dialog.contains("Cardiology Consult\n") && !dialog.contains("Treadmill Stress Test")));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.clickText(AppDriver.viewShowing(dialog, QuestionnaireDetailView.class, "Cardiology Consult"), "Answer questionnaires");
        String page = mDriver.webPage(mDriver.next(panel, WebAppointmentQuestionnairesActivity.class));
        assertTrue(page, page.contains("Questionnaires for Cardiology Consult with Helen Cho, MD on ") && page.contains(": Chest pain checklist, Exercise habits."));
    }

    /** An e-visit with the provider's response: the list shows its status in place of the date, and Get ready's button opens the response. */
    @Test
    public void anEVisitsStatusShowsAndGetReadyOpensItsResponse() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.APPOINTMENTS_LIST));
        Activity appointments = mDriver.next(mHome, AppDriver.hosting(AppointmentsFragment.class));
        assertTrue(AppDriver.text(appointments), AppDriver.waitFor(appointments, text -> text.contains("E-Visit: Sore throat\nNew message\n")));
        assertTrue(AppDriver.rowShowing(appointments, "E-Visit: Sore throat").findViewById(epic.mychart.android.library.R.id.wp_upcoming_appointment_item_evisit_icon).isShown());
        AppDriver.clickText(appointments, "E-Visit: Sore throat");
        Activity visit = mDriver.next(appointments, AppDriver.hosting(FutureAppointmentFragment.class));
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit, text -> text.contains("New message about your e-visit\nYou have a new message about your e-visit.\nRead message\n")));
        AppDriver.clickText(visit, "Read message");
        String page = mDriver.webPage(mDriver.next(visit, WebCheckInOnlineActivity.class));
        assertTrue(page, page.contains("E-visit for sore throat: Priya Raman, MD answered: This looks like a viral infection."));
    }

    /** A visit's feature link: Get ready shows the linked feature, and its button opens that feature's page. */
    @Test
    public void aVisitsFeatureLinkOpensItsFeature() throws Exception {
        Activity visit = openVisit("Sleep Consult");
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit, text -> text.contains("Symptom Checker\nTell us about your symptoms before your visit.\nCheck symptoms\n")));
        AppDriver.clickText(visit, "Check symptoms");
        android.content.Intent linked = AppDriver.nextIntent(visit);
        assertEquals(TitledWebViewActivity.class.getName(), linked.getComponent().getClassName());
        assertTrue(String.valueOf(linked.getExtras()), linked.getExtras().toString().contains("https://symptoms.northwind.example/start"));
    }

    /** A visit whose provider has a phone and that cannot be cancelled in the app: its Cancel appointment offers to call the provider, and Call dials that phone. */
    @Test
    public void aVisitCancelledByPhoneDialsTheProvidersPhone() throws Exception {
        Activity visit = openVisit("Sleep Consult");
        AppDriver.clickText(visit, "Cancel appointment");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("To cancel this appointment, call 555-0177.")));
        AppDriver.tapDialog("Call");
        Intent dial = AppDriver.nextIntent(visit);
        assertEquals(Intent.ACTION_DIAL + " tel:555-0177", dial.getAction() + " " + dial.getData());
    }

    /** A visit with a surgery shows the surgery's section: its day and time, the procedure and surgeon, and the instructions. */
    @Test
    public void aVisitWithASurgeryShowsItsSurgery() throws Exception {
        Activity visit = openVisit("Knee Arthroscopy");
        assertTrue(AppDriver.text(visit), AppDriver.waitFor(visit, text -> text.contains("Procedure on ") && text.contains(" at 7:30 AM\n"
                + "Arthroscopic meniscus repair, left knee\nOmar Haddad, MD\nInstructions\nDo not eat or drink anything after midnight before your surgery.\n")));
    }
}
