package com.daldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.infectioncontrol.R;

import epic.mychart.android.library.attachments.DocumentLauncherActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.SpringboardFeatureItem;
import epic.mychart.android.library.testresults.TestResultDetailActivity;

/**
 * COVID-19 status: the user opens the status, sees the doses on file and how far the series is, and opens the vaccination
 * card's barcode, a QR code of the card's text; downloading the record opens the vaccination record the server makes as a PDF.
 */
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
        View video = status.findViewById(R.id.wp_video_card_container);
        assertTrue(AppDriver.waitFor(status, screen -> video.getVisibility() == View.VISIBLE));

        AppDriver.clickText(status.getWindow().getDecorView(), "Show vaccination barcodes");
        View container = status.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        assertTrue(AppDriver.waitFor(status, screen -> barcode(container) != null));
        text = AppDriver.text(status);
        assertTrue(text, text.contains("Show these barcodes to share your COVID-19 records.") && text.contains("In progress: 1 of 2 doses received"));
        assertTrue(AppDriver.descriptions(status), AppDriver.descriptions(status).contains("Vaccination barcode\nTest result barcode\n"));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        Bitmap barcode = ((BitmapDrawable) barcode(container).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        String card = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels)))).getText();
        assertTrue(card, card.startsWith("Patient: Jane Doe; dose 1: COVID-19 mRNA Vaccine, lot NB4417"));
    }

    @Test
    public void downloadingTheRecordOpensTheVaccinationRecordPdf() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(mHome);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("NB4417")));
        AppDriver.clickText(status.getWindow().getDecorView(), "Share");
        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("Share status") && dialog.contains("Download record")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity launcher = mDriver.next(status);
        assertEquals(DocumentLauncherActivity.class, launcher.getClass());
        Intent viewer = AppDriver.nextIntent(launcher);
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        String file = new String(Files.readAllBytes(Paths.get(viewer.getStringExtra("epic.mychart.android.library.customviews.MediaViewerActivity#filePath"))),
                StandardCharsets.ISO_8859_1);
        assertTrue(file, file.startsWith("%PDF") && file.contains("COVID-19 vaccination record") && file.contains("Patient: Jane Doe; dose 1: COVID-19 mRNA Vaccine, lot NB4417"));
    }

    @Test
    public void tappingTheHowToVideoCardPlaysTheVideoUntilItIsClosed() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(mHome);
        View video = status.findViewById(com.brivitra.patientengagement.core.R.id.wp_video_container);
        assertTrue(AppDriver.waitFor(status, text -> text.contains("How to get your vaccination record") && video.isShown()));
        AppDriver.click(video);

        assertTrue(AppDriver.waitForDialog(dialog -> dialog.contains("OK")));
        View player = ShadowDialog.getLatestDialog().findViewById(com.brivitra.patientengagement.core.R.id.wp_embedded_video_player);
        String page = shadowOf((WebView) player).getLastLoadData().data.replaceAll("(?s).* src=\"([^\"]*)\".*", "$1");
        assertEquals(mDriver.server.baseUrl() + "/NWH/web/video?id=VID-301&w=100%&h=100%&cc_load_policy=1", page);

        AppDriver.tapDialog("OK");
        assertTrue(AppDriver.waitFor(status, text -> !ShadowDialog.getLatestDialog().isShowing() && text.contains("How to get your vaccination record")));
        assertTrue(((FragmentActivity) status).getSupportFragmentManager().getFragments().stream().noneMatch(EmbeddedVideoFragment.class::isInstance));
    }

    @Test
    public void resultedTestShowsItsDetailsOnce() throws Exception {
        mHome.startActivity(SpringboardFeatureItem.getLaunchIntent(mHome, BaseFeatureType.COVID_STATUS));
        Activity status = mDriver.next(mHome);
        java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", java.util.Locale.getDefault());
        String collected = java.time.LocalDate.now().minusDays(21).atTime(9, 15).format(format);
        String resulted = java.time.LocalDate.now().minusDays(20).atTime(14, 40).format(format);
        boolean shown = AppDriver.waitFor(status, text -> text.contains("Latest result\nCOVID-19 PCR\nNot detected\nCollected\n" + collected + " ")
                && text.contains("Resulted\n" + resulted + " ") && text.contains("\nSpringfield Regional Laboratory\nView full test details\n"));
        String text = AppDriver.text(status);
        assertTrue(text, shown);
        assertEquals(text, text.indexOf("Tested at "), text.lastIndexOf("Tested at "));

        AppDriver.clickText(status, "View full test details");
        Activity detail = mDriver.next(status);
        assertEquals(TestResultDetailActivity.class, detail.getClass());
        assertTrue(AppDriver.text(detail), AppDriver.waitFor(detail, screen -> screen.contains("SARS-CoV-2 RNA: not detected. Performed at Springfield Regional Laboratory.")));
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
